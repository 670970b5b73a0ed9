package com.zenvenix.util.query;

/**
 * The exception thrown when a query pattern is invalid.
 */

public class InvalidPatternException extends QueryException {

    InvalidPatternException(String message, int errorOffset) {
	super(message);
	this.errorOffset = errorOffset;
    }

    /**
     * Offset supplied by the code that found the invalid pattern.
     */
    int errorOffset;

}
