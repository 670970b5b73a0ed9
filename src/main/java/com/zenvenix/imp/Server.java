package com.zenvenix.imp;

import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.odmg.Bag;
import com.zenvenix.odmg.List;
import com.zenvenix.odmg.Set;
import com.zenvenix.odmg.VArray;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Server represents the implementation-specific access to the
 * underlying low-level functionality -- either the PSE (Pro),
 * or the ObjectStore product set.
 */
public abstract class Server {

    /**
     * Backpointer to the ObjectManager
     */
    public ObjectManager om;

	/**
	 * Maps database id to Database; each id gets at most one Database object, created lazily by
	 * getDatabase or createDatabase.
	 */
	private SimpleHashtable databases = new SimpleHashtable(11);

    /**
     * Path-name cache for getOpenDatabase; on a miss, lookups fall back to the server and the id
     * table.
     */
    private Hashtable pathNamesToDatabaseMap = new Hashtable(11);

    /**
     * Message used when no product implementation classes can be found.
     */
    private static String noImpFoundString = "\nObjectStore for Java is unable to locate a complete set of\n"+
        "class files for either the PSE, PSE Pro, or ObjectStore products.\n"+
        "Perhaps some of the .class files have been deleted or there is a\n"+
        "problem with your installation.";

    private static Class findClass(String name) {
        // Class.forName is tried twice before failing; a second ClassNotFoundException ends in a
        // FatalInternalException.
        for (int i = 0; i < 2; i++) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try again
            }
        }
        throw new FatalInternalException(noImpFoundString);
    }
    
    /**
     * The current DatabaseIdAndMode is saved here when not in use,
     * so that it can be reused by the next open.
     */
    private DatabaseIdAndMode savedDatabaseIdAndMode = null;

	/**
     * Static factory method -- creates an appropriate subclass,
	 * depending on the com.zenvenix.product or com.zenvenix.env property
	 * of the ObjectManager.
	 */
    static Server create(ObjectManager om, String pathname, String host,
                         int port, boolean readonly) {
        Class ci = null;
        // com.zenvenix.product takes precedence; com.zenvenix.env is read only when it is absent, and
        // probing happens only when both are absent.
        String env = om.getProperty("com.zenvenix.product", null);
        if (env == null) env = om.getProperty("com.zenvenix.env", null);
        if (env == null) {
            // No product specified: probe for the available
            // implementation classes.
            try {
                // Probing for this class tells PSE Pro apart from PSE, which share the same Server
                // class; the recovery table is loaded only to test that it exists.
                Class.forName("com.zenvenix.imp.pro.ObjectTableWithRecovery");
                env = "PSEPro";
                ci = Class.forName("com.zenvenix.imp.pro.Server");
            } catch (ClassNotFoundException e) {
                try {
                    // Reached only when the recovery table is absent: the shared Server class
                    // alone means plain PSE.
                    ci = Class.forName("com.zenvenix.imp.pro.Server");
                    env = "PSE";
                } catch (ClassNotFoundException ep) {
                    try {
                        // Reached only when neither PSE class is present; ObjectStore is the last
                        // choice before giving up.
                        ci = Class.forName("com.zenvenix.imp.dbms.sp.Server");
                        env = "ObjectStore";
                    } catch (ClassNotFoundException ex) {
                        throw new FatalInternalException(noImpFoundString);
                    }
                }
            }
        }
        try {
            // Matching ignores case, so "psepro" and "PSEPRO" both select PSE Pro.
            if (env.equalsIgnoreCase("PSEPro")) {
                // Product codes: 1 is PSE, 2 is PSE Pro, 3 is ObjectStore; Transaction.checkpoint
                // tests for 3 through whichProduct.
                om.product = 2;
                if (ci == null) {
                    ci = findClass("com.zenvenix.imp.pro.Server");
                }
                // The product class must be a public Server subclass with a no-argument
                // constructor; newInstance reports any other shape as a FatalInternalException.
                Server s = (Server) ci.newInstance();
                // PSE Pro passes exclusive as true and PSE passes false; the other initialize
                // form, with host and port, serves only ObjectStore.
                s.initialize(om, pathname, true, om.plist);
                return s;
            } else if (env.equalsIgnoreCase("PSE")) {
                om.product = 1;
                if (ci == null) {
                    ci = findClass("com.zenvenix.imp.pro.Server");
                }
                Server s = (Server) ci.newInstance();
                s.initialize(om, pathname, false, om.plist);
                return s;
            } else if (env.equalsIgnoreCase("ObjectStore")) {
                om.product = 3;
                if (ci == null) {
                    ci = findClass("com.zenvenix.imp.dbms.sp.Server");
                }
                Server s = (Server) ci.newInstance();
                // Host and port are only passed on to the ObjectStore server.
                s.initialize(om, pathname, host, port, readonly, om.plist);
                return s;
            } else {
                // The message names com.zenvenix.env even when the value came from com.zenvenix.product.
                throw new IllegalArgumentException("The com.zenvenix.env value \""+env+"\" was invalid.");
            }
        } catch (InstantiationException ie) {
            throw new FatalInternalException("Couldn't create Server instance: "+ie);
        } catch (IllegalAccessException iae) {
            throw new FatalInternalException("Couldn't create Server instance: "+iae);
        }
    }
    
    /**
     * Shut-down the server instance.
     */
    void shutdown(Session s) {
        serverShutdown(s);
    }
    
    /**
     * Allocates a DatabaseIdAndMode.
     * Uses the one saved in this server if there is one, otherwise
     * allocates a new instance.
     */
    private DatabaseIdAndMode allocateDatabaseIdAndMode() {
        // Not reentrant: the saved instance is handed out without being cleared.
        if (savedDatabaseIdAndMode != null)
            return savedDatabaseIdAndMode;

        // Only one instance is ever kept; with nothing saved, each call allocates a new one.
        return new DatabaseIdAndMode();
    }

    /**
     * Free the DatabaseIdAndMode.
     * Holds it for use in the next allocate.
     */
    private void freeDatabaseIdAndMode(DatabaseIdAndMode dimp) {
        // Overwrites any previously saved holder, so at most one is retained.
        savedDatabaseIdAndMode = dimp;
    }

    /**
     * Creates a new database with the name <code>path</code>.
     *
     * If this call is successful, then a <code>Database</code> object
     * representing the newly created database will be returned.  Otherwise an
     * exception will be thrown.
     */
    Database createDatabase(String path, int mode, int flags) {
		int databaseId = serverCreateDatabase(path, mode, flags);
        // A create can return the id of a database already open in this session, so the existing
        // object is reused instead of a second one being registered.
        Database db = (Database)databases.get(databaseId);
		
        if (db != null) {
            // already open, just update the open mode
            db.setOpenModeInternal(ObjectStore.UPDATE);
        } else {
            // Registered under both id and path so later lookups by either key find this same
            // object.
            db = makeDatabase(databaseId, path, ObjectStore.UPDATE, om);

            databases.put(databaseId, db);
            // may replace an older mapping
            pathNamesToDatabaseMap.put(db.getPath(), db); 
        }

        return db;
    }          

    /**
     * Opens a database at the path <code>dbName</code> and protections
     * <code>mode</code> and returns a <code>Database</code> object
     * representing the opened database.
     */
    Database openDatabase(String dbName, int mode) {
        // The DatabaseIdAndMode is used only as an out-parameter for serverOpenDatabase and is
        // read before it is freed.
        DatabaseIdAndMode dimp = allocateDatabaseIdAndMode();
        Database db = null;
        boolean preopened = false;

        try {
            // Returns true when the server reports that the database was already open; this flag
            // is stored on the Database.
            preopened = serverOpenDatabase(dbName,mode,dimp);
            db = getDatabase(dimp.getDatabaseId(), dbName, dimp.getOpenMode());
            db.alreadyOpen = preopened;
        } finally {
            // Runs even when the open throws, so the holder is always returned for the next open.
            freeDatabaseIdAndMode(dimp);
        }            
        
        return db;
    }
    
    /**
     * Return the corresponding Database instance, given a databaseId.
     * The database might not of course be open.
     */
    Database lookupDatabase(int databaseId) {
		return ((Database)databases.get(databaseId));
    }


    /** 
     * Returns the <code>Database</code> for the path name
     * <code>path</code>, if the database is currently open,
     * otherwise an exception is thrown.
     */
    Database getOpenDatabase(String path) {
        // The cache can hold a Database that has since been closed, so isOpen is still checked
        // below.
        Database db = (Database) pathNamesToDatabaseMap.get(path);
        if (db == null) {
            // It is not in the table -> ask the implementation
            int id = serverGetDatabaseId(path);
            // A path unknown to the cache is resolved to an id by the implementation, then mapped
            // through the id table.
            db = (Database)databases.get(id);
        }
        // Both an unknown path and a known but closed database are reported as not open.
        if (db == null || !db.isOpen()) {
            throw new DatabaseNotOpenException(
                "The database "+
                path +
                " is not open in session:"+
                Session.getCurrent().getName());
        }
		/*
         * Cache the new resolved location for the Database object
		 * for the next lookup on that name.
		 */
        pathNamesToDatabaseMap.put(path, db);
        return db;
    }

    /**
     * Opens a database through the server's schema upgrade path.
     */
    Database openUpgrade(String dbName, boolean createIfNeeded,
                         int version) {
        return getDatabase(
							serverOpenUpgrade(dbName, createIfNeeded, version),
							dbName, ObjectStore.UPDATE);
    }

    private Database getDatabase(int id, String path, int mode) {
        Database db = (Database)databases.get(id);
        // An existing Database keeps its earlier mode; the mode argument applies only when a new
        // object is created.
        if (db == null) {
            db = makeDatabase(id, path, mode, om);
            databases.put(id, db);
            pathNamesToDatabaseMap.put(db.getPath(), db);
        }
        return db;
    }

    /**
     * Use only when we already have a database-id.
     */
    public Database getDatabase(int id) {
        Database db = (Database)databases.get(id);
        if (db == null) {
            // Used when only the id is known: the server supplies the path, and the mode starts at
            // 0.
            db = makeDatabase(id,
							  serverGetPathname(id),
							  0, om);
            // Keyed by the id the new Database reports rather than by the argument.
            databases.put(db.getDatabaseId(), db);
            pathNamesToDatabaseMap.put(db.getPath(), db);
        }
        return db;
    }

    public ObjectAccess getObjectAccess() {
        return om.objectAccess;
    }

    /** 
     * Whether getObjects needs object sizes.  This default returns false.
     */
    public boolean needObjectSizeForGetObjects() {
        return false;
    }

    //--------------------------------------------------------------------------
    // Version I/O
    //--------------------------------------------------------------------------

    protected static final short MAJOR_VERSION = 3;
    protected static final short MINOR_VERSION = 0;

    protected static short currentMajorVersion() {return MAJOR_VERSION;}
    protected static short currentMinorVersion() {return MINOR_VERSION;}

    // ------------------------------------------------------------------
    //                      Initialization
    // ------------------------------------------------------------------

    /**
     * Each subtype must fill this method in.
     */
    public abstract void initialize(ObjectManager om, String pathname,
                                    boolean exclusive, Properties props);

    public abstract void initialize(ObjectManager om, String pathname,
                                    String host, int port,
                                    boolean readonly, Properties props);
		
    /**
     * shutdown - for final shutdown of the core.
     */
    public abstract void serverShutdown(Session s);

    // ------------------------------------------------------------------
	//                      Database services
	// ------------------------------------------------------------------

	/**
	 * Transparent placeholder for making a Database
	 */
	public abstract Database makeDatabase(int id, String pathname,
										  int protection, ObjectManager om);

	/**
	 * Create a Transaction of the given type
	 */
	public abstract Transaction makeTransaction(int type);

	/**
	 * Create a GenericObject
	 */
	public abstract GenericObject makeGenericObject();

    // ---------------------------------------------------------------
    //                      Database services
    // ---------------------------------------------------------------

    /**
     * Creates a new database and returns its id.
     */
    public abstract int serverCreateDatabase(String pathname, int pageSize, int flags);
    
    /**
     * Open the database at <code>pathname</code>, filling in its id and
     * open mode.  Returns whether the database was already open.
     */
    public abstract boolean serverOpenDatabase(String pathname, int options, DatabaseIdAndMode dimp);

    /**
     * For an already open database, discover its id value.
     */
    public abstract int serverGetDatabaseId(String pathname);
        
    /**
     * Open the database at <code>pathname</code> and upgrade the schema version
     */
    public abstract int serverOpenUpgrade(String pathname, boolean autoCreate, int schemaNumber);

    // ---------------------------------------------------------------
    //                Object creation
    // ---------------------------------------------------------------

    /**
     * Create an empty object.
     */
    public abstract ObjectReference serverCreateEmptyObject(Cluster cluster, 
                                                     Object localPopulate,
                                                     int size,
                                                     int placementHint,
                                                     int classId);

    // -----------------------------------------------------------------------
    //                      Object data manipulation, locks, etc.
    // -----------------------------------------------------------------------

    /**
     * writeLock - The meaning of this depends on the Server
     * implementation.
     */
    public abstract void serverWriteLock(ObjectReference obj);
        
    /**
     * Returns the storage offset of the reference; by default its location.
     */
    public int serverGetStorageOffset(ObjectReference r) { return r.getLocation(); }

    /**
     * Returns the path name of the database with the given id.
     */
    public abstract String serverGetPathname(int databaseId);
    public abstract byte[] serverGetExtRef(int databaseId, int clusterId,
										   int pageId, int slotId);

    // ---------------------------------------------------------------
    //  Server-specific extensions available from the ObjectManager
    // ---------------------------------------------------------------

    /**
     * Get autoOpen default mode
     */
    public abstract int serverGetAutoOpenMode();
        
    /**
     * Set autoOpen default mode
     */
    public abstract void serverSetAutoOpenMode(int mode);

    /**
     * Change the lock mode of an ObjectReference.
     */
    public abstract void serverAcquireLock(ObjectReference orig, int lockMode, int timeout);

    /**
     * Validate an ObjectReference.
     */
    protected abstract void validate(ObjectReference orig, boolean recursive);

    /**
     * ValidateFullLazyRef.  Elaborate full-lazy reference.  Then
     * validate the underlying object.
     */
    protected abstract void validateFullLazyRef(ObjectReference ref,
                                                int cpo);

    /**
     * Elaborate a local-lazy reference.
     */
    public abstract void elaborateLocalLazyReference(MutatingObjRef ref, boolean forWrite);

    /**
     * Get the current value of a local-lazy reference.
     * Throws if the reference is in exported form.
     */
    public int getLocalLazyReference(ObjectReference newRef) {
        // Only a reference in local form has a usable location; an exported form means an internal
        // inconsistency.
        if (ObjRefUtils.isExportedForm(newRef)) {
            throw new FatalInternalException("Shouldn't be exported.");
        } else return newRef.getLocation();
    }
        
    /**
     * Does the Server support full-lazy references
     */
    public abstract boolean supportsFullLazyReferences();

    // ---------------------------------------------------------------
    //                      Object data access
    // ---------------------------------------------------------------

    /**
     * Get the full-lazy reference at this location.
     */
    public abstract void getFullLazyReference(ObjectReference ref,
                                              int cpo,
                                              boolean target,
                                              boolean forWrite,
                                              MutatingObjRef databack);

    /**
     * Set the full-lazy reference at this location.
     */
    public abstract void setFullLazyReference(ObjectReference ref,
                                              int cpo,
                                              ObjectReference newRef);
    /**
     * copyFullLazyReference.
     * Copy <code>memberCount</code> full-lazy object references
     * from this object to another
     */
    public abstract void copyFullLazyReferences(ObjectReference from, int cpoFrom,
                                                ObjectReference to, int cpoTo, int memberCount);

    /**
     * Compares the full-lazy reference at <code>offset1</code> in
     * <code>first</code> with <code>second</code>.
     */
    public abstract boolean compareFullLazyReference(ObjectReference first, int offset1,
                                                     ObjectReference second);

    /**
     * nullFullLazyReferences -- null out <count> elements starting
     * from <offset>.
     */
    public abstract void nullFullLazyReferences(ObjectReference ref, int offset, int count);

    /**
     * If true, barriers are left down when a new transaction begins.
     */
    public abstract boolean leaveBarriersDownAcrossTransactions();

    /**
     * Whether the referenced object is still valid.
     */
    public abstract boolean objectValid(ObjectReference ord);

    /**
     * Does the Server support object caching?
     */
    public abstract boolean supportsObjectCaching();

    /**
     * Checks whether cached objects are still valid.
     */
    public abstract boolean checkCachedObjectsValid();
    public abstract boolean checkCachedObjectValid(ObjectReference ord, long timestamp);

	// ---------------------------------------------------------------
	//                 Schema evolution access
	// ---------------------------------------------------------------

    /**
     * Perform actual schema evolution
     */
    public abstract void serverEvolveSchema(String databaseName, String schema);

	// ---------------------------------------------------------------
	//                 FCO emulation
	// ---------------------------------------------------------------

	public abstract Set serverCreateSet(com.zenvenix.odmg.Database db);
	public abstract List serverCreateList(com.zenvenix.odmg.Database db);
	public abstract Bag serverCreateBag(com.zenvenix.odmg.Database db);
	public abstract VArray serverCreateVArray(com.zenvenix.odmg.Database db);


    // ---------------------------------------------------------------
    //   Product-specific operations
    // ---------------------------------------------------------------

    protected abstract int serverGetTransactionPriority();

    protected abstract void serverSetTransactionPriority(int priority);

    public abstract void serverInstanceBecome(ObjectReference ref1,
                                              ObjectReference ref2);

    public abstract void serverClassBecome(Hashtable classMap);

    public abstract void serverRenameClass(String oldClassName,
                                           String newClassName);

    public abstract void serverDeleteClass(String className);

    public abstract void join();

    public abstract void leave();
    
    // ---------------------------------------------------------------
    //  Product-specific properties
    // ---------------------------------------------------------------

    protected abstract void serverGetCounters(Properties props,
                                          boolean resetFlag);
    
    public com.zenvenix.Database getCurrentDatabase() {
        return null;
    }
    
    /**
     * Return the current cache size.
     */
    public abstract int getCacheSize();

    /**
     * Return the default lock timeout.
     */
    public abstract int getLockTimeout();

    /**
     * Set the default lock timeout.
     */
    public abstract void setLockTimeout(int timeout);

    /**
     * Return the page size.
     */
    public abstract int getPageSize();
}
