/*
 * Sets up a one-deck game with ten tableau places and four foundations that build up by suit,
 * wrapping from king to ace. tablet.extraState holds the basic rank, the rank of the first
 * foundation card, with 0 meaning no foundation card yet. putTermsFnd and helpFnd read it, and
 * updateBasicRank recomputes it after put, play, redo and undo commands and around search moves.
 * score uses it to favour putting the card one rank below the basic rank into an empty tableau
 * place.
 */
package solitaire.game;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Cards;
import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

public final class Chessboard extends Game {
    public Chessboard() {
        seekDepth = 6;
    }

    /**
     * Place indexes: tableau 0..9, foundations 10..13.
     */
    private static final int TS = 0, TE = 10, FS = TE, FE = FS + 4;

    protected Terms[] createTableTerms() {
        Terms[] tabTerms = new Terms[FE];
        new Terms.Creater(TBL, 1, 1, 0).areaSize(5).pickTerms(Terms.Build.SERIAL_WRAP).putMax(13).putTerms(Terms.Build.SERIAL_WRAP, Terms.Build.ANY).createTerms(TS, TE, tabTerms);
        new Terms.Creater(FND, -1, 4, 0).putMax(13).putTerms(this::putTermsFnd).help(Chessboard::helpFnd).createTerms(FS, FE, tabTerms);
        return tabTerms;
    }

    /**
     * The picked run must descend by suit with wrap, and its last card goes on a foundation whose
     * tail it continues. An empty foundation takes any card while the basic rank is 0; once one
     * foundation starts with a 9, an empty one takes only a 9.
     */
    private boolean putTermsFnd(Tablet tablet, int pickHead, int len, int putPlace) {
        if (!Terms.sigma(tablet, pickHead, Cards::sameSuitDecWrap)) return false;
        int endCard = tablet.tail(tablet.place(pickHead)), putCard = tablet.tail(putPlace),
                rank = tablet.extraState;
        return Cards.sameSuitIncWrap(tablet, putCard, endCard) || putCard < 0 && (rank == 0 || tablet.rank(endCard) == rank);
    }

    private static String helpFnd(Tablet tablet, int place) {
        int basicRank = tablet.extraState;
        return basicRank > 0 ? String.format(Msg.help("up_wrap", "rankN"), basicRank) : Msg.help("up_wrap", "any");
    }

    protected void postCommand(Tablet tablet, Command command, int[] step) {
        switch (command) {
            case PUT:
            case PLAY:
            case REDO:
            case UNDO:
                updateBasicRank(tablet);
                break;
        }
    }

    /**
     * The head of the first non-empty foundation, scanning from 10 upward, gives the rank; all
     * foundations empty resets it to 0.
     */
    private static void updateBasicRank(Tablet tablet) {
        for (int top = FS, c = tablet.head(top); top < FE; c = tablet.head(++top))
            if (c >= 0) {
                tablet.extraState = tablet.rank(c);
                return;
            }
        tablet.extraState = 0;
    }

    protected void start(Tablet tablet, int stockSrc) {
        tablet.extraState = 0; // basic rank of foundations.
        turnAll(tablet, stockSrc, 1);
        // 50 cards round-robin give five per place; the two cards left go to places 0 and 5.
        for (int i = 0; i < 50; i++) moveTail(tablet, stockSrc, i % TE);
        for (int f : new int[]{TS, TS + TE / 2}) moveTail(tablet, stockSrc, f);
    }

    protected int score(Tablet tablet, int pickHead,
                        int moveFrom, int moveFromK, int moveLength,
                        int moveTo, int moveToK,
                        final Object preScore, final int level) {
        final int basicRank = tablet.extraState;
        final int V = tablet.pickValue(moveFrom) + tablet.putValue(moveTo);
        if (tablet.code(moveTo) == FND) {
            // With no basic rank yet, every foundation move scores a flat 1.
            if (basicRank == 0) return 1;
            if (level == 0) {
                // At the top search level a foundation move scores only when it breaks a same-suit
                // wrapping pair in its source; other such moves get limitScore.
                if (moveFromK != 0 && Cards.sameSuitSerialWrap(tablet, tablet.lookPrev(pickHead), pickHead)) return V;
                return limitScore;
            }
            return V;
        }
        int s = V;
        if (moveFromK == 0 && tablet.virgin(pickHead)) s += 1;
        if (moveToK == 0 && moveLength == 1) {
            // Aim rank is one below the basic rank, wrapping: basic 1 gives 13, basic 9 gives 8.
            int aimRank = basicRank == 1 ? 13 : basicRank - 1;
            if (tablet.rank(pickHead) != aimRank) s -= 1;
        }
        if (moveFromK > 0 && Cards.sameSuitSerialWrap(tablet, tablet.lookPrev(pickHead), pickHead)) s -= 1;
        if (moveToK > 0 && Terms.sigma(tablet, tablet.head(moveTo), Cards::sameSuitSerialWrap)) s++;
        return s;
    }

    protected int tableScore(Tablet tablet, int moves) {
        for (int f = FS; f < FE; f++) {
            // Any foundation short of 13 cards scores 0; a full table after 3 moves scores 100 -
            // 30 = 70.
            if (tablet.size(f) < 13) return 0;
        }
        return 100 - moves * 10;
    }

    protected void postMove(Tablet tablet, int[] step) {
        // Only an unset rank can change after a move, and only a set rank can be cleared by an
        // undo, so the rescan is skipped otherwise.
        if (tablet.extraState == 0) updateBasicRank(tablet);
    }

    protected void postUnMove(Tablet tablet) {
        if (tablet.extraState > 0) updateBasicRank(tablet);
    }

    protected int markImpl(int cardId) {
        int mark = super.markImpl(cardId);
        // Without a base rank, the foundation mark becomes the table or the put mark, by the
        // card's table bit.
        if (mark == MARK_FND && currentTablet().extraState == 0)
            return (currentTablet().mark(cardId) & 1 << MARK_TBL) != 0 ? MARK_TBL : MARK_PUT; // see ranks.
        return mark;
    }

    public int handSizeByCard() {
        return 3;
    }

    public void setPositionOfTablePlaces(Rectangle[] tabPlaces, double a) {
        double[] p = new double[2];
        arrangeV(tabPlaces, TS, TE / 2, 0, 0, a, p);
        // Foundations form a column right of tableau 0..4, shifted down by half a place height;
        // tableau 5..9 form a column further right.
        arrangeV(tabPlaces, FS, FE, p[0] + a, Math.floor(tabPlaces[TS].getHeight() / 2), a, p);
        arrangeV(tabPlaces, TS + TE / 2, TE, p[0] + a, 0, a, p);
    }
}
