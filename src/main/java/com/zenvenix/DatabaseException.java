package com.zenvenix;

import com.zenvenix.odmg.ODMGException;

/**
    Base class for exceptions that relate to the persistent
    database.
    */
public class DatabaseException extends ODMGException {

    /**
     * Signals that an error has occurred which relates to the 
     * persistent database.
     *
     */
    public DatabaseException(String cause) {
	// The message is passed through unchanged.
	super(cause);
    }
}
