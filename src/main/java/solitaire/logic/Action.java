package solitaire.logic;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This abstract class represents an action, or a move, to be applied on a
 * (tablet) state. An action keeps the ids of its companion cards and can
 * produce its reverse action.
 */
public abstract class Action implements Serializable {
    /**
     * Read only through cs(i) and copyOfCs(); the array itself is never handed out.
     */
    private final int[] cs;

    /**
     * The array is kept as given, not copied, so the caller must not change it afterwards.
     */
    Action(final int[] cs) {
        this.cs = cs;
    }

    /**
     * Returns the id of the i'th companion card.
     * 
     * @param i the ordinal-position
     */
    public int cs(final int i) {
        return cs[i];
    }

    /**
     * Returns a copy of the companion cards of this action.
     */
    public int[] copyOfCs() {
        return Arrays.copyOf(cs, cs.length);
    }

    /**
     * Creates and returns a reverse action of this action.
     */
    public abstract Action reverse();

    /**
     * Converts this action into a human readable string using the specified
     * {@code tablet}.
     */
    public abstract String toString(final Tablet tablet);
}
