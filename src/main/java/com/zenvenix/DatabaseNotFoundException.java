package com.zenvenix;

/**
 Raised when an attempt to open a database did not succeed because the
 one of the database files could not be found.
 */
public final class DatabaseNotFoundException extends com.zenvenix.odmg.DatabaseNotFoundException {
    /**
     * Signals that a database did not exist.
     *
     */
    public DatabaseNotFoundException(String cause) {
	// Shares its simple name with the com.odmg superclass, so that superclass is referenced by its
	// full name.
	super(cause);
    }
}
