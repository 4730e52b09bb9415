/*
 * Sets up a one-deck game with eight tableau places, one stock, three waste places and four
 * foundations. start turns and deals three cards to each tableau place and puts the rest into the
 * stock. Each deal turns up to three stock cards and gives one to each waste place in turn.
 */
package solitaire.game;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

public final class Bristol extends Game {
    public Bristol() {
        seekDepth = 6;
    }

    /**
     * Place index ranges, each start inclusive and end exclusive: tableau 0..7, stock 8, waste
     * 9..11, foundations 12..15.
     */
    private static final int TS = 0, TE = 8, SS = 8, SE = 9, WS = 9, WE = 12, FS = 12, FE = 16;

    protected Terms[] createTableTerms() {
        Terms[] tabTerms = new Terms[FE];
        new Terms.Creater(TBL, 1, 1).areaSize(4).putTerms(Terms.Build.ANY_DOWN).createTerms(TS, TE, tabTerms);
        new Terms.Creater(STK).redeal(0).createTerms(SS, SE, tabTerms);
        new Terms.Creater(WST, 2, -1).createTerms(WS, WE, tabTerms);
        new Terms.Creater(FND, -1, 4).putTerms(Terms.Build.ANY_UP, Terms.Build.ACE).createTerms(FS, FE, tabTerms);
        return tabTerms;
    }

    protected void start(Tablet tablet, int stockSrc) {
        // 24 cards dealt round-robin over 8 places gives each tableau place three cards.
        for (int count = 0; count < 24; count++) {
            turnTail(tablet, stockSrc, 1);
            moveTail(tablet, stockSrc, count % (TE - TS));
        }
        moveAll(tablet, stockSrc, SS, 1);
    }

    protected void deal(Tablet tablet, int stockSrc) {
        if (tablet.isEmpty(SS))
            return;
        // Fewer than three stock cards fill only the first waste places; with 2 left, places 9 and
        // 10 get one card each.
        for (int waste = WS, count = Math.min(tablet.size(SS), WE - WS); count > 0; count--, waste++) {
            turnTail(tablet, SS, 1);
            moveTail(tablet, SS, waste);
        }
    }

    public void setPositionOfTablePlaces(Rectangle[] tabPlaces, double a) {
        double[] p = new double[2];
        arrangeH(tabPlaces, SS, WE, 0, 0, a, p);
        arrangeH(tabPlaces, TS, TS + 4, 0, p[1], a, p);
        arrangeH(tabPlaces, TS + 4, TE, 0, p[1], a, p);
        // The x start is p[0] less four place widths and gaps, so the four foundations line up
        // leftward from p[0].
        arrangeH(tabPlaces, FS, FE, p[0] - (tabPlaces[FS].getWidth() + a) * 4, 0, a, p);
    }
}
