/*
 * Sets up Klondike with seven tableaus, a stockpile, a waste and four foundations, configured by
 * the deal count and the redeal limit. The tableaus are dealt as a staircase, and the remaining
 * cards go to the stockpile. Each deal turns cards from the stockpile onto the waste; an empty
 * stockpile is refilled from the waste, and extraState counts those refills against the limit.
 * dealable and deal share that counter, and start resets it to zero.
 */
package solitaire.game;

import java.util.Map;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

/** Standard. */
public final class Klondike extends Game {

  // tablet places

  private static final int TS = 0; // tableau start
  private static final int TE = 7;
  private static final int SS = 7; // stockpile start (closed)
  private static final int SE = 8;
  private static final int WS = 8; // waste start
  private static final int WE = 9;
  private static final int FS = 9; // foundation start
  private static final int FE = 13;

  public static final String[][] OPTIONS = {
      // name, input values(first is default), text of combobox
      {"deal", "1", "3"},
      {"redeal", "2", "0", "nolimit:99"}
  };
  private int deal;
  private int redeal;

  @Override
  protected void setUpField(Map<String, String> optionValues) {
    // Option values are read by the names in the first column of OPTIONS and parsed as integers,
    // so a value that is not numeric makes parseInt throw NumberFormatException.
    deal = Integer.parseInt(optionValues.get(OPTIONS[0][0]));
    redeal = Integer.parseInt(optionValues.get(OPTIONS[1][0]));
  }

  @Override
  protected Terms[] createTableTerms() {
    var tabletTerms = new Terms[FE];
    new Terms.Creater(TBL, 2, 3) // tableau
        .areaSize(-5).pickTerms(Terms.Build.ALT_DOWN).putMax(52)
        .putTerms(Terms.Build.ALT_DOWN, Terms.Build.KING)
        .createTerms(TS, TE, tabletTerms);
    new Terms.Creater(STK) // stockpile
        .redeal(redeal).createTerms(SS, SE, tabletTerms);
    new Terms.Creater(WST, 1, -1) // waste
        .partial(deal).areaSize(deal == 1 ? 1 : 2)
        .createTerms(WS, WE, tabletTerms);
    new Terms.Creater(FND, 0, 5) // foundation
        .putTerms(Terms.Build.UP, Terms.Build.ACE).createTerms(FS, FE, tabletTerms);
    return tabletTerms;
  }

  @Override
  protected int score(Tablet t, int pick, int from, int fromSub, int fLen, int to, int tSub,
                      Object preMove, int dThr) {
    return scoreImpl(t, pick, from, fromSub, fLen, to, tSub, preMove, dThr);
  }

  static int scoreImpl(Tablet t, int pick, int from, int fromSub, int fLen, int to, int tSub,
                      Object preMove, int dThr) {
    int fC = t.code(from);
    int tC = t.code(to);
    int s = t.pickValue(from) + t.putValue(to);

    if (fC == FND) {
      // picking from the foundation
      return 0;
    }
    if (fC == tC) {
      if (fromSub == 0 && tSub == 0) {
        // canceling move
        return 0;
      }
      // The card that was under the pick is compared with the card that would lie under it after
      // the move; an equal rank means the move changes nothing useful, so it scores 0.
      int lookPrev = t.lookPrev(pick);
      int look = t.look(to, tSub - 1);
      if (lookPrev >= 0 && look >= 0) {
        int r = t.rank(lookPrev);
        if (r == t.rank(look)) {
          // same rank under the card before and after the move
          return 0;
        }
      }
      // A lookPrev of -1 adds one point to the move.
      if (lookPrev == -1) {
        s++;
      }
    }
    return s;
  }

  @Override
  protected void start(Tablet t, int stkId) {
    // extraState counts the refills of the stockpile from the waste, so each new game starts with
    // none used.
    t.extraState = 0;
    // Row i deals one card to each tableau from i to the last and turns over only the card for
    // tableau i, so tableau p ends with p+1 cards and 28 cards are dealt in total.
    for (int i = TS; i < TE; i++) {
      for (int p = i; p < TE; p++) {
        if(i == p) {
          turnTail(t, stkId, 1);
        }
        moveTail(t, stkId, p);
      }
    }
    moveAll(t, stkId, SS, 1);
  }

  @Override
  protected boolean dealable(Tablet t) {
    if (t.size(SS) > 0) {
      return true;
    } else {
      // With redeal above 2 the counter never rises, so the waste can always be recycled, for
      // example when the limit is 99.
      return t.size(WS) > 0 && t.extraState < redeal;
    }
  }

  @Override
  protected void deal(Tablet t, int stkId) {
    int length = t.size(SS);
    int waste = t.size(WS);
    if (length > 0) {
      // Turns at most deal cards onto the waste; with deal 3 and two cards left, only those two
      // move.
      int n = Math.min(this.deal, length);
      for (int i = 0; i < n; i++) {
        turnTail(t, SS, 1);
        moveTail(t, SS, WS);
      }
    } else if(waste > 0) {
      turnAll(t, WS, 0);
      moveAll(t, WS, SS, 0);
      if (redeal <= 2) { // only limited redeals are counted
        t.extraState++;
      }
    }
  }

  @Override
  public void setPositionOfTablePlaces(Rectangle[] places, double cW0) {
    var sPt = new double[2];
    arrangeH(places, SS, WE, 0, 0, cW0, sPt);
    arrangeH(places, TS, TE, 0, sPt[1], cW0, sPt);
    // The foundations start at the x position of place 3, on the same row as the stockpile and
    // waste.
    arrangeH(places, FS, FE, places[3].getX(), 0, cW0, sPt);
  }
}
