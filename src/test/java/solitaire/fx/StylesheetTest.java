/*
 * Exercises static helpers: Stylesheet's get, set and applyRandomRange, PaintMaker's paint texts
 * and stop editor, Css parsing, and LevelManager's unlocking. CSS is a small stylesheet whose
 * .win-pane block holds a commented "random:" spec above a concrete background, and whose
 * .win-label-prm block holds a plain text fill. Stylesheet.get reads a value using both the
 * original text and a copy with its comments blanked out. Set rewrites or inserts a declaration,
 * and applyRandomRange turns a spec in a file into a concrete paint.
 */
package solitaire.fx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solitaire.fx.RunningWindow.fx;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solitaire.util.Pair;

/** The stylesheet and paint rules the winning screen and the colour maker rest on. */
class StylesheetTest {
    /**
     * The spec is commented out so CSS parsers ignore it, while the concrete value after it is
     * what JavaFX uses.
     */
    private static final String CSS = ".win-pane {\n\t/* -fx-background-color: random:<color>:1 1 120 120 1 1 1 1 1 1; */\n"
            + "\t-fx-background-color: #ffffffff;\n}\n.win-label-prm {\n\t-fx-text-fill: red;\n}\n";

    /**
     * Reading RunningWindow.DATDIR loads RunningWindow, whose static block launches the window and
     * with it the JavaFX toolkit.
     */
    @BeforeAll
    static void toolkit() {
        // The colour maker's images need the JavaFX toolkit, which the window brings up.
        assertTrue(RunningWindow.DATDIR.isDirectory());
    }

    @Test
    void getAndSetValuesAndRandomSpecs() {
        // Comments become spaces, so the copy keeps every offset of the original, and a position
        // found in one holds in the other.
        String commentless = Stylesheet.replaceCommentToSpace(CSS);
        assertEquals(CSS.length(), commentless.length());
        assertEquals("random:<color>:1 1 120 120 1 1 1 1 1 1",
                Stylesheet.get("win-pane", "-fx-background-color", CSS, commentless), "a random spec comes first");
        assertEquals("red", Stylesheet.get("win-label-prm", "-fx-text-fill", CSS, commentless));

        // Setting a concrete value on a key that has a spec replaces the value and removes the
        // spec comment.
        String concrete = Stylesheet.set("win-pane", "-fx-background-color", "#000000ff", CSS);
        assertTrue(concrete.contains("-fx-background-color: #000000ff;"), concrete);
        assertTrue(!concrete.contains("random"), "a concrete value drops the random spec");

        // Setting a spec writes it as a comment right after the opening brace, leaving the current
        // value until applyRandomRange runs.
        String random = Stylesheet.set("win-label-prm", "-fx-text-fill", "random:<color>:1 1 0 0 1 1 1 1 1 1", CSS);
        assertTrue(random.contains(".win-label-prm {\n\t/* -fx-text-fill:random:<color>:1 1 0 0 1 1 1 1 1 1; */"), random);
        assertTrue(random.contains("-fx-text-fill: red;"), "the value stays until the spec is applied");

        // A key missing from the block is inserted first in it.
        String inserted = Stylesheet.set("win-label-prm", "-fx-font-size", "20px", CSS);
        assertTrue(inserted.contains(".win-label-prm {\n\t-fx-font-size:20px;"), inserted);
        assertEquals(CSS, Stylesheet.set("no-such", "-fx-fill", "red", CSS), "an unknown selector is left alone");
        // The lookup stays inside the .win-pane block, so the next block's -fx-text-fill is not
        // found.
        assertNull(Stylesheet.get("win-pane", "-fx-text-fill", CSS, commentless), "not the next selector's key");
        // Setting that key in .win-pane adds it there, and the other block's red is untouched.
        String own = Stylesheet.set("win-pane", "-fx-text-fill", "blue", CSS);
        assertTrue(own.contains(".win-pane {\n\t-fx-text-fill:blue;") && own.contains("-fx-text-fill: red;"), own);
    }

    @Test
    void applyRandomRangeWritesAConcretePaint(@TempDir Path dir) throws Exception {
        File file = dir.resolve("win.css").toFile();
        Files.writeString(file.toPath(), CSS);
        // Rewrites the file in place; the expected result is pure green #00ff00ff, with the spec
        // comment kept and the other block unchanged.
        Stylesheet.applyRandomRange(file);
        String applied = Files.readString(file.toPath());
        assertTrue(applied.contains("-fx-background-color: #00ff00ff;"), "hue 120, full saturation: " + applied);
        assertTrue(applied.contains("/* -fx-background-color: random:"), "the spec stays for the next time");
        assertTrue(applied.contains("-fx-text-fill: red;"));
    }

    @Test
    void paintTexts() {
        // Named colours are lowered; text that is no paint, and the empty text, give null.
        assertEquals("red", PaintMaker.toPaintCss("RED"));
        assertNull(PaintMaker.toPaintCss("no paint"));
        assertNull(PaintMaker.toPaintCss(""));
        // The <colors> placeholder is filled with two stops, and this spec makes both #ff0000ff.
        String gradient = PaintMaker.toPaintCss("random:linear-gradient(to right, <colors>):2 2 0 0 1 1 1 1 1 1");
        assertEquals("linear-gradient(to right, #ff0000ff, #ff0000ff)", gradient);
        // Gradient text is lowered and its spacing is normalised: "0 %" becomes "0%" and spaces
        // around commas are dropped.
        assertEquals("linear-gradient(to bottom, red 0%, blue 100%)",
                PaintMaker.toPaintCss("Linear-Gradient( to bottom ,red 0 % , blue 100%)"));

        // Built on the JavaFX thread because it holds controls; it starts from two stops.
        PaintMaker.StopMaker stops = fx(() -> new PaintMaker.StopMaker("red, blue"));
        int[] shown = {0};
        stops.setDisplayChangedListener(() -> shown[0]++);
        // The first item of the first menu in the stop maker's own MenuBar.
        MenuItem add = fx(() -> ((MenuBar) RunningWindow.find(stops, n -> n instanceof MenuBar).get(0))
                .getMenus().get(0).getItems().get(0));
        assertEquals("Add Color-Stop", add.getText());
        // Forty presses from two stops: only thirty fit under the cap of 32, so the listener fires
        // thirty times.
        for (int i = 0; i < 40; i++) fx(add::fire);
        assertEquals(32, stops.toString().split(", ").length, "32 stops at most");
        assertEquals(30, shown[0], "each added stop is shown and handed on");
    }

    @Test
    void cssParsing() {
        // Case is lowered and runs of spaces collapse, so "12 PX" becomes "12px".
        assertEquals("bold 12px 'arial'", Css.adjustText("Bold  12 PX 'Arial'"));
        assertEquals(12, fx(() -> Css.toFont("Bold  12 PX 'Arial'")).getSize());
        // A percentage size scales the default font: 150% is 1.5 times its size.
        assertEquals(Font.getDefault().getSize() * 1.5, fx(() -> Css.toFont("150% 'Arial'")).getSize(), 1e-9);

        // The first part is the head up to the first argument, and the last part holds the colour
        // stops.
        String[] linear = Css.breakGradientText("linear-gradient(to bottom, red, blue 50%)");
        assertEquals("linear-gradient(to bottom, ", linear[0]);
        assertEquals("red, blue 50%", linear[linear.length - 1]);
        // Radial parameters come as separate parts; index 5 is the radius.
        String[] radial = Css.breakGradientText("radial-gradient(center 50% 50%, radius 50%, red, blue)");
        assertEquals("radius 50%", radial[5]);
        // null for fewer than two stops, or for percent and pixel offsets mixed.
        assertNull(Css.breakGradientText("linear-gradient(to bottom, red)"), "two stops at least");
        assertNull(Css.breakGradientText("linear-gradient(to bottom, red 10%, blue 20px)"), "one kind of offset");

        // Pixel offsets are divided by the length, so 200px of 400 is 0.5; the stops without
        // offsets, first and last, get 0 and 1.
        List<Pair<Color, Double>> stops = Css.breakStops(new String[] {"red", "blue 200px", "green"}, 400);
        assertArrayEquals(new double[] {0, 0.5, 1}, stops.stream().mapToDouble(p -> p.value).toArray(), 1e-9);
        assertEquals(Color.BLUE, stops.get(1).key);
        // Stops are sorted by offset, and offsets above 100% are clamped to 1, so green at 10%
        // comes first.
        List<Pair<Color, Double>> sorted = Css.breakStops(new String[] {"red 90%", "blue 150%", "green 10%"}, 0);
        assertEquals(Color.GREEN, sorted.get(0).key);
        assertEquals(1.0, sorted.get(2).value, 1e-9, "above one is one");
        // Mixed units, and a lone stop, throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Css.breakStops(new String[] {"red 10%", "blue 5px"}, 100));
        assertThrows(IllegalArgumentException.class, () -> Css.breakStops(new String[] {"red"}, 100));
        // A single stop becomes two copies of its colour without the offset; colorToString writes
        // #rrggbbaa.
        assertEquals("red, red", Css.singleToMultiple("red 30%"));
        assertEquals("#ff0000ff", Css.colorToString(Color.RED));
    }

    @Test
    void levelsMakeGamesAndMenusAvailable() {
        // Each game and menu is registered with the level that opens it.
        LevelManager levels = new LevelManager();
        levels.addGame("Freecell", 0);
        levels.addGame("Klondike", 1);
        levels.addGame("Carpet", 3);
        levels.addMenu("Search", 2);
        int[] changes = {0};
        levels.addListener(() -> changes[0]++);

        assertEquals(List.of("Freecell"), levels.availableGames());
        // Two level-ups from 0 reach level 2: the games of levels 0 and 1 are open, and so is the
        // level-2 menu.
        levels.levelUp();
        levels.levelUp();
        assertEquals(List.of("Freecell", "Klondike"), levels.availableGames(), "every game up to the level");
        assertEquals(List.of("Search"), levels.availableMenus());
        List<String> newly = new java.util.ArrayList<>();
        // fetchGames and fetchMenus add only what opens at exactly the current level, here just
        // Search.
        levels.fetchGames(newly);
        levels.fetchMenus(newly);
        assertEquals(List.of("Search"), newly, "only what this level adds");
        // The level is already 2, so the listener is not called; only the two level-ups were
        // counted.
        levels.setLevel(2);
        assertEquals(2, changes[0], "the same level is no change");
        // A level beyond every entry opens all three games.
        levels.setLevel(20);
        assertEquals(List.of("Freecell", "Klondike", "Carpet"), levels.availableGames());
    }
}
