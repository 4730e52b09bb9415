/*
 * Sets up a Golf layout with seven tableaus, one stockpile and one foundation pile, and plays
 * cards from the tableau tails onto that foundation. Cards go there only when their rank is one
 * step up or down from the foundation's top card. The stockpile deals one card at a time onto the
 * foundation. Scoring favours playing a king onto a queen and moves that uncover a card,
 * especially a king or an ace.
 */
package solitaire.game;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

/** No empty places. */
public final class Golf extends Game {

  // tablet places

  private static final int TS = 0; // tableau start
  private static final int TE = 7;
  private static final int SS = 7; // stockpile start
  private static final int SE = 8;
  private static final int FS = 8; // foundation start
  private static final int FE = 9;

  @Override
  protected Terms[] createTableTerms() {
    var tabletTerms = new Terms[FE];
    new Terms.Creater(TBL, 1, -1) // tableau
        .areaSize(-3).createTerms(TS, TE, tabletTerms);
    new Terms.Creater(STK) // stockpile
        .areaSize(3).redeal(0)
        .createTerms(SS, SE, tabletTerms);
    new Terms.Creater(FND, -1, 1) // foundation
        .partial(0).areaSize(9).putTerms(Golf::putTermsFnd).help(Msg.help("Golf"))
        .winTerms(Terms.BooTI.fix(true)).createTerms(FS, FE, tabletTerms);
    return tabletTerms;
  }

  /**
   * Accepts the pick only when its rank differs by exactly one from the foundation's top card, so
   * a 5 accepts a 4 or a 6; a king on top blocks every card, including an ace, since their ranks
   * differ by 12.
   */
  private static boolean putTermsFnd(Tablet t, int pick, int pF, int pSub) {
    int pickR = t.rank(pick);
    int tailR = t.rank(t.tail(FS));
    return tailR != 13 && Math.abs(tailR - pickR) == 1;
  }

  @Override
  protected Object preScore(Tablet t, int pick) {
    int fndR = t.rank(t.tail(FS));
    int[] expectTail = Games.tailRanks(t, TS, TE);
    // When a queen is on the foundation and some tableau tail is a king, the value 13 is returned,
    // and score rewards playing that king; tailRanks reports empty places as rank 0, which never
    // matches.
    if (fndR == 12) {
      // a queen on the foundation and a king on a tableau tail
      for (int r : expectTail) {
        if (r == 13) {
          return 13;
        }
      }
    }
    return 0;
  }

  @Override
  protected int score(Tablet t, int pick, int f, int fSub, int fLen, int to, int tSub,
                      Object preMove, int dThr) {
    int s = 1;
    int opponent = (int) preMove;
    if (opponent == 13 && t.rank(pick) == 13) {
      s++;
    }
    // A positive fSub means a card stays under the pick, so the move uncovers it.
    if (fSub > 0) {
      var card = t.prev(pick);
      // uncovering a K or an A scores more
      int rank = t.rank(card);
      s += rank == 13 || rank == 1 ? 2 : 1;
    }
    return s;
  }

  @Override
  protected void start(Tablet t, int stkId) {
    // Five rows across seven tableaus put 35 face-up cards on the table before the first
    // foundation card is turned.
    for (int turn = 0; turn < 5; turn++) {
      for (int i = TS; i < TE; i++) {
        turnTail(t, stkId, 1);
        moveTail(t, stkId, i);
      }
    }
    turnTail(t, stkId, 1);
    moveTail(t, stkId, FS);
    moveAll(t, stkId, SS, 1);
  }

  @Override
  protected void deal(Tablet t, int stkId) {
    // Once the stockpile is empty, dealing does nothing.
    if (t.isEmpty(SS)) {
      return;
    }
    turnTail(t, SS, 1);
    moveTail(t, SS, FS);
  }

  @Override
  public void setPositionOfTablePlaces(Rectangle[] places, double cW0) {
    var sPt = new double[2];
    arrangeH(places, SS, SE, 0, 0, cW0, sPt);
    arrangeH(places, FS, FE, 0, sPt[1], cW0, sPt);
    arrangeH(places, TS, TE, 0, sPt[1], cW0, sPt);
  }
}
