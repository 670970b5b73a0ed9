package com.zenvenix;

/**
  Thrown when the database opened needs recovery.
  */

public final class DatabaseNeedsRecoveryException extends FatalApplicationException {
	/** Creates a <code>DatabaseNeedsRecoveryException</code> */
	public DatabaseNeedsRecoveryException(String path, String description) {
                // The path comes first, then the description on a new line.
                super("Database \"" + path + "\" needs recovery.\n" + description);
	}
}
