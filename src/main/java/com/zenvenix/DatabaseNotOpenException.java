package com.zenvenix;

import com.zenvenix.odmg.DatabaseClosedException;

/**
    Thrown when an operation on a closed database was attempted; indicates a programming error in the
    application.
 */
public final class DatabaseNotOpenException extends DatabaseClosedException {

  /** Creates a <code>DatabaseNotOpenException</code>. */
	public DatabaseNotOpenException(Database db) {
		// db must be non-null; its path is read for the message.
		super("The database \"" + db.getPath() + "\" was not open.");
	}
	
	public DatabaseNotOpenException(String msg) {
		// Used when no Database instance is available for the message.
		super(msg);
	}
}
