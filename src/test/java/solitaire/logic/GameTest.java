/*
 * Runs Game through the same steps as the console main. deal builds a game from key=value options,
 * fixes the seed and runs INIT and START. type parses a line, answers it through debugCommand and
 * seeks the advised play after vestable commands. The tests cover settings and table printing,
 * play commands, winning and the debug queries. They also cover saving and loading through Game's
 * private static methods, line parsing, Util helpers, the commands each stage expects, and
 * reseeding. deal and type are public so that GamesTest reuses them.
 */
package solitaire.logic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solitaire.util.Collectable;
import solitaire.util.Pair;
import solitaire.util.Util;

/** The console program's jobs, run as Game.main joins them, and the rules they rest on. */
public class GameTest {

    /** Deals a game as main does: newInstance with key=value options, INIT with a fixed seed, START. */
    public static Game deal(long seed, String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (String kv : keyValues) {
            // The limit of 2 keeps any further '=' in the value; an argument with no '=' fails at
            // split[1].
            String[] split = kv.split("=", 2);
            map.put(split[0], split[1]);
        }
        Game game = Game.newInstance(map);
        // The seed is set before INIT so that the deal is the same on every run.
        game.nextSeed = seed;
        game.execute(Game.Command.INIT, 1);
        game.execute(Game.Command.START);
        return game;
    }

    /** Deals a game and seeks its vest play, as main does before the first prompt. */
    static Game start(long seed, String... keyValues) {
        Game game = deal(seed, keyValues);
        // The advised play is stored on the tablet; the consumer ignores each match the search
        // reports.
        game.currentTablet().seekVest(game, m -> {});
        return game;
    }

    /**
     * One typed line, as main's loop runs it. The key is the command asked for (main seeks the vest
     * play after it), the value what main prints before the table.
     */
    public static Pair<Game.Command, String> type(Game game, String line) {
        Pair<String, String[]> pair = Game.parseLine(line);
        Pair<Game.Command, String> result = game.debugCommand(pair.key, pair.value);
        // The key may be null, so it is checked first. Commands that are not vestable, such as a
        // pick, leave the position with no advised play, as debugCommandsAnswer expects.
        if (result.key != null && result.key.isVestableCommand()) {
            game.currentTablet().seekVest(game, m -> {});
        }
        return result;
    }

    static String table(Game game) {
        // The tablet debug command returns the printed table as its value.
        return type(game, "tablet").value;
    }

    private static Object mainStatic(String name, Object... args) throws Exception {
        // Two arguments select saveGame(File, Game) and one selects loadGame(File); both are
        // private, so access is opened.
        Class<?>[] types = args.length == 2 ? new Class<?>[] {File.class, Game.class} : new Class<?>[] {File.class};
        Method m = Game.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            // The wrapper is unwrapped so tests see the exception the method itself threw.
            throw (Exception) e.getCause();
        }
    }

    @Test
    void startsAGameByNameWithItsOptionsAndPrintsTheTableWithMarks() {
        Game game = start(1, "game=Klondike", "deal=3", "redeal=0");
        Collectable.Collector settings = new Collectable.Collector();
        game.collect(settings);
        // The settings come back as key=value strings in this order.
        assertEquals(List.of("game=Klondike", "deal=3", "redeal=0"), list(settings));

        String table = table(game);
        String[] lines = table.split("\n");
        // a header, then one line a place: 7 tableaus, stock, waste, 4 foundations, hand, dealer
        assertEquals(1 + 15, lines.length);
        assertTrue(lines[1].startsWith(" 0:  ♠8"), lines[1]);
        assertTrue(lines[2].contains("--"), "a face-down card prints --");
        // '#' marks the advised card and must appear exactly once.
        assertEquals(1, table.chars().filter(c -> c == '#').count(), "the advised card is marked once");

        Game accordion = start(1, "game=Accordion", "ending piles=2");
        Collectable.Collector accordionSettings = new Collectable.Collector();
        accordion.collect(accordionSettings);
        assertTrue(list(accordionSettings).contains("ending piles=2"));
    }

    private static List<String> list(Iterable<String> iterable) {
        List<String> list = new java.util.ArrayList<>();
        iterable.forEach(list::add);
        return list;
    }

    @Test
    void playsByPickPutPlayDealAutoUndoRedoInitAndSearch() {
        Game game = start(1, "game=Klondike");
        Tablet t = game.currentTablet();
        // look takes a place and a position within it and returns a card id.
        int three = t.look(1, 1), two = t.look(4, 4), eight = t.look(0, 0);

        // Two numbers pick a card into the hand; a single number then puts it.
        type(game, "1 1");
        assertEquals(game.handId(), game.currentTablet().place(three), "picked into the hand");
        type(game, "6");
        assertEquals(6, game.currentTablet().place(three), "put onto ♢4");
        assertTrue(game.currentTablet().face(game.currentTablet().lookTail(1)), "the card beneath turns up");

        type(game, "4 4 6");
        assertEquals(6, game.currentTablet().place(two), "played onto ♠3");
        // An illegal play leaves ♠8 in place 0.
        type(game, "0 0 3");
        assertEquals(0, game.currentTablet().place(eight), "♠8 stays: it does not go on ♢5");
        type(game, "d");
        assertEquals(1, game.currentTablet().size(8), "one card dealt to the waste");

        type(game, "undo");
        assertEquals(0, game.currentTablet().size(8));
        type(game, "redo");
        assertEquals(1, game.currentTablet().size(8));

        Tablet before = game.currentTablet();
        type(game, "");
        assertNotEquals(before, game.currentTablet(), "a blank line plays the advised move");

        // The search marks matching cards with '@'.
        type(game, "search 0 -1 0");
        assertTrue(table(game).contains("@"), "spades are marked");
        type(game, "search");
        assertFalse(table(game).contains("@"), "search without arguments clears");

        // After init a blank line starts the new deal, which brings no undo history.
        type(game, "init");
        type(game, "");
        assertEquals(24, game.currentTablet().size(7), "a blank line starts the new deal");
        assertFalse(game.isExpected(Game.Command.UNDO));
    }

    @Test
    void winningIsDetected() {
        Game game = start(1, "game=Fourteen");
        // The loop is bounded at 100 lines, so a game that never finishes fails instead of
        // hanging.
        for (int i = 0; i < 100 && !game.hasWon(); i++) {
            type(game, "");
        }
        assertTrue(game.hasWon(), "main prints YOU WIN!");
        // Place 12 ends with all 52 cards.
        assertEquals(52, game.currentTablet().size(12));
        assertFalse(game.isExpected(Game.Command.PLAY));
    }

    @Test
    void debugCommandsAnswer() {
        Game game = start(1, "game=Klondike");
        assertEquals("debugcommands, tablets, tablet, actions, playables, placeinfo, cardinfo, cards, "
                + "picklen, putorder, seed, setseed\n", type(game, "debugcommands").value);
        type(game, "1 1");
        // after a pick the position has no vest play yet
        String tablets = type(game, "tablets").value;
        assertTrue(tablets.startsWith("00:START"), tablets);
        assertTrue(tablets.contains("01:PICK") && tablets.contains("vestPlay=null"), tablets);
        // The pick shows as a move from place 1, position 1 to place 13, the hand.
        assertTrue(type(game, "actions").value.startsWith("Move:( 1, 1 -> 13, 0)"));
        type(game, "6");
        assertTrue(type(game, "playables").value.contains("[♡2]"));
        assertTrue(type(game, "placeinfo 6").value.startsWith("06: head:"));
        assertTrue(type(game, "cardinfo 0 0").value.contains("♠8"));
        assertTrue(type(game, "cards 6 7 4 4").value.contains("altColorDec     : @"));
        assertEquals("1", type(game, "picklen 4 4").value);
        assertEquals("8", type(game, "putorder 4 4 1 6").value);
        assertEquals("1\n", type(game, "seed").value);
        // setseed only sets the next seed; the following init deals with it.
        type(game, "setseed 77");
        type(game, "init");
        assertEquals("77\n", type(game, "seed").value);
        assertEquals("unknown command.\n", type(game, "nosuch").value);
    }

    @Test
    void savesAndLoadsAGame(@TempDir Path dir) throws Exception {
        Game game = start(1, "game=Agnes");
        type(game, "1 1 6");
        type(game, "6 6");
        File file = dir.resolve("agnes.sol").toFile();
        // The save line only answers SAVE and main writes the file itself, so the test calls
        // saveGame directly.
        assertEquals(Game.Command.SAVE, type(game, "save " + file).key, "main saves on its own");
        mainStatic("saveGame", file, game);

        Game loaded = (Game) mainStatic("loadGame", file);
        assertEquals(table(game), table(loaded));
        assertEquals("Agnes", loaded.shortName());
        // The game was saved after "6 6" picked a card, so the loaded game waits for a put.
        assertTrue(loaded.isExpected(Game.Command.PUT), "loaded in the middle of a pick");
        type(loaded, "6");
        assertTrue(loaded.isExpected(Game.Command.PICK), "putting back cancels the pick");
        type(loaded, "undo");
        assertEquals(2, loaded.currentTablet().size(1), "the history came along: ♠3 is back");
    }

    @Test
    void loadRefusesClassesOutsideTheGame(@TempDir Path dir) throws Exception {
        File file = dir.resolve("other.sol").toFile();
        // A java.io.File is a serializable object of a class outside the game.
        try (var out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(file))) {
            out.writeObject(new File("x"));
        }
        Exception e = org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class,
                () -> mainStatic("loadGame", file));
        // loadGame rejects the class with InvalidClassException and wraps it in a
        // RuntimeException.
        assertTrue(e.getCause() instanceof java.io.InvalidClassException, String.valueOf(e.getCause()));
    }

    @Test
    void parseLineForms() {
        // A blank line means auto, with no arguments.
        assertParsed("auto", new String[0], "");
        assertParsed("play", new String[] {"1", "2", "3"}, "1 2 3");
        assertParsed("pick", new String[] {"1", "2"}, "1 2");
        assertParsed("put", new String[] {"5"}, "5");
        // Four numbers fit no command form and parse to nothing.
        assertParsed("nothing", new String[] {"1", "2", "3", "4"}, "1 2 3 4");
        assertParsed("deal", new String[0], "d");
        // The keyword is matched regardless of case and the key comes back lowercase.
        assertParsed("save", new String[] {"My.sol"}, "SAVE My.sol");
        assertParsed("search", new String[] {"0", "-1", "0"}, "search 0 -1 0");
    }

    private static void assertParsed(String key, String[] value, String line) {
        Pair<String, String[]> pair = Game.parseLine(line);
        assertEquals(key, pair.key, line);
        assertArrayEquals(value, pair.value, line);
    }

    @Test
    void utilToIntAndOneOf() {
        assertArrayEquals(new int[] {1, -2, 3}, Util.toInt(new String[] {"1", "-2", "3"}));
        // Any unparsable element gives an empty array, not the numbers parsed before it.
        assertArrayEquals(new int[0], Util.toInt(new String[] {"1", "x"}), "no partial result");
        assertTrue(Util.oneOf("1", 2, 1), "a string matches by text");
        assertTrue(Util.oneOf(null, "a", null));
        assertFalse(Util.oneOf(null, "a", "b"));
        assertFalse(Util.oneOf(1, "1"), "a number matches only an equal object");
        // Message parts are joined with ": ".
        assertEquals("at: 1: 2", Util.iae("at", new int[] {1, 2}).getMessage(), "an int[] is flattened too");
    }

    @Test
    void eachStageAcceptsItsCommands() {
        Game game = Game.newInstance(Map.of("game", "Klondike"));
        assertTrue(game.isExpected(Game.Command.INIT));
        assertFalse(game.isExpected(Game.Command.START), "before INIT");
        // A play before INIT is not run and answers NOTHING.
        assertEquals(Game.Command.NOTHING, game.execute(Game.Command.PLAY, 0, 1));

        game.execute(Game.Command.INIT);
        assertTrue(game.isExpected(Game.Command.START));
        assertFalse(game.isExpected(Game.Command.PICK));

        game.execute(Game.Command.START);
        assertTrue(game.isExpected(Game.Command.PICK));
        assertTrue(game.isExpected(Game.Command.DEAL), "the stock has cards");
        assertFalse(game.isExpected(Game.Command.UNDO), "nothing to undo");
        assertFalse(game.isExpected(Game.Command.REDO));
        assertFalse(game.isExpected(Game.Command.PUT));

        Tablet t = game.currentTablet();
        game.execute(Game.Command.PICK, t.lookTail(0));
        assertTrue(game.isExpected(Game.Command.PUT));
        assertTrue(game.isExpected(Game.Command.CANCEL));
        assertFalse(game.isExpected(Game.Command.DEAL));
        // Cancelling a pick answers CANCEL and leaves nothing to redo.
        assertEquals(Game.Command.CANCEL, game.execute(Game.Command.CANCEL));
        assertFalse(game.isExpected(Game.Command.REDO), "a cancelled pick leaves no redo");

        Game empty = deal(1, "game=Golf");
        // Sixteen deals empty Golf's 16-card stock.
        for (int i = 0; i < 16; i++) empty.execute(Game.Command.DEAL);
        assertFalse(empty.isExpected(Game.Command.DEAL), "Golf's stock is never refilled");
    }

    @Test
    void reinitKeepsTheSeedAndInitTakesTheNext() {
        Game game = start(42, "game=Freecell");
        String first = table(game);
        type(game, "");
        // REINIT keeps seed 42, so the following START deals the same cards.
        assertEquals(Game.Command.REINIT, game.execute(Game.Command.REINIT));
        game.execute(Game.Command.START);
        assertEquals(42, game.currentSeed());
        // Marks such as '#', '*', '+', '@' and '-' depend on advice and search state, so they are
        // blanked before the tables are compared.
        assertEquals(first.replaceAll("[#*+@-]", " "), table(game).replaceAll("[#*+@-]", " "));

        // INIT takes nextSeed, so setting it to 43 gives a different deal.
        game.nextSeed = 43;
        game.execute(Game.Command.INIT);
        game.execute(Game.Command.START);
        assertEquals(43, game.currentSeed());
        assertNotEquals(first.replaceAll("[#*+@-]", " "), table(game).replaceAll("[#*+@-]", " "));
    }
}
