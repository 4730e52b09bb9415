/*
 * Supplies destination places for candidate moves, one per next() call, returning -1 once
 * exhausted. Callers run initPlaces for the current tablet, then initLoop to rewind, then next()
 * repeatedly. All replays the game's puttable places unchanged, while OE filters them in
 * initPlaces, so its next() depends on initPlaces having run first.
 */
package solitaire.logic;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface Putter {

    void initPlaces(Tablet tab);

    void initLoop(int loop);

    int next();

    /**
     * Contains all and only candidate destination columns.
     */
    public static class All implements Putter {

        private int[] puttablePlaces;
        private int plid;

        public All(Game game) {
            puttablePlaces = game.puttablePlaces();
        }

        public void initPlaces(Tablet tab) {
        }

        public void initLoop(int loop) {
            // Rewinding here lets the same place list be walked again for each loop without
            // rebuilding it.
            plid = 0;
        }

        public int next() {
            return plid < puttablePlaces.length ? puttablePlaces[plid++] : -1;
        }

    }

    /**
     * Like {@link All}, but of the empty places sharing the same code only the
     * first one is kept.
     */
    public static class OE implements Putter {

        private int[] puttablePlaces;
        private int[] places;
        private int plid;

        public OE(Game game) {
            puttablePlaces = game.puttablePlaces();
        }

        public void initPlaces(Tablet tab) {
            int[] places = new int[puttablePlaces.length];
            int n = 0;

            // Holds codes of empty places already kept. Non-empty places are always kept, so with
            // two empty places of equal code only the earlier one survives.
            Set<Integer> oe = new HashSet<>();

            for (int lid : puttablePlaces) {
                if (tab.isEmpty(lid)) {
                    final int code = tab.code(lid);
                    if (oe.contains(code)) {
                        continue;
                    }
                    oe.add(code);
                }
                places[n++] = lid;
            }

            // Trimmed to the n places kept, so next() stops at -1 without reading unused slots.
            this.places = Arrays.copyOf(places, n);
        }

        public void initLoop(int loop) {
            plid = 0;
        }

        public int next() {
            return plid < places.length ? places[plid++] : -1;
        }
    }
}
