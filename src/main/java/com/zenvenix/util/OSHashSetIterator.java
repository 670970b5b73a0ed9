/*
 * Iterates an OSHashSet's elements straight from its key iterator, refusing remove before next or
 * twice in a row, and throwing ConcurrentModificationException when the set's modification tick
 * differs from the saved one.
 */
package com.zenvenix.util;

import java.util.Iterator;

//
//  Internal class used for Set iterators
//

class OSHashSetIterator implements Iterator {
	private OSHashSet theSet;
	private Iterator  hashIter;
	private Object    currentObject;
	private boolean   removed;
	private int       modificationTick;

	OSHashSetIterator( OSHashSet theSet ) {
		this.theSet   = theSet;
		this.hashIter = this.theSet.keyIterator();
		currentObject = null;
		// Starts true so remove before the first next throws IllegalStateException.
		removed = true;
		modificationTick = theSet.getTick();
	}

	public boolean hasNext() {
		checkStale();
		return hashIter.hasNext();
	}

	public Object next() {
		checkStale();
		removed       = false;
		currentObject = hashIter.next();
		return currentObject;
	}

	public void remove() {
		checkStale();
		if( removed )
			throw new IllegalStateException( "OSHashSetIterator.remove" );
		removed = true;
		theSet.remove( currentObject );
		// Adopts the tick raised by this removal so later calls stay valid.
		modificationTick = theSet.getTick();
	}

	private void checkStale() {
		if( modificationTick != theSet.getTick() )
			throw new java.util.ConcurrentModificationException("OSHashSet modified while iterating");
	}
}
