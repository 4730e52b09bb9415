package solitaire.logic;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A namespace for card and place comparison. Many card games contain
 * overlapping elements of card comparison. Regardless of its suit, a card has
 * numeric property of various aspects ({@code rank}). A card also has another
 * separate property of various aspects ({@code suit}), which categorizes cards
 * into several distinct suits. Additionally, black and red suits are further
 * grouped into their own colors. A set of partial rules stating the suit-rank,
 * color-suit, color-rank relationships are simple condition comparison of two
 * suit-ranks and can be usually found overlapping in across different types of
 * cards games. An example of such thing is two sequecial cards of the same
 * suit.
 * 
 * Methods in this class aid in determining whether source or destination places
 * of potential action meet the 'partial rules', for this kind of commonality as
 * used in this package, to the extent that can be determined from a set of
 * suit-ranks of interest. This class, by itself, applies the 'partial rules' to
 * anything with or without any further information on game rules; but,
 * combinations of two or more suit-ranks over (empty) places.
 * 
 * A negative place denotes a null card (empty place).
 */
public class Cards {

    /**
     * Returns {@code true} if and only if both cards in places {@code from} and
     * {@code to} have the same suit, and the rank of card in place {@code to} is
     * directly greater than the rank of card in place {@code from}.
     */
    public static boolean sameSuitInc(Tablet tab, int from, int to) {
        // notNull is checked first so that, by short-circuit, rank and suit are never read for a
        // negative (empty) place.
        return notNull(tab, from, to) && inc(tab, from, to) && sameSuit(tab, from, to);
    }

    /**
     * Returns {@code true} if and only if both cards in places {@code from} and
     * {@code to} have the same suit, and the rank of card in place {@code to} is
     * directly less than the rank of card in place {@code from}.
     */
    public static boolean sameSuitDec(Tablet tab, int from, int to) {
        return notNull(tab, from, to) && dec(tab, from, to) && sameSuit(tab, from, to);
    }

    /**
     * Returns {@code true} if and only if both cards in places {@code from} and
     * {@code to} have the same suit, and the ranks of cards in places
     * {@code from} and {@code to} present an increase or decrease by one.
     */
    public static boolean sameSuitSerial(Tablet tab, int from, int to) {
        // Either direction counts, so ranks 4 and 5 pass in both orders.
        return notNull(tab, from, to) && sameSuit(tab, from, to)
                && Math.abs(tab.rank(from) - tab.rank(to)) == 1;
    }

    public static boolean sameSuitIncWrap(Tablet tab, int from, int to) {
        return notNull(tab, from, to) && incWrap(tab, from, to) && sameSuit(tab, from, to);
    }

    public static boolean sameSuitDecWrap(Tablet tab, int from, int to) {
        return notNull(tab, from, to) && decWrap(tab, from, to) && sameSuit(tab, from, to);
    }

    public static boolean sameSuitSerialWrap(Tablet tab, int from, int to) {
        if (notNull(tab, from, to) && sameSuit(tab, from, to)) {
            final int diff = Math.abs(tab.rank(from) - tab.rank(to));
            // A difference of 12 is the wrap between rank 13 and rank 1, e.g. |13 - 1| = 12.
            return diff == 1 || diff == 12;
        }
        return false;
    }

    public static boolean altColorDec(Tablet tab, int from, int to) {
        return notNull(tab, from, to) && dec(tab, from, to) && altColor(tab, from, to);
    }

    public static boolean altColorDecWrap(Tablet tab, int from, int to) {
        return notNull(tab, from, to) && decWrap(tab, from, to) && altColor(tab, from, to);
    }

    public static boolean sameColorSameRank(Tablet tab, int from, int to) {
        return notNull(tab, from, to) && sameRank(tab, from, to) && sameColor(tab, from, to);
    }

    /**
     * Returns {@code true} if and only if the rank of card in {@code to} is
     * directly greater than the rank of card in {@code from}.
     */
    public static boolean anySuitInc(Tablet tab, int from, int to) {
        return notNull(tab, from, to) && inc(tab, from, to);
    }

    /**
     * Returns {@code true} if and only if the rank of card in {@code to} is
     * directly less than the rank of card in {@code from}.
     */
    public static boolean anySuitDec(Tablet tab, int from, int to) {
        return notNull(tab, from, to) && dec(tab, from, to);
    }

    public static boolean anySuitSameRank(Tablet tab, int from, int to) {
        return notNull(tab, from, to) && sameRank(tab, from, to);
    }

    /**
     * Returns {@code true} if and only if the sum of ranks of cards in places
     * {@code from} and {@code to} is 13.
     */
    public static boolean thirteen(Tablet tab, int from, int to) {
        // For example, ranks 4 and 9 pass, and so do 6 and 7.
        return notNull(tab, from, to) && (tab.rank(from) + tab.rank(to) == 13);
    }

    public static boolean fourteen(Tablet tab, int from, int to) {
        // For example, ranks 1 and 13 pass, and so do 7 and 7.
        return notNull(tab, from, to) && (tab.rank(from) + tab.rank(to) == 14);
    }

    public static boolean nullAce(Tablet tab, int from, int to) {
        // Passes only when from is empty and to holds a card of rank 1.
        return from < 0 && to >= 0 && tab.rank(to) == 1;
    }

    public static boolean nullKing(Tablet tab, int from, int to) {
        return from < 0 && to >= 0 && tab.rank(to) == 13;
    }

    public static boolean nullAny(Tablet tab, int from, int to) {
        return from < 0 && to >= 0;
    }

    /**
     * A negative place means an empty place. Every pairwise rule above calls this first.
     */
    public static boolean notNull(Tablet tab, int from, int to) {
        return from >= 0 && to >= 0;
    }

    public static boolean sameSuit(Tablet tab, int from, int to) {
        return tab.suit(from) == tab.suit(to);
    }

    public static boolean sameColor(Tablet tab, int from, int to) {
        // Color is the suit's parity: two suits with equal parity have the same color.
        return tab.suit(from) % 2 == tab.suit(to) % 2;
    }

    public static boolean altColor(Tablet tab, int from, int to) {
        return tab.suit(from) % 2 != tab.suit(to) % 2;
    }

    public static boolean sameRank(Tablet tab, int from, int to) {
        return tab.rank(from) == tab.rank(to);
    }

    public static boolean inc(Tablet tab, final int from, final int to) {
        // For example, a from rank of 5 and a to rank of 6 pass.
        return tab.rank(from) + 1 == tab.rank(to);
    }

    public static boolean dec(Tablet tab, final int from, final int to) {
        // For example, a from rank of 6 and a to rank of 5 pass.
        return tab.rank(from) == tab.rank(to) + 1;
    }

    public static boolean incWrap(Tablet tab, int from, int to) {
        final int rfrom = tab.rank(from), rto = tab.rank(to);
        // && binds tighter than ||, so the wrap case is only rank 13 followed by rank 1.
        return rfrom + 1 == rto || rfrom == 13 && rto == 1;
    }

    public static boolean decWrap(Tablet tab, int from, int to) {
        final int rfrom = tab.rank(from), rto = tab.rank(to);
        // The wrap case is only rank 1 followed by rank 13.
        return rfrom == rto + 1 || rfrom == 1 && rto == 13;
    }

    /**
     * Performs a test for every card comparison method of this class, using {@code tab}, {@code from}, {@code to}
     * as those used for comparison as arguments. The test result is formatted into a human-readable string and is
     * returned, listing every comparison name in alphabetical order, marked with "@" if it succeeded and "-" if it
     * failed or threw.
     */
    public static String test(Tablet tab, int from, int to) {
        String message = String.format("%s : %s%n", tab.suitRank(from), tab.suitRank(to));

        try {
            // getDeclaredMethods returns no fixed order, so the methods are sorted by name for a
            // stable listing.
            final Method[] methods = Cards.class.getDeclaredMethods();
            Arrays.sort(methods, (m1, m2) -> m1.getName().compareTo(m2.getName()));
            for (Method m : methods) {
                // Methods that do not return boolean, such as test itself, are left out.
                if (!m.getReturnType().equals(boolean.class)) {
                    continue;
                }

                boolean pass = false;
                try {
                    // Called with a null receiver because every rule is static. Any exception
                    // leaves pass false and is shown as "-".
                    pass = ((boolean)m.invoke(null, tab, from, to));
                } catch (Exception e) {
                }
                message = message.concat(String.format("%-16s: %s%n", m.getName(), pass ? "@" : "-"));
            }
        } catch (Exception e) {
            // A reflection failure is printed, and the lines built so far are still returned.
            e.printStackTrace();
        }

        return message;
    }
}
