package com.zenvenix;

/**
    Thrown when an attempt is made to open a database that is already open; indicates a programming error in the
    application.
 */
public final class DatabaseOpenException extends DatabaseException {

	public DatabaseOpenException(Database db) {
		// db must be non-null; its path is read for the message.
		super("The database \"" + db.getPath() + "\" is already open.");
	}
	
	public DatabaseOpenException(String msg) {
		// Used when no Database instance is available.
		super(msg);
	}
}
