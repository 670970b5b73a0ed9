package com.zenvenix.imp.pro;

import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.DatabaseSegmentEnumeration;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IncompatibleOpenModeException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.SegmentException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.ObjectReferencesEnumeration;
import com.zenvenix.imp.SegmentObjectReferenceEnumeration;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.BitSet;
import com.zenvenix.util.OSHashtable;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * An instance of this class represents a database.  For every database in use
 * there is exactly one instance of this class and exactly one instance of
 * {@link com.zenvenix.imp.Segment}, which represents the database's default
 * segment.
 *
 */
public final class Database extends com.zenvenix.imp.Database
{
    // All of these index constants must be < HEADER_LENGTH
    private static final int ROOT_TABLE_INDEX = 0;
    private static final int SCHEMA_CLASS_COUNT_INDEX = 1;
    private static final int SCHEMA_STRING_INDEX = 2;

    private static final int HEADER_LENGTH = 8;



    ///////////////////////////////////////////////////////////////////////////
    //
    // fields
    //
    ///////////////////////////////////////////////////////////////////////////


    /** The Server instance within which this Database resides. */
    private Server sv;

    /** The default segment of this Database. */
    final Segment theSegment;

    /** The object array indicated by the object pointer stored in
    {@link ObjectTable#databaseGetHeader()}, or null if not yet created. */
    private Object[] header = null;

    /** The open mode.  0 means the database is currently closed. */
    private int openMode;
    
    static Class btreeNodeClass;

    ///////////////////////////////////////////////////////////////////////////
    //
    // Database methods
    //
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Open the database.  If the database already is open in the same
     * Session, then <code>AUTO_DATABASE_OPEN_MODE</code> just returns
     * <code>true</code>, without re-opening the database.  
     */
    public boolean serverOpenDatabaseByID(int openMode)
    {
        return openDatabaseByID(openMode, false);
    }


    /**
     * Return the current open mode of the database.
     */
    public int serverDatabaseOpenMode()
    {
        if (openMode == 0) {
	    throw new DatabaseNotOpenException("Database is not open.");
	}
        return openMode;
    }


    /**
     * Close the database.
     */
    public void serverClose()
    {
        Transaction.assureNone("close a database");
        assureOpen("close a database");
        try {
            sv.objectTable.closeDatabase();
        } catch (java.io.IOException e) {
            sv.IOFailure(e);
        } 
        // The open mode is cleared on sv.currentDatabase, which is assumed to be this instance.
        // Mode 0 then makes assureOpen reject further use.
        sv.currentDatabase.openMode = 0;
        sv.currentDatabase = null;
    }


    /**
     * Destroy the database.
     */
    public void serverDestroy()
    {
        Transaction.assureNone("destroy a database");
        assureOpenUpdate("destroy a database");
        try {
            sv.objectTable.destroyDatabase();
        } catch (java.io.IOException e) {
            sv.IOFailure(e);
        }
        sv.currentDatabase.openMode = 0;
        sv.currentDatabase = null;
    }


    /**
     * Get the size of the database.
     */
    public long serverGetSizeInBytes()
    {
        assureRead("get the size of a database");
        return sv.objectTable.databaseGetSizeInBytes();
    }

    
    /**
     * Create a named root on the database. To do this, migrate the name string
     * and the referenced object to the default segment of the database.
     */
    public void serverCreateRoot(String rootName, byte[] reference)
    {
        assureUpdate("create a root");
        ObjectStore.fetch(header);
        // Slot ROOT_TABLE_INDEX (0) of the header holds a one-element array, and index 0 of that
        // array holds the OSHashtable. The same constant is reused for both indexes.
        Object[] rootTable = (Object[]) header[ROOT_TABLE_INDEX];
        OSHashtable ht;
        // The root table is created lazily on the first root. The header is dirtied before the new
        // array is stored into it, and the array is migrated into the default segment first.
        if (rootTable == null) {
            ObjectStore.dirty(header);
            ht = new OSHashtable(23);
            Object[] rt = new Object[1];
            rt[ROOT_TABLE_INDEX] = ht;
            ObjectStore.migrate(rt, theSegment, false);
            header[ROOT_TABLE_INDEX] = rt;
        } else {
            ObjectStore.fetch(rootTable);
            ht = (OSHashtable) rootTable[ROOT_TABLE_INDEX];
        }
        if (ht.containsKey(rootName)) {
            throw new DatabaseRootAlreadyExistsException(
                "Database root " + rootName + " already exists."
            );
        }
        Object value = om.getJavaReference(reference, 0);
        String key = new String(rootName);
        ObjectStore.migrate(key, theSegment, false);
        // a null value is stored as the table itself
        ht.put(key, (value == null ? ht : value));
    } 


    /** Destroy an existing root. */
    public void serverDestroyRoot(String rootName)
    {
        assureUpdate("destroy a root");
        ObjectStore.fetch(header);
        Object[] rootTable = (Object[]) header[ROOT_TABLE_INDEX];
        if (rootTable != null) {
            ObjectStore.fetch(rootTable);
            OSHashtable ht = (OSHashtable) rootTable[ROOT_TABLE_INDEX];
            // The root's value is looked up before removal so that the object can be destroyed
            // once its entry is gone. A root whose value is null holds the table itself, so that
            // case would destroy the root table.
            Object prevValue = ht.getKey(rootName, true);
            if (prevValue != null) {
                ht.remove(rootName);
                ObjectStore.destroy(prevValue);
                return;
            }
        }
        throw new DatabaseRootNotFoundException(
            "Database root " + rootName + " was not found."
        );
    } 

    
    /**
     * Return the value of the root indicated by <code>rootName</code>.
     * Throw.
     *  - {@link com.zenvenix.DatabaseRootNotFoundException DatabaseRootNotFoundException}
     *    if no root indicated by <code>rootName</code> could be found.
     *  - {@link com.zenvenix.ObjectNotFoundException ObjectNotFoundException}
     *    if the root indicated by <code>rootName</code> has been destroyed.
     */
    public byte[] serverGetRoot(String rootName)
    {
        assureRead("get a root");
        ObjectStore.fetch(header);
        Object[] rootTable = (Object[]) header[ROOT_TABLE_INDEX];
        if (rootTable != null) {
            ObjectStore.fetch(rootTable);
            OSHashtable ht = (OSHashtable) rootTable[ROOT_TABLE_INDEX];
            Object value = ht.get(rootName, true);
            if (value != null) {
                // The table standing in as its own value marks a root that was set to null, so the
                // caller gets a null reference rather than a reference to the table.
                if (value == ht) {
                    value = null;
                }
                byte[] reference = new byte[om.objectAccess.referenceSize];
                Cluster cluster = (Cluster) getDefaultSegment().getDefaultCluster();
                om.putJavaReference(reference, 0, value, cluster, true);
                return reference;
            } else if (ht.containsKey(rootName, true)) {
                throw new ObjectNotFoundException("root refers to destroyed object");
            }
        }
        throw new DatabaseRootNotFoundException(
            "Database root " + rootName + " was not found."
        );
    }
   

    /** Set the value of the root indicated by <code>rootName</code>. */
    public void serverSetRoot(String rootName, byte[] reference)
    {
        assureUpdate("set a root");
        ObjectStore.fetch(header);
        Object[] rootTable = (Object[]) header[ROOT_TABLE_INDEX];
        if (rootTable != null) {
            ObjectStore.fetch(rootTable);
            OSHashtable ht = (OSHashtable) rootTable[ROOT_TABLE_INDEX];
            // Setting a root only replaces an existing entry; a new name must go through
            // serverCreateRoot.
            if (ht.containsKey(rootName)) {
                Object value = om.getJavaReference(reference, 0);
                ht.put(rootName, (value == null ? ht : value));
                return;
            }
        }
        throw new DatabaseRootNotFoundException(
            "Database root " + rootName + " was not found."
        );
    }


    /**
     * Return an enumeration of the roots of the database.  The order of
     * elements in the enumeration is not specified by this interface.
     * The caller may freely modify the enumeration it returns and be guaranteed
     * that any such changes do not affect other enumerations.
     * @see     #serverGetRootValues
     */
    public Enumeration serverGetRoots()
    {
        assureRead("get all roots");
        ObjectStore.fetch(header);
        Object[] rootTable = (Object[]) header[ROOT_TABLE_INDEX];
        if (rootTable != null) {
            ObjectStore.fetch(rootTable);
            OSHashtable ht = (OSHashtable) rootTable[ROOT_TABLE_INDEX];
            // Enumerating a clone means the caller can change the table during enumeration without
            // disturbing the persistent root table.
            ht = (OSHashtable) ht.clone();
            return ht.keys();
        } else {
            return null;
        }
    }
    
    /**
     * Return an enumeration containing the values of the roots of this
     * {@link com.zenvenix.Database}.  That is, for each root (i.e., for each
     * String): get that root's value.
     * The order of elements in the enumeration is not specified.  The caller
     * may freely modify the enumeration it returns and be guaranteed that
     * any such changes do not affect any other enumeration.
     */
    public Enumeration serverGetRootValues()
    {
        assureRead("get all root values");
        ObjectStore.fetch(header);
        Object[] rootTable = (Object[]) header[ROOT_TABLE_INDEX];
        if (rootTable != null) {
            ObjectStore.fetch(rootTable);
            OSHashtable ht = (OSHashtable) rootTable[ROOT_TABLE_INDEX];
            // This lookup of an arbitrary name only refreshes the table contents before copying.
            // Its result is ignored.
            ht.get(name, true); // hack to refresh OSHashtable contents
            Vector values = new Vector(); // copy the values so user can modify them
            for (Enumeration e = ht.elements(); e.hasMoreElements(); ) {
                Object v = e.nextElement();
                values.addElement(v == ht ? null : v);
            }
            return values.elements();
        } else {
            return null;
        }
    }
    
    
    /** 
     * Create a new Segment. (Pro does not support more than one segment.)
     */
    public com.zenvenix.imp.Segment serverCreateNewSegment()
    {
        assureUpdate("create a segment");
        throw new SegmentException("Creating multiple segments " +
            "is not supported in the Pro version.");
    }


    /**
     * Return the default segment of this Database.
     */
    public com.zenvenix.Segment getDefaultSegment()
    {
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(ObjectStore.READONLY);
            assureRead("get default segment");
            return theSegment;
        }
    }
    

    /**
     * Determine if the indicated segment exists.
     * @return false; 
     */
    public boolean serverCheckSegment(int segNumber)
    {
        assureRead("check a segment");
        // Only segment 0 exists. Any other number throws, while 0 returns false.
        if (segNumber != 0) {
            throw new SegmentNotFoundException(
                "Segment " + segNumber + " was not found."
            );
        } else {
            return false;
        }
    }
    

    /**
     * Return an instance of {@link com.zenvenix.imp.Segment} with the given segment
     * ID.
     *
     * In PSE there is only one segment per database and its segment ID is 0.
     *
     * @param     segNumber  the segment number to use; this must be 0
     */
    public com.zenvenix.imp.Segment serverCreateExistingSegment(int segNumber)
    {
        if (segNumber != 0) {
            throw new SegmentException(
                "Using a non-default segment " +
                "is not supported in the Pro version."
            );
        } else {
            return theSegment;
        }
    }


    /** Export an object from this Pro database.  Pro does not support this. */
    public MutatingObjRef serverExportObject(ObjectReference objRef,
        int toDatabaseId)
    {
        throw new ObjectException("Exporting objects is not supported " +
            "in the Pro version.");
    }

    
    /**
     * Destroy the indicated object.
     */
    public void serverDestroyObject(ObjectReference objRef)
    {
        assureUpdate("destroy an object");
        try {
            sv.objectTable.deleteObject(objRef.getLocation(), true);
        } catch (java.io.IOException e) {
            sv.IOFailure(e);
        }
    }


    /** Get the default segment of this Database to use for newly-created
    objects. */
    public int serverGetDefaultSegmentId()
    {
        assureOpen("get the default segment");
        return 0;
    }
    

    /** Set the default segment of this Database to use for newly-created
    objects. */
    public void serverSetDefaultSegmentId(int segmentId)
    {
        assureOpen("set the default segment");
    }


    /**
     * Return an enumeration of the segments of this {@link com.zenvenix.Database}.
     * The order of the segments in the enumeration is not defined.
     */
    public DatabaseSegmentEnumeration serverGetSegments()
    {
        assureRead("get all segments");
        int[] segmentArray = new int[1];
        segmentArray[0] = 0;
        return new com.zenvenix.imp.DatabaseSegmentEnumeration(om, this, segmentArray);
    }
    
    
    /**
     * Reclaim the space held by dead (unreachable) objects in this database.
     */
    public Properties serverGC(Properties options)
    {
        com.zenvenix.Transaction txn = null;
        Properties result;
        try {
            // Opening with openForGC true in mode UPDATE. The finally block below commits
            // any still-active transaction and closes the database, whether GC succeeded or threw.
            openDatabaseByID(ObjectStore.UPDATE, true); // update
	    txn = com.zenvenix.imp.Transaction.begin(ObjectStore.UPDATE);
            result = sv.objectTable.GC(options);
            txn.commit();
        }
        finally {
            // Without a current Session there is nothing to commit or close, so cleanup is
            // skipped.
            if (Session.getCurrent() != null) {
                if (txn != null && txn.isActive()) {
		    txn.commit();
                }
		if (isOpen()) {
		    close();
		}
	    }
        }
        return result;
    }

    /**
     * Install types in the database.
     * @unimplemented   Not supported in PSE or PSE Pro.
     */
    public void serverInstallTypes(int[] typeIds0, int[] typeVersions)
    {
        throw new ObjectStoreException("Database.installTypes() is not " +
            "supported in PSE or PSE Pro.");
    }

    /**
     * Return an array of the names of all the direct and indirect schema
     * classes of this {@link com.zenvenix.Database}.
     */
    public String[] serverGetSchemaClasses()
    {
        return sv.schemaManager.getAllClasses();
    }


    /**
     * Return the number of direct and indirect schema classes of this
     * {@link com.zenvenix.Database}.
     */
    public int serverGetSchemaClassCount()
    {
        return sv.schemaManager.getClassCount();
    }


    /**
     * Return the {@link com.zenvenix.Database}'s current schema string.
     */
    public String serverGetSchemaString()
    {
        return sv.schemaManager.getCurrentSchemaString();
    }


    /**
     * Given an array of schema classes, {@code newClasses}, add them to the
     * existing schema.
     */
    public void serverUpgradeSchema(String[] newClasses)
    {
        sv.schemaManager.upgradeSchema(newClasses);
    }

    
    /**
     * Establish an affiliation with another database.
     * @unimplemented   Not supported in PSE or PSE Pro.
     */ 
    public void serverAffiliate(int databaseId, boolean open)
    {
        throw new ObjectStoreException("Database.affiliate() is not " +
            "supported in PSE or PSE Pro.");
    }

    /**
     * Return the {@link com.zenvenix.Database}s that are affiliated with this one.
     * @unimplemented   Not supported in PSE or PSE Pro.
     */
    public Iterator serverGetAffiliatedDatabases()
    {
        throw new ObjectStoreException("Database.getAffiliatedDatabases() is " +
            "not supported in PSE or PSE Pro.");
    }

    
    /**
     * Acquire a lock.
     */
    public void serverAcquireLock(int openMode, int lockType)
    {
        if (openMode == ObjectStore.UPDATE) { // update
            assureUpdate("acquire an update lock on a database");
        } else {
            assureRead("acquire a lock on a database");
        }
    }
    
    /**
     * Upgrade the contents of the database to the new format.
     *
     * @param checkOnly If true, indicates just a check should be done (don't
     * actually change the database...).  If false, indicates the database
     * may be upgraded (if needed...).
     * @param verbose Passed on to the superclass upgrade.
     * @param upgradeStep Indicates which database upgrade steps to do.
     */
    public void serverUpgrade(boolean checkOnly, boolean verbose, 
                                        int upgradeStep)
    {
	super.serverUpgrade(checkOnly, verbose, upgradeStep);

        // Step 1 rehashes the root table. With checkOnly set, it changes nothing.
        if (upgradeStep == 1) { // rehash the root hash table
            if (!checkOnly) {
                ObjectStore.fetch(header);
                Object[] rootTable = (Object[]) header[ROOT_TABLE_INDEX];
                if (rootTable != null) {
                    ObjectStore.fetch(rootTable);
                    OSHashtable osRootTable =
                	(OSHashtable)rootTable[ROOT_TABLE_INDEX];
                    osRootTable.rehash();
                }
            }
        } else if (upgradeStep == 2) { // rename classes and convert lazy nulls

	    String[] theClasses = sv.schemaManager.getDirectAndIndirectClasses();
	    int nClasses = theClasses.length;

            sv.schemaManager.doRenameClass("COM.odi.util.Collection", "java.util.Collection");
            sv.schemaManager.doRenameClass("COM.odi.util.Set", "java.util.Set");
            sv.schemaManager.doRenameClass("COM.odi.util.List", "java.util.List");
            sv.schemaManager.doRenameClass("COM.odi.util.Iterator", "java.util.Iterator");
            sv.schemaManager.doRenameClass("COM.odi.util.ListIterator", "java.util.ListIterator");
            sv.schemaManager.doRenameClass("COM.odi.util.Map", "java.util.Map");
            sv.schemaManager.doRenameClass("COM.odi.util.Map$Entry", "java.util.Map$Entry");

	    // Each remaining class under "COM.odi." is renamed by replacing the first three
	    // characters: "COM.odi.X" becomes "com.zenvenix.X".
	    for (int i = 0; i < nClasses; i++) {
		if (theClasses[i].startsWith("COM.odi.")) {
		    String oldName = theClasses[i];
		    String newName = "com" + oldName.substring(3, oldName.length());
		    sv.schemaManager.doRenameClass(oldName, newName);
		}
	    }

            // Commit the renames and start a new update transaction.
            com.zenvenix.imp.Transaction.current().commit();
            com.zenvenix.imp.Transaction.begin(ObjectStore.UPDATE);

            Segment segment = (Segment) getDefaultSegment();
            SegmentObjectReferenceEnumeration objectReferences =
                new SegmentObjectReferenceEnumeration(segment);
            // The BTreeNode class is looked up once and cached in the static field btreeNodeClass.
            // Only objects whose type is in this subclass set are rewritten.
            BitSet bitSet = sv.om.schemaManager.getAFTSubClasses(
		(btreeNodeClass == null) ?
			(btreeNodeClass = classForName("com.zenvenix.util.BTreeNode")) :
			btreeNodeClass, this);
            while (objectReferences.hasMoreElements()) {
                ObjectReference objRef = objectReferences.nextElement();
                if (!bitSet.get(objRef.getAFTypeCode())) {
                    continue;
		}
                com.zenvenix.imp.GenericObject obj =
                    com.zenvenix.imp.GenericObject.allocate(sv.om, objRef);
                ObjectReferencesEnumeration objectRefsEnum = 
                    sv.om.schemaManager.getObjectReferencesEnumeration(
                        objRef.getAFTypeCode(), objRef.getArrayElementCount());
                if (objectRefsEnum != null) {
                    obj.fetch();
                    while (objectRefsEnum.hasMoreElements())
                    {
                        int offset = objectRefsEnum.nextElement();
                        if (objectRefsEnum.isLocalLazyRef()) {
                            byte[] data = obj.getData();
                            // Local lazy references still in the old null encoding are rewritten
                            // in place in the data buffer. The object is then stored back as a
                            // whole.
                            if (sv.om.objectAccess.isOldLazyNull(data, offset)) {
                                sv.om.objectAccess.encodeLocalLazyNull(data, offset);
                            }
                        }
                    }
                    obj.store(null);
                }
            }
            // When this property is set, the upgrade transaction is deliberately aborted by
            // throwing, for testing.
            if (sv.om.getProperty(
                    "com.zenvenix.imp.Database.abortUpgradeTxn", null) != null) {
                throw new FatalApplicationException(
                        "Aborting upgrade transaction, for testing.");
            }
        }

	// upgradeComplete runs after every step, including checkOnly runs and steps other than 1 and
	// 2.
	try {
            sv.objectTable.upgradeComplete();
        } catch (java.io.IOException e) {
            sv.IOFailure(e);
        }
    }

      
    public int serverGetNDeadObjects()
    {
        return sv.objectTable.getNDeadOTEs();
    }


    public void serverResync()
    {
	sv.objectTable.resync();
    }

     
    ///////////////////////////////////////////////////////////////////////////
    //
    // Database other methods
    //
    ///////////////////////////////////////////////////////////////////////////

    
    /** Create a database. */
    static int serverCreateDatabase(Server sv, String dbName, int openMode,
                                    ObjectManager om)
    {
        Transaction.assureNone("create a database");
        try {
	    sv.objectTable.createDatabase(dbName);
        } catch (java.io.IOException e) {
            sv.IOFailure(e);
        }

        Database db = (Database) sv.databasesByName.get(dbName);
        if (db == null) {
            // A Database created here starts in mode UPDATE. An already known instance for
            // the same name is reused and switched to mode UPDATE.
            db = new Database(sv, sv.nextDatabaseId++, dbName, ObjectStore.UPDATE, om);
        } else {
            db.openMode = ObjectStore.UPDATE;
        }


	com.zenvenix.Transaction txn = com.zenvenix.imp.Transaction.begin(ObjectStore.UPDATE);

	// allocate header
	db.header = new Object[HEADER_LENGTH];
	db.header[SCHEMA_CLASS_COUNT_INDEX] = new Integer(0);
	String[] rootString = new String[1];
	rootString[0] = "";
	db.header[SCHEMA_STRING_INDEX] = rootString;
        ObjectStore.migrate(db.header, db.theSegment.theCluster, false);
	ObjectReference headerRef = om.getObjRef(db.header);
	sv.objectTable.databaseSetHeader(headerRef.getLocation());

	// Schema setup needs both the header and the database to be current before the transaction
	// commits.
	sv.schemaManager.beginTransaction(db);
	
	sv.currentDatabase = db;

	txn.commit();

        return db.getDatabaseId();
    }


    private static void checkOpenMode(int openMode)
    {
        switch (openMode) {
        case ObjectStore.READONLY: // read-only
            return;

        case ObjectStore.UPDATE: // update
            return;

        case ObjectStore.READONLY_NON_BLOCKING: // read-only non-blocking
            return;

        case ObjectStore.UPDATE_NON_BLOCKING: // update non-blocking
            return;

        case ObjectStore.MVCC:
            throw new IllegalArgumentException("PSE does not support " +
                "the MVCC database open mode.");

        case ObjectStore.MULTI_DB_MVCC:
            throw new IllegalArgumentException("PSE does not support " +
                "the MULTI_DB_MVCC database open mode.");

        default:
            throw new IllegalArgumentException(
                "Invalid database open mode: " + openMode);
        }
    }


    /**
     * Open a database by name.  Creates the <code>Database</code> instance
     * if necessary.
     */
    static boolean serverOpenDatabaseByName(Server sv, String name,
    int openMode, ObjectManager om, DatabaseIdAndMode idAndMode)
    {
        Database db = (Database) sv.databasesByName.get(name);

        if (db == null)
        { db = new Database(sv, sv.nextDatabaseId++, name, 0, om); }

        boolean autoModeRedundant = db.serverOpenDatabaseByID(openMode);
        idAndMode.set(db.getDatabaseId(), openMode);

        return autoModeRedundant;
    }


    /**
     * Open a database for upgrade. This is a helper routine for
     * {@link com.zenvenix.imp.Database#openForUpgrade}.  Creates the
     * {@link Database} instance if necessary.
     *
     * @param name Name of the database to be opened for upgrade.
     * @param om Object manager to use.
     * @return the id of the opened database.
     */
    static int openDatabaseForUpgrade(Server sv,
                                      String name,ObjectManager om,
				      int databaseId)
    {
        Database db = (Database) sv.databasesByName.get(name);
        // Only one database can be current per Server, so opening a different one for upgrade is
        // rejected.
        if (sv.currentDatabase != null && sv.currentDatabase != db)
	{ throw new DatabaseException("Opening multiple databases " +
		"is not supported in the Pro version.");
	}

        if (db != null && db.isOpen())
        {
            throw new   IncompatibleOpenModeException(
                                "An open database can not be opened for Upgrade");
        }

        try {
	    sv.objectTable.openDatabase(name, true, databaseId, false);
        } catch (java.io.IOException e) {
            sv.IOFailure(e);
        }

        int openMode = ObjectStore.UPDATE; // update
        if (db == null)
        { db = new Database(sv, sv.nextDatabaseId++, name, openMode, om); }
        else
        { db.openMode = openMode; }
	sv.currentDatabase = db;

        db.makeInUse();
        return db.getDatabaseId();
    }


    /** Quickly make a database usable */
    void makeInUse() 
    {
        com.zenvenix.Transaction txn = null;
        try {
            // A read-only transaction (mode READONLY) is begun only if none is active. It is always
            // aborted afterwards, because loading the header needs no write.
            if (!com.zenvenix.imp.Transaction.inTransaction()) {
                txn = com.zenvenix.imp.Transaction.begin(ObjectStore.READONLY);
            }

            int headerLocation = sv.objectTable.databaseGetHeader();
	    MutatingObjRef objRef = om.objRefFactory.createMutating();
	    objRef.setObjectId(getDefaultSegment(), headerLocation);
	    // The header reference is rebuilt by hand as an array of HEADER_LENGTH (8) elements at the
	    // stored location, then resolved to a Java object.
	    objRef.AFTypeCode = Utilities.makeArrayTypeCode(1, 100);
	    objRef.arrayElementCount = HEADER_LENGTH;
	    byte[] objRefBytes = new byte[om.objectAccess.referenceSize];
	    om.objectAccess.encodeObjRef(objRefBytes, 0, objRef);
            header = (Object[]) om.getJavaReference(objRefBytes, 0);
            sv.schemaManager.beginTransaction(this);
        } finally {
            if (txn != null && txn.isActive()) {
                txn.abort();
            }
        }
    }


    /**
     * Return the unique database instance given the databaseId.
     * Throws {@link FatalInternalException} if a known database has a
     * different id or open mode.
     */
    static Database get(Server sv, int databaseId, String dbName, int openMode,
                               ObjectManager om)
    {
        if (sv.currentDatabase != null && databaseId ==
		sv.currentDatabase.getDatabaseId()) {
            return sv.currentDatabase;

	} else {
            Database db = (Database) sv.databasesByName.get(dbName);
            if (db != null) {
                // A known instance must match both the requested id and the requested mode,
                // otherwise FatalInternalException is thrown. A new instance is only created while
                // closed (mode 0).
                Database.odiAssert(databaseId == db.databaseId &&
                    openMode == db.openMode);

                return db;
            } else {
                Database.odiAssert(openMode == 0);
                return new Database(sv, databaseId, dbName, openMode, om);
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // internal methods
    //
    ///////////////////////////////////////////////////////////////////////////


    protected com.zenvenix.imp.Server getServer()
    { return sv; }
    

    void assureOpen(String verb)
    {
        if (openMode == 0) {
	     throw new DatabaseNotOpenException("Attempt to " + verb +
		 " for database " + name + " which is not open.");
	}
    }

    
    void assureRead(String verb)
    {
        Transaction.assure(verb);
        assureOpen(verb);
    } 


    void assureUpdate(String verb)
    {
        Transaction.assureUpdate(verb);
        assureOpenUpdate(verb);
    }


    void assureOpenUpdate(String verb)
    {
        assureOpen(verb);
        // update or update non-blocking
        if (openMode != ObjectStore.UPDATE && openMode != ObjectStore.UPDATE_NON_BLOCKING) {
             throw new UpdateReadOnlyException("Attempt to " + verb + 
		" for database " + name + " which is not open for update.");
	}
    }


    int getSchemaClassCount()
    {
        ObjectStore.fetch(header);
        return ((Integer) header[SCHEMA_CLASS_COUNT_INDEX]).intValue();
    }

    
    void setSchemaClassCount(int count)
    {
        ObjectStore.dirty(header);
        header[SCHEMA_CLASS_COUNT_INDEX] = new Integer(count);
    }


    String getSchemaString()
    {
        ObjectStore.fetch(header);
        String[] rootString = (String[])header[SCHEMA_STRING_INDEX];
        ObjectStore.fetch(rootString);
        return rootString[0];
    }

    
    void setSchemaString(String newSchemaString)
    {
        ObjectStore.fetch(header);
        String[] rootString = (String[])header[SCHEMA_STRING_INDEX];
        ObjectStore.dirty(rootString);
        // The previous schema string object is destroyed before being replaced, so it is not left
        // behind in the store.
        ObjectStore.destroy(rootString[0]);
        rootString[0] = newSchemaString;
    }


    public ObjectTable debugGetObjectTable()
    {
	return sv.objectTable;
    }
    
     
    public boolean hasLock(Session session)
    {
	return sv.objectTable.hasLock(session);
    }   


    ///////////////////////////////////////////////////////////////////////////
    //
    // private methods
    //
    ///////////////////////////////////////////////////////////////////////////


    private Database(Server sv, int databaseId, String name, int openMode,
                     ObjectManager om)
    {
        super(databaseId, name, om);
        this.sv = sv;
        this.openMode = openMode;
        theSegment = new Segment(sv, this, 0, om);
        sv.databasesByName.put(name, this);
    }


    private static void odiAssert(boolean condition)
    {
        if (!condition) {
            throw new FatalInternalException("Assertion violated.");
        }
    }


    private void checkOpenModeCompatible(int openMode2)
    {
        if (openMode2 != openMode) {
            throw new IncompatibleOpenModeException("Attempt to open " +
                "database \"" + getPath() + "\" with open mode " +
                getOpenModeName(openMode2) + ", but it is already open with " +
                "incompatible open mode " + getOpenModeName(openMode) + ".");
        }
    }

    
    private static String getOpenModeName(int openMode)
    {
        switch (openMode) {

        case ObjectStore.MVCC:
            return "MVCC";

        case ObjectStore.MULTI_DB_MVCC:
            return "MULTI_DB_MVCC";

        case ObjectStore.READONLY:
            return "read-only";

        case ObjectStore.UPDATE:
            return "update";

        case ObjectStore.UPDATE_NON_BLOCKING:
            return "update non-blocking";

        case ObjectStore.READONLY_NON_BLOCKING:
            return "read-only non-blocking";

        default:
            return "[unknown]";
        }
    }

   
    public String serverGetHostName()
    {
        return null;
    }


    /* Open mode DEFAULT is the automatic open mode: it is a no-op if the database
    is already open, and otherwise uses the server's auto open mode. */
    private boolean openDatabaseByID(int openMode, boolean openForGC)
    {
        // Mode DEFAULT returns true, meaning redundant, when the database is already open.
        // Otherwise it takes sv.autoOpenMode. If that is DISABLE_AUTO_OPEN, no open happens and the
        // call only checks that the database is already open.
        if (openMode == ObjectStore.DEFAULT) {
            if (this.openMode != 0) {
                return true;
            }
            openMode = sv.autoOpenMode;
            if (openMode == ObjectStore.DISABLE_AUTO_OPEN) {
                assureOpen("open a database");
                return false;
            }
        }
        // A second open must use exactly the same mode. It then returns true without reopening.
        if (this.openMode != 0) {
            checkOpenModeCompatible(openMode);
            return true;
        }
        checkOpenMode(openMode);
        boolean upgradeMutators;
        // Mutators are upgraded only when the database is opened in an update mode (UPDATE or
        // UPDATE_NON_BLOCKING).
        if (openMode == ObjectStore.UPDATE || openMode == ObjectStore.UPDATE_NON_BLOCKING) {
            upgradeMutators = true;
        } else {
            upgradeMutators = false;
        }
        try {
            sv.objectTable.openDatabase(name, upgradeMutators, 0, openForGC);
        } catch (java.io.IOException e) {
            sv.IOFailure(e);
        }
        // The database is marked current and given its mode before makeInUse, which relies on
        // getDefaultSegment passing assureRead.
        sv.currentDatabase = this;
        sv.currentDatabase.openMode = openMode;
        makeInUse();
        return false;
    }

    static Class classForName(String className)
    {
      try {
          return Class.forName(className);
      } catch (java.lang.ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
    }
    
} // end-Database
