package solitaire.game;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Cards;
import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

public final class Nestor extends Game {

  // tablet places

  private static final int TS = 0; // tableau start
  /**
   * Tableaus are 0 to 7 and reserve cells 8 to 11. RE also equals FS, the single foundation.
   */
  private static final int TE = 8;
  private static final int RS = 8; // reserve start
  private static final int RE = 12;
  private static final int FS = 12; // foundation start
  private static final int FE = 13;

  @Override
  protected Terms[] createTableTerms() {
    var tabletTerms = new Terms[FE];
    new Terms.Creater(TBL, 2, 2) // tableau
        .areaSize(-4).putTerms(Terms.Build.ANY_SAME).createTerms(TS, TE, tabletTerms);
    new Terms.Creater(RSV, 1, 1) // reserve
        .putTerms(Terms.Build.ANY_SAME).createTerms(RS, RE, tabletTerms);
    new Terms.Creater(FND) // foundation
        .winTerms(52).createTerms(FS, FE, tabletTerms);
    return tabletTerms;
  }

  @Override
  protected Object preScore(Tablet t, int pick) {
    // Holds the tail ranks of all tableau and reserve places, indexed by place. An empty place
    // gives 0.
    return Games.tailRanks(t, TS, RE);
  }

  /**
   * Raises the score when cards are uncovered by the move, and again when the newly exposed
   * tail ranks match another tail of the tableau or reserve.
   */
  @Override
  protected int score(Tablet t, int pick,
                      int f, int fSub, int fLen, int to, int tSub,
                      Object preMove, int dThr) {
    int s = t.pickValue(f) + t.putValue(to);
    if (fSub >= 1) {
      s++;
    }
    if (tSub >= 2) {
      s++;
    }
    // Copied so the array from preScore stays unchanged.
    var r2 = new int[RE];
    System.arraycopy((int[]) preMove, 0, r2, 0, r2.length);
    r2[f] = fSub >= 1 ? t.rank(t.cardId(f, fSub - 1)) : 0;
    // A put makes a pair that postCommand then moves away, exposing the card two below the put
    // index.
    r2[to] = tSub >= 2 ? t.rank(t.cardId(to, tSub - 2)) : 0;
    if (fSub >= 1 && same(r2, f)) {
      s++;
    }
    if (tSub >= 2 && same(r2, to)) {
      s++;
    }
    return s;
  }

  private static boolean same(int[] r2, int f) {
    int r = r2[f];
    for (int i = 0; i < RE; i++) {
      if (i == f) {
        continue;
      }
      if (r == r2[i]) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void postCommand(Tablet t, Command command, int[] lastMove) {
    if (lastMove != null) {
      // Moves the two tail cards of place lastMove[DL] to the foundation.
      moveTail(t, lastMove[DL], 2, FS);
    }
  }

  @Override
  protected void start(Tablet t, int stkId) {
    turnAll(t, stkId, 1);
    for (int i = 0; i < 6; i++) { // 6 rows of 8 tableau places
      for (int p = TS; p < TE; p++) {
        int pick = t.tail(p);
        int stkS = t.size(stkId) - 1;
        int pre = t.tail(stkId);
        // avoid dealing a card of the same rank onto the tail of the place
        while (Cards.anySuitSameRank(t, pick, pre)) {
          transfer(t, stkId, stkS, stkId, 0);
          pre = t.tail(stkId);
        }
        move(t, pre, stkId, stkS, 1, p, i, 1);
      }
    }
    // 48 cards go to the tableau, and the remaining 4 fill one reserve cell each.
    for (int i = RS; i < RE; i++) {
      moveTail(t, stkId, i);
    }
  }

  @Override
  public void setPositionOfTablePlaces(Rectangle[] places, double cW0) {
    var sPt = new double[2];
    arrangeH(places, RS, RE, 0, 0, cW0, sPt);
    arrangeH(places, TS, TE, 0, sPt[1], cW0, sPt);
    arrangeH(places, FS, FE,
        places[7].getX(), 0, cW0, sPt);
  }

}
