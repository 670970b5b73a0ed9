/*
 * An IndexIterator over no elements, exposed through the shared static instance theEmptyIterator:
 * hasMoreElements and hasNext always return false, and every call that would yield or inspect an
 * element throws.
 */
package com.zenvenix.util;

import java.util.NoSuchElementException;

class EmptyIterator implements IndexIterator {

    static EmptyIterator theEmptyIterator = new EmptyIterator();

    public boolean hasMoreElements() {
        return false;
    }

    public Object nextElement() {
        throw new NoSuchElementException("OSHashtableIterator");
    }

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new NoSuchElementException("OSHashtableIterator");
    }

    public void remove() {
        throw new IllegalStateException("OSHashtableIterator");
    }

    public Object currentKey() {
        throw new IllegalStateException("OSHashtableIterator");
    }

    public int compareKey(Object obj) {
        throw new IllegalStateException("OSHashtableIterator");
    }

    public CharIterator currentStringKeyCharIterator() {
        throw new IllegalStateException("OSHashtableIterator");
    }

    public Object currentValue() {
        throw new IllegalStateException("OSHashtableIterator");
    }

    /**
     * Moving past the end throws NoSuchElementException, as nextElement and next do; calls that
     * need a current entry, such as currentKey, currentValue or remove, throw
     * IllegalStateException instead.
     */
    public void advance() {
        throw new NoSuchElementException("OSHashtableIterator");
    }

    public boolean advanceToSubstringMatch(String prefix, boolean ignoreCase) {
        throw new IllegalStateException("OSHashtableIterator");
    }
}
