package com.zenvenix.imp;

import com.zenvenix.TransactionInProgressException;
import com.zenvenix.ObjectStore;

/**
     Perform database upgrade.
 **/

public abstract class Upgrade {

    /**
     * Selector passed as "which" to the open and upgrade steps.
     */
    public static final int NO_UPGRADE = 0;
    public static final int STRING_HASH = 1;
    public static final int RELEASE_6 = 2;

    /**
       Upgrade string hash codes.

       The calling application must not have a transaction in progress.

       @param dbName is the name of the database to be upgraded
       @param server whether to use a server to access this database
       @param softReadLock whether to use soft read locks while the
         upgrade is running
    **/

    public static void upgradeDatabaseStringHash(String dbName,
                                                 boolean server,
                                                 boolean softReadLock)
    {
        // Checks run before any transaction is started, so a bad call fails without touching the
        // database.
        checkEnvironment("upgradeDatabaseStringHash", dbName);
        upgrade(dbName, server, softReadLock, STRING_HASH);
    }

    /**
       Upgrade a database to release 6 state.

       The calling application must not have a transaction in progress.

       @param dbName is the name of the database to be upgraded
    **/
    public static void upgradeDatabaseR6(String dbName)
    {
        checkEnvironment("upgradeDatabaseR6", dbName);
        // Release 6 upgrade always goes through a server and never uses soft read locks.
        upgrade(dbName, true, false, RELEASE_6);
    }

    private static void checkEnvironment(String name, String dbName)
    {
        // Upgrade begins its own transaction, so none may already be open in this thread.
        if (Transaction.inTransaction())
            throw new TransactionInProgressException("Upgrade." + name +
                                                     " requires " +
                                                     "that there be no " +
                                                     "transaction in progress.");

        if (dbName == null)
            Utilities.throwNullArgumentException("Upgrade", name, "dbName");
    }

    private static void upgrade(String dbName,
                                boolean server, boolean softReadLock,
                                int which)
    {
        // Holding the current object manager's lock keeps other threads of this manager out for
        // the whole begin, upgrade, commit and close sequence.
        synchronized(ObjectManager.assureCurrent()) {
            Transaction.begin(ObjectStore.UPDATE);
            try {
                Database database = Database.openUpgrade(dbName, server, which);
                    database.serverUpgrade(server, softReadLock, which);
                    // Commit must come before close, so the upgrade is saved before the database
                    // is released.
                    Transaction.current().commit();
                database.close();
            } finally {
                // An upgrade that fails does not leave its transaction to the caller.
                if (Transaction.inTransaction())
                    Transaction.current().abort();
            }
        }
    }
}
