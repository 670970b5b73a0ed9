/*
 * Returns each distinct key of an OSHashBag as many times as its duplicate count, and throws
 * ConcurrentModificationException once the bag's modification tick differs from the one this
 * iterator saved.
 */
package com.zenvenix.util;

import java.util.Iterator;

//
//  Internal class used for Bag iterators
//

class OSHashBagIterator implements Iterator {
	private OSHashBag theBag;
	private Iterator  hashIter;
	private int       countRemaining;
	private Object    currentObject;
	private boolean   removed;
	private int       modificationTick;

	OSHashBagIterator(OSHashBag theBag) {
		this.theBag = theBag;
		hashIter    = this.theBag.keyIterator();
		currentObject = null;
		countRemaining = 0;
		removed = true;
		modificationTick = theBag.getTick();
	}

	public boolean hasNext() {
		checkTick();
		if (countRemaining > 0)
			return true;
		else
			return hashIter.hasNext();
	}

	public Object next() {
		checkTick();
		if (countRemaining > 0) {
			countRemaining--;
		} else {
			currentObject  = hashIter.next();
			// A key with count 3 leaves 2 here, so the next two calls return it again without
			// advancing hashIter.
			countRemaining = theBag.duplicateCount(currentObject) - 1;
		}
		removed = false;
		return currentObject;
	}

	public void remove() {
		checkTick();
		if (removed)
			throw new IllegalStateException("OSHashBagIterator.remove");
		removed = true;
		theBag.remove(currentObject);
		// Taking the bag's new tick after its own removal keeps the next check from failing.
		modificationTick = theBag.getTick();
	}

	private void checkTick() {
		if (modificationTick != theBag.getTick())
			throw new java.util.ConcurrentModificationException("OSHashBag modified while iterating");
	}
}
