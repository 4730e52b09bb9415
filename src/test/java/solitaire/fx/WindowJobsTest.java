/*
 * Drives the running window through the jobs a user does. These are starting with arguments and a
 * settings file, playing with mouse and keys, winning and levelling up, New Game, Restart, save
 * and load, Change Game, undo, search and hints, display options, winning screen settings and
 * scaling. Every test acts on the one window from RunningWindow, on the JavaFX thread through fx,
 * waiting with settle or waitFor. Game, level and option state is shared, so tests put back what
 * they change, often in finally, and AfterEach closes any dialog still open. main lets the same
 * class launch the window in a child JVM for the start-up test.
 */
package solitaire.fx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solitaire.fx.RunningWindow.APP;
import static solitaire.fx.RunningWindow.BOTTOM_PANE;
import static solitaire.fx.RunningWindow.DATDIR;
import static solitaire.fx.RunningWindow.GAME_PANE;
import static solitaire.fx.RunningWindow.STAGE;
import static solitaire.fx.RunningWindow.click;
import static solitaire.fx.RunningWindow.dialog;
import static solitaire.fx.RunningWindow.find;
import static solitaire.fx.RunningWindow.fx;
import static solitaire.fx.RunningWindow.game;
import static solitaire.fx.RunningWindow.key;
import static solitaire.fx.RunningWindow.menuItem;
import static solitaire.fx.RunningWindow.mouse;
import static solitaire.fx.RunningWindow.newGame;
import static solitaire.fx.RunningWindow.pause;
import static solitaire.fx.RunningWindow.press;
import static solitaire.fx.RunningWindow.scenePoint;
import static solitaire.fx.RunningWindow.settle;
import static solitaire.fx.RunningWindow.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.util.Pair;

/** The window's jobs, as a user does them, through the panes ApplicationS joins. */
class WindowJobsTest {

    /** Starts the window in a process of its own, as `mvn javafx:run` does. */
    public static void main(String[] args) {
        // The main class of the child processes that startsAndFills runs.
        Application.launch(ApplicationS.class, args);
    }

    /**
     * Otherwise a dialog left open by a failed test could be found by the next test's dialog
     * lookup.
     */
    @AfterEach
    void closeDialogs() {
        RunningWindow.closeDialogs();
    }

    /**
     * The card node whose cIdx is the card id; get(0) fails when none is on the game pane.
     */
    private static CardNode cardNode(int id) {
        return fx(() -> (CardNode) find(GAME_PANE, n -> n instanceof CardNode && ((CardNode) n).cIdx == id).get(0));
    }

    /**
     * The place rectangle whose placeId matches.
     */
    private static RectangleS place(int id) {
        return fx(() -> (RectangleS) find(GAME_PANE, n -> n instanceof RectangleS && ((RectangleS) n).placeId == id).get(0));
    }

    /**
     * Ids of every card in the current tablet with that mark, read on the JavaFX thread so the
     * marks cannot change during the loop.
     */
    private static List<Integer> marked(int mark) {
        return fx(() -> {
            Game g = GAME_PANE.game();
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < g.currentTablet().deckLength(); i++) if (g.mark(i) == mark) ids.add(i);
            return ids;
        });
    }

    /**
     * Not wrapped in fx, so callers run it inside an fx call.
     */
    private static Button button(Node root, String text) {
        return (Button) find(root, n -> n instanceof Button && text.equals(((Button) n).getText())).get(0);
    }

    /**
     * Samples the snapshot at the centre of a card-sized area, to compare a card's face or back
     * colour.
     */
    private static Color pixel(Node node) {
        return fx(() -> node.snapshot(null, null).getPixelReader().getColor((int) CardNode.W / 2, (int) CardNode.H / 2));
    }

    /** Plays the advised move with Enter until the game is won, seeking each advice as Hint does. */
    private static void winByEnter() {
        // At most 300 rounds; each asks seekVest for the advice, so that Enter has a move to play,
        // then waits 30 ms.
        for (int i = 0; i < 300 && !fx(() -> GAME_PANE.game().hasWon()); i++) {
            Game g = game();
            g.currentTablet().seekVest(g, p -> {});
            key(KeyCode.ENTER, false, false);
            pause(30);
        }
        assertTrue(fx(() -> GAME_PANE.game().hasWon()));
        // Winning is not enough; the screen must be running with its text shown.
        waitFor(() -> GAME_PANE.winningPane().isRunning() && GAME_PANE.winningPane().textIsShown(), 30_000);
    }

    @Test
    void startsOnTheNamedGameWithTheSettingsFileAndFillsTheDataDirectory(@TempDir Path dir) throws Exception {
        // TITLE_AT_START and LEVEL_AT_START were captured right after launch, before any test
        // could change them.
        assertEquals("Solitaires: Freecell", RunningWindow.TITLE_AT_START, "--game wins over game=Klondike in the file");
        assertEquals(20, RunningWindow.LEVEL_AT_START, "the first level in the file, dashes and spaces dropped");
        // Every resource in Datdir.FN_RESOURCES is written at start, while the seeded settings
        // file keeps its content.
        for (String name : Datdir.FN_RESOURCES) assertTrue(new File(DATDIR, name).isFile(), name);
        assertEquals(RunningWindow.SETTINGS, Files.readString(new File(DATDIR, "solitaire.dat").toPath()),
                "a file already there is kept");

        String classpath = System.getProperty("java.class.path");
        File made = dir.resolve("made").toFile();
        // Child JVM given a --datdir that does not exist yet.
        startsAndFills(made, classpath, "--datdir=" + made);
        // With no --datdir it is made four levels above Datdir.class, here under a path with a space.
        Path built = Path.of("target/classes"), spaced = Files.createDirectories(dir.resolve("my app"));
        // Files.walk lists a directory before its contents, so each directory is copied as an
        // empty one before its files go into it; the copy comes first on the class path, so
        // Datdir.class loads from the spaced path.
        try (var paths = Files.walk(built)) {
            for (Path path : paths.toArray(Path[]::new)) Files.copy(path, spaced.resolve("classes/" + built.relativize(path)));
        }
        startsAndFills(spaced.resolve("solitaireDat").toFile(), spaced.resolve("classes") + File.pathSeparator + classpath);
    }

    private static void startsAndFills(File datdir, String classpath, String... args) throws Exception {
        // The child uses this JVM's java, its own JavaFX cache directory and the software
        // renderer, starts on Klondike, and takes any extra arguments.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classpath,
                "-Djavafx.cachedir=" + new File("target/openjfx-process").getAbsolutePath(), "-Dprism.order=sw",
                WindowJobsTest.class.getName(), "--game=Klondike"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        try {
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end && !new File(datdir, "solitaire.dat").exists()) pause(100);
            for (String name : Datdir.FN_RESOURCES) assertTrue(new File(datdir, name).isFile(), "made and filled: " + name);
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    void playsWithTheMouse() {
        // Klondike with seed 1, so the cards read at fixed positions are the same on every run.
        fx(() -> APP.changeGame(Map.of("game", "Klondike")));
        fx(() -> GAME_PANE.game().nextSeed = 1);
        // With the game waiting for a deal, a click on the pane deals it, leaving 24 cards in
        // place 7.
        click(GAME_PANE, 5, 5, MouseButton.PRIMARY);
        settle();
        Tablet t = game().currentTablet();
        assertEquals(24, t.size(7), "a click deals");

        // Two cards at fixed positions of this deal; a click on the first moves it to place 6.
        int three = t.look(1, 1), two = t.look(4, 4);
        click(cardNode(three), 10, 10, MouseButton.PRIMARY);
        settle();
        assertEquals(6, game().currentTablet().place(three), "a click picks and puts where it may go");

        CardNode twoNode = cardNode(two);
        RectangleS target = place(6);
        // The press, a first drag away from the card, then a drag over the lower part of place 6,
        // which must highlight before the release puts the card and clears the highlight.
        mouse(twoNode, MouseEvent.MOUSE_PRESSED, scenePoint(twoNode, 10, 10), MouseButton.PRIMARY);
        double[] to = fx(() -> scenePoint(target, target.getX() + 20, target.getY() + target.getHeight() - 20));
        mouse(twoNode, MouseEvent.MOUSE_DRAGGED, scenePoint(GAME_PANE, 30, 30), MouseButton.PRIMARY);
        mouse(twoNode, MouseEvent.MOUSE_DRAGGED, to, MouseButton.PRIMARY);
        assertTrue(fx(() -> target.getStyleClass().contains("highlight")), "the drop target highlights");
        mouse(twoNode, MouseEvent.MOUSE_RELEASED, to, MouseButton.PRIMARY);
        settle();
        assertEquals(6, game().currentTablet().place(two), "a drag puts");
        assertFalse(fx(() -> target.getStyleClass().contains("highlight")));

        // Clicking the top card of place 7 moves one card to place 8.
        click(cardNode(game().currentTablet().tail(7)), 10, 10, MouseButton.PRIMARY);
        settle();
        assertEquals(1, game().currentTablet().size(8), "a click on the stock deals");

        // A right click on place 0 shows its rule in the bottom bar's second child.
        click(place(0), 5, 5, MouseButton.SECONDARY);
        Label help = fx(() -> (Label) BOTTOM_PANE.getChildren().get(1));
        assertEquals("Build down in alternate color. Fill a gap with a K.", fx(help::getText));
        assertTrue(fx(help::isVisible), "a right click shows the place's help");
    }

    @Test
    void enterPlaysTheAdvisedMoveAndClosesTheWinningScreen() {
        // Hint marks advice with MARK_VEST, and Enter then plays the first marked card away from
        // its place.
        Game game = newGame(1, Map.of("game", "Klondike"));
        fx(() -> GAME_PANE.hint(true));
        waitFor(() -> !marked(Game.MARK_VEST).isEmpty(), 10_000);
        int advised = marked(Game.MARK_VEST).get(0);
        int from = game.currentTablet().place(advised);
        key(KeyCode.ENTER, false, false);
        settle();
        assertNotEquals(from, game().currentTablet().place(advised), "Enter plays the advice");

        // Fourteen with seed 1 is won by Enter alone; one more Enter closes the winning screen and
        // leaves a fresh game awaiting a pick, with place 12 empty.
        newGame(1, Map.of("game", "Fourteen"));
        winByEnter();
        key(KeyCode.ENTER, false, false);
        settle();
        assertFalse(fx(() -> GAME_PANE.winningPane().isRunning()), "Enter closes the winning screen");
        assertTrue(fx(() -> GAME_PANE.game().isExpected(Game.Command.PICK)), "and deals a new game");
        assertEquals(0, game().currentTablet().size(12), "the foundation is empty again");
    }

    @Test
    void winningShowsTheScreenLevelsUpAndUnlocks() {
        // At level 0 Change Game is hidden. One win raises the level to 1, which opens Klondike
        // and Change Game, and the screen's sub label names them. finally sets level 20 back and
        // presses Enter to close the screen.
        fx(() -> GAME_PANE.levelManager.setLevel(0));
        try {
            assertFalse(fx(() -> menuItem("Change Game").isVisible()));
            newGame(1, Map.of("game", "Fourteen"));
            winByEnter();
            assertEquals(1, (int) fx(GAME_PANE.levelManager::getLevel));
            List<Node> sub = fx(() -> find(GAME_PANE.winningPane(), n -> n.getStyleClass().contains("win-label-sub")));
            assertTrue(fx(() -> ((Label) sub.get(0)).getText()).startsWith("Now available: Klondike, Change Game\n"));
            assertEquals(52, (int) fx(() -> find(GAME_PANE.winningPane(), n -> n instanceof CardNode).size()),
                    "the cards fly in the winning screen");
            assertTrue(fx(() -> GAME_PANE.levelManager.availableGames().contains("Klondike")));
            assertTrue(fx(() -> menuItem("Change Game").isVisible()), "the menu it unlocks shows");
        } finally {
            fx(() -> GAME_PANE.levelManager.setLevel(20));
            key(KeyCode.ENTER, false, false);
        }

        // The screen's timer runs each task when it is due, whatever the order it was added in.
        Timer timer = new Timer(() -> {});
        // CopyOnWriteArrayList because the tasks add on the JavaFX thread while this thread reads.
        List<String> ran = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The ten-second task is added before the ten-millisecond one, yet only the latter has run
        // after three seconds; finally stops the timer so the late task never fires.
        fx(() -> {
            timer.add(10_000, () -> ran.add("late"));
            timer.add(10, () -> ran.add("soon"));
        });
        try {
            waitFor(() -> !ran.isEmpty(), 3_000);
            assertEquals(List.of("soon"), ran);
        } finally {
            fx(timer::stop);
        }
    }

    @Test
    void newGameRestartSaveAndLoad(@TempDir Path dir) throws Exception {
        // Freecell with seed 5. New Game deals a different tablet, and Restart deals the same seed
        // and tablet again.
        Game game = newGame(5, Map.of("game", "Freecell"));
        String deal = game.currentTablet().toString();
        fx(() -> menuItem("New Game").fire());
        settle();
        assertNotEquals(deal, game().currentTablet().toString(), "New Game deals anew");
        long seed = game().currentSeed();
        String second = game().currentTablet().toString();
        fx(() -> menuItem("Restart").fire());
        settle();
        assertEquals(seed, game().currentSeed());
        assertEquals(second, game().currentTablet().toString(), "Restart deals the same");

        File file = dir.resolve("game.sol").toFile();
        Tablet t = game().currentTablet();
        // The tail card of place 0 is played to place 8 and saved. After an undo, load must
        // restore it both in the game and in the card node's locater.
        int card = t.lookTail(0);
        fx(() -> GAME_PANE.execute(Game.Command.PLAY, card, 8));
        String saved = game().currentTablet().toString();
        assertFalse(fx(() -> menuItem("Save").isDisable()));
        // Returning null picks the Callable overload, whose call may throw the checked exceptions
        // of save and load.
        fx(() -> {
            GAME_PANE.save(file);
            return null;
        });
        fx(() -> GAME_PANE.execute(Game.Command.UNDO));
        fx(() -> {
            GAME_PANE.load(file);
            return null;
        });
        settle();
        assertEquals(saved, game().currentTablet().toString(), "the saved position comes back");
        assertEquals(8, (int) fx(() -> GAME_PANE.game().currentTablet().place(card)));
        CardNode node = cardNode(card);
        assertEquals(8, (int) fx(() -> node.getLocater().id), "and the cards show it");
    }

    @SuppressWarnings("unchecked")
    @Test
    void changeGameWithOptions() {
        // The Game Selection ChoiceBox holds Pairs shown by their key, the game's name, and
        // carrying the game id as value.
        fx(() -> menuItem("Change Game").fire());
        DialogBox dialog = dialog("Game Selection");
        ChoiceBox<Pair<String, String>> games = fx(() ->
                (ChoiceBox<Pair<String, String>>) find(dialog.getScene().getRoot(), n -> n instanceof ChoiceBox).get(0));
        assertTrue(fx(() -> games.getItems().stream().anyMatch(p -> p.toString().equals("Flower Garden"))),
                "the games are listed by their names");
        // Klondike is chosen by its value, and every radio button labelled 3 is selected before
        // OK.
        fx(() -> games.setValue(games.getItems().stream().filter(p -> p.value.equals("Klondike")).findFirst().get()));
        fx(() -> find(dialog.getScene().getRoot(), n -> n instanceof RadioButton && "3".equals(((RadioButton) n).getText()))
                .forEach(n -> ((RadioButton) n).setSelected(true)));
        press(dialog, "OK");
        settle();
        assertEquals("Solitaires: Klondike", fx(STAGE::getTitle));
        // The running choice is the second string of the deal entry without its first character.
        assertEquals("3", fx(() -> GAME_PANE.game().optionMap("Klondike", "*").get("deal")[1]).substring(1),
                "deal 3 is the running choice");
    }

    @Test
    void changeGameLeavingTheRunningOptionsKeepsThem() {
        // Options set directly; opening the dialog and pressing OK unchanged keeps deal 3 and
        // redeal 0, each with its leading star.
        fx(() -> APP.changeGame(Map.of("game", "Klondike", "deal", "3", "redeal", "0")));
        fx(() -> menuItem("Change Game").fire());
        press(dialog("Game Selection"), "OK");
        settle();
        Map<String, String[]> options = fx(() -> GAME_PANE.game().optionMap("Klondike", "*"));
        assertEquals("*3", options.get("deal")[1]);
        assertEquals("*0", options.get("redeal")[1]);
    }

    @Test
    void initWindowAndAbout() {
        // Init Window puts back the initial width: after widening by 150 the width returns to
        // within one pixel.
        fx(() -> menuItem("Init Window").fire());
        settle();
        double width = fx(() -> STAGE.getWidth());
        fx(() -> STAGE.setWidth(width + 150));
        fx(() -> menuItem("Init Window").fire());
        waitFor(() -> Math.abs(STAGE.getWidth() - width) < 1, 5_000);

        // The About dialog shows the title, version and notice; the first link is the home URL,
        // and the second opens the License dialog, whose text starts with the program's heading
        // and holds that URL.
        fx(() -> menuItem("About This").fire());
        DialogBox about = dialog("About This Game");
        List<String> texts = fx(() -> find(about.getScene().getRoot(), n -> n instanceof Text)
                .stream().map(n -> ((Text) n).getText()).collect(java.util.stream.Collectors.toList()));
        assertTrue(texts.containsAll(List.of(ApplicationS.TITLE, ApplicationS.VERSION, ApplicationS.RIGHT)), texts.toString());
        List<Node> links = fx(() -> find(about.getScene().getRoot(), n -> n instanceof Hyperlink));
        assertEquals(ApplicationS.MY_URLSTR, fx(() -> ((Hyperlink) links.get(0)).getText()));
        fx(() -> ((Hyperlink) links.get(1)).fire());
        DialogBox license = dialog("License");
        String text = fx(() -> ((TextArea) find(license.getScene().getRoot(), n -> n instanceof TextArea).get(0)).getText());
        assertTrue(text.startsWith("Solitaires\nVersion 1.0\n(c) 2019 Kenji Sato"), text);
        assertTrue(text.contains(ApplicationS.MY_URLSTR));
    }

    @Test
    void undoAndRedo() {
        Game game = newGame(1, Map.of("game", "Klondike"));
        // Undo is disabled in a new game. After one play, Undo brings the card and its node back
        // to place 1, and Redo plays it again and is then disabled.
        assertTrue(fx(() -> menuItem("Undo").isDisable()), "nothing to undo yet");
        int three = game.currentTablet().look(1, 1);
        fx(() -> GAME_PANE.execute(Game.Command.PLAY, three, 6));
        fx(() -> menuItem("Undo").fire());
        settle();
        assertEquals(1, game().currentTablet().place(three));
        CardNode node = cardNode(three);
        assertEquals(1, (int) fx(() -> node.getLocater().id), "the card is shown back");
        fx(() -> menuItem("Redo").fire());
        settle();
        assertEquals(6, game().currentTablet().place(three));
        assertTrue(fx(() -> menuItem("Redo").isDisable()));
    }

    @SuppressWarnings("unchecked")
    @Test
    void searchClearKeysHintAndAutoHint() {
        // The first ChoiceBox holds ranks and the second suits, Spades first; suit item 3 with
        // rank item 13 marks 13 cards.
        newGame(1, Map.of("game", "Freecell"));
        fx(() -> menuItem("Search").fire());
        DialogBox search = dialog("Search");
        List<Node> boxes = fx(() -> find(search.getScene().getRoot(), n -> n instanceof ChoiceBox));
        ChoiceBox<Pair<String, Integer>> ranks = (ChoiceBox<Pair<String, Integer>>) boxes.get(0);
        ChoiceBox<Pair<String, Integer>> suits = (ChoiceBox<Pair<String, Integer>>) boxes.get(1);
        assertEquals("Spades", fx(() -> suits.getItems().get(0).toString()));
        fx(() -> suits.setValue(suits.getItems().get(3)));
        fx(() -> ranks.setValue(ranks.getItems().get(13)));
        press(search, "OK");
        assertEquals(13, marked(Game.MARK_SEARCH).size(), "all hearts");
        fx(() -> menuItem("Clear").fire());
        assertTrue(marked(Game.MARK_SEARCH).isEmpty());

        // S marks the 13 spades, Alt+K adds the three other kings for 16, Shift+0 narrows with 0
        // keeping all, and L clears the marks.
        key(KeyCode.S, false, false);
        assertEquals(13, marked(Game.MARK_SEARCH).size(), "S: spades");
        key(KeyCode.K, false, true);
        assertEquals(16, marked(Game.MARK_SEARCH).size(), "Alt adds the other kings");
        key(KeyCode.DIGIT0, true, false);
        assertEquals(16, marked(Game.MARK_SEARCH).size(), "Shift narrows; 0 keeps all");
        key(KeyCode.L, false, false);
        assertTrue(marked(Game.MARK_SEARCH).isEmpty(), "L clears");

        // Records the widest width the progress bar reaches, and whether any width change came off
        // the JavaFX thread.
        AtomicReference<Double> widest = new AtomicReference<>(0.0);
        AtomicBoolean offFx = new AtomicBoolean();
        Rectangle bar = fx(() -> (Rectangle) find(GAME_PANE, n -> n.getStyleClass().contains("progress-bar")).get(0));
        fx(() -> bar.widthProperty().addListener((o, a, w) -> {
            widest.accumulateAndGet(w.doubleValue(), Math::max);
            offFx.compareAndSet(false, !Platform.isFxApplicationThread());
        }));
        // Up to twenty rounds of Hint followed by the advised move, stopping once the bar has
        // grown; every move must clear the old advice.
        for (int i = 0; i < 20 && widest.get() == 0; i++) {
            fx(() -> menuItem("Hint").fire());
            waitFor(() -> !marked(Game.MARK_VEST).isEmpty(), 20_000);
            Game g = game();
            int[] vest = g.currentTablet().seekVest(g, p -> {});
            // The card vest[0] is played to the place vest[4].
            fx(() -> GAME_PANE.execute(Game.Command.PLAY, vest[0], vest[4]));
            assertTrue(marked(Game.MARK_VEST).isEmpty(), "a move drops the old advice");
        }
        assertTrue(widest.get() > 0, "the search shows its progress");
        assertFalse(offFx.get(), "on the JavaFX thread");

        // With AutoHint on, advice appears without Hint, and again after a move; finally turns it
        // off.
        CheckMenuItem auto = (CheckMenuItem) menuItem("AutoHint");
        fx(() -> auto.setSelected(true));
        try {
            waitFor(() -> !marked(Game.MARK_VEST).isEmpty(), 20_000);
            int[] next = game().currentTablet().seekVest(game(), p -> {});
            fx(() -> GAME_PANE.execute(Game.Command.PLAY, next[0], next[4]));
            waitFor(() -> !marked(Game.MARK_VEST).isEmpty(), 20_000);
        } finally {
            fx(() -> auto.setSelected(false));
        }
    }

    @Test
    void coloringXrayAnimationAndSeed() {
        Game game = newGame(1, Map.of("game", "Klondike"));
        // The card of place 1 at index 1 is face up with MARK_TBL; cardId(1, 0) gives a card shown
        // by its back.
        int three = game.currentTablet().look(1, 1), down = game.currentTablet().cardId(1, 0);
        assertEquals(Game.MARK_TBL, game.mark(three));
        // With Coloring on, the card's centre pixel is tinted; with it off the pixel is white, and
        // the tint returns once Coloring is set back.
        Color tinted = pixel(cardNode(three));
        fx(() -> ((CheckMenuItem) menuItem("Coloring")).setSelected(false));
        try {
            assertEquals(Color.WHITE, pixel(cardNode(three)), "no colouring, white paper");
        } finally {
            fx(() -> ((CheckMenuItem) menuItem("Coloring")).setSelected(true));
        }
        assertEquals(tinted, pixel(cardNode(three)));
        assertNotEquals(Color.WHITE, tinted);

        // X-ray changes the pixel of the card shown by its back.
        Color back = pixel(cardNode(down));
        fx(() -> ((CheckMenuItem) menuItem("X-ray")).setSelected(true));
        try {
            assertNotEquals(back, pixel(cardNode(down)), "X-ray shows through the back");
        } finally {
            fx(() -> ((CheckMenuItem) menuItem("X-ray")).setSelected(false));
        }

        // The slider sets stdAnimTime to 200, which is reset to 0 at once so later steps do not
        // wait for animations.
        fx(() -> menuItem("Animation").fire());
        DialogBox animation = dialog("Animation");
        fx(() -> ((Slider) find(animation.getScene().getRoot(), n -> n instanceof Slider).get(0)).setValue(200));
        press(animation, "OK");
        assertEquals(200, (int) fx(() -> GAME_PANE.stdAnimTime));
        fx(() -> GAME_PANE.stdAnimTime = 0);

        // The Seed dialog makes 123 the seed of the next New Game.
        fx(() -> menuItem("Seed").fire());
        DialogBox seed = dialog("Seed");
        fx(() -> ((TextField) find(seed.getScene().getRoot(), n -> n instanceof TextField).get(0)).setText("123"));
        press(seed, "OK");
        fx(() -> menuItem("New Game").fire());
        assertEquals(123, game().currentSeed());
    }

    @SuppressWarnings("unchecked")
    @Test
    void winningScreenSettings() throws Exception {
        // The data directory's win.css receives the committed style.
        File css = new File(DATDIR, "win.css");
        fx(() -> menuItem("Winning Screen").fire());
        DialogBox win = dialog("Winning Screen");
        // The first tab holds the primary label's text areas and its Color and Font buttons.
        Node prime = fx(() -> ((TabPane) find(win.getScene().getRoot(), n -> n instanceof TabPane).get(0)).getTabs().get(0).getContent());
        List<Node> areas = fx(() -> find(prime, n -> n instanceof TextArea));
        assertEquals("Congrats!", fx(() -> ((TextArea) areas.get(0)).getText()), "the default texts");
        fx(() -> ((TextArea) areas.get(0)).setText("Hooray"));

        fx(() -> button(prime, "Color").fire());
        DialogBox color = dialog("Color");
        assertTrue(fx(() -> find(color.getScene().getRoot(), n -> String.valueOf(n.getStyle()).contains("random")).isEmpty()),
                "the preview gets a concrete background, not the random spec");
        TabPane palettes = fx(() -> (TabPane) find(color.getScene().getRoot(), n -> n instanceof TabPane).get(0));
        // The third palette tab lists #4caf50ff; its selection becomes the primary label's text
        // fill.
        fx(() -> palettes.getSelectionModel().select(2));
        ListView<String> stock = fx(() -> (ListView<String>) find(color.getScene().getRoot(), n -> n instanceof ListView
                && ((ListView<?>) n).getItems().contains("#4caf50ff")).get(0));
        fx(() -> stock.getSelectionModel().select("#4caf50ff"));
        press(color, "OK");

        fx(() -> button(prime, "Font").fire());
        DialogBox font = dialog("Font");
        // The font list is the ListView whose items are Text; its first entry is chosen, expected
        // as System Bold.
        ListView<Text> fonts = fx(() -> (ListView<Text>) find(font.getScene().getRoot(), n -> n instanceof ListView
                && !((ListView<?>) n).getItems().isEmpty() && ((ListView<?>) n).getItems().get(0) instanceof Text).get(0));
        fx(() -> fonts.getSelectionModel().select(0));
        press(font, "OK");

        // Confirm Changes updates the game pane before OK, so one label reading Hooray appears.
        fx(() -> button(win.getScene().getRoot(), "Confirm Changes").fire());
        waitFor(() -> find(GAME_PANE, n -> n instanceof Label && "Hooray".equals(((Label) n).getText())).size() == 1, 5_000);
        press(win, "OK");
        WinningPane pane = fx(GAME_PANE::winningPane);
        // The first text pane keeps Hooray and the second default line, and win.css gets the new
        // fill in the .win-label-prm block.
        assertArrayEquals(new String[] {"Hooray", "You Win!"}, fx(() -> pane.getTextPaneText(0)));
        assertEquals("System Bold", fx(() -> pane.getTextPaneFont(0).getName()));
        String committed = Files.readString(css.toPath());
        assertTrue(committed.matches("(?s).*\\.win-label-prm \\{\\s*-fx-text-fill: #4caf50ff;.*"), committed);

        // Cancel after emptying every area leaves the texts and the file as they were.
        fx(() -> menuItem("Winning Screen").fire());
        DialogBox again = dialog("Winning Screen");
        fx(() -> find(again.getScene().getRoot(), n -> n instanceof TextArea).forEach(n -> ((TextArea) n).setText("")));
        press(again, "Cancel");
        assertArrayEquals(new String[] {"Hooray", "You Win!"}, fx(() -> pane.getTextPaneText(0)), "Cancel keeps");
        assertEquals(committed, Files.readString(css.toPath()));

        fx(() -> menuItem("Winning Screen").fire());
        DialogBox emptied = dialog("Winning Screen");
        fx(() -> find(emptied.getScene().getRoot(), n -> n instanceof TextArea).forEach(n -> ((TextArea) n).setText("")));
        press(emptied, "OK");
        // OK with every area empty gives a single empty text.
        assertArrayEquals(new String[] {""}, fx(() -> pane.getTextPaneText(0)), "all areas empty: an empty text");
        fx(() -> menuItem("Winning Screen").fire());
        press(dialog("Winning Screen"), "Cancel");
    }

    @Test
    void theWindowScalesWithItsSize() {
        // Shrinking the stage scales the game pane by the smaller of the width and height ratios,
        // equally on both axes; Init Window brings the scale back to 1.
        double prefW = fx(GAME_PANE::getPrefWidth), prefH = fx(GAME_PANE::getPrefHeight);
        fx(() -> {
            STAGE.setWidth(STAGE.getWidth() * 0.6);
            STAGE.setHeight(STAGE.getHeight() * 0.9);
        });
        settle();
        ElasticPane elastic = (ElasticPane) GAME_PANE.getParent();
        double expected = fx(() -> Math.min(elastic.getWidth() / prefW, elastic.getHeight() / prefH));
        assertTrue(expected < 1.0);
        assertEquals(expected, fx(GAME_PANE::getScaleX), 1e-9);
        assertEquals(expected, fx(GAME_PANE::getScaleY), 1e-9);
        fx(() -> menuItem("Init Window").fire());
        waitFor(() -> Math.abs(GAME_PANE.getScaleX() - 1.0) < 1e-9, 5_000);
    }
}
