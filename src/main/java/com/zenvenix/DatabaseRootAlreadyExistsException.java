package com.zenvenix;

import com.zenvenix.odmg.ObjectNameNotUniqueException;

/**
 Thrown when a root operation would overwrite an existing root.
 Call <code>setRoot</code> to overwrite an existing root.
 */
public final class DatabaseRootAlreadyExistsException extends ObjectNameNotUniqueException {

	public DatabaseRootAlreadyExistsException(String name) {
		// Passes only the root name to the superclass.
		super(name);
	}
}
