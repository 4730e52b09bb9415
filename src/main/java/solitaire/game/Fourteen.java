/*
 * Sets up a one-deck game with twelve tableau places and one foundation. After each step
 * postCommand moves the two tail cards of the destination to the foundation, and the game is won
 * at 52 cards there. score looks ahead to that removal: it takes the tail ranks from preScore and
 * finds which cards become exposed, then rewards exposed cards that pair to 14 with another tail.
 */
package solitaire.game;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

public final class Fourteen extends Game {
    private static final int TS = 0, TE = TS + 12, FS = TE, FE = FS + 1;

    protected Terms[] createTableTerms() {
        Terms[] tabTerms = new Terms[FE];
        new Terms.Creater(TBL, 1, 1).areaSize(-3).putTerms(Terms.Build.FOURTEEN).createTerms(TS, TE, tabTerms);
        new Terms.Creater(FND, -1, -1).winTerms(52).createTerms(FS, FE, tabTerms);
        return tabTerms;
    }

    protected Object preScore(Tablet tablet, final int level) {
        return Games.tailRanks(tablet, TS, TE);
    }

    protected int score(Tablet tablet, int pickHead,
                        int moveFrom, int moveFromK, int moveLength,
                        int moveTo, int moveToK,
                        final Object preScore, final int level) {
        // Base 1, plus 1 when the source keeps a card and plus 1 when the target keeps one after
        // the pair leaves.
        int s = 1;
        if (moveFromK >= 1) s++;
        if (moveToK >= 2) s++;
        int[] r = new int[TE - TS];
        System.arraycopy((int[]) preScore, 0, r, 0, r.length);
        // The new source tail is the card before the picked one at moveFromK - 1. The new target
        // tail is at moveToK - 2, because the target tail and the put card are both removed. An
        // emptied place gets rank 0.
        r[moveFrom] = moveFromK >= 1 ? tablet.rank(tablet.cardId(moveFrom, moveFromK - 1)) : 0;
        r[moveTo] = moveToK >= 2 ? tablet.rank(tablet.cardId(moveTo, moveToK - 2)) : 0;
        if (moveFromK >= 1 && fourteen(r, moveFrom)) s++;
        if (moveToK >= 2 && fourteen(r, moveTo)) s++;
        return s;
    }

    /**
     * Rank 0 from an empty place can never reach 14 with ranks up to 13; a 6 pairs with any other
     * tail of 8.
     */
    private static boolean fourteen(int[] r, int T) {
        for (int i = 0, rank = r[T]; i < r.length; i++)
            if (i != T && rank + r[i] == 14) return true;
        return false;
    }

    protected void postCommand(Tablet tablet, Command command, int[] step) {
        if (step != null) moveTail(tablet, step[DL], 2, FS);
    }

    protected void start(Tablet tablet, int stockSrc) {
        // 52 cards over 12 places give five cards to places 0..3 and four to the rest.
        for (int count = 0; count < 52; count++) {
            turnTail(tablet, stockSrc, 1);
            moveTail(tablet, stockSrc, count % (TE - TS));
        }
    }

    public void setPositionOfTablePlaces(Rectangle[] tabPlaces, double a) {
        double[] p = new double[2];
        arrangeH(tabPlaces, FS, FE, 0, 0, a, p);
        arrangeH(tabPlaces, TS, TS + (TE - TS) / 2, 0, p[1], a, p);
        arrangeH(tabPlaces, TS + (TE - TS) / 2, TE, 0, p[1], a, p);
        // The foundation is moved to the x of place 11, the last place of the lower row.
        tabPlaces[FS].setX(tabPlaces[FS - 1].getX());
    }
}
