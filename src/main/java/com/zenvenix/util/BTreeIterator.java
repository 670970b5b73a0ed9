package com.zenvenix.util;

import com.zenvenix.imp.ByteIterator;

import java.util.Iterator;

/**
 * A cursor over the entries of a BTree, in key order. It starts before the
 * first entry it covers: <code>advance</code> moves it to the next entry, and
 * <code>next</code> moves it and returns that entry's value.
 */
public abstract class BTreeIterator implements Iterator {
    /** Moves to the next entry. */
    public abstract void advance();

    /** The value of the current entry. */
    public abstract Object currentValue();

    /**
     * Copies the key of the current entry into buf, or into a new array if buf
     * is null or too small, and returns it.
     */
    public abstract byte[] currentKey(byte[] buf);

    /** Compares key with the current entry's key, as a comparator does: negative if key sorts first. */
    public abstract int compareKey(byte[] key);

    /** The bytes of the current entry's key. */
    public abstract ByteIterator currentKeyByteIterator();

    /**
     * Moves to the next entry whose key holds the substring, and tells whether
     * there is one.
     */
    public abstract boolean advanceToSubstringMatch(String substring, boolean ignoreCase);
}
