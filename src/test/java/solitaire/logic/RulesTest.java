/*
 * Unit tests for the solitaire rule layer: card-pair predicates in Cards, the build and fill rules
 * that Terms.Creater gives to places, how Tablet moves cards, Picker and Putter iteration, and
 * undo/redo and the seekVest search through Game. Small helpers build a root Tablet from one
 * 52-card deck, so card ids follow the suit * 13 + rank - 1 scheme. The later tests deal real
 * games through GameTest.deal with a seed and a game name, and then drive them with Game.execute,
 * so their expectations depend on that seed's deal.
 */
package solitaire.logic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the games rest on: card comparisons, place terms, pickers and putters, history, search. */
class RulesTest {

    /** A tablet of one standard deck (card id = suit * 13 + rank - 1) with the given places. */
    private static Tablet tablet(Terms... places) {
        // One row per card of a single deck; Game.addStdDeck is asked to fill the rows from index
        // 0.
        int[][] deck = new int[52][];
        Game.addStdDeck(deck, 0);
        return Tablet.createRootTablet(deck, places);
    }

    /**
     * Ids run 0..51, for example suit 2 and rank 13 give 2 * 13 + 13 - 1 = 38, and rank 1 of suit
     * 0 gives 0.
     */
    private static int card(int suit, int rank) {
        return suit * 13 + rank - 1;
    }

    /**
     * Fills count slots from index 0 with terms from one creater, so every returned place shares
     * the same rules.
     */
    private static Terms[] terms(Terms.Creater creater, int count) {
        Terms[] terms = new Terms[count];
        creater.createTerms(0, count, terms);
        return terms;
    }

    @Test
    void cardComparisons() {
        Tablet t = tablet(terms(new Terms.Creater(3), 1));
        int s5 = card(Game.SPADES, 5), s6 = card(Game.SPADES, 6), h4 = card(Game.HEARTS, 4);
        int d4 = card(Game.DIAMONDS, 4), ck = card(Game.CLUBS, 13), ca = card(Game.CLUBS, 1), hk = card(Game.HEARTS, 13);

        assertTrue(Cards.sameSuitInc(t, s5, s6));
        assertFalse(Cards.sameSuitInc(t, s6, s5));
        assertTrue(Cards.sameSuitDec(t, s6, s5));
        assertTrue(Cards.altColorDec(t, s5, h4), "hearts on spades");
        // d4 + 1 is still a diamond, rank 5, because rank 4 plus one stays inside the suit's block
        // of 13 ids.
        assertFalse(Cards.altColorDec(t, d4 + 1, h4), "diamonds and hearts are both red");
        assertTrue(Cards.sameSuitIncWrap(t, ck, ca), "K to A");
        assertTrue(Cards.altColorDecWrap(t, card(Game.HEARTS, 1), ck), "A to K");
        assertTrue(Cards.sameSuitSerialWrap(t, ca, ck));
        assertTrue(Cards.sameSuitSerial(t, s6, s5) && Cards.sameSuitSerial(t, s5, s6));
        assertTrue(Cards.thirteen(t, h4, card(Game.CLUBS, 9)));
        assertTrue(Cards.fourteen(t, ca, hk));
        assertTrue(Cards.anySuitSameRank(t, h4, d4));
        assertTrue(Cards.sameColorSameRank(t, h4, d4));
        // A negative first card stands for an empty place, here the marker of place 0 (-3 - 0).
        assertTrue(Cards.nullAce(t, -3, ca));
        assertFalse(Cards.nullAce(t, s5, ca), "only on an empty place");
        assertTrue(Cards.nullKing(t, -3, hk));
        assertTrue(Cards.nullAny(t, -5, s5));
        // A negative second card is the face-down case, so no rule may accept it.
        assertFalse(Cards.nullAny(t, -5, -1), "a face-down card is no card");
        assertFalse(Cards.anySuitDec(t, -3, s5), "nothing builds on an empty place");
        // The report is text with one padded rule name per line; the test only checks that
        // sameSuitDec is marked as holding.
        assertTrue(Cards.test(t, s6, s5).contains("sameSuitDec     : @"));
    }

    @Test
    void placeTermsBuildsAndDefaults() {
        Terms foundation = terms(new Terms.Creater(Game.FND, -1, 4).putTerms(Terms.Build.UP, Terms.Build.ACE), 1)[0];
        assertEquals(1, foundation.partial, "a foundation stacks its cards");
        assertEquals("Build up in suit. Fill a gap with a A", foundation.help.run(null, 0));

        Terms[] places = new Terms[3];
        // Places 0 and 1 become table places that pick and put alternate-colour downward runs,
        // take at most 13 cards and accept only a King into a gap.
        new Terms.Creater(Game.TBL, 1, 1).putMax(13).pickTerms(Terms.Build.ALT_DOWN)
                .putTerms(Terms.Build.ALT_DOWN, Terms.Build.KING).createTerms(0, 2, places);
        places[2] = foundation;
        Tablet t = tablet(places);
        // A creater writing into an array whose places a tablet already uses is expected to fail
        // with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new Terms.Creater(0).createTerms(0, 1, places));

        // Dealing into place 0 and then turning each card leaves the whole deck face up there. The
        // next link is read before turn so that the walk goes on from the link as it stood.
        t.setUpDealer(0, 1);
        int id = t.head(0);
        while (id >= 0) {
            int next = t.next(id);
            t.turn(id, 1, 1);
            id = next;
        }
        // place 0 holds the whole deck face up; move spade K, then heart Q on it, to place 1
        int sk = card(Game.SPADES, 13), hq = card(Game.HEARTS, 12), ha = card(Game.HEARTS, 1);
        // putOrder gives the order the card would take at the target place, or -1 when the place's
        // rules refuse it.
        assertTrue(t.putOrder(sk, 1, 1) >= 0, "a King fills a gap");
        assertEquals(-1, t.putOrder(hq, 1, 1), "a Queen does not");
        t.move(sk, 0, t.order(sk), 1, 1, 0, 1, true);
        // With the King at order 0, the red Queen lands after it at order 1.
        assertEquals(1, t.putOrder(hq, 1, 1), "put after the tail");
        assertEquals(-1, t.putOrder(card(Game.CLUBS, 12), 1, 1), "same colour");
        assertEquals(-1, t.putOrder(sk, 1, 1), "never back onto its own place");
        assertEquals(0, t.putOrder(ha, 1, 2), "an Ace opens the foundation");
        // The foundation is still empty, so only its Ace rule applies.
        assertEquals(-1, t.putOrder(card(Game.HEARTS, 2), 1, 2));
        assertEquals(1, t.pickLen(t.tail(0)), "a tail alone");
        assertFalse(t.win(0), "a table place is won when empty");
        assertFalse(t.win(2), "a foundation at 13 cards");

        // A redeal count of 99 is reported as unlimited, 0 as none, and any other count as that
        // number.
        assertEquals("Refill as often as you like.", terms(new Terms.Creater(5).redeal(99), 1)[0].help.run(t, 0));
        assertEquals("Not refill.", terms(new Terms.Creater(5).redeal(0), 1)[0].help.run(t, 0));
        assertEquals("Refill 2 times.", terms(new Terms.Creater(5).redeal(2), 1)[0].help.run(t, 0));
    }

    @Test
    void movesKeepOrderOrReverseIt() {
        Tablet t = tablet(terms(new Terms.Creater(3, 1, 1), 2));
        // All 52 cards go to place 0, so orders 49, 50 and 51 are its last three cards.
        t.setUpDealer(0, 7);
        int a = t.cardId(0, 49), b = t.cardId(0, 50), c = t.cardId(0, 51);
        // The seventh argument 1 keeps the three cards in order at place 1, starting at order 0.
        Move same = t.move(a, 0, 49, 3, 1, 0, 1, false);
        assertArrayEquals(new int[] {a, b, c}, new int[] {t.cardId(1, 0), t.cardId(1, 1), t.cardId(1, 2)});
        assertEquals(49, t.size(0));
        // The reverse move swaps source and destination places.
        Move back = same.reverse();
        assertEquals(1, back.sl);
        assertEquals(0, back.dl);

        // With the seventh argument 0 the run is put back reversed, so c comes first at order 49.
        Move reversed = t.move(a, 1, 0, 3, 0, 49, 0, false);
        assertArrayEquals(new int[] {c, b, a}, new int[] {t.cardId(0, 49), t.cardId(0, 50), t.cardId(0, 51)});
        assertArrayEquals(new int[] {a, b, c}, reversed.reverse().copyOfCs(), "the reverse flips the cards back");
        assertEquals(-4, t.cardId(1, 0), "an empty place gives its negative marker, -3 - place");
    }

    @Test
    void pickersAndPutters() {
        Game game = GameTest.deal(1, "game=Freecell");
        Tablet t = game.currentTablet();

        Picker picker = game.pickerV();
        picker.initPlaces(t);
        List<Integer> picked = new ArrayList<>();
        // The picker yields card ids until it returns a negative value.
        for (int id; (id = picker.next()) >= 0; ) picked.add(id);
        assertEquals(t.lookTail(0), picked.get(0), "starts at the first tail");
        assertEquals(t.lookPrev(t.lookTail(0)), picked.get(1), "then steps back");
        assertEquals(52, picked.size(), "every face-up card of the pickable places");

        Putter all = new Putter.All(game);
        all.initPlaces(t);
        all.initLoop(0);
        List<Integer> every = new ArrayList<>();
        for (int p; (p = all.next()) >= 0; ) every.add(p);
        // For the loop from place 0, the All putter yields 16 target places in this deal.
        assertEquals(16, every.size());

        Putter oe = game.putterV();
        oe.initPlaces(t);
        oe.initLoop(0);
        List<Integer> one = new ArrayList<>();
        for (int p; (p = oe.next()) >= 0; ) one.add(p);
        // The default putter yields each table place, but only one empty cell and one foundation,
        // since equal empty targets would give the same moves.
        assertEquals(8 + 1 + 1, one.size(), "of the empty cells and foundations only the first of each");
    }

    @Test
    void undoAndRedoWalkTheHistory() {
        Game game = GameTest.deal(1, "game=Klondike");
        Tablet start = game.currentTablet();
        // The card at order 1 of place 1 is played onto place 6; the game is expected to turn up
        // the card it uncovers.
        int three = start.look(1, 1);
        assertEquals(Game.Command.PLAY, game.execute(Game.Command.PLAY, three, 6));
        Tablet played = game.currentTablet();
        assertTrue(played.face(played.tail(1)), "the card beneath is turned up");

        assertEquals(Game.Command.UNDO, game.execute(Game.Command.UNDO));
        assertSame(start, game.currentTablet());
        List<Action> undone = game.executedActions();
        // Undone actions are listed last-done-first, so the automatic turn precedes the move back
        // to place 1.
        assertTrue(undone.get(0) instanceof Turn && ((Turn) undone.get(0)).fc == 0, "the turn is undone first");
        assertEquals(6, ((Move) undone.get(1)).sl, "then the move goes back");

        assertEquals(Game.Command.REDO, game.execute(Game.Command.REDO));
        assertSame(played, game.currentTablet());
        assertEquals(Game.Command.NOTHING, game.execute(Game.Command.REDO), "nothing further");

        game.execute(Game.Command.UNDO);
        game.execute(Game.Command.PLAY, start.look(4, 4), 1);
        // Playing after an undo clears the redo list, so REDO has nothing to do.
        assertEquals(Game.Command.NOTHING, game.execute(Game.Command.REDO), "a new move drops the old future");
    }

    @Test
    void vestSearch() {
        Game game = GameTest.deal(1, "game=Freecell");
        Tablet t = game.currentTablet();
        List<Double> progress = new ArrayList<>();
        // The result holds the chosen card at index 0 and its target place at index 4, the pair
        // passed to Command.PLAY.
        int[] vest = t.seekVest(game, progress::add);
        assertEquals(t.lookTail(1), vest[0], "the safe Ace goes up at once");
        assertEquals(Game.FND, t.code(vest[4]));
        // A second call on the same tablet returns the very same array and does not report
        // progress again.
        assertSame(vest, t.seekVest(game, p -> {}), "the result is kept");
        assertTrue(progress.isEmpty(), "a move at limitScore ends the search before it spreads");
        assertEquals(Game.MARK_VEST, game.mark(vest[0]));

        // Plays the found move up to 20 times, stopping once a search has reported progress.
        for (int i = 0; i < 20 && progress.isEmpty(); i++) {
            game.execute(Game.Command.PLAY, vest[0], vest[4]);
            vest = game.currentTablet().seekVest(game, progress::add);
        }
        assertEquals(1.0, progress.get(progress.size() - 1), 1e-9, "a deep search reports its progress to the end");

        Game golf = GameTest.deal(2, "game=Golf");
        // Sixteen deals are made before the best found move is played again and again, until the
        // search finds none.
        for (int i = 0; i < 16; i++) golf.execute(Game.Command.DEAL);
        Tablet stuck = golf.currentTablet();
        int[] none = null;
        // Each round searches the current tablet and stops when index 0 is negative, with at most
        // 40 plays.
        for (int i = 0; i < 40 && (none = stuck.seekVest(golf, p -> {}))[0] >= 0; i++) {
            golf.execute(Game.Command.PLAY, none[0], none[4]);
            stuck = golf.currentTablet();
        }
        assertEquals(-1, none[0], "no move: the search says so");
        assertEquals(Game.Command.NOTHING, golf.auto(), "and auto has nothing to do");
        // The search needs a game and rejects null with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> t.seekVest(null, p -> {}));
    }
}
