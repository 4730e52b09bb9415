package solitaire.game;

import java.util.List;

import solitaire.logic.Game;
import solitaire.logic.Tablet;
import solitaire.util.Util;

/** Package private service class for this package. */
class Games {
  static int[] expectedFnd_UP(Tablet t, int fS) {
    // With an empty foundation, the next rank needed is 1.
    var expected = new int[] {1, 1, 1, 1};
    int fE = fS + 4;
    for (int i = fS; i < fE; i++) {
      int fTop = t.tail(i);
      if (fTop >= 0) {
        expected[t.suit(fTop)] = t.rank(fTop) + 1;
      }
    }
    return expected;
  }

  /**
   * Calculates the highest safe rank of each suit: one more than the lower expected rank of the
   * two suits of the other color.
   *
   * @param expected [spade, heart, club, diamond]
   */
  static int[] safeFnd_ALT_DOWN(int[] expected) {
    if (expected.length != 4) {
      throw Util.ise("expected.length must be 4.");
    }
    var safe = new int[4];
    for (int i = 0; i < 2; i++) {
      // Suits are ordered spade, heart, club, diamond, so indexes 0 and 2 share a color and ii
      // picks the other pair. For expected {3, 5, 4, 2}, hearts and diamonds get min(3, 4) + 1 =
      // 4, and spades and clubs get 3.
      int ii = (i + 1) % 2;
      var m = Math.min(expected[i], expected[i + 2]) + 1;
      safe[ii] = safe[ii + 2] = m;
    }
    return safe;
  }

  /**
   * @param expected [spade, heart, club, diamond]
   */
  static int safeFnd_ANY_DOWN(int[] expected) {
    int m = 14;
    for (int e : expected) {
      m = Math.min(m, e);
    }
    return m + 1;
  }

  /**
   * Judges if this move is around {@code moves} every {@code n} moves.
   *
   * @param moves moves
   * @param n     search every n moves
   * @param f     from
   * @param fSub  index of pick move
   * @param fLen  length of pick cards
   * @param t     to
   * @param tSub  index of put move
   * @param pick  cardId
   * @return true when around
   */
  static boolean isAround(List<int[]> moves, int n, int f, int fSub, int t, int tSub, int fLen,
                         int pick) {
    if (moves == null) {
      return false;
    }
    int index = moves.size() - 1;
    // Only the n latest moves are checked, newest first.
    for (int i = n; (i > 0) && (index >= 0); index--, i--) {
      var m = moves.get(index);
      if (f == m[0] && fLen == m[1] && pick == m[2] && tSub == m[3]) {
        return true;
      }
    }
    return false;
  }

  /** @return CardIds of from..to=to (exclusive) of tablet. */
  static int[] tails(Tablet t, int from, int to) {
    var tails = new int[to - from];
    int i = from;
    for (int tail = t.tail(i); i < to; i++, tail = t.tail(i)) {
      tails[i - from] = tail;
    }
    return tails;
  }

  /**
   * @return ranks of tail cards from..to=to (exclusive) of tablet
   */
  static int[] tailRanks(Tablet t, int from, int to) {
    var ranks = new int[to - from];
    int i = from;
    for (int tail = t.tail(i); i < to; i++, tail = t.tail(i)) {
      // An empty place keeps rank 0.
      if (tail < 0) {
        continue;
      }
      ranks[i - from] = t.rank(tail);
    }
    return ranks;
  }

  static void cutOffByScore(List<int[]> moves, int threshold) {
    int size = moves.size();
    for (int i = 0; i < size; i++) {
      if (moves.get(i)[Game.SC] < threshold) {
        // Stepping back rechecks the element that shifted into slot i.
        moves.remove(i--);
        size--;
      }
    }
  }

  /**
   * Calculates the n-th highest score of {@code moves}. {@code moves[Game.SC]} is used as a score.
   */
  static int passingScoreTopN(List<int[]> moves, int n) {
    // Slots start at 0, so only positive scores enter. With fewer than n of them, the result is 0.
    var top = new int[n];
    for (var m : moves) {
      if (m[Game.SC] <= top[n - 1]) {
        continue;
      }
      for (int i = 0; i < n; i++) {
        // An equal score stops without inserting, so ties share one slot. Scores {5, 5, 3} with n
        // = 2 give 3.
        if (m[Game.SC] < top[i]) {
          continue;
        } else if(m[Game.SC] > top[i]) {
          shiftBack(top, i);
          top[i] = m[Game.SC];
        }
        break;
      }
    }
    return top[n - 1];
  }

  private static void shiftBack(int[] arr, int pos) {
    int i = arr.length - 1;
    for (; i > pos; i--) {
      arr[i] = arr[i - 1];
    }
  }
}
