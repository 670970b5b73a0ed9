package com.zenvenix;

/**
    Thrown when opening a persistent database for update or shared reading, and the database is locked.  The
    lock may be busy, or it may be dangling.

    <p> A dangling lock is one that was left behind when a previous use of the database failed.  
 */
public final class DatabaseLockedException extends DatabaseException {

  /**
    Creates a <code>DatabaseLockedException</code> with an error message describing the database which
    is locked.
   *
   * @param dbPath name of the locked database
   */
	public DatabaseLockedException(String dbPath) {
		// Used when the lock may be either busy or dangling; the message does not tell the two
		// apart.
		super("The database named \"" + dbPath + "\" is locked.");
	}

	/** FOR INTERNAL USE ONLY.  */
	public DatabaseLockedException(String dbPath, boolean dummyVar) {
                // dummyVar is never read; it only selects this longer message, which names the
                // ".odb" file and the ".odx" lock directory derived from dbPath.
                super("\nUnable to obtain the lock for the database named \"" + dbPath + ".odb\"." +
			"\nThe database might be in use by another process, or some other error might" +
                        "\nhave occurred during the attempt to create the \"" + dbPath + ".odx\" directory." +
		        "\nCheck for other processes on any hosts that have access to the file" +
                        "\nsystem that contains this database.  If some other process is using the" + 
		        "\ndatabase, wait for it to complete before trying to access it again." +
		        "\nIf no other process is accessing the database, you can clear the lock" +
		        "\nby removing the directory named \"" + dbPath + ".odx\".");
	}
}
