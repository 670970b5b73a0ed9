/*
 * Walks a HashtableEntry array from the last bucket down to index 0, following each bucket's next
 * chain, and yields either each entry's hash boxed as an Integer or its value. A bucket head found
 * by hasMoreElements is kept in entry, so nextElement resumes there.
 */
package com.zenvenix.imp;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/* package */ class SimpleHashtableEnumerator implements Enumeration {
	boolean keys;
	int index;
	HashtableEntry[] table;
	HashtableEntry entry;

	SimpleHashtableEnumerator (HashtableEntry[] table, boolean keys) {
	    this.table = table;
		this.keys = keys;
		// Both loops pre-decrement, so starting at length makes the first bucket read table.length
		// - 1.
		this.index = table.length;
	}
			
	public boolean hasMoreElements() {
		if (entry != null) {
			return true;
		}
		while (index-- > 0) {
			if ((entry = table[index]) != null) {
				return true;
			}
		}
		return false;
	}
	
	public Object nextElement() {
		HashtableEntry e;
		if (entry == null) {
			while ((index-- > 0) && ((entry = table[index]) == null));
		}
		if (entry != null) {
			e = entry;
			entry = e.next;
			return (keys
                    ? new Integer(e.hash)
                    : e.value);
		}				
		throw new NoSuchElementException("SimpleHashtableEnumerator");
	}
}
