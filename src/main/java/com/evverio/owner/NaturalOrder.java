/*
 * Compares labels so that runs of ASCII digits order by numeric value and all other characters
 * order case-insensitively. The result is 0 only for identical trimmed strings.
 */
package com.evverio.owner;

/** Orders mixed text/numeric labels as people read them: Apple 1..10, not Apple1, Apple10, Apple2. */
final class NaturalOrder {
    static int compare(String left, String right) {
        // Surrounding whitespace is ignored throughout, including in the final tie-break.
        String a = left.trim();
        String b = right.trim();
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char x = a.charAt(i);
            char y = b.charAt(j);
            if (digit(x) && digit(y)) {
                int xs = i;
                int ys = j;
                while (i < a.length() && digit(a.charAt(i))) i++;
                while (j < b.length() && digit(b.charAt(j))) j++;
                int xt = xs;
                int yt = ys;
                while (xt < i - 1 && a.charAt(xt) == '0') xt++;
                while (yt < j - 1 && b.charAt(yt) == '0') yt++;
                // A shorter significant run is the smaller number, and equal-length runs compare
                // as text. This needs no integer parsing, so long runs cannot overflow. E.g.
                // "Apple 9" vs "Apple 10": lengths 1 vs 2 give -1.
                int comparison = Integer.compare(i - xt, j - yt);
                if (comparison == 0) comparison = a.substring(xt, i).compareTo(b.substring(yt, j));
                if (comparison != 0) return comparison;
            } else {
                int comparison = Character.compare(Character.toLowerCase(x), Character.toLowerCase(y));
                if (comparison != 0) return comparison;
                i++;
                j++;
            }
        }
        // When one label is a prefix of the other, the shorter one sorts first, e.g. "Unit" before
        // "Unit A".
        int comparison = Integer.compare(a.length() - i, b.length() - j);
        if (comparison != 0) return comparison;
        // A plain comparison breaks remaining ties, so "07" vs "7" gives '0' - '7', a negative
        // value, rather than 0.
        return a.compareTo(b);
    }

    private static boolean digit(char value) {
        return value >= '0' && value <= '9';
    }
}
