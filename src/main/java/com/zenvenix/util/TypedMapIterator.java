/*
 * Walks a TypedMap's key enumeration, taken once at construction, and turns each key into the key
 * itself, its current value, or a new key/value entry, depending on the mode. remove deletes the
 * last key returned from the map.
 */
package com.zenvenix.util;

import java.util.Enumeration;
import java.util.Iterator;

class TypedMapIterator implements Iterator {

    static final int KEYS    = 0;
    static final int VALUES  = 1;
    static final int ENTRIES = 2;

    private TypedMap map;

    private Enumeration keys;

    /**
     * The iterator itself serves as the "no current element" marker, both before the first next()
     * and after a remove().
     */
    private Object currentKey = this;

    private int iterateWhat;

    TypedMapIterator(TypedMap map, int iterateWhat) {
	this.map = map;
	keys = map.keys();
	this.iterateWhat = iterateWhat;

	// An unknown mode throws here, so next() never reaches its default branch.
	if (iterateWhat != KEYS && iterateWhat != VALUES
		&& iterateWhat != ENTRIES)
	    throw new IllegalArgumentException(
		"unrecognized case in TypedMapIterator: " + iterateWhat);
    }

    public boolean hasNext() {
	return(keys.hasMoreElements());
    }

    public Object next() {
	currentKey = keys.nextElement();
	switch (iterateWhat) {
	    case KEYS:
		return(currentKey);
	    case VALUES:
		// Values are looked up at the moment next() is called, not when the iterator was created.
		return(map.get(currentKey));
	    case ENTRIES:
		return(new OSHashMapEntry(currentKey, map.get(currentKey)));
	    default:
		return(null);
	}
    }

    public void remove() {
	if (currentKey == this)
	    throw new IllegalStateException(
	    "iterator.remove() called with no current element");

	map.remove(currentKey);
	// Resetting the marker makes a second remove() without an intervening next() throw
	// IllegalStateException.
	currentKey = this;
    }
}
