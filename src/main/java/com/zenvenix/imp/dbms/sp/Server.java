/*
 * Connects the object manager's storage-server interface to a native storage library through Java
 * native methods. The first initialize overload picks a platform, loads that platform's native
 * libraries, registers the schema manager and object-access factory, and runs the native
 * initialization; native methods can only work once their libraries are loaded. After that, many
 * methods take an ObjectReference apart into database, segment and cluster ids plus a location,
 * and pass these ints to a private native counterpart. The validation paths recover from a closed
 * database by opening it in the global auto-open mode and trying again. Shared instance state is
 * the six-slot results buffer and the last* fields that let checkCachedObjectValid reuse its
 * previous answer for objects on the same page.
 */
package com.zenvenix.imp.dbms.sp;

import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.LockTimeoutBlocker;
import com.zenvenix.LockTimeoutException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.imp.Cluster;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.IPlacement;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.imp.dbms.CountersReturnValue;
import com.zenvenix.imp.dbms.ObjectAccess24ByteObjRefFormat;
import com.zenvenix.imp.dbms.SchemaManager;
import com.zenvenix.jcpp.CPlusPlus;
import com.zenvenix.odmg.Bag;
import com.zenvenix.odmg.List;
import com.zenvenix.odmg.Set;
import com.zenvenix.odmg.VArray;
import com.zenvenix.odmg.dbms.BagOfObject;
import com.zenvenix.odmg.dbms.ListOfObject;
import com.zenvenix.odmg.dbms.SetOfObject;
import com.zenvenix.odmg.dbms.VArrayOfObject;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Concrete server for the native library; it fills in the hooks of the inherited server class,
 * mostly by forwarding to private native methods and partly by returning fixed answers or
 * rejecting the call.
 */
public final class Server extends com.zenvenix.imp.dbms.Server {
    /**
     * Output buffer that getFullLazyReferenceInternal fills and that getFullLazyReference copies
     * into the destination reference; it is reused on every call, so its contents hold only until
     * the next call.
     */
    private int[] results = new int[6];

    /**
     * Placement and location of the last object handled by samePageAsLastCheck, together with
     * lastTransaction; these start at 0 and are overwritten by each call that reaches that method.
     */
    int lastDbId;
    int lastSegId;
    int lastClustId;
    int lastLoc;

    /**
     *  Initialize the server.
     */
    public void initialize(ObjectManager om, String application, String name, int mode, boolean editEnabled, Properties props) {
        // The inherited setup runs first, before any library is loaded or any native method is
        // called.
        super.initialize(om, props);

        // Stays null when the property is unset; librariesToLoad then uses the platform's default
        // library name in its place.
        String jiscName = om.getProperty("com.zenvenix.ObjectStoreLibrary", null);

        // Load the required library files.
        String[] filesToLoad = librariesToLoad(om, jiscName);
        // Libraries load in array order; System.loadLibrary maps each name to the platform's file
        // name, and a missing library throws UnsatisfiedLinkError, which stops the loop and the
        // rest of initialization.
        for (int i = 0; i < filesToLoad.length; ++i) {
            System.loadLibrary(filesToLoad[i]);
        }

        // set the SchemaManager and ObjRefFactory for this server
        om.setSMandOA(new SchemaManager(this), new ObjectAccess24ByteObjRefFormat(this));

        // Get the current thread's C++ Session.
        long cppSession = getThreadCppSession();

	// pass Jdk12 hashcode property to initializeInternal.
	boolean jdk12hash = Utilities.usingJDK12StringHashcode();

        // This is the first native call and must come after the loop above. The user, password and
        // application name come from the inherited getters, and cppSession is 0 when the current
        // thread has no session.
        initializeInternal(getUser(), getPassword(), getApplicationName(), jdk12hash, name, mode, editEnabled, cppSession);
        // Reached only if initializeInternal returned normally; an exception from the native
        // initialization skips this step.
        CPlusPlus.initialize();
    }

    /**
     * Alternate initializer; does nothing.
     */
    public void initialize(com.zenvenix.imp.ObjectManager om, String application, boolean editEnabled, Properties props) {
    }

    /**
     * Get the platform name, which identifies the library to load.
     */
    public static String getPlatform(ObjectManager om) {
        // An explicit com.zenvenix.platform property bypasses os.name detection entirely. Its value
        // must still be one that librariesToLoad recognises.
        String property = om.getProperty("com.zenvenix.platform", null);
        // A non-null property wins even when it names an unknown platform; librariesToLoad then
        // rejects it.
        if (property != null) {
            // A platform was given by property; use it as is.
            return property;
        }

        // The vendor is used only in the unsupported-configuration message.
        String javaVendor = System.getProperty("java.vendor", "");
        String operatingSystem = System.getProperty("os.name", "");

        String platform;

        // Only the Windows check is a case-sensitive prefix match, so "Windows 10" gives
        // "Windows". The other checks are whole-string and ignore case, so "sunos" gives
        // "Solaris".
        if (operatingSystem.startsWith("Windows")) {
            platform = "Windows";
        } else if (operatingSystem.equalsIgnoreCase("Solaris") || operatingSystem.equalsIgnoreCase("SunOS")) {
            platform = "Solaris";
        } else if (operatingSystem.equalsIgnoreCase("Linux")) {
            platform = "Linux";
        } else if (operatingSystem.equalsIgnoreCase("HP-UX")) {
            platform = "HP-UX";
        } else if (operatingSystem.equalsIgnoreCase("AIX")) {
            platform = "AIX";
        } else if (operatingSystem.equalsIgnoreCase("OSF1")
                   || operatingSystem.equalsIgnoreCase("Compaq's Digital UNIX")
                   || operatingSystem.equalsIgnoreCase("Tru64 UNIX")) {
            platform = "Tru64";
        } else if (operatingSystem.equalsIgnoreCase("Irix")) {
            platform = "IRIX64";
        } else {
            // Any other os.name ends here. For example "Mac OS X" throws
            // FatalApplicationException, and no library is loaded.
            throw new FatalApplicationException("Attempt to use the Java interface to ObjectStore "
                                                + "while running a Java runtime supplied by " + javaVendor
                                                + " on operating system " + operatingSystem + ".\n"
                                                + "This configuration is not supported.");
        }

        return platform;
    }

    /**
     * Get the list of libraries to load.
     */
    private static String[] librariesToLoad(ObjectManager om, String jiscName) {
        // Can throw FatalApplicationException from getPlatform before any library is named.
        String platform = getPlatform(om);
        // Platform names are compared ignoring case, so a property value of "linux" is accepted.
        // Each branch replaces a null jiscName with that platform's default before it builds the
        // list.
        if (platform.equalsIgnoreCase("Solaris")) {
            if (jiscName == null) {
                jiscName = "osjisc";
            }
            return new String[] {jiscName, "osdmasp", "osdmajcpp", "osdmajcoll", "osdmaother"};
        } else if (platform.equalsIgnoreCase("Tru64")) {
            if (jiscName == null) {
                jiscName = "osjisc";
            }
            return new String[] {jiscName, "osdmasp", "osdmajcpp", "osdmajcoll"};
        } else if (platform.equalsIgnoreCase("AIX")) {
            if (jiscName == null) {
                jiscName = "osjisc";
            }
            // On AIX, Windows, IRIX64, HP-UX and Linux the list has two entries, and the jisc
            // entry comes second on AIX and Windows.
            return new String[] {"osji", jiscName};
        } else if (platform.equalsIgnoreCase("IRIX64")) {
            if (jiscName == null) {
                jiscName = "osjisc";
            }
            return new String[] {jiscName, "osji"};
        } else if (platform.equalsIgnoreCase("Windows")) {
            if (jiscName == null) {
                jiscName = "o6osjisc_jdk";
            }
            // Windows has its own default jisc name and its own companion library, unlike the Unix
            // branches.
            return new String[] {"o6osji_jdk", jiscName};
        } else if (platform.equalsIgnoreCase("HP-UX")) {
            if (jiscName == null) {
                jiscName = "osjisc";
            }
            return new String[] {jiscName, "osji"};
        } else if (platform.equalsIgnoreCase("Linux")) {
            if (jiscName == null) {
                jiscName = "osjisc";
            }
            // For example, on Linux with no library property the result is {"osjisc", "osji"},
            // loaded in that order.
            return new String[] {jiscName, "osji"};
        } else {
            // This is reachable only when com.zenvenix.platform names a platform outside the list.
            throw new FatalApplicationException("Unrecognized value for the "
                                                + "com.zenvenix.platform property: " + platform);
        }
    }

    /**
     * Receives the thread's native session pointer, or 0 when the thread has no session.
     */
    private native void initializeInternal(String user, String password, String application_name,
					   boolean usingJDK12, String dbname, int mode, boolean editEnabled, long cppSession);

    /**
     * Clean up the server when it shuts down.
     */
    public void serverShutdown(Session session) {
        // Passes the inherited nativeSessionPointer field; the Session argument is not forwarded.
        shutdownInternal(nativeSessionPointer);
    }

    private native void shutdownInternal(long cppSession);


    /**
     * Gets the current thread's C++ Session by looking in the Session table.
     * @return the current thread's cpp session, or 0 if the thread has none.
     */
    private long getThreadCppSession() {
        // Looks up the session bound to the calling thread; a thread with no session gets 0.
        ObjectManager om = (ObjectManager)Session.ofThread(Thread.currentThread());
        if (om != null) {
            Server sv = (Server)om.sv;
            // Reads the pointer from the server that belongs to the thread's session, which may be
            // a different Server instance from this one.
            return sv.nativeSessionPointer;
        } else {
            return 0;
        }
    }

    /**
     * Set various server storage system info.
     */
    public void setStorageSystemInfo(String oid, int version, int pageSize, int rootSize) {
        // The description is the language interface name joined to the oid with " to "; the oid is
        // also passed on by itself.
        om.setStorageSystemInfo(ObjectManager.languageInterfaceName() + " to " + oid, oid,
                                version,
                                pageSize, rootSize);
    }

    /**
     * Construct a database instance of the specific subclass represented by this server.
     */
    public com.zenvenix.imp.Database makeDatabase(int databaseID, String path, int mode, ObjectManager om) {
        // The local database always gets a fixed access mode.
        if (databaseID == -3) {
            mode = 7;
        }
        // The database keeps a reference to this server and to the object manager, so later calls
        // on it can reach this server's native methods.
        return new Database(this, databaseID, path, mode, om);
    }

    /**
     * Construct a transaction instance of the specific subclass represented by
     * this server.
     */
    public com.zenvenix.imp.Transaction makeTransaction(int mode) {
        return new Transaction(this, mode, om);
    }

    /**
     * Construct a generic object of the specific subclass represented by
     * this server.
     */
    public com.zenvenix.imp.GenericObject makeGenericObject() {
        return new GenericObject(om);
    }

    /**
     * Get a type code.
     */
    public int serverGetAVTypeCode(int customerTypeCode) {
        // Forwards unchanged to native code; the same applies to the GTS class name, class
        // addition and database creation methods below.
        return getAVTypeCodeInternal(customerTypeCode);
    }

    private native int getAVTypeCodeInternal(int customerTypeCode);

    /**
     * Get a GTS class name.
     * @return the class name.
     */
    public String serverGetGTSClassName(int afTypeCode) {
        return getGTSClassNameInternal(afTypeCode);
    }

    private native String getGTSClassNameInternal(int afTypeCode);

    /**
     * Add a class to the schema.
     */
    public int serverAddClass(String name) {
        return addClassInternal(name);
    }

    private native int addClassInternal(String name);

    /**
     * Create a database.
     * @return the assigned databaseID.
     */
    public int serverCreateDatabase(String path, int pages, int pageSize) {
        return createDatabaseInternal(path, pages, pageSize);
    }

    private native int createDatabaseInternal(String path, int pages, int pageSize);

    /**
     * Open a database.
     */
    public boolean serverOpenDatabase(String path, int mode, DatabaseIdAndMode info) {
        // Mode 8 skips the inherited checkOpenMode; every other mode passes through that check
        // before the native open.
        if (mode != 8) {
            checkOpenMode(mode);
        }
        // The info holder and the returned flag both come straight from the native open.
        return openDatabaseInternal(path, mode, info);
    }

    private native boolean openDatabaseInternal(String path, int mode, DatabaseIdAndMode info);

    /**
     * Get the database number for a database.
     */
    public int serverGetDatabaseId(String path) {
        return getDatabaseIdInternal(path);
    }

    private native int getDatabaseIdInternal(String path);


    /**
     * Open a database, and upgrade it to the current schema.
     */
    public int serverOpenUpgrade(String path, boolean writeEnabled, int version) {
        // Version 2 is rejected before any native call; the version number is not forwarded to the
        // native upgrade.
        if (version == 2) {
            throw new ObjectStoreException("Upgrade.upgradeDatabaseR6() is a PSE Pro specific utility");
        }
        return openUpgradeInternal(path, writeEnabled);
    }

    private native int openUpgradeInternal(String path, boolean writeEnabled);

    /**
     * Create an empty object in a cluster and return a reference to it.
     */
    public ObjectReference serverCreateEmptyObject(Cluster cluster, Object javaObject, int customerTypeCode,
                                                   int dimension, int extraSpace) {
        // The native call gets both the caller's type code and the schema manager's default code
        // derived from it.
        int demangledTypeCode = om.schemaManager.getDefaultAVTypeCode(customerTypeCode);
        // The native allocation returns only the new object's location; the cluster supplies the
        // database, segment and cluster ids.
        int location = createEmptyObjectInternal(cluster.getJcppDatabaseId(), cluster.getJcppSegmentId(),
                                                 cluster.getJcppClusterId(),
                                                 demangledTypeCode, customerTypeCode, dimension, extraSpace);
        ObjectReference objRef;
        // With no Java object a mutating reference is made; otherwise the reference is created
        // with the given Java object.
        if (javaObject == null) {
            objRef = om.objRefFactory.createMutating(cluster, location, customerTypeCode, dimension);
        } else {
            objRef = om.objRefFactory.create(javaObject, cluster, location, customerTypeCode, dimension);
        }
        return objRef;
    }

    private static native int createEmptyObjectInternal(int databaseID, int segmentNumber, int clusterNumber,
                                                        int demangledTypeCode, int customerTypeCode, int dimension, int extraSpace);

    /**
     * Get a write lock on an object.
     */
    public void serverWriteLock(ObjectReference objRef) {
        // Same decomposition as elsewhere: database, segment and cluster come through ObjRefUtils,
        // and the location comes from the reference.
        writeLockInternal(ObjRefUtils.getDatabaseId(objRef), ObjRefUtils.getSegmentId(objRef),
                          ObjRefUtils.getClusterId(objRef), objRef.getLocation());
    }

    static native public void writeLockInternal(int databaseID, int segmentNumber, int clusterNumber, int objNumber);

    /**
     * Get the path to a database.
     */
    public String serverGetPathname(int databaseID) {
        return getPathnameInternal(databaseID);
    }

    private native String getPathnameInternal(int databaseID);

    /**
     * Get an external form of a reference.
     */
    public byte[] serverGetExtRef(int databaseID, int segmentNumber, int clusterNumber, int objNumber) {
        return getExtRefInternal(databaseID, segmentNumber, clusterNumber, objNumber);
    }

    private native byte[] getExtRefInternal(int databaseID, int segmentNumber, int clusterNumber, int objNumber);

    /**
     * Set an automatic database open mode used when accessing objects
     * inside closed databases.
     */
    public void serverSetAutoOpenMode(int mode) {
        setAutoOpenModeInternal(mode);
    }

    private native void setAutoOpenModeInternal(int mode);

    /**
     * Get the automatic database open mode used when accessing objects
     * inside closed databases.
     */
    public int serverGetAutoOpenMode() {
        return getAutoOpenModeInternal();
    }

    private native int getAutoOpenModeInternal();

    /**
     * Acquire a lock.
     */
    public void serverAcquireLock(ObjectReference objRef, int mode, int maxWait) {
        // Database id -3 is refused here with the transient C++ object message, before any native
        // call.
        if (ObjRefUtils.getDatabaseId(objRef) == -3) {
            throw new ObjectException("Attempt to acquire a lock on a transient C++ object.");
        }

        // The native side returns a LockTimeoutException instead of throwing it; this method does
        // the throwing.
        LockTimeoutException e = acquireLockInternal(
                                                     ObjRefUtils.getDatabaseId(objRef), ObjRefUtils.getSegmentId(objRef),
                                                     ObjRefUtils.getClusterId(objRef), objRef.getLocation(),
                                                     objRef.getAFTypeCode(), objRef.getArrayElementCount(),
                                                     mode, maxWait);
        // A null result means the lock was granted within maxWait.
        if (e != null) {
            throw e;
        }
    }

    private static native LockTimeoutException acquireLockInternal(int databaseID, int segmentNumber, int clusterNumber, int objNumber,
                                                                   int typeCode, int elementCount, int mode, int maxWait);

    /**
     *  Convert a portable ID into a version specific code.
     */
    public int[] serverGetMappingTable(int portableID) {
        // The native side builds the returned table; no copy is made here.
        return getMappingTableInternal(portableID);
    }

    /**
     *  Convert a portable ID into a version specific code.
     */
    public int[] serverGetRefMappingTable(int portableID) {
        return getRefMappingTableInternal(portableID);
    }

    private native int[] getMappingTableInternal(int portableID);

    private native int[] getRefMappingTableInternal(int portableID);

    /**
     * Validate an ObjectReference.  If <code>locationOnly</code>
     * is <code>true</code>, then we just check the location field,
     * otherwise we check all fields.  If client code has
     * already checked some fields, passing <code>locationOnly</code> as true
     * can save some overhead.
     */
    protected void validate(ObjectReference objRef, boolean locationOnly)  {
        // With locationOnly true, a location of -1 counts as null and returns without a native
        // call. Otherwise the full null test from ObjRefUtils decides.
        if (locationOnly) {
            if (objRef.getLocation() == -1) {
                return;
            }
        } else {
            // Nulls are valid no matter what
            if (ObjRefUtils.isNull(objRef)) {
                return;
            }
        }

        // Only DatabaseNotOpenException is caught. Any other failure from the first native
        // validation reaches the caller unchanged.
        try {
            validateInternal(ObjRefUtils.getDatabaseId(objRef), ObjRefUtils.getSegmentId(objRef),
                             ObjRefUtils.getClusterId(objRef), objRef.getLocation(),
                             objRef.getAFTypeCode(), objRef.getArrayElementCount(), locationOnly);
        } catch (DatabaseNotOpenException e) {
            // Attempt to auto-open the database

            com.zenvenix.Database database = getDatabase(ObjRefUtils.getDatabaseId(objRef));

            // Uses the static global auto-open mode, not serverGetAutoOpenMode.
            int mode = ObjectStore.getAutoOpenMode();

            // A mode of 99 turns the closed database into ObjectNotFoundException with its path,
            // and no open is attempted.
            if (mode == 99) {
                throw new ObjectNotFoundException("the database \""
                                                  + database.getPath()
                                                  + "\" which contains the object"
                                                  + " was closed and auto-opens "
                                                  + "were disabled.");
            } else {

                // After a successful open the validation runs once more outside any handler, so a
                // second failure, including another DatabaseNotOpenException, propagates as is.
                try {
                    // A missing database becomes ObjectNotFoundException. Other failures of open
                    // propagate unchanged.
                    database.open(mode);
                } catch (DatabaseNotFoundException e2) {
                    throw new ObjectNotFoundException("the database \""
                                                      + database.getPath() + "\" which contains the object"
                                                      + " " + "was not found.");
                }

                // Now that the database is open, we can do the validation
                validateInternal(ObjRefUtils.getDatabaseId(objRef), ObjRefUtils.getSegmentId(objRef),
                                 ObjRefUtils.getClusterId(objRef), objRef.getLocation(),
                                 objRef.getAFTypeCode(), objRef.getArrayElementCount(), locationOnly);
            }
        }
    }

    /**
     * Shares validate's auto-open policy but reports differently: mode 99 throws
     * DatabaseNotOpenException, and a DatabaseNotFoundException from open is not wrapped.
     */
    void autoOpenDatabase(int databaseID) {
        com.zenvenix.Database database = getDatabase(databaseID);

        int mode = ObjectStore.getAutoOpenMode();

        if (mode == 99) {
            throw new DatabaseNotOpenException("Database "
                                               + "\""
                                               + database.getPath()
                                               + "\""
                                               + " was closed "
                                               + "and auto-opens are disabled.");
        } else {
            database.open(mode);
        }
    }

    private static native void validateInternal(int databaseID, int segmentNumber, int clusterNumber, int objNumber,
                                                int typeCode, int elementCount, boolean locationOnly);


    /**
     * Validate an ObjRef, and auto-open the database if we can.
     */
    protected void validateFullLazyRef(ObjectReference objRef, int referenceNumber) {
        // At most two passes. A DatabaseNotOpenException on the first pass leads to an auto-open
        // and a second pass; on the second pass it is rethrown.
        for (int attempts = 0; attempts < 2; ++attempts) {
            try {
                validateFullLazyRefInternal(ObjRefUtils.getDatabaseId(objRef), ObjRefUtils.getSegmentId(objRef),
                                            ObjRefUtils.getClusterId(objRef), objRef.getLocation(), referenceNumber);
            } catch (DatabaseNotOpenException e) {
                if (attempts > 0) {
                    throw e;
                }
                // Attempt to auto-open the database

                com.zenvenix.Database database = getDatabase(ObjRefUtils.getDatabaseId(objRef));

                // Mode 99 and a missing database are both reported as ObjectNotFoundException, the
                // same way as in validate.
                int mode = ObjectStore.getAutoOpenMode();

                if (mode == 99) {
                    throw new ObjectNotFoundException("the database \""
                                                      + database.getPath()
                                                      + "\" which contains the object"
                                                      + " was closed and auto-opens "
                                                      + "were disabled.");
                } else {

                    try {
                        database.open(mode);
                    } catch (DatabaseNotFoundException e2) {
                        throw new ObjectNotFoundException("the database \""
                                                          + database.getPath() + "\" which contains the object"
                                                          + " " + "was not found.");
                    }
                }
            }
        }
    }

    private static native void validateFullLazyRefInternal(int databaseID, int segmentNumber, int clusterNumber,
                                                           int objNumber, int referenceNumber);

    /**
     * Elaborate a local lazy reference.
     */
    public void elaborateLocalLazyReference(MutatingObjRef objRef, boolean forRead) {

        // The type code and the mutating reference go to native code, together with the
        // reference's own coordinates; forRead is passed on unchanged.
        elaborateLocalLazyReferenceInternal(ObjRefUtils.getDatabaseId(objRef), ObjRefUtils.getSegmentId(objRef),
                                            ObjRefUtils.getClusterId(objRef), objRef.getLocation(),
                                            objRef.getAFTypeCode(),
                                            objRef, forRead);

    }

    private static native void elaborateLocalLazyReferenceInternal(int databaseID, int segmentNumber, int clusterNumber, int objNumber,
                                                                   int typeCode, MutatingObjRef objRef, boolean forRead);

    /**
     * Is full lazy reference support available?
     */
    public boolean supportsFullLazyReferences() {
        // Fixed answer: this server always reports full lazy reference support, which the
        // lazy-reference methods below provide.
        return true;
    }

    /**
     * Get an elaborated form of a reference.
     */
    public void getFullLazyReference(ObjectReference objRef, int referenceNumber, boolean forRead, boolean forWrite, MutatingObjRef destRef) {
        // The source reference must have a placement; getJcppClusterId is called on it without a
        // null check.
        IPlacement placement = (IPlacement)objRef.getPlacement();
        int clusterNumber = placement.getJcppClusterId();
        // A cluster id of -2 is passed to native code as -4. The same rewrite is applied to every
        // placement in the lazy-reference methods.
        if (clusterNumber == -2) {
            clusterNumber = -4;
        }
        // The native call writes six ints into the shared results buffer, which is read right
        // after.
        getFullLazyReferenceInternal(placement.getJcppDatabaseId(), placement.getJcppSegmentId(), clusterNumber,
                                     objRef.getLocation(),
                                     referenceNumber,
                                     forRead, forWrite, results);

        // Slots 0 to 5 are passed in order as setAttributes' six arguments.
        destRef.setAttributes(results[0], results[1], results[2], results[3], results[4], results[5]);
    }

    private static native void getFullLazyReferenceInternal(int databaseID, int segmentNumber, int clusterNumber, int objNumber, int referenceNumber,
                                                            boolean forRead, boolean forWrite, int[] result);

    /**
     * Set a lazy reference.
     */
    public void setFullLazyReference(ObjectReference destRef, int referenceNumber, ObjectReference newValueRef) {
        // The destination must have a placement. Only newValueRef may lack one.
        IPlacement placement = (IPlacement)destRef.getPlacement();
        int clusterNumber = placement.getJcppClusterId();
        if (clusterNumber == -2) {
            clusterNumber = -4;
        }

        // A null newValueRef has no placement; placeholder ids are passed then.

        IPlacement placement2 = (IPlacement)newValueRef.getPlacement();
        int clusterNumber2;
        // Without a placement the native call gets database -1, segment 0 and cluster 0, while the
        // location, type code and element count are still read from newValueRef.
        if (placement2 == null) {
            clusterNumber2 = 0;
        } else {
            clusterNumber2 = placement2.getJcppClusterId();
            if (clusterNumber2 == -2) {
                clusterNumber2 = -4;
            }
        }

        // The destination coordinates come first, then the reference slot number, then the new
        // value's coordinates and its type and element count.
        setFullLazyReferenceInternal(placement.getJcppDatabaseId(), placement.getJcppSegmentId(), clusterNumber,
                                     destRef.getLocation(),
                                     referenceNumber,
                                     ((placement2 == null) ? -1 : placement2.getJcppDatabaseId()),
                                     ((placement2 == null) ? 0 : placement2.getJcppSegmentId()),
                                     clusterNumber2,
                                     newValueRef.getLocation(),
                                     newValueRef.getAFTypeCode(), newValueRef.getArrayElementCount());
    }

    private static native void setFullLazyReferenceInternal(int destDatabaseID, int destSegmentNumber, int destClusterNumber, int destObjNumber,
                                                            int referenceNumber,
                                                            int srcDatabaseID, int srcSegmentNumber, int srcClusterNumber, int srcObjNumber,
                                                            int srcTypeCode, int srcElements);

    /**
     * Copy lazy refs.
     */
    public void copyFullLazyReferences(ObjectReference srcRef, int srcRefNumber,
                                       ObjectReference destRef, int destRefNumber, int refCount) {
        // Both source and destination must have placements here, unlike the set and compare
        // methods, which accept a reference with no placement.
        IPlacement placement = (IPlacement)srcRef.getPlacement();
        int clusterNumber = placement.getJcppClusterId();
        if (clusterNumber == -2) {
            clusterNumber = -4;
        }

        // This ref must be non-null.
        IPlacement placement2 = (IPlacement)destRef.getPlacement();
        int clusterNumber2 = placement2.getJcppClusterId();
        if (clusterNumber2 == -2) {
            clusterNumber2 = -4;
        }
        // Source and destination each get the -2 to -4 cluster rewrite before their coordinates
        // are passed with the slot numbers and refCount.
        copyFullLazyReferencesInternal(placement.getJcppDatabaseId(), placement.getJcppSegmentId(), clusterNumber,
                                       srcRef.getLocation(),
                                       srcRefNumber,
                                       placement2.getJcppDatabaseId(),
                                       placement2.getJcppSegmentId(),
                                       clusterNumber2,
                                       destRef.getLocation(),
                                       destRefNumber,
                                       refCount);
    }

    private static native void copyFullLazyReferencesInternal(int srcDatabaseID, int srcSegmentNumber, int srcClusterNumber, int srcObjNumber,
                                                              int srcRefNumber,
                                                              int destDatabaseID, int destSegmentNumber, int destClusterNumber, int destObjNumber,
                                                              int destRefNumber, int refCount);

    /**
     * Compare lazy refs.
     */
    public boolean compareFullLazyReference(ObjectReference objRef, int refNum, ObjectReference objRef2) {
        // The reference holding the lazy slot must have a placement; objRef2 may lack one.
        IPlacement placement = (IPlacement)objRef.getPlacement();
        int clusterNumber = placement.getJcppClusterId();
        if (clusterNumber == -2) {
            clusterNumber = -4;
        }

        // A null objRef2 has no placement; placeholder ids are passed then.

        IPlacement placement2 = (IPlacement)objRef2.getPlacement();
        int clusterNumber2;
        // The same placeholders as in setFullLazyReference are used: database -1, segment 0 and
        // cluster 0.
        if (placement2 == null) {
            clusterNumber2 = 0;
        } else {
            clusterNumber2 = placement2.getJcppClusterId();
            if (clusterNumber2 == -2) {
                clusterNumber2 = -4;
            }
        }
        // The boolean result comes straight from the native comparison.
        return compareFullLazyReferenceInternal(placement.getJcppDatabaseId(), placement.getJcppSegmentId(), clusterNumber,
                                                objRef.getLocation(),
                                                refNum,
                                                ((placement2 == null) ? -1 : placement2.getJcppDatabaseId()),
                                                ((placement2 == null) ? 0 : placement2.getJcppSegmentId()),
                                                clusterNumber2,
                                                objRef2.getLocation(),
                                                objRef2.getAFTypeCode(), objRef2.getArrayElementCount()
                                                );
    }

    private static native boolean compareFullLazyReferenceInternal(int srcDatabaseID, int srcSegmentNumber, int srcClusterNumber, int srcObjNumber, int refNum,
                                                                   int destDatabaseID, int destSegmentNumber, int destClusterNumber, int destObjNumber,
                                                                   int destTypeCode, int destElements);

    /**
     * Null lazy refs.
     */
    public void nullFullLazyReferences(ObjectReference objRef, int refNum, int refCount) {
        // Only one placement is needed; the native side gets the starting slot refNum and the
        // count refCount.
        IPlacement placement = (IPlacement)objRef.getPlacement();
        int clusterNumber = placement.getJcppClusterId();
        if (clusterNumber == -2) {
            clusterNumber = -4;
        }
        nullFullLazyReferencesInternal(placement.getJcppDatabaseId(), placement.getJcppSegmentId(), clusterNumber,
                                       objRef.getLocation(),
                                       refNum,
                                       refCount);
    }

    private static native void nullFullLazyReferencesInternal(int destDatabaseID, int destSegmentNumber, int destClusterNumber, int destObjNumber,
                                                              int refNum,
                                                              int refCount);

    /**
     * Do we have to leave lazy reference barriers down across transactions?
     */
    public boolean leaveBarriersDownAcrossTransactions() {
        // Fixed answer for this server: lazy reference barriers are not kept down across
        // transactions.
        return false;
    }

    /**
     * Is an object valid?
     */
    public boolean objectValid(ObjectReference objRef) {
        return false;
    }

    /**
     * We do support object caching.
     */
    public boolean supportsObjectCaching() {
        // Both this method and checkCachedObjectsValid report support as fixed true answers.
        return true;
    }

    /**
     * Should we check cached objects?  (Does the server allow us to detect
     * when an object is not valid)
     */
    public boolean checkCachedObjectsValid() {
        return true;
    }

    /**
     * The last transaction we checked.
     */
    long lastTransaction = -1;

    /**
     * Page geometry used to reuse the last validity check.
     */
    static final int PAGE_SIZE = 4096;
    /**
     * Clears the low 12 bits. For example, 5000 & PAGE_MASK and 6000 & PAGE_MASK both give 4096,
     * so the two locations share a page, while 8200 gives 8192.
     */
    static final int PAGE_MASK = ~(PAGE_SIZE - 1);
    /**
     * Keeps the offset within a page. For example, 4090 & PAGE_OFFSET_MASK gives 4090, and 8200
     * gives 8.
     */
    static final int PAGE_OFFSET_MASK = PAGE_SIZE - 1;
    /**
     * Result of the last native check whose answer may be reused by the page shortcut.
     */
    boolean lastResult;

    /**
     * Compares the new coordinates with the stored ones, then always overwrites the stored ones,
     * so each call both tests and records.
     */
    private boolean samePageAsLastCheck(int dbId, int segId, int clustId, int loc, long transactionNumber) {
        // The page, cluster, segment, database and transaction must all match. Because
        // lastTransaction starts at -1, the first call matches only if transactionNumber is -1.
        boolean answer = ((loc & PAGE_MASK) == (lastLoc & PAGE_MASK))
            && clustId == lastClustId
            && segId == lastSegId
            && dbId == lastDbId
            && transactionNumber == lastTransaction;
        lastLoc = loc;
        lastClustId = clustId;
        lastSegId = segId;
        lastDbId = dbId;
        lastTransaction = transactionNumber;
        return answer;
    }

    /**
     * Reuses lastResult only for a non-array, non-exported object on the same page as the last
     * recorded check within the same transaction. Every other case goes to the native check.
     */
    public boolean checkCachedObjectValid(ObjectReference objRef, long transactionNumber) {
        IPlacement placement = (IPlacement)objRef.getPlacement();
        int dbId = placement.getJcppDatabaseId();
        int segId = placement.getJcppSegmentId();
        int clustId = placement.getJcppClusterId();
        int loc = objRef.getLocation();

        // Objects on the same page as the last one checked reuse its result.
        boolean sameAsLast = false;
        // Room kept at the page end: an object whose offset plus 8 reaches the page size is always
        // checked in full.
        final int flagsWordSize = 8;
        // For example, at offset 4088, 4088 + 8 = 4096 >= 4096, so sameAsLast becomes true. At
        // offset 4087 the sum is 4095, so the shortcut may still apply.
        if (ObjRefUtils.isExportedForm(objRef)
            ||( (loc & PAGE_OFFSET_MASK) + flagsWordSize) >= PAGE_SIZE) {

            // Exported refs and objects near the page end always get a full check
            sameAsLast = true;
        }

        // When sameAsLast is true, short-circuit evaluation skips samePageAsLastCheck, so the
        // last* fields stay untouched. An array still updates them, because the page test runs
        // before the isArray test.
        if (sameAsLast == false
            && (samePageAsLastCheck(dbId, segId, clustId, loc, transactionNumber))
            && !ObjRefUtils.isArray(objRef)) {
            return lastResult;
        }

        // The 64-bit transaction number is split into two ints. For example, 0x100000005 gives
        // high 1 and low 5.
        boolean result = checkCachedObjectValidInternal(dbId, segId, clustId, loc,
            (int) (transactionNumber >>> 32),
            (int) transactionNumber);
        // Forced full checks leave lastResult alone, so it still matches the last* fields recorded
        // by samePageAsLastCheck.
        if (sameAsLast == false) {
            // Only remember results that the page check may reuse.
            lastResult = result;
        }
        return result;
    }

    private static native boolean checkCachedObjectValidInternal(int dbId, int segId, int clustId, int loc, int transactionNumberHigh, int transactionNumberLow);

    /**
     * Perform a schema evolution update.
     */
    public void serverEvolveSchema(String description, String schemaFile) {
        // Both strings go to native code unchanged.
        serverEvolveSchemaInternal(description, schemaFile);
    }

    private static native void serverEvolveSchemaInternal(String description, String schemaFile);

    /**
     * Create a set of instances.
     */
    public Set serverCreateSet(com.zenvenix.odmg.Database db) {
        // Each create method returns a new collection object bound to the given database; no
        // native call is made.
        return new SetOfObject(db);
    }

    /**
     * Create a list of instances.
     */
    public List serverCreateList(com.zenvenix.odmg.Database db) {
        return new ListOfObject(db);
    }

    /**
     * Create a bag of instances.
     */
    public Bag serverCreateBag(com.zenvenix.odmg.Database db) {
        return new BagOfObject(db);
    }

    /**
     * Create a varray of instances.
     */
    public VArray serverCreateVArray(com.zenvenix.odmg.Database db) {
        return new VArrayOfObject(db);
    }

    /**
     * Get a transaction priority.
     */
    protected int serverGetTransactionPriority() {
        // Priority get and set go straight to native code.
        return getTransactionPriorityInternal();
    }

    private native int getTransactionPriorityInternal();


    /**
     * Set a transaction priority.
     */
    protected void serverSetTransactionPriority(int priority) {
        setTransactionPriorityInternal(priority);
    }

    private native void setTransactionPriorityInternal(int priority);

    /**
     * Become.
     */
    public void serverInstanceBecome(ObjectReference obj, ObjectReference victim) {
        // This method and the next three always throw ObjectStoreException and leave all state
        // unchanged.
        throw new ObjectStoreException("Cannot call ObjectStore._instanceBecome() from OSJI");
    }

    /**
     * Become as a group.
     */
    public void serverClassBecome(Hashtable becomeTable) {
        throw new ObjectStoreException("Cannot call ObjectStore._classBecome() from OSJI");
    }

    /**
     * Rename a class.
     */
    public void serverRenameClass(String oldClass, String newClass) {
        throw new ObjectStoreException("Cannot call ObjectStore._renameClass() from OSJI");
    }

    /**
     * Delete a class.
     */
    public void serverDeleteClass(String className) {
        throw new ObjectStoreException("Cannot call ObjectStore._deleteClass() from OSJI");
    }

    /**
     * Get server counters.
     */
    protected void serverGetCounters(Properties properties, boolean reset) {
        // A fresh holder is filled by native code, and then its values are added to the caller's
        // properties.
        CountersReturnValue val = new CountersReturnValue();
        // The reset flag goes to native code unchanged.
        getCountersInternal(val, reset);
        val.addToProperties(properties);
    }

    private native void getCountersInternal(CountersReturnValue val, boolean reset);

    /**
     * Throw the given Throwable.
     */
    public static void doThrow(Throwable t) throws Throwable {
        // Rethrows t unchanged. Because it declares Throwable, it can raise checked exceptions
        // from a method with no specific throws list.
        throw t;
    }

    /**
     * Make an array of LockTimeoutBlocker.
     */
    public static LockTimeoutBlocker[] createLockTimeoutBlockerArray(int size) {
        // The returned array has only null elements. A negative size throws
        // NegativeArraySizeException, and the same holds for allocateStringArray.
        return new LockTimeoutBlocker[size];
    }

    /**
     * Make an array of strings.
     */
    public static String [] allocateStringArray(int size) {
        return new String [size];
    }

    /**
     * Get null.
     */
    public static Object getNull() {
        // Always returns null.
        return null;
    }

    /**
     * Join the session.
     */
    public void join() {
        // With no native session, the pointer is 0 and the native join is skipped.
        if (nativeSessionPointer != 0) {
            joinInternal(nativeSessionPointer);
        }
    }

    private native void joinInternal(long sessionPtr);

    /**
     * Leave the session.
     */
    public void leave() {
        // Unlike join, leave calls native code without checking the session pointer.
        leaveInternal();
    }

    private native void leaveInternal();

    /**
     * Get the cache size.
     */
    public int getCacheSize() {
        // The cache size and the lock timeout get and set below forward straight to native code.
        return getCacheSizeInternal();
    }

    private native int getCacheSizeInternal();

    /*
     * Set the lock timeout.
     */
    public void setLockTimeout(int timeout) {
        setLockTimeoutInternal(timeout);
    }

    private native void setLockTimeoutInternal(int timeout);

    /*
     * Get the lock timeout.
     */
    public int getLockTimeout() {
        return getLockTimeoutInternal();
    }

    private native int getLockTimeoutInternal();

    /**
     * Reports the native page size. The fixed PAGE_SIZE used by checkCachedObjectValid is 4096 and
     * is not read from this method.
     */
    public int getPageSize() {
        return getPageSizeInternal();
    }

    private native int getPageSizeInternal();
}
