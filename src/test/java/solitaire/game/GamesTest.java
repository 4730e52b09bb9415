/*
 * Checks every listed game dealt with seed 1 through GameTest.deal. Each must lay out the expected
 * place sizes with each card once, leave the position unchanged on an illegal play and move the
 * card on a legal one. It must also deal from its stock when it has one and advance on a blank
 * line. The shared type helper runs each line as the console does and seeks the advised play after
 * it. Further tests cover option choice and long names, Klondike's and Pyramid's redeal limits,
 * Accordion's search and the static foundation and score helpers in Games.
 */
package solitaire.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solitaire.logic.GameTest.deal;
import static solitaire.logic.GameTest.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import solitaire.logic.Game;
import solitaire.logic.Tablet;

/** Each game deals, takes and refuses moves, deals from its stock, and advises a move. */
class GamesTest {

    /**
     * game, options, the sizes of the table places after the deal of seed 1, console lines that end
     * in a legal play, and an illegal play (both "place position destination").
     */
    static Stream<Arguments> games() {
        // Each sizes array lists the table places in index order, so its length must equal
        // tablePlacesLength. A legal entry may join several lines with '|': all but the last are
        // typed first as setup, so BetsyRoss deals six times before its play.
        return Stream.of(
            row("Accordion", "ending piles=2", repeat(1, 52), "2 0 1", "1 0 0"),
            row("Agnes", "", sizes(1, 2, 3, 4, 5, 6, 7, 1, 1, 1, 1, 1, 1, 1, 16, 1, 0, 0, 0), "1 1 6", "0 0 3"),
            row("BakersDozen", "", concat(repeat(4, 13), repeat(0, 4)), "1 3 0", "0 3 1"),
            row("Baroness", "", sizes(1, 1, 1, 1, 1, 47, 0), "0 0 3", "1 0 2"),
            row("BetsyRoss", "", sizes(44, 0, 1, 1, 1, 1, 1, 1, 1, 1), "d|d|d|d|d|d|1 5 6", "2 0 6"),
            row("Bisley", "", concat(repeat(3, 4), repeat(4, 9), repeat(1, 4), repeat(0, 4)), "3 2 15", "0 2 1"),
            row("Bristol", "", concat(repeat(3, 8), sizes(28), repeat(0, 7)), "0 2 2", "0 2 1"),
            row("Carpet", "", concat(repeat(1, 20), sizes(28, 0), repeat(1, 4)), "10 0 23", "0 0 22"),
            row("Chessboard", "", sizes(6, 5, 5, 5, 5, 6, 5, 5, 5, 5, 0, 0, 0, 0), "0 5 10", "0 5 1"),
            row("FlowerGarden", "difficulty=normal", concat(repeat(0, 4), sizes(16), repeat(6, 6)), "6 5 9", "5 5 6"),
            row("FortyThieves", "", concat(repeat(4, 10), sizes(64), repeat(0, 9)), "4 3 9", "0 3 1"),
            row("Fourteen", "", concat(repeat(5, 4), repeat(4, 8), sizes(0)), "0 4 2", "0 4 1"),
            row("Freecell", "", concat(repeat(7, 4), repeat(6, 4), repeat(0, 8)), "4 5 3", "0 6 1"),
            row("Golf", "", concat(repeat(5, 7), sizes(16, 1)), "2 4 8", "0 4 8"),
            row("Klondike", "deal=3", sizes(1, 2, 3, 4, 5, 6, 7, 24, 0, 0, 0, 0, 0), "1 1 6", "0 0 3"),
            row("Nestor", "", concat(repeat(6, 8), repeat(1, 4), sizes(0)), "0 5 1", "0 5 2"),
            row("Pyramid", "redeal=1", concat(repeat(1, 28), sizes(24, 0, 0, 0)), "21 0 22", "21 0 23"),
            row("Sample", "", concat(repeat(4, 8), sizes(20), repeat(0, 5)), "2 3 10", "0 3 1"),
            row("Scorpion", "", concat(repeat(7, 7), sizes(3)), "3 3 2", "4 6 5"),
            row("TenAcross", "reserves=reusable", concat(repeat(5, 10), sizes(1, 1)), "0 2 2", "9 4 0"),
            row("Yukon", "", sizes(1, 6, 7, 8, 9, 10, 11, 0, 0, 0, 0), "3 3 2", "0 0 1"));
    }

    private static Arguments row(String game, String option, int[] sizes, String legal, String illegal) {
        return Arguments.of(game, option, sizes, legal, illegal);
    }

    private static int[] sizes(int... sizes) {
        return sizes;
    }

    /**
     * repeat(4, 13) gives thirteen fours, and a count of zero gives an empty array.
     */
    private static int[] repeat(int size, int count) {
        int[] sizes = new int[count];
        java.util.Arrays.fill(sizes, size);
        return sizes;
    }

    /**
     * Parts keep their order: concat(repeat(3, 2), sizes(1)) gives {3, 3, 1}.
     */
    private static int[] concat(int[]... parts) {
        return Stream.of(parts).flatMapToInt(java.util.Arrays::stream).toArray();
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("games")
    void dealsPlaysRefusesDealsAndAdvises(String name, String option, int[] sizes, String legal, String illegal) {
        // Options are passed only when present, since deal reads split[1] of every argument and an
        // empty string has no value part.
        Game game = option.isEmpty() ? deal(1, "game=" + name) : deal(1, "game=" + name, option);
        Tablet t = game.currentTablet();

        int places = t.tablePlacesLength();
        int[] actual = new int[places];
        // seen is indexed by card id, so every id must lie below deckLength. The walk covers all
        // places, not only table places, so cards dealt anywhere count once.
        boolean[] seen = new boolean[t.deckLength()];
        for (int p = 0; p < t.allPlacesLength(); p++) {
            if (p < places) actual[p] = t.size(p);
            // A place's cards are chained from head through next until a negative id.
            for (int id = t.head(p); id >= 0; id = t.next(id)) {
                assertFalse(seen[id], "card " + id + " twice");
                seen[id] = true;
            }
        }
        assertArrayEquals(sizes, actual, "the layout");
        for (boolean s : seen) assertTrue(s, "every card is dealt");

        String[] bad = illegal.split(" ");
        // The card and its place are read before the illegal play so both can be compared
        // afterwards.
        int badCard = t.look(Integer.parseInt(bad[0]), Integer.parseInt(bad[1]));
        int badPlace = t.place(badCard);
        type(game, illegal);
        // The current tablet must still equal the one from before the play.
        assertEquals(t, game.currentTablet(), "an illegal play makes no new position");
        assertEquals(badPlace, game.currentTablet().place(badCard));

        String[] lines = legal.split("\\|");
        // All lines but the last are setup and are typed without checks.
        for (int i = 0; i < lines.length - 1; i++) type(game, lines[i]);
        String[] good = lines[lines.length - 1].split(" ");
        // The card is looked up only after the setup lines, which may have changed the position.
        int goodCard = game.currentTablet().look(Integer.parseInt(good[0]), Integer.parseInt(good[1]));
        type(game, lines[lines.length - 1]);
        Tablet played = game.currentTablet();
        // The card must have left the place named first in the line.
        assertNotEquals(Integer.parseInt(good[0]), played.place(goodCard), "the legal play is taken");

        int stock = -1;
        // If several places carry the STK code, the last one is kept; -1 means the game has no
        // stock.
        for (int p = 0; p < places; p++) if (played.code(p) == Game.STK) stock = p;
        type(game, "d");
        if (stock >= 0) {
            assertTrue(game.currentTablet().size(stock) < played.size(stock), "the stock deals");
        } else {
            assertEquals(played, game.currentTablet(), "no stock, no deal");
        }

        Tablet before = game.currentTablet();
        // A blank line parses to the auto command, which plays the advised move.
        type(game, "");
        assertNotEquals(before, game.currentTablet(), "auto play advances");
    }

    @Test
    void optionsAreTakenByAnySegmentAndTheLastMatchWins() {
        Game easy = Game.newInstance(Map.of("game", "FlowerGarden", "difficulty", "easy"));
        // The named choice and the number 12 give the same place count.
        assertEquals(12 + 2, easy.currentTablet().allPlacesLength(), "easy:12 gives 7 piles");
        Game twelve = Game.newInstance(Map.of("game", "FlowerGarden", "difficulty", "12"));
        assertEquals(12 + 2, twelve.currentTablet().allPlacesLength());
        Game unknown = Game.newInstance(Map.of("game", "FlowerGarden", "difficulty", "hard"));
        // A value that matches no choice falls back to the first, giving 11 + 2 places.
        assertEquals(11 + 2, unknown.currentTablet().allPlacesLength(), "the first choice is the default");

        // The second argument is the mark put before the running game's current choice, here
        // "*easy".
        Map<String, String[]> options = easy.optionMap("FlowerGarden", "*");
        assertArrayEquals(new String[] {"normal", "*easy"}, options.get("difficulty"));
        assertArrayEquals(new String[] {"1", "3"}, easy.optionMap("Klondike", "*").get("deal"),
                "another game's options carry no running mark");
        assertEquals("Baker's Dozen", Game.toLongName("BakersDozen"));
        assertEquals("Flower Garden", Game.toLongName("FlowerGarden"));
        // A game name with no class behind it throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Game.newInstance(Map.of("game", "NoSuchGame")));
    }

    @Test
    void klondikeRedealsOnlyAsOftenAsItsOptionSays() {
        // With redeal=0, DEAL is no longer expected once 24 deals have emptied the stock.
        Game game = deal(1, "game=Klondike", "redeal=0");
        for (int i = 0; i < 24; i++) game.execute(Game.Command.DEAL);
        assertFalse(game.isExpected(Game.Command.DEAL), "no redeal");

        Game once = deal(1, "game=Klondike", "redeal=2", "deal=3");
        // With deal=3, eight deals move the 24 stock cards to the waste at place 8.
        for (int i = 0; i < 8; i++) once.execute(Game.Command.DEAL);
        assertEquals(24, once.currentTablet().size(8), "three at a time");
        // The ninth deal finds the stock empty and turns the waste back into it, still answering
        // DEAL.
        assertEquals(Game.Command.DEAL, once.execute(Game.Command.DEAL));
        assertEquals(24, once.currentTablet().size(7), "the waste goes back to the stock");
    }

    @Test
    void pyramidRecyclesAgainAfterItsRecycleIsUndone() {
        // With redeal=1, the 24 deals empty the stock and the 25th recycles the waste into place
        // 28.
        Game game = deal(1, "game=Pyramid", "redeal=1");
        for (int i = 0; i < 24; i++) type(game, "d");
        type(game, "d");
        assertEquals(24, game.currentTablet().size(28), "the recycle");
        // Undo must restore both the cards and the count of recycles left, so the recycle can be
        // taken again.
        type(game, "undo");
        assertEquals(0, game.currentTablet().size(28));
        type(game, "d");
        assertEquals(24, game.currentTablet().size(28), "the undone recycle can be taken again");
    }

    @Test
    void accordionSearchRecordsNoActions() {
        Game game = deal(1, "game=Accordion");
        // The head card of place 2 is played onto place 1, emptying a pile among the 52.
        game.execute(Game.Command.PLAY, game.currentTablet().head(2), 1);
        int recorded = game.executedActions().size();
        // The search for the advised play must not add to the executed actions.
        game.currentTablet().seekVest(game, m -> {});
        assertEquals(recorded, game.executedActions().size());
        // 52 piles with one emptied leave 51 occupied.
        assertEquals(51, game.currentTablet().tablePlacesLength() - countEmpty(game.currentTablet()),
                "the piles after the move shifted left");
    }

    private static int countEmpty(Tablet t) {
        int n = 0;
        for (int p = 0; p < t.tablePlacesLength(); p++) if (t.isEmpty(p)) n++;
        return n;
    }

    @Test
    void foundationHelpers() {
        Game game = deal(1, "game=Freecell");
        Tablet t = game.currentTablet();
        // With place 12 as the first foundation, every suit still expects rank 1.
        assertArrayEquals(new int[] {1, 1, 1, 1}, Games.expectedFnd_UP(t, 12));
        // The tail of place 1 goes to foundation 12; this deal leaves an ace there.
        game.execute(Game.Command.PLAY, t.lookTail(1), 12);
        assertArrayEquals(new int[] {1, 1, 1, 2}, Games.expectedFnd_UP(game.currentTablet(), 12), "♡A is up");

        // expected {3, 5, 4, 2}: the reds get min(3, 4) + 1, the blacks min(5, 2) + 1
        assertArrayEquals(new int[] {3, 4, 3, 4}, Games.safeFnd_ALT_DOWN(new int[] {3, 5, 4, 2}));
        // A count other than four is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Games.safeFnd_ALT_DOWN(new int[3]));
        // The lowest count, 2, plus one gives 3.
        assertEquals(3, Games.safeFnd_ANY_DOWN(new int[] {3, 5, 4, 2}));
        // The range end is exclusive: places 0 and 1 give two tail ranks.
        assertArrayEquals(new int[] {t.rank(t.tail(0)), t.rank(t.tail(1))}, Games.tailRanks(t, 0, 2));
    }

    @Test
    void scoreCutHelpers() {
        List<int[]> moves = new ArrayList<>();
        for (int score : new int[] {5, 5, 3, 1, 4}) {
            // Only index 7, the score, is read by the helpers; the other eight entries stay zero.
            int[] m = new int[9];
            m[7] = score;
            moves.add(m);
        }
        // Scores 5, 5, 3, 1, 4: the two fives share the first slot and 4 takes the second, so 4 is
        // the passing score.
        assertEquals(4, Games.passingScoreTopN(moves, 2), "ties share a slot");
        // Moves scoring below 4 are dropped in place, leaving 5, 5 and 4.
        Games.cutOffByScore(moves, 4);
        assertEquals(3, moves.size());
        assertTrue(moves.stream().allMatch(m -> m[7] >= 4));
        // A single move scoring zero gives no positive passing score, so 0.
        assertEquals(0, Games.passingScoreTopN(List.of(new int[9]), 2), "fewer than n positive scores");
    }
}
