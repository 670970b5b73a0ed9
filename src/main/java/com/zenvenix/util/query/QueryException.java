package com.zenvenix.util.query;

import com.zenvenix.ObjectStoreException;

/**
 * Thrown to indicate an error during query execution.
 */

public class QueryException extends ObjectStoreException {

	/**
	 * Builds the exception with the given message.
	 */
	public QueryException(String error) {
		super(error);
	}

}
