package com.zenvenix;

/**
 * Signals that an access to a database was not permitted.
 */
public final class AccessViolationException extends DatabaseException {
	
	/**
	 * Creates a new <code>AccessViolationException</code> with a descriptive
	 * message.
	 */
	public AccessViolationException(String message) {
		// The message is passed through unchanged.
		super(message);
	}
	
}
