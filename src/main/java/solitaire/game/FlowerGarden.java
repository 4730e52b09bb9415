/*
 * Sets up a one-deck game with four foundations, one reserve and a tableau whose end index te
 * comes from the difficulty setting. setUpField must run before createTableTerms and
 * setPositionOfTablePlaces, since both use te. The reserve allows single cards only. Runs on the
 * tableau may move as a unit, up to a length set by the empty places. preScore supplies per-suit
 * ranks and a threshold, which score uses to skip early foundation moves and to reward uncovering
 * the cards those ranks name.
 */
package solitaire.game;

import java.util.Map;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Cards;
import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

public final class FlowerGarden extends Game {
    public FlowerGarden() {
        seekDepth = 6;
    }

    /**
     * Place indexes: foundations 0..3, reserve 4, tableau from 5 up to te.
     */
    private static final int FS = 0, FE = FS + 4, RS = FE, RE = RS + 1, TS = RE;

    public static final String[][] OPTIONS = {{"difficulty", "normal:11", "easy:12"}};

    private int te;

    protected void setUpField(Map<String, String> settings) {
        // The parsed value is the end index of the tableau, so it also sets the place count and
        // the size of the terms array.
        te = Integer.parseInt(settings.get(OPTIONS[0][0]));
    }

    protected Terms[] createTableTerms() {
        Terms[] tabTerms = new Terms[te];
        new Terms.Creater(TBL, 2, 3).areaSize(-5).pickTerms(Terms.Build.ANY_DOWN).putMax(this::putMaxTbl).putTerms(Terms.Build.ANY_DOWN, Terms.Build.ANY).createTerms(TS, te, tabTerms);
        new Terms.Creater(RSV, 1, -1).areaSize(7).pickTerms(Terms.BooTI.fix(true)).pickLen(Terms.IntTI.fix(1)).createTerms(RS, RE, tabTerms);
        new Terms.Creater(FND, -1, 4).putTerms(Terms.Build.UP, Terms.Build.ACE).createTerms(FS, FE, tabTerms);
        return tabTerms;
    }

    private int putMaxTbl(Tablet tb, int pickC, int pick, int pTo) {
        if (pick == 1) return 1;
        int pF = tb.place(pickC), holes = 0;
        for (int i = TS; i < te; i++) if (tb.isEmpty(i) && i != pF && i != pTo) holes++;
        // Empty tableau places other than source and target give the longest run: 0 gives 1, 2
        // gives 3 * 2 / 2 + 1 = 4.
        return (holes + 1) * holes / 2 + 1;
    }

    protected Object preScore(Tablet tablet, final int level) {
        return preScoreImpl(tablet, FS);
    }

    /**
     * The first four entries are the per-suit ranks from Games.expectedFnd_UP; the last entry
     * holds the safeFnd_ANY_DOWN value computed from them.
     */
    static int[] preScoreImpl(Tablet tablet, int rel) {
        int[] sc = new int[FE - FS + 1];
        int[] fnd = Games.expectedFnd_UP(tablet, rel);
        System.arraycopy(fnd, 0, sc, 0, FE - FS);
        sc[FE - FS] = Games.safeFnd_ANY_DOWN(fnd);
        return sc;
    }

    protected int score(Tablet tablet, int pickHead,
                        int moveFrom, int moveFromK, int moveLength,
                        int moveTo, int moveToK,
                        final Object preScore, final int level) {
        final int[] fnd = (int[]) preScore;
        final int placeF = tablet.code(moveFrom), placeT = tablet.code(moveTo);
        int s = tablet.pickValue(moveFrom) + tablet.putValue(moveTo);
        // Foundation moves at or below the threshold rank get limitScore.
        if (placeT == FND && tablet.rank(pickHead) <= fnd[FE - FS]) return limitScore;
        // A move to the same kind of place that takes a whole pile into an empty one scores 0.
        if (placeF == placeT && moveFromK == 0 && moveToK == 0) return 0;
        if (placeF == TBL) {
            if (moveFromK == 0 && tablet.virgin(pickHead)) s += 3;
            else if (moveFromK > 0 && Terms.sigma(tablet, tablet.head(moveFrom), Cards::anySuitDec)) s -= 2;
            else if (moveFromK > 0 && Cards.anySuitDec(tablet, tablet.prev(pickHead), pickHead)) s--;
        }
        if (placeT == TBL) {
            if (moveToK == 0 && moveLength == 1) {
                if (tablet.rank(pickHead) != 13) s--;
            } else {
                // A fully descending target pile earns 1 for a card from the reserve and 2 for a
                // card from the tableau.
                if (moveToK > 0 && Terms.sigma(tablet, tablet.head(moveTo), Cards::anySuitDec)) s += placeF == RSV ? 1 : 2;
            }
        }
        // Cards below the picked one whose rank matches their suit's preScore entry earn 1 each;
        // such cards in the target pile cost 1 each.
        if (placeF == TBL) for (int cc = tablet.head(moveFrom); cc >= 0; cc = tablet.next(cc)) {
            if (cc == pickHead) break;
            if (tablet.rank(cc) == fnd[FS + tablet.suit(cc)]) s++;
        }
        for (int cc = tablet.head(moveTo); cc >= 0; cc = tablet.next(cc))
            if (tablet.rank(cc) == fnd[FS + tablet.suit(cc)]) s--;
        return s;
    }

    protected void start(Tablet tablet, int stockSrc) {
        turnAll(tablet, stockSrc, 1);
        int cells = te - TS;
        // te 11 gives 6 places of 6 cards (36); te 12 gives 7 places of 5 (35). Every card left
        // goes to the reserve.
        for (int count = 0, total = cells * (te == 11 ? 6 : 5); count < total; count++)
            moveTail(tablet, stockSrc, TS + count % cells);
        for (int count = tablet.size(stockSrc); count > 0; count--) moveTail(tablet, stockSrc, RS);
    }

    public void setPositionOfTablePlaces(Rectangle[] tabPlaces, double a) {
        double[] p = new double[2];
        arrangeH(tabPlaces, TS, te, 0, tabPlaces[FS].getHeight() + a, a, p);
        arrangeH(tabPlaces, RS, RE, 0, p[1], a, p);
        arrangeH(tabPlaces, FS, FE, tabPlaces[te - 4].getX(), 0, a, p);
        Rectangle last = tabPlaces[te - 1];
        // The reserve is widened to reach the right edge of the last tableau place.
        tabPlaces[RS].setWidth(last.getX() + last.getWidth());
    }
}
