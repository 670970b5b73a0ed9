/*
 * Wraps a java.util.BitSet and also tracks logicalSize, the highest bit index passed to set or
 * clear or taken from the other operand of and, or or xor. length reports that value rather than
 * the wrapped set's length.
 */
package com.zenvenix.util;

import java.io.Serializable;

/** Bit Set */

public class BitSet implements Cloneable, Serializable {
    static final long serialVersionUID = 2791362315121771548L;
    private java.util.BitSet bitSet;
    private int logicalSize;

    public BitSet() {
	bitSet = new java.util.BitSet();
	logicalSize = 0;
    }

    public BitSet(int nbits) {
	bitSet = new java.util.BitSet(nbits);
	logicalSize = 0;
    }

    public void set(int bit) {
	bitSet.set(bit);
	// After set(5) on a new set, length is 5, the index itself; clear(9) would raise it to 9
	// although no bit is on.
	if (bit > logicalSize)
	    logicalSize = bit;
    }

    public void clear(int bit) {
	bitSet.clear(bit);
	if (bit > logicalSize)
	    logicalSize = bit;
    }

    public boolean get(int bit) {
	return bitSet.get(bit);
    }

    public void and(BitSet set) {
	logicalSize = Math.max(logicalSize, set.logicalSize);
	bitSet.and(set.bitSet);
    }

    public void or(BitSet set) {
	logicalSize = Math.max(logicalSize, set.logicalSize);
	bitSet.or(set.bitSet);
    }

    public void xor(BitSet set) {
	logicalSize = Math.max(logicalSize, set.logicalSize);
	bitSet.xor(set.bitSet);
    }

    public int length() {
        return logicalSize;
    }

    public int size() {
	return bitSet.size();
    }

    public Object clone() {
	BitSet t = new BitSet();
	t.bitSet = (java.util.BitSet)bitSet.clone();
	t.logicalSize = logicalSize;
	return t;
    }

    public boolean equals(Object obj) {
	if (!(obj instanceof BitSet))
	    return false;

	// Equality and hashCode look only at the bits, so sets with the same bits but different
	// logicalSize are equal.
	return bitSet.equals(((com.zenvenix.util.BitSet)obj).bitSet);
    }

    public int hashCode() {
	return bitSet.hashCode();
    }
}
