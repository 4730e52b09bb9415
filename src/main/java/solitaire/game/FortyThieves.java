/*
 * Sets up a two-deck game with ten tableau places, a stock, one waste and eight foundations that
 * build up by suit from the ace. preScore finds the next rank each suit's foundations need, and
 * score rewards moves that uncover cards of those ranks and penalizes burying them. Tableau runs
 * are limited by the empty places. Each deal turns one stock card onto the waste.
 */
package solitaire.game;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Cards;
import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

public final class FortyThieves extends Game {
    /**
     * Place indexes: tableau 0..9, stock 10, waste 11, foundations 12..19.
     */
    private static final int TS = 0, TE = TS + 10, SS = TE, SE = SS + 1, WS = SE, WE = WS + 1, FS = WE, FE = FS + 8;

    protected Terms[] createTableTerms() {
        Terms[] tabTerms = new Terms[FE];
        new Terms.Creater(TBL, 1, 1).areaSize(-4).pickTerms(Terms.Build.DOWN).putMax(FortyThieves::putMaxTbl).putTerms(Terms.Build.DOWN, Terms.Build.ANY).createTerms(TS, TE, tabTerms);
        new Terms.Creater(STK).partial(16).areaSize(2).redeal(0).createTerms(SS, SE, tabTerms);
        new Terms.Creater(WST, 1, -1).areaSize(13).createTerms(WS, WE, tabTerms);
        new Terms.Creater(FND, -1, 9, 0).putMax(13).putTerms(Terms.Build.UP, Terms.Build.ACE).createTerms(FS, FE, tabTerms);
        return tabTerms;
    }

    private static int putMaxTbl(Tablet tb, int pickC, int pick, int pTo) {
        if (pick == 1) return 1;
        int pF = tb.place(pickC), holes = 0;
        for (int i = TS; i < TE; i++) if (tb.isEmpty(i) && i != pF && i != pTo) holes++;
        // Empty tableau places other than source and target give the longest run: 0 gives 1, 3
        // gives 4 * 3 / 2 + 1 = 7.
        return (holes + 1) * holes / 2 + 1;
    }

    protected int[][] createDeck() {
        int[][] tabCards = new int[104][];
        // addStdDeck returns the next free index, so the second deck fills slots after the first.
        int next = Game.addStdDeck(tabCards, 0);
        Game.addStdDeck(tabCards, next);
        return tabCards;
    }

    protected Object preScore(Tablet tablet, final int level) {
        int[][] minMax = new int[4][];
        // Each suit starts with two entries of 1, meaning an ace is needed.
        for (int i = 0; i < minMax.length; i++) minMax[i] = new int[]{1, 1};
        for (int f = FS, c = tablet.tail(f); f < FE; c = tablet.tail(++f))
            if (c >= 0) {
                // The first foundation of a suit fills slot 0 and a later one fills slot 1. Heart
                // tails of 3 and 5 give {4, 6}, and a single heart tail of 7 gives {8, 1}.
                int suit = tablet.suit(c), index = minMax[suit][0] == 1 ? 0 : 1;
                minMax[suit][index] = tablet.rank(c) + 1;
            }
        return minMax;
    }

    protected int score(Tablet tablet, int pickHead,
                        int moveFrom, int moveFromK, int moveLength,
                        int moveTo, int moveToK,
                        final Object preScore, final int level) {
        final int[][] minMax = (int[][]) preScore;
        final int placeF = tablet.code(moveFrom), placeT = tablet.code(moveTo);
        int s = tablet.pickValue(moveFrom) + tablet.putValue(moveTo);
        // Moving a whole pile into an empty place of the same kind scores 0.
        if (placeF == placeT && moveFromK == 0 && moveToK == 0) return 0;
        if (placeF == TBL) {
            if (moveFromK == 0 && tablet.virgin(pickHead)) s += 3;
            else if (moveFromK > 0 && Terms.sigma(tablet, tablet.head(moveFrom), Cards::sameSuitDec)) s -= 2;
            else if (moveFromK > 0 && Cards.sameSuitDec(tablet, tablet.prev(pickHead), pickHead)) s--;
        }
        if (placeT == TBL) {
            // A single card into an empty tableau place costs 1; a target whose whole pile
            // descends by suit earns 1.
            if (moveToK == 0 && moveLength == 1) s--;
            else if (moveToK > 0 && Terms.sigma(tablet, tablet.head(moveTo), Cards::sameSuitDec)) s++;
        }
        // Each needed card below the picked run earns 1, or 2 when it sits directly under the run
        // and so becomes exposed.
        for (int cc = tablet.head(moveFrom); cc >= 0 && cc != pickHead; cc = tablet.next(cc)) {
            int suit = tablet.suit(cc), rank = tablet.rank(cc);
            if (minMax[suit][0] == rank || minMax[suit][1] == rank)
                s += tablet.next(cc) == pickHead ? 2 : 1;
        }
        // Each needed card already in the target pile costs 1, since the move buries it deeper.
        if (placeT == TBL) for (int cc = tablet.head(moveTo); cc >= 0 && cc != pickHead; cc = tablet.next(cc)) {
            int suit = tablet.suit(cc), rank = tablet.rank(cc);
            if (minMax[suit][0] == rank || minMax[suit][1] == rank) s--;
        }
        return s;
    }

    protected void start(Tablet tablet, int stockSrc) {
        // 40 cards round-robin give four per tableau place; the remaining 64 go to the stock.
        for (int count = 0; count < 40; count++) {
            turnTail(tablet, stockSrc, 1);
            moveTail(tablet, stockSrc, TS + count % (TE - TS));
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
        arrangeH(tabPlaces, SS, SE, 0, 0, a, p);
        arrangeH(tabPlaces, WS, WE, 0, p[1], a, p);
        arrangeH(tabPlaces, TS, TE, 0, p[1], a, p);
        // Foundations start at the x of tableau place 2, at the top.
        arrangeH(tabPlaces, FS, FE, tabPlaces[TS + 2].getX(), 0, a, p);
    }
}
