/*
 * Sets up a one-deck game with twenty tableau places, a stock, one waste and four foundations that
 * start with the aces. After any step out of a tableau place, postCommand fills that place again
 * from the waste, or from the stock when the waste is empty. Each deal turns one stock card onto
 * the waste.
 */
package solitaire.game;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

public final class Carpet extends Game {
    /**
     * Place indexes: tableau 0..19, stock 20, waste 21, foundations 22..25.
     */
    private static final int TS = 0, TE = 20, SS = TE, SE = SS + 1, WS = SE, WE = WS + 1, FS = WE, FE = FS + 4;

    protected Terms[] createTableTerms() {
        Terms[] tabTerms = new Terms[FE];
        new Terms.Creater(TBL, 1, -1).createTerms(TS, TE, tabTerms);
        new Terms.Creater(STK).redeal(0).createTerms(SS, SE, tabTerms);
        new Terms.Creater(WST, 1, -1).createTerms(WS, WE, tabTerms);
        new Terms.Creater(FND, -1, 2).putTerms(Terms.Build.UP).createTerms(FS, FE, tabTerms);
        return tabTerms;
    }

    /**
     * A step whose source place is a tableau gets one card back: the waste top, or a turned stock
     * card when the waste is empty. Nothing happens if both are empty.
     */
    protected void postCommand(Tablet tablet, Command command, int[] step) {
        if (step == null) return;
        int dst = step[SL];
        if (tablet.code(dst) != TBL) return;
        if (tablet.isEmpty(WS)) {
            if (tablet.isEmpty(SS)) return;
            turnTail(tablet, SS, 1);
            moveTail(tablet, SS, dst);
        } else moveTail(tablet, WS, dst);
    }

    protected void start(Tablet tablet, int stockSrc) {
        int[] acePos = new int[4];
        int aceCount = 0;
        // Every ace is found first and moved afterwards, since moving a card while walking
        // head/next would change the links the walk depends on.
        for (int c = tablet.head(stockSrc); c >= 0; c = tablet.next(c))
            if (tablet.rank(c) == 1) acePos[aceCount++] = c;
        int f = FS;
        // Aces go to foundations 22, 23, 24 and 25 in the order they lie in the stock.
        for (int ace : acePos) {
            turn(tablet, ace, 1, 1);
            move(tablet, ace, stockSrc, tablet.order(ace), 1, f++, 0, 1);
        }
        for (int i = 0; i < TE - TS; i++) {
            turnTail(tablet, stockSrc, 1);
            moveTail(tablet, stockSrc, i);
        }
        moveAll(tablet, stockSrc, SS, 1);
    }

    protected void deal(Tablet tablet, int stockSrc) {
        if (tablet.isEmpty(SS)) return;
        turnTail(tablet, SS, 1);
        moveTail(tablet, SS, WS);
    }

    public void setPositionOfTablePlaces(Rectangle[] tabPlaces, double a) {
        double[] p = new double[2];
        arrangeH(tabPlaces, TE, WE, 0, 0, a, p);
        double x = p[0];
        // Tableau rows hold TE / 4 = 5 places, so i runs over 0, 5, 10 and 15, and each row starts
        // at the x just right of the stock and waste.
        for (int i = TS, off = i + TE / 4; i < TE; i = off, off += TE / 4) arrangeH(tabPlaces, i, off, x, p[1], a, p);
        // Foundations take the x of place 16, the first place of the last tableau row.
        arrangeH(tabPlaces, FS, FE, tabPlaces[TS + TE - 4].getX(), 0, a, p);
    }
}
