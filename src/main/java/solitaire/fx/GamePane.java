/*
 * Displays one solitaire game in a JavaFX pane and turns mouse presses, drags and key presses into
 * game commands. Every command goes through execute, which asks the game to act, animates the
 * returned turns and moves on the card layer, refreshes listeners and marks, and restarts the
 * background hint search when auto-hint is on. setUp replaces the game, the place rectangles and
 * the card layer together, and it first stops the timer, the drag, the winning pane and the hint.
 * The pane also records settings for collect, saves and loads games, and shows a winning pane
 * after a win.
 */
package solitaire.fx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.EventTarget;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import solitaire.logic.Action;
import solitaire.logic.Game;
import solitaire.logic.Move;
import solitaire.logic.Tablet;
import solitaire.logic.Turn;
import solitaire.util.Collectable;
import solitaire.util.Pair;
import solitaire.util.Util;

final
class GamePane extends Pane implements Collectable {

/**
 * Default value for stdAnimTime, used when the arguments give none.
 */
static final int STD_TIME = 100;

/**
 * Table places smaller than this are centred in a pane of at least this size, in createPlaceRects.
 */
static final double MIN_WIDTH = 400.0;
static final double MIN_HEIGHT = 400.0;

private static final String KY_LEVEL = "level";
private static final String KY_PROGRESS = "progress";
private static final String KY_COLORING = "coloring";
private static final String KY_AUTOHINT = "autohint";
private static final String KY_STDANIMTIME = "stdanimtime";
private static final String KY_SEED = "seed";
private static final String CSS_ORDINARY = "place-ordinary";
private static final String CSS_FND = "place-fnd";
private static final String CSS_HIGHLIGHT = "highlight";

private Game game;
/**
 * Indexed by place id: table places first, then the hand and the dealer in the slots given by
 * handId and dealerId.
 */
private RectangleS[] placeRects;
private CardLayer cardLayer;
private WinningPane winningPane;
private Rectangle progressBar;
/**
 * Level at which the current game was started; levelUp raises the level only when the level still
 * equals this value.
 */
private int newGameLevel;

final Timer timer = new Timer(this::onExceptionOfTimer);
final BooleanProperty autoHint = new SimpleBooleanProperty(false);
final BooleanProperty coloring = new SimpleBooleanProperty(true);
final BooleanProperty peep = new SimpleBooleanProperty(false);
final BooleanProperty progress = new SimpleBooleanProperty(true);

final LevelManager levelManager;
int stdAnimTime;

private Runnable expectedChanged;
private Consumer<String> printBottom;

private CardNode pickedCard;
private int pickedPlace;
/**
 * 0 means no card is held, 1 means a card is picked but has moved 5 pixels or less, and 2 means it
 * is being dragged.
 */
private int dragState;
private double dragOffsetX, dragOffsetY;
private double startingX, startingY;
/**
 * Place that carries the highlight style class, or -1 for none.
 */
private int highlightedId;
private HintService hintService;

private Pane winTextPaneForTest;
private Group labels;

/**
 * The second values passed to addGame run 0, 1, then rise by two: Carpet 3, Agnes 5 and so on up
 * to Baroness 37. Each property is set before its listener is added, so the initial values neither
 * start a hint nor redraw cards while cardLayer is still null. The seed from the arguments
 * overrides the game's nextSeed, and the game's own value is the fallback.
 */
GamePane(Map<String, String> args) {
    expectedChanged = () -> {};
    printBottom = t -> {};
    highlightedId = -1;
    levelManager = new LevelManager();
    int i = 0;
    levelManager.addGame("Freecell", i++);
    levelManager.addGame("Klondike", i);
    levelManager.addGame("Carpet", i += 2);
    levelManager.addGame("Agnes", i += 2);
    levelManager.addGame("Chessboard", i += 2);
    levelManager.addGame("TenAcross", i += 2);
    levelManager.addGame("FortyThieves", i += 2);
    levelManager.addGame("Accordion", i += 2);
    levelManager.addGame("FlowerGarden", i += 2);
    levelManager.addGame("Nestor", i += 2);
    levelManager.addGame("Pyramid", i += 2);
    levelManager.addGame("Golf", i += 2);
    levelManager.addGame("Bisley", i += 2);
    levelManager.addGame("BakersDozen", i += 2);
    levelManager.addGame("BetsyRoss", i += 2);
    levelManager.addGame("Scorpion", i += 2);
    levelManager.addGame("Bristol", i += 2);
    levelManager.addGame("Yukon", i += 2);
    levelManager.addGame("Fourteen", i += 2);
    levelManager.addGame("Baroness", i += 2);
    getStyleClass().add("game-pane");
    levelManager.setLevel(Util.parseInt(args.get(KY_LEVEL), 0));
    autoHint.set(Boolean.parseBoolean(args.get(KY_AUTOHINT)));
    autoHint.addListener((ob, o, n) -> hint(n)); // if on/off
    coloring.set(Boolean.parseBoolean(args.getOrDefault(KY_COLORING, "true")));
    coloring.addListener((ob, o, n) -> cardLayer.drawCardNode());
    peep.addListener((ob, o, n) -> cardLayer.drawCardNode());
    progress.set(Boolean.parseBoolean(args.getOrDefault(KY_PROGRESS, "true")));
    stdAnimTime = Util.parseInt(args.get(KY_STDANIMTIME), STD_TIME);
    winningPane = new WinningPane(args);
    setOnMousePressed(e -> mousePressed(e));
    setOnMouseDragged(e -> mouseDragged(e));
    setOnMouseReleased(e -> mouseReleased(e));
    Game g = Game.newInstance(args);
    g.nextSeed = Util.parseLong(args.get(KY_SEED), g.nextSeed);
    setUp(g);
}

/**
 * A null argument keeps the no-op default, so the callback can always be run without a check.
 */
void setExpectedChanged(Runnable r) {
    if (r != null) {
        expectedChanged = r;
    }
}

void setPrintBottom(Consumer<String> f) {
    if (f != null) {
        printBottom = f;
    }
}

/**
 * The children are ordered places, cards, then the progress bar, so cards paint over places and
 * the bar paints over both.
 */
void setUp(Game game) {
    this.game = game;
    init();
    createPlaceRects();
    cardLayer =
        new CardLayer(this, this.game.currentTablet(), placeRects);
    progressBar = new Rectangle(0.0, 3.0);
    progressBar.getStyleClass().add("progress-bar");
    progressBar.setFill(Color.hsb(10.0, 0.7, 1.0));
    ObservableList<Node> c = getChildren();
    c.clear();
    c.addAll(placeRects);
    c.add(cardLayer);
    c.add(progressBar);
    expectedChanged.run();
    printBottom.accept("");
}

/**
 * Resets everything that could still act on the old game: pending timer tasks, the drag, a running
 * winning pane and a running hint search.
 */
private void init() {
    timer.cancel();
    clearDrag();
    if (winningPaneIsRunning()) {
        disposeWinningPane();
    }
    if (isHintRunning()) {
        hint(false);
    }
}

/**
 * The game lays out the table places. Then all of them are shifted by a 20-pixel gap plus half of
 * any shortfall below the minimum size. For example, right 300 gives dx = 20 + floor(100 / 2) = 70
 * and a preferred width of 300 + 140 = 440. Bottom 500 gives dy = 20 and a preferred height of
 * 540.
 */
private void createPlaceRects() {
    Insets margin = new Insets(3.0);
    Tablet tablet = game.currentTablet();
    placeRects = new RectangleS[tablet.allPlacesLength()];
    int length = placeRects.length - 2; // exclude hand and dealer
    RectangleS[] array = new RectangleS[length];
    for (int i = 0; i < length; i++) {
        array[i] = new RectangleS(
            i, margin, game.placeSizeByCard(i));
        array[i].getStyleClass().add(
            tablet.code(i) == Game.FND ? CSS_FND : CSS_ORDINARY);
    }
    game.setPositionOfTablePlaces(array, 10.0);
    System.arraycopy(array, 0, placeRects, 0, length);
    double right = 0.0, bottom = 0.0;
    for (RectangleS r : array) {
        right = Math.max(r.getX() + r.getWidth(), right);
        bottom = Math.max(r.getY() + r.getHeight(), bottom);
    }
    double panelWidth = MIN_WIDTH, panelHeight = MIN_HEIGHT;
    final double GAP = 20.0;
    double dx = GAP, dy = GAP;
    if (right < panelWidth) {
        dx += Math.floor((panelWidth - right) / 2.0);
    }
    if (bottom < panelHeight) {
        dy += Math.floor((panelHeight - bottom) / 2.0);
    }
    for (RectangleS r : array) {
        r.setXY(r.getX() + dx, r.getY() + dy);
    }
    setPrefWidth(right + dx * 2.0);
    setPrefHeight(bottom + dy * 2.0);
    // The hand is invisible and mouse-transparent, so presses reach the card or place beneath the
    // dragged cards.
    int idH = game.handId();
    RectangleS hand = new RectangleS(idH, new Insets(0.0),
        game.handSizeByCard());
    hand.setMouseTransparent(true);
    hand.setOpacity(0.0);
    placeRects[idH] = hand;
    int idD = game.dealerId();
    RectangleS dealer = new RectangleS(idD, margin, 1);
    dealer.setX(dx);
    // The dealer sits just above the pane's top edge at the left offset.
    dealer.setY(-(dy + dealer.getHeight()));
    dealer.setMouseTransparent(true);
    dealer.setOpacity(0.0);
    placeRects[idD] = dealer;
}

void dispose() {
    hint(false);
}

/**
 * Writes the settings under the same keys the constructor reads, then the entries of the winning
 * pane and the game.
 */
@Override
public void collect(Collector args) {
    args.add(KY_LEVEL, levelManager.getLevel());
    args.add(KY_AUTOHINT, autoHint.get());
    args.add(KY_COLORING, coloring.get());
    args.add(KY_PROGRESS, progress.get());
    args.add(KY_STDANIMTIME, stdAnimTime);
    winningPane.collect(args);
    game.collect(args);
}

Game game() {
    return game;
}

/**
 * Writes the game and then newGameLevel; load must read them in the same order.
 */
void save(File f) throws IOException {
    try (ObjectOutputStream out = new ObjectOutputStream(
        new FileOutputStream(f))) {
        out.writeObject(game);
        out.writeInt(newGameLevel);
    }
}

/**
 * The filter accepts classes under the solitaire packages and the java.base module and rejects all
 * others. If reading fails, setUp is never reached and the current game stays in place.
 * newGameLevel is restored after setUp.
 */
void load(File f) throws IOException, ClassNotFoundException {
    try (ObjectInputStream in = new ObjectInputStream(
        new FileInputStream(f))) {
        in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
            "solitaire.**;java.base/*;!*"));
        Game g = (Game) in.readObject();
        int lv = in.readInt();
        setUp(g);
        cardLayer.setUp(g);
        if (autoHint.get()) {
            hint(true);
        }
        newGameLevel = lv;
    }
}

/**
 * Synchronized so that commands do not interleave. NOTHING requests an automatic move and is
 * refused while a hint search runs, because the search works on the same game off the FX thread.
 * Any other command cancels the search first. An INIT result starts a new game, recording the
 * current level as its start level unless the first argument is 0, and then executes START. A
 * NOTHING result returns before any animation or refresh.
 */
synchronized Game.Command execute(Game.Command command, int... args) {
    Game.Command a;
    if (command == Game.Command.NOTHING) {
        if (isHintRunning()) {
            return Game.Command.NOTHING;
        }
        a = game.auto();
    } else {
        if (isHintRunning()) {
            hint(false);
        }
        a = game.execute(command, args);
    }
    if (a == Game.Command.INIT) {
        if (args.length == 0 || args[0] != 0) {
            newGameLevel = levelManager.getLevel();
        }
        init();
        cardLayer.setUp(game);
        a = game.execute(Game.Command.START);
    } else if (a == Game.Command.NOTHING) {
        return a;
    }
    action(game.executedActions(), game.hasWon());
    expectedChanged.run();
    cardLayer.updateMark(game);
    if (autoHint.get()) {
        hint(true);
    }
    return a;
}

/**
 * Each action starts stdAnimTime / 2 ms after the previous one. With 100 and four actions they
 * start at 0, 50, 100 and 150, and win receives 200.
 */
private void action(List<Action> actions, boolean win) {
    int ms = 0, step = stdAnimTime / 2;
    for (Action a : actions) {
        if (a instanceof Turn) {
            cardLayer.turn((Turn) a, ms);
        } else if (a instanceof Move) {
            cardLayer.move((Move) a, ms);
        }
        ms += step;
    }
    if (win) {
        win(ms);
    }
}

/**
 * Cards still in the hand are sent back with CANCEL before the layer is rebuilt from the game.
 */
private void onExceptionOfTimer() {
    if (game.currentTablet().size(game.handId()) > 0) {
        game.execute(Game.Command.CANCEL);
    }
    init();
    cardLayer.setUp(game);
}

private void mousePressed(MouseEvent e) {
    e.consume();
    boolean leftButton = e.isPrimaryButtonDown();
    // A left press that cancels a pending timer task does only that.
    if (winningPaneIsRunning() || leftButton && timer.cancel()) {
        return;
    }
    Tablet tablet = game.currentTablet();
    CardNode card = null;
    int cardId = -1;
    int placeId = -1;
    EventTarget target = e.getTarget();
    if (target instanceof CardNode) {
        card = (CardNode) target;
        cardId = card.cIdx;
        placeId = tablet.place(cardId);
    } else if (target instanceof RectangleS) {
        placeId = ((RectangleS) target).placeId;
    }
    String msg = "";
    // A non-left press on a card or place shows that place's help. A left press clears the bottom
    // text.
    if (!leftButton && placeId >= 0) {
        msg = tablet.help(placeId);
        if (Util.isEmpty(msg)) {
            msg = "No help.";
        }
    }
    printBottom.accept(msg);
    if (!leftButton) {
        return;
    }
    Game.Command pushed = game.pressedCommand(cardId, placeId);
    if (pushed == Game.Command.PICK) {
        pushed = execute(Game.Command.PICK, cardId);
        // The drag starts only if the game accepted the pick.
        if (pushed == Game.Command.PICK) {
            pickedCard = card;
            pickedPlace = tablet.place(card.cIdx);
            startDrag(card.getX(), card.getY(), e.getX(), e.getY());
        }
    } else if (pushed == Game.Command.DEAL) {
        execute(Game.Command.DEAL, placeId);
    } else if (pushed == Game.Command.INIT) {
        execute(Game.Command.INIT);
    } else {
        execute(pushed);
    }
}

private void mouseDragged(MouseEvent e) {
    e.consume();
    drag(e.getX(), e.getY());
}

/**
 * A release with no pointer movement beyond 5 pixels sends PUT without a place and leaves the
 * target to the game. After a drag, it sends PUT with the highlighted place. A release without a
 * pick does nothing.
 */
private void mouseReleased(MouseEvent e) {
    e.consume();
    if (dragState == 1) {
        execute(Game.Command.PUT);
    } else if (dragState == 2) {
        execute(Game.Command.PUT, highlightedId);
    } else {
        return;
    }
    pickedCard = null;
    endDrag();
}

private void clearDrag() {
    dragState = 0;
}

/**
 * The offset keeps the grab point under the pointer. A card at (100, 50) pressed at (110, 70)
 * gives an offset of (-10, -20), so the pointer at (200, 170) puts the hand at (190, 150).
 */
private void startDrag(double cardX, double cardY,
    double x, double y) {
    dragState = 1;
    handRect().setXY(cardX, cardY);
    dragOffsetX = cardX - x;
    dragOffsetY = cardY - y;
    startingX = x;
    startingY = y;
}

private void drag(double x, double y) {
    if (dragState == 0) {
        return;
    }
    handRect().setXY(dragOffsetX + x, dragOffsetY + y);
    highlight(placeToPut(x, y));
    if (dragState == 1 && (Math.abs(x - startingX) > 5.0 ||
        Math.abs(y - startingY) > 5.0)) {
        dragState = 2;
    }
}

private void endDrag() {
    dragState = 0;
    clearHighlight();
}

private RectangleS handRect() {
    return placeRects[game.handId()];
}

/**
 * Returns the first puttable place under the pointer. Otherwise it returns the first other
 * puttable place that overlaps the card's bounds, and otherwise the place the card came from. The
 * order of puttablePlacesForPick decides ties.
 */
private int placeToPut(double x, double y) {
    List<Integer> puttables = game.puttablePlacesForPick;
    for (int i : puttables) {
        if (placeRects[i].contains(x, y)) {
            return i;
        }
    }
    Bounds b = pickedCard.getBoundsInParent();
    for (int i : puttables) {
        if (i != pickedPlace &&
            placeRects[i].intersects(b)) {
            return i;
        }
    }
    return pickedPlace;
}

/**
 * The early return keeps the style class from being added twice.
 */
private void highlight(int placeId) {
    if (placeId == highlightedId) {
        return;
    }
    clearHighlight();
    placeRects[placeId].getStyleClass().add(CSS_HIGHLIGHT);
    highlightedId = placeId;
}

private void clearHighlight() {
    if (highlightedId == -1) {
        return;
    }
    placeRects[highlightedId].getStyleClass().remove(CSS_HIGHLIGHT);
    highlightedId = -1;
}

/**
 * Key presses with Ctrl, Meta or Shortcut are ignored. Enter closes a winning pane whose text is
 * shown and starts a new game, or cancels a pending timer task, or requests an automatic move.
 */
void keyPressed(KeyEvent e) {
    if (e.isShortcutDown() || e.isMetaDown() ||
        e.isControlDown()) {
        return;
    }
    KeyCode code = e.getCode();
    if (keyboardSearch(code, e.isShiftDown(), e.isAltDown())) {
        return;
    }
    switch (code) {
    case ENTER:
        if (winningPaneIsRunning()) {
            if (winningPane.textIsShown()) {
                disposeWinningPane();
                execute(Game.Command.INIT);
            }
        } else if (timer.cancel()) {
            ;
        } else {
            execute(Game.Command.NOTHING);
        }
        break;
    default:
        break;
    }
}

/**
 * Available only from level 2. i is the key name's position in the string minus one: A gives 0 and
 * is searched as rank 1, digits 1 to 9 give themselves, T, J, Q and K give 10 to 13, L gives 14
 * and searches with no arguments, and S, D, C and H give 15 to 18 and are passed as 0 to 3. d is 1
 * with Shift only, 0 with Alt only, and 2 with neither or both. Names not in the string return
 * false and fall through to keyPressed.
 */
private boolean keyboardSearch(KeyCode code, boolean shift,
    boolean alt) {
    if (levelManager.getLevel() < 2) {
        return false;
    }
    String s = code.getName();
    int d = (shift == alt) ? 2 : (shift) ? 1 : 0;
    int i = "0A123456789TJQKLSDCH".indexOf(s) - 1;
    if (i == -2) {
        return false;
    }
    if (i >= 15) {
        execute(Game.Command.SEARCH, i - 15, -1, d);
    } else if (i == 14) {
        execute(Game.Command.SEARCH);
    } else if (i == 0) {
        execute(Game.Command.SEARCH, -1, 1, d);
    } else { // 1-13
        execute(Game.Command.SEARCH, -1, i, d);
    }
    return true;
}

/**
 * A search starts only when the game expects a pick and none is running. The service is created
 * once and reused through restart.
 */
void hint(boolean start) {
    if (start) {
        if (game.isExpected(Game.Command.PICK) && !isHintRunning()) {
            if (hintService == null) {
                hintService = new HintService();
            }
            hintService.restart();
        }
    } else {
        if (hintService != null) {
            hintService.cancel();
        }
    }
}

private boolean isHintRunning() {
    return hintService != null && hintService.isRunning();
}

WinningPane winningPane() {
    return winningPane;
}

/**
 * The level-up text is computed at the moment of the win. The winning pane appears after the
 * animations plus one and a half standard times: with 100 and ms 200, after 350 ms.
 */
private void win(long ms) {
    printBottom.accept("");
    String upped = levelUp();
    timer.add((long) (stdAnimTime * 1.5) + ms,
        () -> startWinningPane(upped));
}

/**
 * The winning pane is added last, so it lies above the cards, and it receives the card nodes
 * before it runs.
 */
private void startWinningPane(String upped) {
    if (winningPaneIsRunning()) {
        disposeWinningPane();
    }
    getChildren().add(winningPane);
    winningPane.init(getPrefWidth(), getPrefHeight(),
        cardLayer.getChildrenUnmodifiable(), upped);
    ApplicationS.applyRandomRange(Datdir.FN_WIN_CSS);
    winningPane.run();
}

private void disposeWinningPane() {
    getChildren().remove(winningPane);
    winningPane.dispose();
}

private boolean winningPaneIsRunning() {
    return winningPane != null && winningPane.isRunning();
}

/**
 * The level rises only when the finished game was started at the current level, and the result
 * names any games and menus that became available.
 */
private String levelUp() {
    if (levelManager.getLevel() == newGameLevel) {
        levelManager.levelUp();
        List<String> newly = new ArrayList<>();
        levelManager.fetchGames(newly);
        levelManager.fetchMenus(newly);
        return (newly.isEmpty()) ? "" :
            "Now available: " + Util.concat(", ", newly);
    } else {
        return "";
    }
}

/**
 * Any previous test pane is removed first. A new one is added hidden and is centred vertically and
 * shown once the timer fires.
 */
void testWinTextPane(WinningPane given, boolean b) {
    if (winTextPaneForTest != null) {
        getChildren().remove(winTextPaneForTest);
        winTextPaneForTest = null;
    }
    if (b) {
        Pane pane = ((given != null) ? given : winningPane)
            .createTextPane("Now available: Klondike", getWidth());
        pane.setVisible(false);
        winTextPaneForTest = pane;
        getChildren().add(pane);
        ApplicationS.applyRandomRange(Datdir.FN_WIN_CSS);
        TimerEasy timer = new TimerEasy(() -> {
            if (winTextPaneForTest != null) {
                winTextPaneForTest.setLayoutY(
                    (getHeight() - winTextPaneForTest.getHeight()) / 2.0);
                winTextPaneForTest.setVisible(true);
            }
        });
        timer.start();
    }
    if (winningPaneIsRunning()) {
        winningPane.eraseTextPane(b);
    }
}

/**
 * Reads console commands until an empty line is entered. Each failing line prints its stack trace,
 * and the loop goes on. Unknown commands go to the game's debugCommand.
 */
private void debugInput() {
    while (true) { // debug
        try {
            String line = System.console().readLine("> ");
            if (line.isEmpty()) {
                break;
            }
            Pair<String, String[]> pair = Game.parseLine(line);
            int[] args = Util.toInt(pair.value);
            switch (pair.key) {
            case "init":
                execute(Game.Command.INIT, args);
                break;
            case "labels":
                toggleLabels();
                break;
            case "win":
                win(0L);
                break;
            case "level":
                level(args);
                break;
            case "wintext":
                testWinTextPane(null, winTextPaneForTest == null);
                break;
            default:
                debugCommand(pair.key, pair.value);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/**
 * Labels are rebuilt from the current place rectangles each time they are shown.
 */
private void toggleLabels() {
    if (labels != null && getChildren().contains(labels)) {
        getChildren().remove(labels);
    } else {
        if (labels == null) {
            labels = new Group();
        }
        List<Node> c = labels.getChildren();
        c.clear();
        for (RectangleS r : placeRects) {
            c.add(r.label());
        }
        getChildren().add(labels);
    }
}

/**
 * With no argument it prints the level, otherwise it sets the level to the first argument.
 */
private void level(int[] args) {
    if (args.length == 0) {
        Util.displn(levelManager.getLevel());
    } else {
        levelManager.setLevel(args[0]);
    }
}

private void debugCommand(String command,
    String... args) {
    Pair<Game.Command, String> pair = game.debugCommand(
        command, args);
    if (pair.key != null) {
        Util.dispf("Command: %s%n", pair.key);
    }
    if (pair.value != null) {
        Util.displn(pair.value);
    }
}

private final
class HintService extends Service<Void> {
    /**
     * A Service builds a fresh task on each restart, because a task cannot run twice.
     */
    protected Task<Void> createTask() {
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The bar is reset before and after the search. Any exception, including
                // cancellation, ends the task quietly.
                // The search runs off the FX thread, so the scene is changed through runLater, in
                // the order of the calls.
                GamePane pane = GamePane.this;
                try {
                    Platform.runLater(() -> pane.setCursor(Cursor.WAIT));
                    DoubleConsumer f;
                    if (pane.progress.get()) {
                        Platform.runLater(() -> pane.progressBar.setWidth(0.0));
                        f = this::setProgress;
                    } else {
                        f = w -> {};
                    }
                    Game g = pane.game;
                    // The layer of the searched game, as a new game builds its own.
                    CardLayer layer = cardLayer;
                    g.currentTablet().seekVest(g, f);
                    Platform.runLater(() -> layer.updateMark(g));
                } catch (Exception e) {
                    // ignore
                } finally {
                    Platform.runLater(() -> {
                        pane.setCursor(Cursor.DEFAULT);
                        pane.progressBar.setWidth(0.0);
                    });
                }
                return null;
            }
            // Sets the bar to the given fraction of the pane's preferred width: 0.25 of 440 gives
            // 110.
            private void setProgress(double ratio) {
                Platform.runLater(() -> progressBar.setWidth(getPrefWidth() * ratio));
            }
        };
    }
}

}
