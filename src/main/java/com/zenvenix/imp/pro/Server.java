/*
 * Implements the storage server for one open database with a single segment and cluster.
 * `initialize` must run first: it builds the `SchemaManager` and the object-access format, picks
 * and initializes the `ObjectTable`, and reads the caching properties. Object creation, lookup,
 * validation, locking and "become" operations then go through `currentDatabase`'s access checks
 * and the object table. `serverShutdown` closes the table and clears state. A static flag lets
 * only one non-batch instance hold the server at a time. Full lazy references, object caching and
 * several other features are reported unsupported, and every `IOException` is turned into an
 * `AbortException` by `IOFailure`.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.imp.Version;
import com.zenvenix.odmg.pro.BagOfObject;
import com.zenvenix.odmg.pro.ListOfObject;
import com.zenvenix.odmg.pro.SetOfObject;
import com.zenvenix.odmg.pro.VArrayOfObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Properties;

/**
 *  PSE Pro implementation of a ObjectStore server
 */

public final class Server extends com.zenvenix.imp.Server {

  Hashtable databasesByName = new Hashtable();
  /**
   * The single open database; `serverWriteLock`, `serverGetPathname`, `serverAcquireLock` and the
   * become/class methods dereference it directly, so they require a database to be open.
   */
  Database currentDatabase= null;
  int nextDatabaseId = 1;
  /**
   * Returned and replaced as-is by `serverGetAutoOpenMode` and `serverSetAutoOpenMode`; starts as
   * `UPDATE`.
   */
  int autoOpenMode = ObjectStore.UPDATE;
  /**
   * Created in `initialize` and set back to null by `serverShutdown`; most object operations
   * assume it is non-null.
   */
  public ObjectTable objectTable;

  SchemaManager schemaManager;
  /**
   * Static, so it is shared by every `Server` in the class loader; set by a non-batch `initialize`
   * and cleared only by the instance whose `isPSE` is true.
   */
  private static boolean oneExists = false;
  private boolean isPSE = false;

  private boolean disableCrossTransactionCaching = true;
  // disableCrossTransactionCaching is a flag that can be set with 
  // an ODI property; when it is false, barriers are allowed to stay
  // down across transactions.

  // no public constructor

  public void serverShutdown(com.zenvenix.Session session) {
    // Only the instance that claimed the single-instance slot releases it, so a batch-mode server
    // shutting down leaves another instance's claim in place.
    if (oneExists && isPSE) oneExists = false;
    // close any databases that are still open:
    try {
      // The null check lets a second shutdown, or a shutdown before `initialize`, skip closing.
      if (objectTable!=null) objectTable.closeDatabase(session);
    } catch (IOException e) {IOFailure(e);}
    // forget all named databases, so this server can be "reused":
    databasesByName.clear();
    objectTable = null;
  }

  public com.zenvenix.imp.Database makeDatabase(int databaseId, String path,
                                           int mode, ObjectManager om) {
    return Database.get(this, databaseId, path, mode, om);
  }

  public com.zenvenix.imp.Transaction makeTransaction(int tType) {
    return new Transaction(this, tType, om);
  }

  public com.zenvenix.imp.GenericObject makeGenericObject() {
    return new GenericObject(om);
  }

  public int serverCreateDatabase(String path, int mode, int flags) {
    return Database.serverCreateDatabase(this, path, mode, om);
  }

  public boolean serverOpenDatabase(String path, int mode,
                                    DatabaseIdAndMode idAndMode) {
    return Database.serverOpenDatabaseByName(this, path, mode, om, idAndMode);
  }

  public int serverGetDatabaseId(String path) {
    try {
      // Tries an exact string match first, then canonical paths, so "db/a.odb" and "./db/a.odb"
      // both find the open database; if canonicalizing throws, the database counts as not open and
      // the exception below is thrown.
      if (currentDatabase!=null &&
          (path.equals(currentDatabase.getPath()) ||
           new File(currentDatabase.getPath()).getCanonicalPath().equals(new File(path).getCanonicalPath())))
        return currentDatabase.getDatabaseId();
    } catch (IOException e) {
      // treated as not open
    }
    throw new DatabaseNotOpenException("The database "+path+" is not open.");
  }

  public int serverOpenUpgrade(String path, boolean readOnly, int mode) {
    return Database.openDatabaseForUpgrade(this, path, om, mode);
  }

  public ObjectReference serverCreateEmptyObject(com.zenvenix.imp.Cluster cluster,
                                                 Object theObject,
                                                 int shortTypeCode,
                                                 int versionNumber,
                                                 int sizeHint) {
    ObjectReference result;
    // The byte size comes from the schema for this type code and version, and is passed to the
    // allocator along with the caller's size hint.
    int requestedSize = schemaManager.linearRepSize(shortTypeCode,
                                                    versionNumber);
    // `IOFailure` always throws, so this initial 0 never reaches the reference built below.
    int afResult = 0; //meaningless assignment
    try {
      afResult = objectTable.allocateObject(requestedSize,
                                            shortTypeCode,
                                            sizeHint);}
    catch (IOException e) {IOFailure(e);}
    // With no Java object, a mutating reference carries only cluster, location and type; otherwise
    // the reference is created bound to `theObject`.
    if (theObject==null)
      result = om.objRefFactory.createMutating(cluster, afResult,
                                              shortTypeCode, versionNumber);
      else
    result = om.objRefFactory.create(theObject, cluster, afResult,
				     shortTypeCode, versionNumber);
    return result;
 }

  public void serverWriteLock(ObjectReference ref) {
    currentDatabase.assureUpdate("write lock an object");
  }

  public int serverGetStorageOffset(ObjectReference ref) {
    return objectTable.getStorageOffset(ref.getLocation());
  }

  public byte[] serverGetExtRef(int theDatabase,
				int segment,
				int cluster,
				int afLocation) {
    // The `theDatabase` argument is not consulted; the reference is always resolved against the
    // current database's one cluster, and only segment 0 and cluster 0 are accepted.
    if (currentDatabase==null) {
      throw new DatabaseNotOpenException("Attempt to acquire a lock on a segment when database is not open.");
    }
    if (segment != Segment.THE_SEGMENT_ID) {
      throw new ObjectNotFoundException("The segment id "+segment+" is illegal.");
    }
    if (cluster != 0) {
      throw new ObjectNotFoundException("The cluster id "+cluster+" is illegal.");
    }
    currentDatabase.assureRead("get an external reference");
    // prepare the result object reference
    byte[] result = new byte[om.objectAccess.referenceSize];
    try {
      ObjectReference objref =
	objectTable.getObjRef(afLocation,
			     currentDatabase.theSegment.theCluster,
			     om.objRefFactory.createMutating());
      // put the object reference into the byte array.
      om.objectAccess.encodeObjRef(result, 0, objref);
    }
    catch (IOException e) {IOFailure(e);}
    return result;
  }

  public String serverGetPathname(int databaseid) {
    // Only the current database's id is known here; any other id ends in `FatalInternalException`.
    if (databaseid == currentDatabase.getDatabaseId())
      return currentDatabase.getPath();
    else throw new FatalInternalException("Getting a pathname for a closed database ID.");
  }

  public int serverGetAutoOpenMode() {
    return autoOpenMode;
  }

  public void serverSetAutoOpenMode(int mode) {
    autoOpenMode = mode;
  }

  public void serverAcquireLock(ObjectReference ref, 
			       int lockType,
			       int lockBehavior) {
    /* We force the object to be read or written, which effectively
    performs the needed lock acquisition. At the same time, checking
    once that the object is live..*/
    if (lockType==ObjectStore.UPDATE)
      currentDatabase.assureUpdate("acquire an update lock on an object");
    else
      currentDatabase.assureRead("acquire a lock on an object");
    // After the read or update access check, confirms the referenced location still holds a live
    // object.
    objectTable.checkLive(ref.getLocation());
  }

  public void initialize(ObjectManager om, String ladsiName,
			 boolean inMSBatch,
			 Properties properties) {
    // Batch mode skips the one-instance rule and leaves `isPSE` false, so its shutdown never
    // clears `oneExists`.
    if (!inMSBatch) {
      if (oneExists)
	throw new FatalApplicationException("PSE allows only one object manager at a time");
      oneExists = true;
      isPSE = true;
    }
    this.om = om;
    // Order matters: the schema manager and access format are registered with the object manager
    // before the object table exists, and the format only gets the table after `objectTable.init`.
    schemaManager = new SchemaManager(this);
    // we current hardcode to use the 8-byte implementation:
    ObjectAccess8ByteObjRefFormat af = new ObjectAccess8ByteObjRefFormat(this);
    om.setSMandOA(schemaManager, af);
    // check that this server matches the version of the base server classes:
    int serverMajorVersion = 3;
    // The server's own major version (3) must equal the base classes' version, or initialization
    // stops before any table is created.
    if (serverMajorVersion !=
	com.zenvenix.imp.Server.currentMajorVersion()) {
      String implName = inMSBatch ? "PSE Pro" : "PSE";
      throw new FatalApplicationException
	("Attempt to use the incorrect version of the "+implName+" classes.  "+
	 "Maybe there are inconsistent versions of the OSJI and "+implName+" zip files in your CLASSPATH?  "+
	 "The "+implName+" server class version was "+serverMajorVersion+
	 " and the base server class version was "+
	 com.zenvenix.imp.Server.currentMajorVersion()+
	 ".");
    }
    try {
      // The table class is loaded by name, the recovery variant in batch mode and the plain one
      // otherwise, and built through its no-argument constructor; each reflection failure becomes
      // a `FatalInternalException`.
      objectTable =
        (ObjectTable) (Utilities.findClass(
          inMSBatch ? "com.zenvenix.imp.pro.ObjectTableWithRecovery" : "com.zenvenix.imp.pro.ObjectTable"
        ).newInstance());
    } catch (ClassNotFoundException e) {
      throw new FatalInternalException("Couldn't create ObjectTable instance: " + e);
    } catch (InstantiationException e) {
      throw new FatalInternalException("Couldn't create ObjectTable instance: " + e);
    } catch (IllegalAccessException e) {
      throw new FatalInternalException("Couldn't create ObjectTable instance: " + e);
    }
    objectTable.init(schemaManager, af, properties);
    // af.setObjectTable() can only be done once the object table exists.
    af.setObjectTable(objectTable);
    // now set the properties about which DI we are:
    String productString =
      "ObjectStore "+(inMSBatch ? "PSE Pro" : "PSE" )+
      " for Java "+
      (Version.name)+" ("+Version.build+")";
    om.setStorageSystemInfo(productString,
			    productString,
			    6,
			    1, 0);
    properties.put("com.zenvenix.product", inMSBatch ? "PSEPro" : "PSE");
    // Defaults to "true" and is written back into the properties so the effective value is
    // visible; `Boolean.valueOf` yields true only for "true" in any case, so a value like "yes"
    // turns cross-transaction caching on.
    String disableXTC =
	om.getProperty("com.zenvenix.disableCrossTransactionCaching","true");
    properties.put("com.zenvenix.disableCrossTransactionCaching",disableXTC);
    disableCrossTransactionCaching = Boolean.valueOf(disableXTC).booleanValue();
    // Copies the object manager's setting, default "true", into the properties; this server does
    // not read it back.
    properties.put("com.zenvenix.useImmediateStrings", om.getProperty("com.zenvenix.useImmediateStrings", "true"));
  }

  /**
   * The networked overload does nothing here; only the other `initialize` sets up this server.
   */
  public void initialize(ObjectManager om, String ladsiName,
			 String serverNetAddr, int serverPort,
			 boolean inMSBatch,
			 Properties properties) {
  }

  protected void validate(ObjectReference obRef, boolean checkTypeNow) {
    // A null reference is accepted without touching the object table.
    if (ObjRefUtils.isNull(obRef)) return;
    try {
      objectTable.validate(obRef.getLocation(), obRef.getAFTypeCode());
    }
    catch (IOException e) {IOFailure(e);}
  }

  protected void validateFullLazyRef(ObjectReference obRef, int refSlot) {
    throw new FatalInternalException("This server does not support com.zenvenix.imp.Server.validateFullLazyRef().");
  }

  public void elaborateLocalLazyReference(MutatingObjRef ref, boolean allowStrings) {
    try {
      // Fills the given reference in place from its own location and place, reusing it as the
      // output object.
      objectTable.getObjRef(ref.location, ref.place, ref);
    } catch (IOException e) {
      IOFailure(e);
    }
  }

  public boolean supportsFullLazyReferences() {
    return false;
  }

  public void getFullLazyReference(ObjectReference cluster, int refSlot,
				   boolean allowStrings, boolean isResolved,
				   MutatingObjRef result) {
    throw new FatalInternalException("This server does not support com.zenvenix.imp.Server.getFullLazyReference.");
  }

  public void setFullLazyReference(ObjectReference container, int refSlot,
				   ObjectReference ref) {
    throw new FatalInternalException("This server does not support com.zenvenix.imp.Server.setFullLazyReference().");
  }

  public void copyFullLazyReferences(ObjectReference fromContainer, int fromSlot,
				     ObjectReference toContainer, int toSlot,
				     int length) {
    throw new FatalInternalException("This server does not support com.zenvenix.imp.Server.copyFullLazyReferences().");
  }


  public boolean compareFullLazyReference(ObjectReference container,
						int refSlot,
						ObjectReference ref) {
    throw new FatalInternalException("This server does not support com.zenvenix.imp.Server.compareFullLazyReference().");
  }

  public void nullFullLazyReferences(ObjectReference fromObject, int refSlot, int length) {
    throw new FatalInternalException("This server does not support com.zenvenix.Server.nullFullLazyReferences().");
  }

  // Converts an IOException into an AbortException whose message
  // contains the original stack trace.
  void IOFailure(IOException e) {
    // Captures the original stack trace as text so it survives inside the message of the
    // `AbortException` thrown below.
    ByteArrayOutputStream outForException = new ByteArrayOutputStream();
    PrintWriter pwForException = new PrintWriter(outForException);
    e.printStackTrace(pwForException);
    pwForException.flush();
    String message = "An I/O exception occurred.\nStack trace at point of original failure:\n*****************************************\n"+outForException+"*****************************************\n";

    // Always throws, so callers that catch `IOException` and call this method never continue past
    // the catch.
    throw new com.zenvenix.AbortException(message, e);
  }


  public SchemaManager debugGetSchemaManager() {
    return schemaManager;
  }

  /**
   * Barriers stay down across transactions only when the `disableCrossTransactionCaching` property
   * was not "true".
   */
  public boolean leaveBarriersDownAcrossTransactions() {
    return !disableCrossTransactionCaching;
  }

  /**
   * The reference is ignored; the answer depends only on the caching flag, so with the default
   * "true" every object is reported invalid.
   */
  public boolean objectValid(ObjectReference anyUs) {
    // Objects are only considered valid when cross-transaction
    // caching is enabled.
    return !disableCrossTransactionCaching;
  }

  public boolean supportsObjectCaching() {
    return false;
  }

  public boolean checkCachedObjectsValid() {
    return false;
  }
  public boolean checkCachedObjectValid(ObjectReference anyUs, long afTime) {
    return false;
  }

  public boolean needObjectSizeForGetObjects() {
    return true;
  }

  public void serverEvolveSchema(String newSchema, String oldClassesPath) {
    throw new ObjectStoreException("com.zenvenix.imp.pro.Server.serverEvolveSchema() not yet implemented");
  }

  public com.zenvenix.odmg.Set serverCreateSet(com.zenvenix.odmg.Database d) {
    return new SetOfObject(d);
  }

  public com.zenvenix.odmg.List serverCreateList(com.zenvenix.odmg.Database d) {
    return new ListOfObject(d);
  }

  public com.zenvenix.odmg.Bag serverCreateBag(com.zenvenix.odmg.Database d) {
    return new BagOfObject(d);
  }

  public com.zenvenix.odmg.VArray serverCreateVArray(com.zenvenix.odmg.Database d) {
      return new VArrayOfObject(d);
  }

  protected int serverGetTransactionPriority() {
      return 0;
  }

  protected void serverSetTransactionPriority(int priority) {
      // Do nothing, since the priority setting is not implemented by the server.
  }

  public void serverInstanceBecome(ObjectReference objectToBecome,
			  ObjectReference actualObject) {
    currentDatabase.assureUpdate("ObjectStore._instanceBecome()");
    objectTable.doInstanceBecome(objectToBecome.getLocation(),
			    actualObject.getLocation());
  }
  
  public void serverClassBecome(Hashtable classConversions) {
    currentDatabase.assureUpdate("ObjectStore._classBecome()");
    schemaManager.doClassBecome(classConversions);
  }

  public void serverRenameClass(String oldName, String newName) {
    currentDatabase.assureUpdate("ObjectStore._renameClass()");
    schemaManager.doRenameClass(oldName, newName);
  }

  public void serverDeleteClass(String ancientClass) {
    currentDatabase.assureUpdate("ObjectStore._deleteClass()");
    schemaManager.doDeleteClass(ancientClass);
  }

  // Get performance counters
  protected void serverGetCounters(Properties detailedCounters, boolean clear) {
    // With no database open, the properties are left untouched even when `clear` is set.
    if (currentDatabase !=null) {
      objectTable.getCounters(detailedCounters, clear);
    }
  }

  public com.zenvenix.Database getCurrentDatabase() {
      return currentDatabase;
  }

  private long nextTransactionId = 1;

  /**
   * Yields 1, 2, 3 and so on in call order; `Transaction.serverBegin` takes one on each begin,
   * including the restart after a checkpoint.
   */
  long allocateTransactionId() {
    long id = nextTransactionId;
    nextTransactionId += 1;
    return id;
  }
	/**
	 * `join` and `leave` do nothing for this server.
	 */
	public void join() {}
	public void leave() {}
	/**
	 * The cache size is reported as -1, and lock timeouts are ignored and reported as -1.
	 */
	public int getCacheSize() {return -1;}
	public void setLockTimeout(int timeout) {}
	public int getLockTimeout() { return -1; }
        /**
         * Always throws, because this server has no page size to report.
         */
        public int getPageSize() {
          throw new ObjectStoreException("getPageSize is not implemented in PSE/PSE-PRO; no concept of pages");
        }
}
