package com.zenvenix;

/**
    Thrown when an attempt is made to create a database that already exists.
    */
public final class DatabaseAlreadyExistsException extends DatabaseException {

    /**
      Creates a <code>DatabaseAlreadyExistsException</code> with an error message describing the path
      for the database that could not be created.
     *
     * @param path path of the database
     */
    public DatabaseAlreadyExistsException(String path) {
	// The path is quoted in the message.
	super("The database named \"" + path + "\" already exists.");
    }
}
