package com.zenvenix.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * This iterator walks index entries in key order, with cursor access to the current key and value.
 */
public interface IndexIterator extends Iterator, Enumeration {

    public Object currentKey();

    public int compareKey(Object key);

    /**
     * String keys can be read as characters without building a String.
     */
    CharIterator currentStringKeyCharIterator();

    /**
     * Returns value at cursor.
     */

    Object currentValue();

    void advance();

    /**
     * Advances iterator to first match for this substring.
     */

    boolean advanceToSubstringMatch(String sample, boolean ignoreCase);
}
