package solitaire.fx;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import solitaire.logic.Game;
import solitaire.util.Collectable;
import solitaire.util.Util;

/**
 * Main application class.
 */
public final class ApplicationS extends Application {
    public static final String TITLE = "Solitaires";
    public static final String VERSION = "Version 1.0";
    public static final String RIGHT = "(c) 2019 Kenji Sato";
    public static final String MY_DOMAIN = "www.cardgames.example/solitaire";
    public static final String MY_URLSTR = "http://" + MY_DOMAIN;
    public static final URI MY_URI;
    static {
        // A local is used because a static final field must be assigned exactly once; MY_URI stays
        // null when the URI cannot be parsed.
        URI uri = null;
        try {
            uri = new URI(MY_URLSTR);
        } catch (Exception ignore) {
        }
        MY_URI = uri;
    }

    static final boolean FX_DEBUG = false;

    private static final String KY_DATDIR = "datdir";

    /** Game played when no game is specified. */
    private static final String DEFAULT_GAME = "Freecell";

    /** Unique instance of this application. */
    private static ApplicationS app;

    private Stage stage;
    /** Pane showing the game. */
    private GamePane gamePane;
    /** Pane shown at the bottom of the stage. */
    private BottomPane bottomPane;

    /** File holding the settings. */
    private File inifile;

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(Stage stage) {
        // The named parameters are copied into a modifiable map. Later putIfAbsent calls mean a
        // command-line value wins over the settings file and over the default game.
        Map<String, String> env = new HashMap<>(getParameters().getNamed());
        try {
            // Only one instance may start, because reloadStylesheet reaches the stage through the
            // static app field.
            if (app != null) {
                throw Util.ise("ApplicationS is already loaded.");
            }
            app = this;
            this.stage = stage;

            // Unpack essential data into a work directory.
            File datdir = Datdir.setDatdir(env.get(KY_DATDIR));
            // Resources are copied only when missing, so files already in the work directory are
            // never overwritten.
            if (datdir != null) {
                for (String name : Datdir.FN_RESOURCES) {
                    File file = new File(datdir, name);
                    if (!file.exists()) {
                        Util.copy(Datdir.getResourceURL(name), file);
                    }
                }
            }

            // Read configurations.
            inifile = Datdir.datFile(Datdir.FN_SOLITAIRE);
            // Entries from the file are added only for keys not already given as parameters.
            loadSettings(inifile, env);

            // Build scene graph.
            env.putIfAbsent(Game.KY_GAME, DEFAULT_GAME);
            gamePane = new GamePane(env);
            MenuBarS menuBar = new MenuBarS(this, gamePane);
            bottomPane = new BottomPane(env, "Right-click a spot to get help.");
            // Help text from the game pane is shown in the bottom pane, which hides the link while
            // text is set.
            gamePane.setPrintBottom(bottomPane::setHelpText);
            BorderPane borderPane = new BorderPane();
            borderPane.setCenter(new ElasticPane(gamePane));
            borderPane.setTop(menuBar);
            borderPane.setBottom(bottomPane);
            Scene scene = new Scene(borderPane);
            scene.setOnKeyPressed((e) -> gamePane.keyPressed(e));

            // Finish setting stage.
            stage.setScene(scene);
            // This must follow setScene, because reloadStylesheet reads the stylesheets of the
            // stage's scene.
            applyRandomRange(Datdir.FN_MAIN_CSS);
            applyRandomRange(Datdir.FN_WIN_CSS);
            updateTitle();
            stage.sizeToScene();
            stage.centerOnScreen();
            stage.show();
            initWindow();

        } catch (Exception ex) {
            // Any failure during setup, including a second start, ends here, and the dialog is
            // given the environment.
            DialogBox.error("Failed to set up Stage.", ex, env);
        }
    }

    /**
     * Applies random numbers to a CSS file.
     *
     * @param name a CSS file name
     */
    static void applyRandomRange(String name) {
        File file = Datdir.datFile(name);
        // No data file is available, so there is nothing to rewrite or reload.
        if (file == null) {
            return;
        }
        try {
            Stylesheet.applyRandomRange(file);
            reloadStylesheet(name);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Tells JavaFX that a stylesheet has been modified.
     *
     * @param name a CSS file name
     */
    private static void reloadStylesheet(String name) {
        String urlstr = Datdir.datString(name);
        if (urlstr == null) {
            return;
        }
        ObservableList<String> stylesheets = app.stage.getScene().getStylesheets();
        // Removing and re-adding the same URL changes the list, so JavaFX reads the rewritten file
        // again; the URL also ends up last in the list.
        stylesheets.remove(urlstr);
        stylesheets.add(urlstr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        // If start failed before the game pane was built, there is nothing to dispose or store,
        // and the settings file is left as it was.
        if (gamePane == null) {
            return;
        }
        gamePane.dispose();
        // The settings are written after the game pane is disposed; a null bottom pane is skipped
        // by storeSettings.
        storeSettings(inifile, bottomPane, gamePane);
    }

    /**
     * Loads settings.
     *
     * @param file a file to hold settings
     * @param settings a map loaded with settings
     */
    private static void loadSettings(File file, Map<String, String> settings) {
        // No data directory means no settings file, so there is nothing to read.
        if (file == null) {
            return;
        }
        // A leading run of dashes is dropped and spaces around the first '=' are trimmed, e.g.
        // "--speed = 3" gives key "speed" and value "3", and "a=b=c" gives "a" and "b=c". Lines
        // with no '=' or an empty value are skipped.
        Pattern pat = Pattern.compile("^-*(.+?)\\s*=\\s*(.+)$");
        for (String line : Util.readTextToList(file, null)) {
            Matcher mat = pat.matcher(line);
            if (mat.matches()) {
                // The first value for a key wins, both within the file and over values already in
                // the map.
                settings.putIfAbsent(mat.group(1), mat.group(2));
            }
        }
    }

    /**
     * Stores settings.
     *
     * @param file a file to hold settings
     * @param collectables objects to collect settings.
     */
    private static void storeSettings(File file, Collectable... collectables) {
        // No data directory means no settings file to write.
        if (file == null) {
            return;
        }
        Collectable.Collector collector = new Collectable.Collector();
        for (Collectable c : collectables) {
            // A null collectable is skipped, e.g. a pane that was never built because start failed
            // early.
            if (c != null) {
                c.collect(collector);
            }
        }
        Util.writeListToText(file, collector);
    }

    /**
     * Changes the game being played.
     *
     * @param env environment containing game name
     */
    void changeGame(Map<String, String> env) {
        try {
            // The scale is read before the new game is set up; the window is refitted only if the
            // game pane was at an X-scale of exactly 1.0.
            double scale = gamePane.getScaleX();
            gamePane.setUp(Game.newInstance(env));
            updateTitle();
            if (scale == 1.0) {
                initWindow();
            }
        } catch (Exception ex) {
            DialogBox.error("Failed to change game.", ex, env);
        }
    }

    /**
     * Saves or loads the current game.
     *
     * @param save true if saving
     */
    void saveLoad(boolean save) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(save ? "Save" : "Load");
        chooser.getExtensionFilters().add(
            new ExtensionFilter("Solitaire Files", "*.sol"));
        chooser.getExtensionFilters().add(
            new ExtensionFilter("All Files", "*.*"));
        chooser.setInitialFileName("savedata.sol");
        File file = save ? chooser.showSaveDialog(stage) : chooser.showOpenDialog(stage);
        // A null file means the dialog was cancelled.
        if (file == null) {
            return;
        }
        try {
            if (save) {
                gamePane.save(file);
            } else {
                // This follows the same refit rule as changeGame: resize only when the scale was
                // exactly 1.0 before loading.
                double scale = gamePane.getScaleX();
                gamePane.load(file);
                updateTitle();
                if (scale == 1.0) {
                    initWindow();
                }
            }
        } catch (Exception ex) {
            DialogBox.error(String.format("Failed to %s.", save ? "save" : "load"), ex, file);
        }
    }

    /**
     * Updates title of this stage using longName of a game.
     */
    private void updateTitle() {
        stage.setTitle(String.format("%s: %s", TITLE, gamePane.game().longName()));
    }

    /**
     * Resizes this stage to its scene and centers it, deferred by a timer.
     */
    void initWindow() {
        new TimerEasy(() -> {
            stage.sizeToScene();
            stage.centerOnScreen();
        }).start();
    }

}
