package com.zenvenix.imp;

import com.zenvenix.StaleIteratorException;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class implements an enumerator that returns the names of the
 * database's roots.
 */
public class DatabaseRootEnumeration extends com.zenvenix.DatabaseRootEnumeration {
	private Enumeration serverEnumeration;
	private com.zenvenix.Transaction txn;
	private boolean hasMore;

	/**
	 * A null server enumeration is treated as empty, through setMore.
	 */
	public DatabaseRootEnumeration(Enumeration serverEnum) {
		txn = Transaction.current(); // Used only to validate this enumeration
		serverEnumeration = serverEnum;
		setMore();
	}

	/**
	 * Determine if there are more database roots to yield.
	 *
	 * @return true if there are more database roots to be yielded
	 */
	public synchronized boolean hasMoreElements() {	
		return hasMore;
	}

	public Object nextElement() {
		return nextName();
	}
	
	public synchronized String nextName() {
		// Only nextName checks the transaction. hasMoreElements reports the cached flag even after
		// the transaction has changed.
		if (Transaction.current() != txn)
			throw new StaleIteratorException("DatabaseRootEnumeration");
	    if (!hasMore)
			throw new NoSuchElementException("The DatabaseRootEnumeration has no more database roots to yield.");

	    String name = (String)serverEnumeration.nextElement();
		// The flag is recomputed after every name, so hasMoreElements never calls the server
		// enumeration.
		setMore();
		return name;
	}

	private void setMore() {
		hasMore = (serverEnumeration != null) && (serverEnumeration.hasMoreElements());
	}
}
