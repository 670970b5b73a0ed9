package com.zenvenix.util.query;

/**
 * Thrown to indicate an error during query creation, parsing, optimizing.
 */

public class QueryParseException extends QueryException {

	/**
	 * Builds the exception with the given message.
	 */
	public QueryParseException(String error) {
		super(error);
	}

}
