package com.zenvenix.util;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Walks an OSHashtable bucket by bucket along each chain, yielding keys
 * (viewWhat 0), elements (1) or OSHashMapEntry objects (2). currentKey and
 * currentValue give the current entry's key and element whatever viewWhat is.
 * The entry after the current one is found when the cursor moves, so the
 * current key can be removed through the table while the iterator stands on it.
 */
class OSHashtableIterator implements IndexIterator {
    private OSHashtable hashtable;
    private int viewWhat;
    /** The next bucket to scan once the chain of the look-ahead entry ends. */
    private int bucket;
    private OSHashtableEntry current;
    private OSHashtableEntry nextEntry;
    /** The table's tick at creation or after this iterator's own remove(). */
    private int modificationTick;

    OSHashtableIterator(OSHashtable t, int viewWhat) {
	this.hashtable = t;
	this.viewWhat = viewWhat;
	this.modificationTick = t.getTick();
	// The look-ahead is found at creation, so hasNext works before the first advance.
	nextEntry = following(null);
    }

    // Returns the entry after e, or the head of the next non-empty bucket.
    private OSHashtableEntry following(OSHashtableEntry e) {
	// getNext fetches e before its next field is read.
	if (e != null && e.getNext() != null)
	    return e.next;
	// The table is fetched before its bucket array is read; a null array means no entries.
	hashtable.fetch();
	OSHashtableEntry[] table = hashtable.table;
	// bucket is left one past the bucket returned, so when that chain ends the scan resumes after
	// it.
	while (table != null && bucket < table.length)
	    if (table[bucket++] != null)
		return table[bucket - 1];
	return null;
    }

    private void checkTick() {
	// Any change made through the table other than this iterator's own remove makes the next call
	// throw.
	if (modificationTick != hashtable.getTick())
	    throw new ConcurrentModificationException("OSHashtable modified while iterating");
    }

    private OSHashtableEntry currentEntry() {
	checkTick();
	if (current == null)
	    throw new IllegalStateException("OSHashtableIterator");
	com.zenvenix.ObjectStore.fetch(current);
	return current;
    }

    //----- java.util.Iterator and java.util.Enumeration -----

    public boolean hasNext() {
	checkTick();
	return nextEntry != null;
    }

    public boolean hasMoreElements() {
	return hasNext();
    }

    public Object next() {
	advance();
	switch (viewWhat) {
	    case OSHashtable.KEYS:
		return current.key;
	    case OSHashtable.VALUES:
		return current.element;
	    default:
		// A new pair is made on each call; the key and element are shared with the table.
		return new OSHashMapEntry(current.key, current.element);
	}
    }

    public Object nextElement() {
	return next();
    }

    /** Removes the current key from the table. */
    public void remove() {
	Object key = currentEntry().key;
	// Cleared so that a second remove, or currentKey, throws IllegalStateException until the next
	// advance.
	current = null;
	// The look-ahead was found before this removal, so iteration continues past the removed entry.
	hashtable.remove(key);
	// The table's new tick is adopted, so this removal does not trip checkTick but later outside
	// changes still do.
	modificationTick = hashtable.getTick();
    }

    //----- com.zenvenix.util.IndexIterator -----

    public void advance() {
	checkTick();
	if (nextEntry == null)
	    throw new NoSuchElementException("OSHashtableIterator");
	current = nextEntry;
	// getNext fetches the new current entry before the look-ahead reads its link.
	nextEntry = following(current);
    }

    public Object currentKey() {
	return currentEntry().key;
    }

    public Object currentValue() {
	return currentEntry().element;
    }

    // Hash table keys have no order and are not strings, so these have no meaning here.

    public int compareKey(Object key) {
	throw new UnsupportedOperationException("OSHashtableIterator.compareKey");
    }

    public CharIterator currentStringKeyCharIterator() {
	throw new UnsupportedOperationException("OSHashtableIterator.currentStringKeyCharIterator");
    }

    public boolean advanceToSubstringMatch(String sample, boolean ignoreCase) {
	throw new UnsupportedOperationException("OSHashtableIterator.advanceToSubstringMatch");
    }
}
