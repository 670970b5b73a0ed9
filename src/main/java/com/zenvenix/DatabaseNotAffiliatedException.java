package com.zenvenix;

/** 
    Thrown when database affiliation operation was invalid.
    */
public final class DatabaseNotAffiliatedException extends DatabaseException {

	/**
	 * Creates a <code>DatabaseNotAffiliatedException</code> with an error message
	 * describing the action that failed.
	 *
	 * @param cause description of the exception
	 */
	public DatabaseNotAffiliatedException(String cause) {
		// The message is passed through unchanged.
		super(cause);
	}
}
