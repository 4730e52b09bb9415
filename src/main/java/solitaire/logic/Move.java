package solitaire.logic;

/**
 * Represents a move of companion cards from a source place to a destination
 * place, which can be reversed.
 */
public final class Move extends Action {

    /*
     * The components of a move, in the order of toArray(), are:
     * 
     * {0} The ID of the first companion card of this move.
     * 
     * {1} The source column ID of the move. {2} The source depth of the move.
     * 
     * {3} The number of cards of the move. This should always be the same as the
     * length of the companion cards.
     * 
     * {4} The destination column ID of the move. {5} The destination depth of
     * the move. {6} The direction of the move.
     */
    public final int sl;
    public final int sd;
    public final int ln;
    public final int dl;
    public final int dd;
    public final int dr;

    /**
     * ln comes from cards.length, so the move count always equals the number of companion cards.
     */
    Move(final int[] cards, final int sl, final int sd, final int dl, final int dd, final int dr) {
        super(cards);
        this.sl = sl;
        this.sd = sd;
        this.ln = cards.length;
        this.dl = dl;
        this.dd = dd;
        this.dr = dr;
    }

    @Override
    public Move reverse() {
        final int[] reverse = this.copyOfCs();
        // the card order is flipped only for moves with a direction below 1
        if (dr < 1) {
            // Swaps from both ends toward the middle, e.g. [a,b,c] becomes [c,b,a]. With an odd
            // length the middle card stays in place.
            for (int i = 0, j = ln - 1; i < j; ++i, --j) {
                final int t = reverse[i];
                reverse[i] = reverse[j];
                reverse[j] = t;
            }
        }
        // Source and destination swap places, and dr is kept unchanged.
        return new Move(reverse, dl, dd, sl, sd, dr);
    }

    @Override
    public String toString(final Tablet tab) {
        // sc and sum are not part of a Move, so both print as 0.
        return "Move:".concat(toString(tab, cs(0), sl, sd, ln, dl, dd, dr, 0, 0));
    }

    public int[] toArray() {
        // The two trailing zeros fill the sc and sum slots, which gives the nine-entry layout read
        // by toString(tab, data).
        return new int[] { cs(0), sl, sd, ln, dl, dd, dr, 0, 0 };
    }

    public static String toString(Tablet tab, final int[] data) {
        // data needs at least nine entries in toArray() order, or indexing throws. A position
        // whose vest play has not been sought yet has none, which prints as "null".
        if (data == null) return "null";
        return toString(tab, data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8]);
    }

    /**
     * Creates a human readable string out of a move defined by the following
     * arguments.
     * 
     * ({@code sl,sd -> dl,dd}) for source column:depth, dest column:depth.
     * 
     * ({@code ln=n,dr=u,sc=s,sum=t}) for the number of card(s) moved, the
     * direction of the move and the {@code sc} and {@code sum} values.
     * 
     * {@code [cr]} for the suit-rank-wise character representation of the card
     * {@code cs0}.
     */
    public static String toString(Tablet tab, final int cs0, final int sl, final int sd, final int ln, final int dl,
            final int dd, final int dr, final int sc, final int sum) {

        return String.format("(%2d,%2d -> %2d,%2d)(ln=%d,dr=%d,sc=%d,sum=%d)[%s]", sl, sd, dl, dd, ln, dr, sc, sum,
                tab.suitRank(cs0));
    }
}
