package com.zenvenix.util;

import java.util.Iterator;

/**
 * Walks the BTree of an OSTreeMap in key order and yields keys, values or new
 * entries, according to viewWhat (OSTreeMap.KEYS, VALUES or ENTRIES).
 */
class OSTreeMapIterator implements Iterator {

    private OSTreeMap map;
    private BTreeIterator it;
    private int keySize;
    private int viewWhat;

    OSTreeMapIterator(OSTreeMap map, int viewWhat) {
	// Holds the map as well as its BTree iterator, because keys come back as bytes and only the
	// map turns them into key objects.
	this.map = map;
	this.viewWhat = viewWhat;
	it = map.btreeIterator();
	keySize = map.getKeySize();
    }

    public boolean hasNext() {
	return it.hasNext();
    }

    public Object next() {
	// The iterator is advanced before anything is read, so the current key and value always belong
	// to the element being returned.
	it.advance();
	switch (viewWhat) {
	    case OSTreeMap.KEYS:
		return key();
	    case OSTreeMap.VALUES:
		return it.currentValue();
	    // Any viewWhat other than KEYS or VALUES yields a new entry on each call.
	    default:
		return new OSHashMapEntry(key(), it.currentValue());
	}
    }

    /**
     * Each key is read into a new buffer, since byteArrayToKey may return the
     * buffer itself (OSTreeMapByteArray). The key keeps the zero padding to
     * the key size that the BTree stores.
     */
    private Object key() {
	return map.byteArrayToKey(it.currentKey(new byte[keySize]));
    }

    public void remove() {
	// Removes through the BTree iterator, so the entry leaves the map itself.
	it.remove();
    }
}
