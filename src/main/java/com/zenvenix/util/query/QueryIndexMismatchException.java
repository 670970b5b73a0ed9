package com.zenvenix.util.query;

/**
 * Thrown to indicate a mismatch involving a query index.
 */

public final class QueryIndexMismatchException 
extends QueryException {
	/**
	 * Builds the exception with the given message.
	 */
	public QueryIndexMismatchException(String error) {
		super(error);
        }
}
