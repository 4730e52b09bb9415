package solitaire.logic;

import java.util.Arrays;

import solitaire.util.Util;

/**
 * Determines the order in which source cards are picked from the tablet for
 * candidate moves. Destination places are supplied separately by a
 * {@link Putter}.
 */
public interface Picker {

    void initPlaces(Tablet tab);

    int next();

    /**
     * Picks cards from the pickable places of the game, starting at the tail of
     * each non-empty place and stepping back through the preceding cards.
     */
    public class DS implements Picker {

        private int[] pickablePlaces;
        private Tablet tab;
        private int[] tails;
        private int tlid;
        private int cx;

        public DS(Game game) {
            pickablePlaces = game.pickablePlaces();
        }

        public void initPlaces(Tablet tab) {
            this.tab = tab;
            final int[] tails = new int[pickablePlaces.length];
            int n = 0;
            for (int lid : pickablePlaces) {
                // A negative tail means the place is empty. It is skipped, so tails holds only
                // cards.
                final int c = tab.lookTail(lid);
                if (c >= 0) {
                    tails[n++] = c;
                }
            }
            // Trimmed to the number of non-empty places.
            this.tails = Arrays.copyOf(tails, n);
            // Both start at -1, so the first next() call returns tails[0].
            tlid = -1;
            cx = -1;
        }

        public int next() {
            // Steps back through the current place until lookPrev gives a negative value, then
            // moves on to the next tail. Once all tails are used, next() returns a negative value.
            if (cx >= 0) {
                cx = tab.lookPrev(cx);
            }
            if (cx < 0 && ++tlid < tails.length) {
                cx = tails[tlid];
            }

            return cx;
        }

        private static void dispSuitRank(Tablet tab, int cx) {
            Util.disp(tab.suitRank(cx));
        }
    }
}
