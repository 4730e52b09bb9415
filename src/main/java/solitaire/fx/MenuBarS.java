/*
 * Builds the game window's menu bar and the dialogs its items open. Each item is registered by its
 * text with gamePane.levelManager. updateVisible shows the items whose text the manager lists,
 * then updateDisable enables each visible item whose command the current game expects. Both rerun
 * when the level manager changes or gamePane reports a change in expected commands. Dialogs are
 * built through trys, so a failure while building one becomes an error box. The winning-screen
 * dialog edits a copy of the winning pane through TextPaneConfig, which writes colors into the
 * stylesheet file and restores a backup if the dialog closes without a commit.
 */
package solitaire.fx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionModel;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import solitaire.logic.Game;
import solitaire.util.Pair;
import solitaire.util.Util;

/**
 * Menu bar for the game window. Each item registers its text with gamePane.levelManager, which
 * decides visibility. An item's command, when it has one, decides whether it is enabled.
 */
final class MenuBarS extends MenuBar {
	private static final String M_GAME = "Game";
	private static final String I_NEWG = "New Game";
	private static final String I_REST = "Restart";
	private static final String I_SAVE = "Save";
	private static final String I_LOAD = "Load";
	private static final String I_CHNG = "Change Game";
	private static final String I_INIT = "Init Window";
	private static final String I_ABUT = "About This";
	private static final String I_QUIT = "Quit";

	private static final String M_PLAY = "Undo";
	private static final String I_UNDO = "Undo";
	private static final String I_REDO = "Redo";

	private static final String M_HINT = "Hint";
	private static final String I_SERC = "Search";
	private static final String I_CLER = "Clear";
	private static final String I_HINT = "Hint";
	private static final String I_AUTO = "AutoHint";

	private static final String M_SETS = "Settings";
	private static final String I_COLR = "Coloring";
	private static final String I_XRAY = "X-ray";
	private static final String I_ANIM = "Animation";
	private static final String I_WINS = "Winning Screen";
	private static final String I_SEED = "Seed";

	/**
	 * Level passed to levelManager for both the Search and Clear items; it is package-visible, so
	 * other classes can use the same value.
	 */
	static final int SEARCH_LEVEL = 2;

    private final ApplicationS app;
    private final GamePane gamePane;
    /**
     * Holds every item built by item or check, mapped to the command that gates its enabled state.
     * A null command, which every check item has, makes the item depend on visibility alone.
     * Separators are never in this map.
     */
    private Map<MenuItem,Game.Command> itemToCommand = new HashMap<>();

    MenuBarS(ApplicationS app, GamePane gamePane){
        this.app = app;
        this.gamePane = gamePane;
        List<Menu> menuBar = getMenus();
        Menu m;

        menuBar.add(m = new Menu(M_GAME));
        // Keys use & for Shift and # for Shortcut, so "&#N" becomes "Shift+Shortcut+N" in
        // itemCommonProc.
        item(m, I_NEWG, "&#N", e->gamePane.execute(Game.Command.INIT),   Game.Command.INIT, 0);
        // The action runs INIT with an argument of 0, while the enabled state follows whether
        // REINIT is expected.
        item(m, I_REST, "&#R", e->gamePane.execute(Game.Command.INIT, 0), Game.Command.REINIT, 0);
        separator(m);
        item(m, I_SAVE, "#S", e->app.saveLoad(true),  Game.Command.SAVE, 6);
        item(m, I_LOAD, "#L", e->app.saveLoad(false), Game.Command.LOAD, 6);
        separator(m);
        // Items with a null command stay enabled whenever they are visible.
        item(m, I_CHNG, "#G", e->trys(this::game), null, 1);
        item(m, I_INIT, "&#I", e->app.initWindow(), null, 0);
        separator(m);
        item(m, I_ABUT, "#T", e->trys(this::about), null, 0);
        separator(m);
        item(m, I_QUIT, "#Q", e->Platform.exit(), null, 0);

        menuBar.add(m = new Menu(M_PLAY));
        item(m, I_UNDO, "#Z",  e->gamePane.execute(Game.Command.UNDO), Game.Command.UNDO, 0);
        item(m, I_REDO, "&#Z", e->gamePane.execute(Game.Command.REDO), Game.Command.REDO, 0);

        menuBar.add(m = new Menu(M_HINT));
        // Search opens a dialog that sends SEARCH with a suit and a rank, while Clear sends SEARCH
        // with no arguments. Both items are enabled by the same SEARCH command.
        item(m, I_SERC, "#F",  e->trys(this::search), Game.Command.SEARCH, SEARCH_LEVEL);
        item(m, I_CLER, "&#F", e->gamePane.execute(Game.Command.SEARCH), Game.Command.SEARCH, SEARCH_LEVEL);
        separator(m);
        item(m, I_HINT, "#H", e->gamePane.hint(true), Game.Command.PICK, 4);
        // The check item is bound both ways to the property, so a change on either side updates
        // the other.
        check(m,  I_AUTO, "&#H", gamePane.autoHint, 8);

        menuBar.add(m = new Menu(M_SETS));
        check(m,  I_COLR, "&#C", gamePane.coloring,  0);
        check(m,  I_XRAY, "&#X", gamePane.peep, 16);
        separator(m);
        item(m, I_ANIM, "#A", e->trys(this::anim), null, 10);
        item(m, I_WINS, "#W", e->trys(this::win),  null, 12);
        item(m, I_SEED, "#D", e->trys(this::seed), null, 14);

        // The listeners go in first, and then one updateVisible call sets the starting visibility
        // and enabled state.
        gamePane.setExpectedChanged(this::updateDisable);
        gamePane.levelManager.addListener(this::updateVisible);
        updateVisible();
    }

    private void item(Menu m, String name, String key, EventHandler<ActionEvent> eh, Game.Command com, int level){
        MenuItem it = new MenuItem(name);
        itemCommonProc(m, it, key, name, level);
        it.setOnAction(eh);
        // Recorded after the item joins its menu, so updateDisable covers it from the next refresh
        // on.
        itemToCommand.put(it, com);
    }

    private void check(Menu m, String name, String key, BooleanProperty bp, int level){
        CheckMenuItem it = new CheckMenuItem(name);
        itemCommonProc(m, it, key, name, level);
        it.selectedProperty().bindBidirectional(bp);
        itemToCommand.put(it, null);
    }

    private void itemCommonProc(Menu m, MenuItem it, String key, String name, int level){
        m.getItems().add(it);
        if(key != null){
            // For example "&#Z" becomes "Shift+Shortcut+Z". Without the conversion,
            // KeyCombination.keyCombination could not parse the short form.
            key = key.replace("&", "Shift+")
                     .replace("#", "Shortcut+");
            it.setAccelerator(KeyCombination.keyCombination(key));
        }
        if(name != null)
            gamePane.levelManager.addMenu(name, level);
    }

    private void separator(Menu m){
        m.getItems().add(new SeparatorMenuItem());
    }

    /**
     * Hides each item whose text is missing from levelManager.availableMenus(), and hides a whole
     * menu that has no visible item.
     */
    private void updateVisible(){
        List<String> available = gamePane.levelManager.availableMenus();
        for(Menu m: getMenus()){
            boolean f = false;
            // a separator is shown only when visible items exist on both sides of it
            SeparatorMenuItem sep = null;
            // Trace for [A shown, sep1, B hidden, sep2, C shown]: A sets f, sep1 is remembered,
            // then sep2 replaces it, and C reveals sep2 only. Leading separators are never
            // remembered because f is still false, and trailing ones stay hidden.
            for(MenuItem it: m.getItems()){
                if(it instanceof SeparatorMenuItem){
                    it.setVisible(false);
                    if(f){
                        sep = (SeparatorMenuItem)it;
                    }
                } else {
                    boolean v = available.contains(it.getText());
                    it.setVisible(v);
                    if(!f && v)
                        f = true;
                    if(sep != null && v){
                        sep.setVisible(true);
                        sep = null;
                    }
                }
            }
            // Only items change f, so a menu holding separators alone is hidden.
            m.setVisible(f);
        }
        // Visibility feeds the enabled state, so this must run after the loop above.
        updateDisable();
    }

    /**
     * An item is disabled when it is hidden or when the current game does not expect its command,
     * so a hidden item's accelerator cannot act.
     */
    private void updateDisable(){
        for(MenuItem mi: itemToCommand.keySet()){
            Game.Command com = itemToCommand.get(mi);
            boolean b1 = mi.isVisible();
            boolean b2 = com == null || gamePane.game().isExpected(com);
            mi.setDisable(!b1 || !b2);
        }
    }

    /**
     * Wraps dialog construction, so any exception thrown while building or showing a dialog
     * becomes an error box instead of escaping the event handler.
     */
    private void trys(Runnable runnable){
        try {
            runnable.run();
        } catch(Exception e){
            DialogBox.error("Failed to create a DialogBox.", e);
        }
    }

    private void search(){
        // The array order fixes the numbers sent with SEARCH: Spades 0, Diamonds 1, Clubs 2,
        // Hearts 3, and All -1.
        String[] sa = new String[]{ "Spades", "Diamonds", "Clubs", "Hearts", "All" };
        // Ranks are numbered from 1, so A is 1, T is 10 and K is 13, while All is -1.
        String[] ra = new String[]{ "A", "2", "3", "4", "5", "6", "7", "8", "9", "T", "J", "Q", "K", "All" };
        ChoiceBox<Pair<String,Integer>> scb = searchChoiceBox(sa, 0, 4);
        ChoiceBox<Pair<String,Integer>> rcb = searchChoiceBox(ra, 1, 0);

        VBox vb = FxUtil.vbox(Pos.CENTER,
            FxUtil.hbox(Pos.CENTER, rcb, new Label("of"), scb),
            new Label("Key Board Search\n"
                    + "S,D,C,H: Spades, Diamonds, Clubs, Hearts\n"
                    + "A,T,J,Q,K: Ace, 10, Jack, Queen, King\n"
                    + "1 - 9: Ace - 9\n"
                    + "0, L: all, clear"));

        // On confirmation the suit number goes first, then the rank number, then 0.
        DialogBox db = new DialogBox("Search", "Search for", vb, true,
                ()->gamePane.execute(Game.Command.SEARCH, scb.getValue().value, rcb.getValue().value, 0));
        db.showResize();
    }

    private static ChoiceBox<Pair<String,Integer>> searchChoiceBox(String[] sa, int num, int sele){
        ChoiceBox<Pair<String,Integer>> cb = new ChoiceBox<>();
        // num++ is evaluated only on the non-"All" branch, so "All" takes no number. With the rank
        // array starting at 1, the last entry K gets 13.
        for(String e: sa)
            cb.getItems().add(new Pair<>(e, e.equals("All")? -1 : num++));
        // sele is a list index, not a value. Index 4 of the suits picks "All", and index 0 of the
        // ranks picks "A".
        cb.setValue(cb.getItems().get(sele));
        return cb;
    }

    private void anim(){
        Label f = new Label("Fast");
        Label s = new Label("Slow");
        AnchorPane ap = new AnchorPane(f,s);
        AnchorPane.setRightAnchor(s, 0.0);
        Slider sl = new Slider(0, 400, gamePane.stdAnimTime);
        sl.setShowTickLabels(true);
        sl.setShowTickMarks(true);
        sl.setMajorTickUnit(100.0);
        sl.setMinorTickCount(3);
        // A major unit of 100 with 3 minor ticks makes a tick every 25, so the slider settles on
        // 0, 25, 50, up to 400 ms.
        sl.setSnapToTicks(true);
        sl.setPrefWidth(250.0);
        VBox vb = FxUtil.vbox(Pos.CENTER, 0.5, ap, sl);
        DialogBox db = new DialogBox("Animation", "Basic duration of animations (msec).", vb, true,
                ()->gamePane.stdAnimTime = (int)sl.getValue());
        db.showResize();
    }

    /**
     * Lists every game the level manager makes available, shown by its long name and carrying its
     * short name. The running game is preselected.
     */
    private void game(){
        ObservableList<Pair<String,String>> ol = FXCollections.observableArrayList();
        String cur = gamePane.game().shortName();
        Pair<String,String> selected = null;
        for(String sn: gamePane.levelManager.availableGames()){
            Pair<String,String> p = new Pair<>(Game.toLongName(sn), sn);
            ol.add(p);
            // Only the first match is kept. If the running game is not in the list, selected stays
            // null and the dialog opens with no game chosen.
            if(selected == null && cur.equals(sn))
                selected = p;
        }
        DialogBox db = createGame(ol, selected);
        db.showResize();
    }

    private DialogBox createGame(ObservableList<Pair<String,String>> ol, Pair<String,String> current){
        ChoiceBox<Pair<String,String>> cb = new ChoiceBox<>(ol);

        GridPane gpn = new GridPane();
        gpn.setHgap(10.0);
        gpn.setVgap(10.0);
        gpn.setAlignment(Pos.CENTER);

        VBox vb = FxUtil.vbox(Pos.CENTER, cb, gpn);

        // This same map instance is refilled by settingsPane on each choice and handed to
        // app.changeGame when the dialog is confirmed.
        Map<String,String> map = new HashMap<>();
        DialogBox db = new DialogBox("Game Selection", "Select a game and check options.", vb, true,
                ()->app.changeGame(map));
        // Clearing the choice skips the rebuild. Each real choice rebuilds the option grid and
        // resizes the dialog to fit.
        cb.valueProperty().addListener((ob, e0, e)->{
            if(e == null)
                return;
            settingsPane(e.value, gpn, map);
            db.sizeToScene();
        });

        // Set after the listener is added, so the preselected game fills the option grid right
        // away.
        cb.setValue(current);
        return db;
    }

    /**
     * Rebuilds the grid and the map on every game choice. The map always holds "game" with the
     * short name. An option gets an entry for the running game's choice, which is selected
     * before its listener is added, and again whenever one of its buttons fires the listener.
     * Options with no selected choice are absent from the map.
     */
    private void settingsPane(String gameSN, GridPane gpn, Map<String,String> map){
        // Clearing first drops the previous game's buttons and options, so nothing stale reaches
        // changeGame.
        gpn.getChildren().clear();
        map.clear();
        map.put(Game.KY_GAME, gameSN);
        try {
            // Each option name maps to its possible values in display order. One ToggleGroup per
            // option keeps its buttons mutually exclusive.
            Map<String,String[]> options = gamePane.game().optionMap(gameSN, "*");
            if(options.isEmpty()){
                gpn.add(new Label("No option."), 0, 0);
            } else {
                int y = 0;
                for(String op: options.keySet()){
                    gpn.add(new Label(op), 0, y);
                    HBox h = FxUtil.hbox(null);
                    gpn.add(h, 1, y++);
                    ToggleGroup tg = new ToggleGroup();
                    for(String value: options.get(op)){
                        RadioButton rb = new RadioButton();
                        String v;
                        // a leading "*" marks the running game's choice, which goes into the map
                        if(value.startsWith("*")){
                            v = value.substring(1);
                            rb.setText(v);
                            rb.setSelected(true);
                            map.put(op, v);
                        } else {
                            v = value;
                            rb.setText(value);
                        }
                        // The listener fires on both selection and deselection, and it writes the
                        // option's entry from this button's value.
                        rb.selectedProperty().addListener((vv, o, n)->map.put(op, v));
                        rb.setToggleGroup(tg);
                        h.getChildren().add(rb);
                    }
                }
            }
        } catch(Exception e){
            // On failure the map still holds only the game key, so confirming changes the game
            // with no option entries.
            gpn.add(new Label(String.format("Failed to get settings.%n%s%n", e)), 0, 0);
        }
    }

    private void win(){
        // Edits go to a copy, and the original changes only when the dialog is confirmed.
        WinningPane original = gamePane.winningPane();
        WinningPane copy = new WinningPane(original);
        TextPaneConfig tpc = new TextPaneConfig(copy);
        Button b = new Button("Confirm Changes");
        // Confirm Changes pushes the texts and any color edits into the copy and stylesheet, then
        // previews the copy.
        b.setOnAction(e->{
            tpc.update();
            gamePane.testWinTextPane(copy, true);
        });
        VBox vb = FxUtil.vbox(Pos.CENTER, tpc, new Separator(), b, new Separator());
        vb.setPrefWidth(280.0);
        DialogBox db = new DialogBox(I_WINS, null, vb, true, ()->tpc.commit(original));
        // Runs on every close, confirmed or not: it restores the stylesheet unless committed and
        // ends the preview.
        db.setOnHidden(e->{
            tpc.hidden();
            gamePane.testWinTextPane(copy, false);
        });
        db.showResize();
    }

    private void seed(){
        TextField tf = new TextField(String.valueOf(gamePane.game().currentSeed()));
        DialogBox db = new DialogBox(I_SEED, "The seed of random.", tf, true, ()->{
            try {
                // Text that does not parse as a long, including an empty field, leaves nextSeed
                // unchanged.
                gamePane.game().nextSeed = Long.parseLong(tf.getText());
            } catch(Exception e){
                // ignore
            }
        });
        db.showResize();
    }

    private void about(){
        Text    t1 = new Text(ApplicationS.TITLE);
        Text    t2 = new Text(ApplicationS.VERSION);
        Text    t3 = new Text(ApplicationS.RIGHT);
        Hyperlink h1 = new Hyperlink(ApplicationS.MY_URLSTR);
        Hyperlink h2 = new Hyperlink("License");

        t1.setFont(Font.font(24));
        // The two links open the project page in a browser and the bundled license text.
        h1.setOnAction(e->browse());
        h2.setOnAction(e->license());

        VBox v1 = FxUtil.vbox(Pos.CENTER, 0.5, t1);
        VBox v2 = FxUtil.vbox(Pos.CENTER, 0.5, t2, t3);
        VBox v3 = FxUtil.vbox(Pos.CENTER, v1, v2, h1, h2);

        v3.setPadding(new Insets(20,20,5,20));

        DialogBox db = new DialogBox("About This Game", null, v3, false, null);
        db.showResize();
    }

    private static void browse(){
        try {
            // Any failure to open the browser is dropped silently.
            Util.browse(ApplicationS.MY_URI, null);
        } catch(Exception e){
            // ignore
        }
    }

    private static void license(){
        String text;
        try {
            // Reading through a File needs the resource to sit on the file system.
            File f = new File(MenuBarS.class.getResource("license.txt").toURI());
            text = Util.read(f);
        } catch(Exception e){
            // Also a missing resource or one inside an archive, which has no file.
            text = "Failed to read license. Please read it on the web page.";
        }
        TextArea ta = new TextArea(text);
        ta.setWrapText(true);
        ta.setEditable(false);
        DialogBox db = new DialogBox("License", null, ta, false, null);
        db.show();
    }

    /**
     * Editor for the winning pane's prime text, sub text and background. Text edits apply to
     * tmpWp, and colors are written to the stylesheet file. Indices 0, 1 and 2 select the same
     * entry across selectors, properties and paints.
     */
    private static class TextPaneConfig extends VBox {
        /**
         * Slot 0 holds the prime-text areas and slot 1 the sub-text areas, one TextArea per line
         * of text.
         */
        private final VBox[] vboxes;
        private final ChoiceBox<String> selection;
        private final File cssFile;
        private final File cssBackup;
        private final PaintMaker paintMaker = new PaintMaker();
        private final DialogBox paintDialog;
        private final FontChooser fontChooser = new FontChooser();
        private final DialogBox fontDialog;
        private final String[] selectors = { "win-label-prm", "win-label-sub", "win-pane" };
        private final String[] properties = { "-fx-text-fill", "-fx-text-fill", "-fx-background-color" };
        /**
         * Current paint spec for each selector, read from the stylesheet. It stays null when no
         * stylesheet file is available.
         */
        private final String[] paints = new String[selectors.length];
        /**
         * Tab index of the last Color or Font button pressed. The shared dialogs' confirm
         * callbacks read it to know which entry to change.
         */
        private int index;
        /**
         * Set when a color is confirmed and cleared by write, so the file is rewritten only when
         * paints differ.
         */
        private boolean paintChanged;
        private final WinningPane tmpWp;
        /**
         * Marks that the stylesheet file was overwritten, so closing without commit must restore
         * the backup.
         */
        private boolean cssChanged;
        private boolean committed;

        TextPaneConfig(WinningPane wp){
            tmpWp = wp;
            File cf = null, bu = null;
            // keep a backup so that uncommitted stylesheet changes can be reverted
            try {
                File dd = Datdir.getDatdir();
                cf = new File(dd, Datdir.FN_WIN_CSS);
                bu = new File(dd, "tmp_" + Datdir.FN_WIN_CSS);
                // If the copy fails, both files become null. Then no colors are read or written
                // and hidden does nothing.
                Util.copy(cf, bu);
            } catch(IOException e){
                System.err.println(e);
                cf = null;
                bu = null;
            }
            cssFile = cf;
            cssBackup = bu;
            // Must follow the cssFile assignment, since it reads that file.
            pickupValues();
            paintDialog = new DialogBox("Color", null, paintMaker, true, ()->{
                paints[index] = paintMaker.toString();
                paintChanged = true;
            });
            fontDialog = new DialogBox("Font", null, fontChooser, true,
                    ()->tmpWp.setTextPaneFont(index, fontChooser.getFont()));
            fontChooser.initWindow(fontDialog);
            // Created before the tabs, because textEditor places these boxes in its layout.
            vboxes = new VBox[]{FxUtil.vbox(null, 0.2), FxUtil.vbox(null, 0.2)};

            TabPane tp = new TabPane(
                    FxUtil.tab("Prime Text", textEditor(0)),
                    FxUtil.tab("Sub Text", textEditor(1)),
                    FxUtil.tab("Background", bgEditor(2)));
            selection = new ChoiceBox<>(FXCollections.observableArrayList(WinningPane.getTextSelectionOptions()));
            HBox hb = FxUtil.hbox(Pos.CENTER_RIGHT, 0.5, new Label("The way to select text:"), selection);
            getChildren().setAll(tp,hb);
            setSpacing(10.0);

            for(int i = 0; i < 2; i++)
                setTextAreaToPane(i, wp.getTextPaneText(i));

            SelectionModel<String> sm = selection.getSelectionModel();
            sm.select(wp.getTextSelection());
            // Selection changes go straight to the winning pane copy, not through update.
            sm.selectedIndexProperty().addListener((ob,o,n)->wp.setTextSelection(n.intValue()));
        }

        private void pickupValues(){
            if(cssFile == null)
                return;
            String text = Util.read(cssFile);
            String commentless = Stylesheet.replaceCommentToSpace(text);
            // A commentless copy lets Stylesheet.get skip commented-out rules while still reading
            // the original text.
            for(int x = 0, xs = paints.length; x < xs; x++)
                paints[x] = Stylesheet.get(selectors[x], properties[x], text, commentless);
        }

        private Node textEditor(int i){
            Button pb = paintButton(i);
            Button fb = fontButton(i);
            Button nb = new Button("ADD TEXT");
            // Refuses a new line while any existing area is empty, so at most one blank area
            // exists at a time.
            nb.setOnAction(e->{
                ObservableList<Node> ol = vboxes[i].getChildren();
                for(Node node: ol){
                    if(Util.isEmpty(((TextArea)node).getText())){
                        DialogBox.warn("There is an empty TextArea.");
                        return;
                    }
                }
                ol.add(textArea(""));
            });
            // BorderPane arguments run center, top, right, bottom, left, so the lines sit in the
            // center, the buttons on top and ADD TEXT at the bottom.
            BorderPane bp = new BorderPane(vboxes[i], FxUtil.hbox(null, 0.5, pb, fb), null, nb, null);
            BorderPane.setAlignment(nb, Pos.CENTER_RIGHT);
            BorderPane.setMargin(vboxes[i], new Insets(5.0, 0.0, 5.0, 0.0));
            bp.setPadding(new Insets(5.0, 0.0, 0.0, 0.0));
            ScrollPane sp = new ScrollPane(bp);
            sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
            sp.setPrefHeight(150.0);
            sp.setFitToWidth(true);
            return sp;
        }

        private Node bgEditor(int i){
            Button pb = paintButton(i);
            // The Color button goes in the left slot, and the background tab has no text or font
            // controls.
            BorderPane bp = new BorderPane(null, null, null, null, pb);
            bp.setPadding(new Insets(5.0, 0.0, 0.0, 0.0));
            return bp;
        }

        private Button paintButton(int i){
            Button b = new Button("Color");
            b.setOnAction(e->{
                // Setting index before the dialog opens makes its confirm callback store into this
                // tab's paint.
                index = i;
                if(i < 2){
                    String s = getHeadText(i);
                    Font f = tmpWp.getTextPaneFont(i);
                    // A random spec is not CSS, so the preview gets a concrete paint from it.
                    String g = PaintMaker.toPaintCss(paints[2]);
                    // The preview uses the first line of text, or "Sample" when there is none or
                    // it is empty.
                    if(!Util.isEmpty(s))
                        paintMaker.setDisplay(paints[i], s, f, g);
                    else
                        paintMaker.setDisplay(paints[i], "Sample", f, g);
                } else {
                    paintMaker.setDisplay(paints[i], null, null, null);
                }
                paintDialog.showResize();
            });
            return b;
        }

        private Button fontButton(int i){
            Button b = new Button("Font");
            b.setOnAction(e->{
                // The font dialog's confirm callback applies the chosen font to this same index.
                index = i;
                fontChooser.initSampleText(getHeadText(i));
                fontChooser.initFont(tmpWp.getTextPaneFont(i));
                fontDialog.showResize();
            });
            return b;
        }

        private void setTextAreaToPane(int i, String[] texts){
            TextArea[] tas = new TextArea[texts.length];
            for(int x = 0, xs = texts.length; x < xs; x++)
                tas[x] = textArea(texts[x]);
            // setAll replaces every existing area, so the pane shows exactly the given lines.
            vboxes[i].getChildren().setAll(tas);
        }

        private static TextArea textArea(String text){
            TextArea ta = new TextArea(text);
            ta.setPrefRowCount(1);
            ta.setPrefColumnCount(16);
            ta.setWrapText(true);
            return ta;
        }

        private String getHeadText(int i){
            List<Node> li = vboxes[i].getChildren();
            // Null when a tab has no text areas, for example after they were all removed.
            return li.isEmpty()? null : ((TextArea)li.get(0)).getText();
        }

        private String[] getTexts(int i){
            List<Node> li = vboxes[i].getChildren();
            String[] ia = new String[li.size()];
            for(int x = 0, xs = li.size(); x < xs; x++){
                TextArea ta = (TextArea)li.get(x);
                ia[x] = ta.getText();
            }
            return ia;
        }

        /**
         * Copies both tabs' lines into tmpWp, in area order.
         */
        void update(){
            for(int x = 0; x < 2; x++)
                tmpWp.setTextPaneText(x, getTexts(x));
            // Colors are written only if one changed since the last write and a stylesheet file is
            // known.
            if(paintChanged && cssFile != null)
                write(cssFile);
        }

        // cssFile を置換する．
        private void write(File cssFile){
            // Reads the file again, so each selector's property is replaced in its current
            // content.
            String text = Util.read(cssFile);
            for(int x = 0, xs = paints.length; x < xs; x++)
                text = Stylesheet.set(selectors[x], properties[x], paints[x], text);
            Util.write(cssFile, text);
            paintChanged = false;
            cssChanged = true;
        }

        /**
         * Runs update first, so edits made after the last Confirm Changes are kept before tmpWp is
         * copied into wp.
         */
        void commit(WinningPane wp){
            update();
            wp.copy(tmpWp);
            committed = true;
        }

        /**
         * Called when the dialog closes. The backup is deleted in every case, so any later restore
         * has nothing to copy back.
         */
        void hidden(){
            if(cssBackup == null)
                return;
            try {
                // After a commit, the written stylesheet stays as the new version.
                if(!committed && cssChanged)
                    Util.copy(cssBackup, cssFile);
            } catch(Exception e){
                System.err.println(e);
            } finally {
                cssBackup.delete();
                cssChanged = false;
            }
        }
    }
}
