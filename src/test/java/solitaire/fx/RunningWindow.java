package solitaire.fx;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import solitaire.logic.Game;

/**
 * The window as a user starts it: ApplicationS launched once for all window tests (the JavaFX
 * toolkit lives once a JVM), with a data directory that holds only a settings file. Tests reach
 * the panes as ApplicationS joins them and act on the JavaFX thread.
 */
final class RunningWindow {
    /** Lines of the settings file the window starts with. */
    static final String SETTINGS = "--level = 20\nlevel=3\ngame=Klondike\nstdanimtime=0\nno value here\nseed=\n";
    static final File DATDIR;
    static final Stage STAGE;
    static final ApplicationS APP;
    static final GamePane GAME_PANE;
    static final MenuBarS MENU_BAR;
    static final BottomPane BOTTOM_PANE;
    /** What the window showed right after start, before any test acted. */
    static final String TITLE_AT_START;
    static final int LEVEL_AT_START;

    static {
        try {
            DATDIR = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "solitaireDat").toFile();
            Files.writeString(new File(DATDIR, "solitaire.dat").toPath(), SETTINGS);
            Thread launcher = new Thread(new Launcher("--datdir=" + DATDIR, "--game=Freecell"));
            launcher.setDaemon(true);
            launcher.start();
            // Read from this thread: code of this class cannot run on the JavaFX thread before the
            // class is initialized.
            waitFor(() -> !Window.getWindows().isEmpty() && Window.getWindows().get(0).isShowing(), 20_000);
            STAGE = (Stage) Window.getWindows().get(0);
            BorderPane root = (BorderPane) STAGE.getScene().getRoot();
            GAME_PANE = (GamePane) ((ElasticPane) root.getCenter()).getChildren().get(0);
            MENU_BAR = (MenuBarS) root.getTop();
            BOTTOM_PANE = (BottomPane) root.getBottom();
            var field = ApplicationS.class.getDeclaredField("app");
            field.setAccessible(true);
            APP = (ApplicationS) field.get(null);
            TITLE_AT_START = STAGE.getTitle();
            LEVEL_AT_START = GAME_PANE.levelManager.getLevel();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private RunningWindow() {}

    /** Launches the window; kept apart, since the launching thread must not wait for this class. */
    private static final class Launcher implements Runnable {
        private final String[] args;

        Launcher(String... args) {
            this.args = args;
        }

        @Override
        public void run() {
            Application.launch(ApplicationS.class, args);
        }
    }

    /** Runs the task on the JavaFX thread and waits for its result. */
    static <T> T fx(Callable<T> task) {
        if (Platform.isFxApplicationThread()) {
            try {
                return task.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        try {
            return future.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void fx(Runnable task) {
        fx(() -> {
            task.run();
            return null;
        });
    }

    /** Waits until the condition, read on the JavaFX thread, holds; fails after ms milliseconds. */
    static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            boolean holds;
            try {
                holds = Platform.isFxApplicationThread() || !isStarted() ? condition.getAsBoolean()
                        : fx(condition::getAsBoolean);
            } catch (RuntimeException e) {
                holds = false;
            }
            if (holds) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            pause(20);
        }
    }

    private static boolean isStarted() {
        return STAGE != null;
    }

    /** Lets the animation pulses run. */
    static void settle() {
        pause(150);
        fx(() -> {});
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static Game game() {
        return fx(GAME_PANE::game);
    }

    /** Changes the game as Change Game does, then deals the given seed with New Game. */
    static Game newGame(long seed, Map<String, String> gameAndOptions) {
        fx(() -> {
            APP.changeGame(gameAndOptions);
            GAME_PANE.game().nextSeed = seed;
            menuItem("New Game").fire();
        });
        settle();
        return game();
    }

    static MenuItem menuItem(String text) {
        for (Menu menu : MENU_BAR.getMenus()) {
            for (MenuItem item : menu.getItems()) {
                if (text.equals(item.getText())) return item;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** A key pressed as the scene delivers it: to the focus owner, or to the scene without one. */
    static void key(KeyCode code, boolean shift, boolean alt) {
        fx(() -> {
            Scene scene = STAGE.getScene();
            Node owner = scene.getFocusOwner();
            KeyEvent event = new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, false, alt, false);
            Event.fireEvent(owner != null ? owner : scene, event);
        });
    }

    /** The scene point of the node's local point. */
    static double[] scenePoint(Node node, double x, double y) {
        return fx(() -> {
            var p = node.localToScene(x, y);
            return new double[] {p.getX(), p.getY()};
        });
    }

    /** A mouse event at the scene point, delivered to the node as the scene does to the node under the pointer. */
    static void mouse(Node target, javafx.event.EventType<MouseEvent> type, double[] at, MouseButton button) {
        fx(() -> {
            boolean down = type != MouseEvent.MOUSE_RELEASED;
            Event.fireEvent(target, new MouseEvent(type, at[0], at[1], at[0], at[1], button, 1, false, false, false,
                    false, down && button == MouseButton.PRIMARY, false, down && button == MouseButton.SECONDARY,
                    false, false, false, null));
        });
    }

    /** A press and a release at the node's local point. */
    static void click(Node target, double x, double y, MouseButton button) {
        double[] at = scenePoint(target, x, y);
        mouse(target, MouseEvent.MOUSE_PRESSED, at, button);
        mouse(target, MouseEvent.MOUSE_RELEASED, at, button);
    }

    /** The open dialog with the title; fails when there is none. */
    static DialogBox dialog(String title) {
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof DialogBox
                && title.equals(((DialogBox) w).getTitle()) && w.isShowing()), 10_000);
        return fx(() -> (DialogBox) Window.getWindows().stream().filter(w -> w instanceof DialogBox
                && title.equals(((DialogBox) w).getTitle()) && w.isShowing()).findFirst().get());
    }

    static void press(DialogBox dialog, String button) {
        fx(() -> ((Button) find(dialog.getScene().getRoot(), n -> n instanceof Button
                && button.equals(((Button) n).getText())).get(0)).fire());
    }

    /** The nodes below root, root included, that match, each once; the content of every tab too. */
    static List<Node> find(Node root, Predicate<Node> match) {
        java.util.Set<Node> found = new java.util.LinkedHashSet<>();
        walk(root, match, found);
        return new ArrayList<>(found);
    }

    private static void walk(Node node, Predicate<Node> match, java.util.Set<Node> found) {
        if (match.test(node)) found.add(node);
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) walk(child, match, found);
        }
        if (node instanceof javafx.scene.control.ScrollPane) {
            Node content = ((javafx.scene.control.ScrollPane) node).getContent();
            if (content != null) walk(content, match, found);
        }
        if (node instanceof javafx.scene.control.TabPane) {
            for (var tab : ((javafx.scene.control.TabPane) node).getTabs()) {
                if (tab.getContent() != null) walk(tab.getContent(), match, found);
            }
        }
    }

    /** Closes every dialog left open. */
    static void closeDialogs() {
        fx(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> w instanceof DialogBox)
                .forEach(w -> ((DialogBox) w).close()));
    }
}
