package solitaire.game;

import java.util.List;

import javafx.scene.shape.Rectangle;

import solitaire.logic.Cards;
import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.logic.Terms;

/** 8 tableaus, 4 free cells and 4 foundations. */
public final class Freecell extends Game {

  // tablet places

  private static final int TS = 0; // tableau start
  /**
   * Place ranges are half-open: tableaus 0 to 7, reserve cells 8 to 11 and foundations 12 to 15.
   * Together they fill the 16 terms created below.
   */
  private static final int TE = 8;
  private static final int RS = 8; // reserve start
  private static final int RE = 12;
  private static final int FS = 12; // foundation start
  private static final int FE = 16;

  /** Constructor. */
  public Freecell() {
    seekDepth = 6;
  }

  @Override
  protected Terms[] createTableTerms() {
    var tabletTerms = new Terms[FE];
    new Terms.Creater(TBL, 1, 3) // tableau
        .areaSize(-5).pickTerms(Terms.Build.ALT_DOWN).putMax(Freecell::putMaxTbl)
        .putTerms(Terms.Build.ALT_DOWN, Terms.Build.ANY)
        .createTerms(TS, TE, tabletTerms);
    new Terms.Creater(RSV, 1, 1) // reserve
        .putTerms(Terms.Build.ANY).createTerms(RS, RE, tabletTerms);
    new Terms.Creater(FND, -1, 5) // foundation
        .putTerms(Terms.Build.UP, Terms.Build.ACE).createTerms(FS, FE, tabletTerms);
    return tabletTerms;
  }

  /**
   * Calculates the max number of cards that can be moved onto {@code to}.
   * <p>
   * Function {@link Freecell#prePlayables(Tablet)} should be called in advance.
   *
   * @param t    tablet
   * @param pick unused
   * @param top  if 1, the max is 1
   * @param to   place
   * @return max number
   */
  private static int putMaxTbl(Tablet t, int pick, int top, int to) {
    if (top == 1) {
      // no matter what {@code to} is
      return 1;
    }
    // Values cached by prePlayables are reused here; outside that window they are counted again.
    var tmpObj = (int[]) t.tmpObj;
    if (tmpObj == null) {
      tmpObj = emptyRT(t);
    }
    int emptyCells = tmpObj[0];
    int emptyColumns = tmpObj[1];

    // An empty target column receives the cards, so it cannot also hold them in transit.
    if (t.isEmpty(to)) {
      emptyColumns--;
    }
    // The product is always even, so the division is exact. With 2 empty cells and 1 spare column
    // the result is (1 + 4) * 2 / 2 + 1 = 6. With no spare column it is cells + 1.
    return (emptyColumns + 2 * emptyCells) * (emptyColumns + 1) / 2 + 1;
  }

  /**
   * Save value of {@link Freecell#emptyRT} in {@code Tablet.tmpObj}.
   * <p>
   * Function {@link Freecell#postPlayables(Tablet)} should be called after this.
   *
   * @param t tablet to extend
   */
  @Override
  protected void prePlayables(Tablet t) {
    t.tmpObj = emptyRT(t);
  }

  /** clear the value saved in {@link Freecell#prePlayables(Tablet)}. */
  @Override
  protected void postPlayables(Tablet t) {
    t.tmpObj = null;
  }

  /**
   * Calculates the number of empty cells and tableaus.
   * <p>
   * [0]=the number of empty cells, [1]=the number of empty tableaus
   *
   * @param t tablet
   * @return as above
   */
  private static int[] emptyRT(Tablet t) {
    var empties = new int[2];
    for (int i = RS; i < RE; i++) {
      if (t.isEmpty(i)) {
        empties[0]++;
      }
    }
    for (int i = TS; i < TE; i++) {
      if (t.isEmpty(i)) {
        empties[1]++;
      }
    }
    return empties;
  }

  @Override
  protected Object preScore(Tablet t, int pick) {
    var ef = Games.expectedFnd_UP(t, FS);
    return Games.safeFnd_ALT_DOWN(ef);
  }

  /**
   * Safe moves to the foundation get {@code limitScore}. Moves between places of the same kind
   * from and to their first index score 0. Moving a virgin card from the first index of a tableau
   * is raised, and moving a single card other than K to the first index of a tableau is lowered.
   * Breaking or extending alternate-color sequences in the tableau changes the score.
   *
   * @param t    current tablet
   * @param pick id of pick move
   * @param from place of pick move
   * @param fSub index of pick move
   * @param fLen length of pick move
   * @param to   place of put move
   * @param tSub index of put move
   * @param fnd  fnd returned at preScore
   * @param dThr not used
   * @return score
   */
  @Override
  protected int score(Tablet t, int pick, int from, int fSub, int fLen, int to, int tSub,
                      Object fnd, int dThr) {
    int fC = t.code(from);
    int tC = t.code(to);
    int s = t.pickValue(from) + t.putValue(to);

    // A card at or below the safe rank of its suit ends scoring at once with the top score.
    if (tC == FND && t.rank(pick) <= ((int[]) fnd)[t.suit(pick)]) {
      return limitScore;
    }
    // Moving a whole place into an empty place of the same kind only swaps positions.
    if (fC == tC && fSub == 0 && tSub == 0) {
      return 0;
    }
    if (fC == TBL && fSub == 0 && tC != RSV && t.virgin(pick)) {
      s++;
    }
    if (tC == TBL && tSub == 0 && fLen == 1 && t.rank(pick) != 13) {
      s--;
    }
    if (fC == TBL && fSub > 0) {
      // Taking cards from a tableau whose whole run from its head is alternate-color down costs 2.
      // Splitting only a matching pair costs 1.
      if (Terms.sigma(t, t.head(from), Cards::altColorDec)) {
        s -= 2;
      } else if (Cards.altColorDec(t, t.prev(pick), pick)) {
        s -= 1;
      }
    }
    if (tC == TBL && tSub > 0 && Terms.sigma(t, t.head(to), Cards::altColorDec)) {
      s += fC == RSV ? 2 : 1;
    }
    return s;
  }

  /** Survive two highest scores only. */
  @Override
  protected void cutOff(Tablet t, List<int[]> moves, int cutDepth) {
    // Scores tied with the second-highest also survive.
    int threshold = Games.passingScoreTopN(moves, 2);
    Games.cutOffByScore(moves, threshold);
  }

  @Override
  protected void start(Tablet t, int stkId) {
    turnAll(t, stkId, 1);
    // All 52 cards are dealt round-robin: places 0 to 3 get 7 cards and places 4 to 7 get 6.
    int cards = 13 * 4;
    for (int i = 0; i < cards; i++) {
      moveTail(t, stkId, i % TE);
    }
  }

  @Override
  public void setPositionOfTablePlaces(Rectangle[] places, double cW0) {
    var sPt = new double[2];
    arrangeH(places, RS, FE, 0, 0, cW0, sPt);
    arrangeH(places, TS, TE, 0, sPt[1], cW0, sPt);
  }
}
