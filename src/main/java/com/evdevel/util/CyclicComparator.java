package com.evdevel.util;

import java.util.Comparator;

/**
 * A comparator whose order is encoded as the digits of an integer in a given radix.
 * Each digit selects the part to compare by; digits at or above the half value
 * compare that part in reverse.
 */
public abstract class CyclicComparator implements Comparator {
    // The order, encoded as a radix number.
    private int offset;
    // The number of positions in offset. In this implementation, positions are digits in a radix-number.
    private int length;
    // Digits at or above this value compare in reverse.
    private int half;
    // The radix for the number encoding.
    private int radix;

    /**
     * Example: radix 10, half 3, length 3, offset 120 compares part 0, then part 2, then part 1,
     * all ascending. A digit of 4 would compare part 1 in reverse.
     */
    public CyclicComparator(int initialState, int cycleLength, int consensusPoint, int baseNumber) {
        offset = initialState;
        this.length = cycleLength;
        half = consensusPoint;
        radix = baseNumber;
    }

    /**
     * Compare the two objects by each digit of the order in turn.
     */
    public int compare(Object o1, Object o2) {
        for ( int i = 0; i < length; i++ ) {
            int n = digitAt(offset, i);
            // Compare is fairly trivial - compare o1, o2 if the current order
            // states so, inverse-compare them otherwise.
            int c = n < half ?
                compareDigit(o1, o2, n) :
                -compareDigit(o1, o2, complementDigit(n));
            if ( c != 0 ) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Subclasses are responsible for comparing the two objects given one "bit" of
     * the order. All said comparisons proceed in a reversed manner if the default
     * order specifies so.
     */
    public abstract int compareDigit(Object o1, Object o2, int part);

    private int complementDigit(int digit) {
        return digit < half ? digit + half : digit - half;
    }

    private int radixPower(int digitNumber) {
        int factor = 1;
        for ( int i = 0; i < digitNumber; i++ ) {
            factor *= radix;
        }
        return factor;
    }

    private int digitAt(int n, int pos) {
        n = n / radixPower(pos);
        // Example: digitAt(1234, 2) takes 1234 / 100 = 12, and 12 - 10 * 1 = 2.
        return n - radix * ( n / radix );
    }

    /**
     * Return the lowest digit of the given number.
     */
    public int lowDigit(int number) {
        return digitAt(number, 0);
    }

    /**
     * Return the lowest digit of the given number, normalized to be in the range [0, half-1].
     */
    public int normalizedDigit(int number) {
        int n = lowDigit(number);
        return n < half ? n : n - half;
    }

    /**
     * Replace the lowest digit of the offset by its complement.
     */
    public void normalizeOffset() {
        int digit = lowDigit(offset);
        int comp = complementDigit(digit);
        // Example: half 3, offset 120: low digit 0 becomes 3, giving 123. This flips the direction
        // of the first compared part.
        offset += comp - digit;
    }

    /**
     * Advance the chain one step. The highest digit is dropped, the others move
     * up one position and n becomes the lowest digit.
     */
    public void advance(int n) {
        // Example: length 3, offset 120, advance(5): 120 mod 100 = 20, then 20 * 10 + 5 = 205.
        int lowOrderFactor = radixPower(length - 1);
        int low = offset - lowOrderFactor * ( offset / lowOrderFactor );
        offset = low * radix + n;
    }

    public int getOffset() {
        return offset;
    }
}
