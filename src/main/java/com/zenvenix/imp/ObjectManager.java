/*
 * Binds Java objects to persistent object references for one session and moves their contents
 * between memory and the store. An object table (OT) links each object to its reference and
 * records its read and write barriers; the barriers decide when contents are fetched through
 * initializeContents and when changes are written back through flushContents into pooled generic
 * objects. Static entry points find the thread's (or the global) session, check that the
 * transaction allows the operation, and then call synchronized instance methods. begin,
 * commitInternal followed by finalizeCommit, and abort move every tracked object to the state its
 * retain type asks for. A contents cache keyed by an 8-bit transaction index lets hollowed objects
 * be restored once the server confirms they are unchanged.
 */
package com.zenvenix.imp;

import com.zenvenix.ChangeSynchronization;
import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.ExternalReference;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectAlreadyExportedException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotExportedException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectNotPersistenceCapableException;
import com.zenvenix.ObjectNotPersistentException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreConstants;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.Placement;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.TransactionInProgressException;
import com.zenvenix.TransactionSynchronization;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.WrongSessionException;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/** 
 * The <code>ObjectManager</code> is the session that manages persistent objects.
 * The various forms of the static methods in this class get the current
 * thread's <code>ObjectManager</code> and then call the corresponding
 * method on it.
 */
public final class ObjectManager extends Session implements TypeCodeConstants, ObjectStoreConstants {

	/**
	 * Current transaction, or null outside one. begin sets it; finalizeCommit, abort and
	 * terminateInternal clear it. assureTransactionCompatible treats null as having no
	 * transaction.
	 */
	Transaction tx;
	/**
	 * Server that does the storage-level work: creating empty objects, locking, lazy references,
	 * export ids and checking whether cached contents are still valid.
	 */
	public Server sv;

	// The object table
	private ObjectTable OT;

	// The SchemaManager instance
	public SchemaManager schemaManager;

	/**
	 * Host given at construction, possibly null. initialize compares it with a later request's
	 * host to choose between reusing this session and rejecting the call.
	 */
	private String serverHost;

	// The ObjectAccess instance
	public ObjectAccess objectAccess;

	// A generic object pool
	Pool theGOPool = new Pool(new GenericObjectFactory());

	// Strings to store initialization information for a concrete
	// implementation
	private String productNameString;
	/**
	 * Storage system name and release numbers, filled by setStorageSystemInfo and returned by the
	 * static release accessors below.
	 */
	private String storageSystem;
	private int storageSystemMajor;
	private int storageSystemMinor;
	private int storageSystemMaintenance;

	// ObjectStore release information.
	public int product;

	/**
	 * True only while commitInternal runs. It makes associateObjectRef store newly referenced
	 * objects directly through evictNewObject instead of leaving an empty placeholder to be
	 * flushed later.
	 */
	boolean createObjectsLazily = false;
	/**
	 * Object[] arrays being created lazily in the current commit, keyed and valued by the array
	 * itself. It plays the role that the lazy flag on Persistent plays for IPersistent objects. It
	 * is created on first use and emptied by abort.
	 */
	private Hashtable lazyArrayRefObjects = null;
	/**
	 * Object and reference pairs destroyed in the current transaction. abort pops them to put the
	 * objects back into the OT; finalizeCommit empties it because a committed destroy is final.
	 */
	private Stack destroyedObjects = new Stack();

	// List of properties belonging to this session
	Properties plist = null;

	// Information about current state
	private int lastTransactionRetainType = RETAIN_STALE;

	// Default termination parameters
	int defaultAbortRetain = RETAIN_STALE;
	/**
	 * Default retain types, read here only through getDefaultCommitRetain and
	 * getDefaultAbortRetain.
	 */
	int defaultCommitRetain = RETAIN_STALE;

	// pool of strings
	private PersistentStringPool stringPool;

	/**
	 * Reference of the object whose flushContents is running. It is saved and restored around each
	 * IPersistent flush, so nested flushes leave the outer value in place; begin resets it.
	 */
	private ObjectReference flushedObjectReference;

	// object alignment values
	public static final int ANY_ALIGNMENT = 0;
	/**
	 * Export id meaning that no particular id is requested. exportObject treats it as a no-op on
	 * an already exported object, and noteAsPersistent passes -1 when migrate asks for export.
	 */
	public static final int NO_EXPORT_ID = -1;

	// local character buffer
	private char[] charBuffer = new char[128];

	// Count of new objects added to the objecttable
	private int newObjectCount = 0;

	// Fine grain event counters
        private int countFetch = 0;
        /**
         * Event counters, each bumped by the operation it is named after. getCounters reports them
         * and can reset them.
         */
        private int countDeepFetch = 0;
	private int countDirty = 0;
	private int countEvict = 0;
	private int countCommit = 0;
	private int countAbort = 0;
	private int countFlushContents = 0;
	private int countCacheContents = 0;
	private int countClearContents = 0;
	private int countInitializeContents = 0;
	private int countInitializeContentsFromCache = 0;
	private int countClientInvalidatedObjects = 0;
	private int countCreate = 0;
	private int countMigrateExported = 0;
	private int countMigrateEmpty = 0;
	private int countMigrateFull = 0;
	private int countResolveLocalLazyRefs = 0;
	private int countGetLocalLazyRefs = 0;
	private int countGetFullLazyRefs = 0;
	private int countSetFullLazyRefs = 0;
	private int countCopyFullLazyRefs = 0;
	private int countCompareFullLazyRefs = 0;
	private int countNullFullLazyRefs = 0;

	// The object reference factory.
	public ObjectReferenceFactory objRefFactory = ObjectReferenceFactory.createFactory(this);

	// Caching state
	private Placement placementForSerial;
	/**
	 * Set in the constructor. It is true when the server cannot cache objects or when the property
	 * asks for it; hollow retains then clear contents instead of caching them.
	 */
	boolean cachingIsDisabled;
	/**
	 * Cached objects older than this many transactions are dropped at each begin. The constructor
	 * clamps it to 255 because ages are measured on a 256-value ring.
	 */
	int txnAgeForCaching = 100;
	/**
	 * Cache capacity. When it is reached, cacheContents tries to make room by dropping the single
	 * oldest cached object.
	 */
	int maxCachedObjects = 5000;
	/**
	 * Number of objects whose contents are cached. decrementCachedObjectCount keeps it from going
	 * below zero.
	 */
	private int cachedObjectCount = 0;
	/**
	 * Set when the oldest cached object belongs to the current transaction, so a full cache is not
	 * searched again for room until the transaction index changes.
	 */
	private boolean cacheFullForThisTxn = false;
	/**
	 * Transaction index at which cacheFullForThisTxn was last reset. cacheContents compares it
	 * with currentTransactionIndex to reset the flag once per transaction.
	 */
	private short checkCacheFullForTxnIndex = 0;

	/**
	 * Server transaction id for each 8-bit transaction index, written by incrementTxnIndex.
	 * initializeObjectFromCache looks up the id for an object's stamped index, and the server uses
	 * it to tell whether the object changed since then; 256 slots cover indices 0 to 255.
	 */
	long[] transactionIds = new long[256];
	/**
	 * Index of the current transaction on a ring of 0 to 255. getNextTxnIndex wraps 255 back to 0.
	 */
	short currentTransactionIndex = 0;

	/**
	 * Open cached-object iterators. Each iterator adds itself on construction and removes itself
	 * in terminate; begin terminates them all.
	 */
	private Stack cachedObjectIterators = new Stack();

	/**
	 * Scratch reference reused by many lookups. Callers fill it and use it at once, and
	 * fetchStringWrapperOrBuiltin saves and restores it around builtin decoding.
	 */
	private MutatingObjRef tempObjRef = objRefFactory.createMutating();

	/**
	 * Databases whose exported references must be localized. They are queued when no transaction
	 * is running and processed at the next begin; each key is also its own value.
	 */
	Hashtable pendingLocalizations = new Hashtable(7);

	// Cluster/database interface
	private int lastDatabaseId = -1;
	/**
	 * Single-entry cache for getPlacement: the ids of the last cluster looked up and the cluster
	 * itself.
	 */
	private int lastSegmentId;
	private int lastClusterId;
	private com.zenvenix.Cluster lastCluster;

	// Transaction Synchronization Handlers
	Vector transactionSynchronizationHandlers = null;
	/**
	 * The handlers from transactionSynchronizationHandlers that also implement
	 * ChangeSynchronization. Both vectors are set back to null when they become empty.
	 */
	Vector changeSynchronizationHandlers = null;

	/**
	 * Whether change events are delivered. begin recomputes it, and commitInternal clears it
	 * before beforeCompletion handlers run, so changes made from then on raise no change events.
	 */
	boolean changeSynchronizationEnabled = false;

	// Cached class used for array allocation
	static Class stringClass;

	/**
	 * Uses findCurrent, so with neither a thread session nor a global session it does nothing. The
	 * transaction check happens only if the object actually needs fetching.
	 */
	public static void fetch(Object obj)
	// fetch anything that is persistent Capable
	{
		ObjectManager o = findCurrent();
		if (o != null) {
			o.fetchObject(obj);
		}
	}

	/**
	 * Unlike the Object form, this requires a session and a transaction that permits reading, even
	 * when the object already has its contents.
	 */
	public static void fetch(IPersistent obj) {
		ObjectManager o = assureCurrent(READONLY);
		o.fetchObject(obj);
	}

	/**
	 * Fetches the object and everything reachable from it through ordinary references; lazy
	 * references are not followed. Each recursive call is limited to a depth of 100, and objects
	 * reached at that depth are queued in objectsToFetch and started again from the loop.
	 * haveFetchedObjects stops cycles from being walked twice.
	 */
	public static void deepFetch(Object obj)
	// fetch anything that is persistent capable. This includes deeply fetching
	// all objects referenced by this object.
	{
		if (obj == null)
			return;

		// Only IPersistent objects and arrays can be deep fetched; anything else returns silently.
		// An IPersistent needs the thread's session, while an array may use the global session.
		if (obj instanceof IPersistent || Utilities.isArray(obj)) {
			ObjectManager o = obj instanceof IPersistent ? assureCurrent()
					: findCurrent();

			if (o == null)
				return;

			// A transient root cannot be walked because the walk reads references from stored
			// contents.
			if (o.isPersistentObject(obj)) {
				IdentitySet haveFetchedObjects = new IdentitySet(53);
				IdentitySet objectsToFetch = new IdentitySet(53);

				// The session lock is held for the whole walk so other threads cannot change the
				// OT between steps.
				synchronized (o) {
					o.deepFetchObject(obj, haveFetchedObjects, objectsToFetch,
							100);
					// Each popped object starts a fresh traversal with the full depth budget,
					// sharing the visited set.
					while (!objectsToFetch.isEmpty()) {
						obj = objectsToFetch.pop();
						o.deepFetchObject(obj, haveFetchedObjects,
								objectsToFetch, 100);
					}
				}
			} else {
				throw new ObjectStoreException(
						"deepFetch for transient objects not implemented yet. Call migrate on the object first.");
			}
		}
	}

	/**
	 * Without a session this does nothing; dirtyObject itself decides whether a transaction is
	 * required.
	 */
	public static void dirty(Object obj) {
		ObjectManager o = findCurrent();
		if (o != null)
			o.dirtyObject(obj);
	}

	public static void dirty(IPersistent obj) {
		// assureCurrent throws when the thread has no session, unlike the Object overload.
		ObjectManager o = assureCurrent();
		// An update transaction is required unless we are outside a
		// transaction and the last retain state is "update".
		if (o.tx != null || (o.lastTransactionRetainType != RETAIN_UPDATE))
			o.assureTransactionCompatible(UPDATE);
		// Transient objects are ignored inside dirtyObject.
		o.dirtyObject(obj);
	}

	public static boolean isCached(Object obj) {
		// The lock keeps the barrier and cache flags consistent while they are read.
		ObjectManager o = assureCurrent();
		synchronized (o) {
			return o.isCachedObject(obj);
		}
	}

	/**
	 * Evicts every object in the OT. Inside a transaction it first commits changes through
	 * commitInternal with forceBeforeCompletion true, so beforeCompletion handlers and the schema
	 * commit are skipped. After a read-only retain nothing more is done.
	 */
	public static void evictAll(int type) {
		// With these flags, RETAIN_STALE, RETAIN_HOLLOW, RETAIN_READONLY, RETAIN_UPDATE and
		// RETAIN_TRANSIENT all pass; see checkRetain.
		checkRetain(type, false, true);
		ObjectManager o = findCurrent();
		if (o != null) {
			synchronized (o) {
				// Outside a transaction no object can hold uncommitted changes, so objects are
				// only cleared rather than flushed.
				boolean outsideTransaction = (o.tx == null);

				if (!outsideTransaction) {
					o.commitInternal(type, true);
					// with a read-only retain there is nothing more to do
					if (type == RETAIN_READONLY)
						return;
				}
				Enumeration enumeration = o.OT.getObjects();
				while (enumeration.hasMoreElements()) {
					Object obj = enumeration.nextElement();
					if (outsideTransaction)
						o.evictObjectOutsideTransaction(obj, type);
					else
						o.evictObject(obj, type);
				}
			}
		}
	}

	/**
	 * RETAIN_STALE, RETAIN_HOLLOW and RETAIN_READONLY always pass. RETAIN_UPDATE passes when
	 * allowAll is true; otherwise it falls through into the RETAIN_TRANSIENT case and passes when
	 * allowTransientAndAll is true. RETAIN_TRANSIENT needs allowTransientAndAll, and any other
	 * value throws. For example, (false, true) accepts RETAIN_UPDATE, while (false, false) rejects
	 * it.
	 */
	static void checkRetain(int type, boolean allowAll,
			boolean allowTransientAndAll) {
		switch (type) {
		case RETAIN_STALE:
		case RETAIN_HOLLOW:
		case RETAIN_READONLY:
			return;
		case RETAIN_UPDATE:
			if (allowAll)
				return;
		case RETAIN_TRANSIENT:
			if (allowTransientAndAll)
				return;
		}
		throw new IllegalArgumentException("Invalid retain argument: "
				+ retainTypeName(type));
	}

	/**
	 * Gives readable names for error messages; unknown values are printed as their number.
	 */
	public static String retainTypeName(int type) {
		switch (type) {
		case RETAIN_STALE:
			return "ObjectStore.RETAIN_STALE";
		case RETAIN_HOLLOW:
			return "ObjectStore.RETAIN_HOLLOW";
		case RETAIN_READONLY:
			return "ObjectStore.RETAIN_READONLY";
		case RETAIN_UPDATE:
			return "ObjectStore.RETAIN_UPDATE";
		case RETAIN_TRANSIENT:
			return "ObjectStore.RETAIN_TRANSIENT";
		default:
			return Integer.toString(type);
		}
	}

	/**
	 * Non-IPersistent objects are handled only when the OT tracks their kind (arrays, strings,
	 * wrappers, builtins); others are ignored. The (false, false) check rejects RETAIN_UPDATE and
	 * RETAIN_TRANSIENT.
	 */
	public static void evict(Object obj, int type) {
		if (obj instanceof IPersistent)
			evict((IPersistent) obj, type);
		else {
			checkRetain(type, false, false);
			if (isOTObject(obj)) {
				ObjectManager o = findCurrent();
				if (o != null) {
					synchronized (o) {
						if (o.tx == null)
							o.evictObjectOutsideTransaction(obj, type);
						else
							o.evictObject(obj, type);
					}
				}
			}
		}
	}

	/**
	 * Transient objects are ignored. Outside a transaction the object is only cleared, because it
	 * cannot hold changes.
	 */
	public static void evict(IPersistent obj, int type) {
		checkRetain(type, false, false);
		if (isPersistent(obj)) {
			ObjectManager o = assureCurrent();
			synchronized (o) {
				if (o.tx == null)
					o.evictObjectOutsideTransaction(obj, type);
				else
					o.evictObject(obj, type);
			}
		}
	}

	/**
	 * Alignment 0 is ANY_ALIGNMENT. An update transaction is required before any placement work
	 * starts.
	 */
	public static void migrate(Object obj, Placement adopter, boolean exported) {
		assureCurrent(UPDATE).migrateObject(obj, adopter, exported,
				0);
	}

	public static void migrate(Object obj, Placement adopter, boolean exported,
			int align) {
		assureCurrent(UPDATE).migrateObject(obj, adopter, exported,
				align);
	}

	/**
	 * Needs a transaction that permits reading; always false unless product is 3.
	 */
	public static boolean isExported(Object obj) {
		return assureCurrent(READONLY).isExportedObject(obj);
	}

	/**
	 * An update transaction is required; exportObject also checks that the database is open for
	 * update.
	 */
	public static void export(Object obj, int exportId) {
		assureCurrent(UPDATE).exportObject(obj, exportId);
	}

	/**
	 * A null external reference yields null; malformed contents throw ObjectNotFoundException in
	 * getExtRefObject.
	 */
	public static Object getExtRef(ExternalReference extRef) {
		return assureCurrent(READONLY).getExtRefObject(extRef);
	}

	/**
	 * Passing true for assumeOTSessionUnchanged skips the export lookup in setExtRefObject when
	 * the reference is already in local form.
	 */
	public static void setExtRef(Object object, ExternalReference extRef,
			boolean assumeOTSessionUnchanged) {
		assureCurrent(READONLY).setExtRefObject(object, extRef,
				assumeOTSessionUnchanged);
	}

	public static Iterator getCachedObjects() {
		// The iterator registers itself with the session, so the next begin ends it.
		return assureCurrent().getCachedObjectsIterator();
	}

	public static void decache(Object obj) {
		// Only an object whose contents are currently cached is affected; others are left alone.
		assureCurrent().decacheObject(obj);
	}

	public static void clearCache() {
		assureCurrent().clearAllCachedObjects();
	}

	/**
	 * n is a transaction age. Values above 255 are clamped because ages are measured modulo 256;
	 * for example, 1000 becomes 255.
	 */
	public static void clearCache(int n) {
		if (n <= 0)
			throw new IllegalArgumentException(
					"The value for nTransactions should be greater than 0.");
		if (n > 0xFF)
			n = 0xFF;
		assureCurrent().clearCachedObjects(n);
	}

	/**
	 * Returns -1 for transient or uncached objects.
	 */
	public static int getCachedObjectTxnAge(Object obj) {
		return assureCurrent().getObjectTransactionAge(obj);
	}

	/**
	 * Synchronized so that constructing the iterator, which registers it and opens an OT
	 * enumeration, happens under the session lock.
	 */
	synchronized Iterator getCachedObjectsIterator() {
		return new CachedObjectIterator(this);
	}

	private void addCachedObjectIterator(CachedObjectIterator it) {
		cachedObjectIterators.addElement(it);
	}

	private void removeCachedObjectIterator(CachedObjectIterator it) {
		cachedObjectIterators.removeElement(it);
	}

	/**
	 * Clearing contents and raising the read barrier turn the object hollow, so its next use
	 * fetches from the database rather than the cache.
	 */
	synchronized void decacheObject(Object obj)
	// Evict and decache a single object
	{
		ObjectReference objRef = isPersistentObjectInternal(obj);
		if (objRef == null)
			return;
		if (isCachedObject(obj, objRef)) {
			clearContents(obj);
			OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_UP);
			decrementCachedObjectCount();
		}
	}

	/**
	 * Passes doAll true, so ages are measured from the current transaction index instead of the
	 * next one.
	 */
	synchronized void clearCachedObjects(int n)
	// Clear all cached objects whose age is more than the supplied value
	{
		expireCache(n, true);
	}

	synchronized void clearAllCachedObjects()
	// Clear all cached objects
	{
		// Drops every cached object regardless of age.
		expireFullCache();
	}

	synchronized boolean isCachedObject(Object obj) {
		ObjectReference objRef = isPersistentObjectInternal(obj);
		if (objRef == null)
			return false;
		// The two-argument form reads the flag from the object for IPersistent and from the
		// reference otherwise.
		return isCachedObject(obj, objRef);
	}

	/**
	 * Age is the distance from the object's stamped index to the current one on the 256-value
	 * ring. For example, current index 3 and stamp 250 give 3 - 250 = -247, and adding 256 gives
	 * 9.
	 */
	synchronized int getObjectTransactionAge(Object obj)
	// Return age of cached object in transactions
	{
		ObjectReference objRef = isPersistentObjectInternal(obj);

		if ((objRef != null) && isCachedObject(obj, objRef)) {
			int i = currentTransactionIndex - objRef.getTxnIndex();
			if (i < 0)
				i += 0x100;
			return i;
		} else
			return -1;
	}

	//////
	// Local lazy reference methods
	//////

	public Object resolveLocalLazyRef(com.zenvenix.Cluster cluster, int nxoid,
			boolean forcePathResolution) {
		// Delegates with type code 17 and element count 0; the full method asks the server to
		// elaborate a reference only for type code 17 or array type codes.
		return resolveLocalLazyRef(cluster, nxoid, 17, 0,
				forcePathResolution);
	}

	/**
	 * A lazy reference is a location inside a cluster, and -1 stands for null. The reference is
	 * assembled in tempObjRef, completed by the server when needed, then matched against the OT;
	 * an unknown target gets a new hollow object.
	 */
	public synchronized Object resolveLocalLazyRef(com.zenvenix.Cluster cluster,
			int nxoid, int localTypeCode, int arrayElementCount,
			boolean forcePathResolution) {
		if (nxoid == -1)
			return null;

		// Resolving needs a transaction that permits reading; a null reference returns before this
		// check.
		assureTransactionCompatible(READONLY);
		countResolveLocalLazyRefs++;

		tempObjRef.place = cluster;
		tempObjRef.location = nxoid;
		tempObjRef.AFTypeCode = localTypeCode;
		tempObjRef.arrayElementCount = arrayElementCount;

		if (localTypeCode == 17
				|| Utilities.isArrayTypeCode(localTypeCode))
			sv.elaborateLocalLazyReference(tempObjRef, forcePathResolution);

		Object obj = OT.findObject(tempObjRef);
		if (obj != null)
			return obj;
		else
			return createHollowObject(tempObjRef);
	}

	/**
	 * Returns -1 for null, matching the null marker resolveLocalLazyRef accepts.
	 */
	public synchronized int getLocalLazyRef(Object obj) {
		if (obj == null)
			return -1;

		assureTransactionCompatible(READONLY);

		countGetLocalLazyRefs++;

		// getObjRef throws if the object has no reference; the result is its location within its
		// cluster.
		return getObjRef(obj, false).getLocation();
	}

	//////
	// Full lazy reference methods
	//////

	public synchronized boolean supportsFullLazyReferences() {
		// Reports whether the server can store full lazy references.
		return sv.supportsFullLazyReferences();
	}

	/**
	 * The server writes the reference found at slot index into tempObjRef, with doEvict true, and
	 * the result is turned into the matching Java object, or a new hollow one.
	 */
	public synchronized Object getFullLazyRef(Object obj, int index,
			boolean forcePathResolution)
	{
		countGetFullLazyRefs++;
		assureTransactionCompatible(READONLY);
		sv.getFullLazyReference(getObjRef(obj), index, forcePathResolution,
				true, tempObjRef);
		return getJavaReference(tempObjRef);
	}

	/**
	 * Unlike the Object form, the caller chooses doEvict and receives the raw reference in result
	 * rather than a Java object.
	 */
	public synchronized void getFullLazyRef(ObjectReference objRef, int index,
			boolean forcePathResolution, boolean doEvict, MutatingObjRef result)
	{
		countGetFullLazyRefs++;
		assureTransactionCompatible(READONLY);
		sv.getFullLazyReference(objRef, index, forcePathResolution, doEvict,
				result);
	}

	/**
	 * Needs an update transaction. The target is checked first, so an inter-segment reference to
	 * an unexported object throws before anything is stored.
	 */
	public synchronized void setFullLazyRef(Object obj, int index,
			ObjectReference targetObjRef)
	{
		countSetFullLazyRefs++;
		assureTransactionCompatible(UPDATE);

		ObjectReference objRef = getObjRef(obj);

		checkFullLazyRefValue(objRef, targetObjRef);
		sv.setFullLazyReference(objRef, index, targetObjRef);
	}

	/**
	 * Needs an update transaction; count consecutive references starting at srcIndex are copied to
	 * destIndex by the server.
	 */
	public void copyFullLazyReferences(Object srcObj, int srcIndex,
			Object destObj, int destIndex, int count)
	{
		countCopyFullLazyRefs++;
		assureTransactionCompatible(UPDATE);

		sv.copyFullLazyReferences(getObjRef(srcObj), srcIndex,
				getObjRef(destObj), destIndex, count);
	}

	/**
	 * A target that would fail the export check, or whose segment or database cannot be found, is
	 * reported as not equal instead of throwing.
	 */
	public synchronized boolean compareFullLazyReference(Object obj, int index,
			ObjectReference targetObjRef)
	{
		countCompareFullLazyRefs++;
		assureTransactionCompatible(READONLY);

		ObjectReference objRef = getObjRef(obj);

		try {
			checkFullLazyRefValue(objRef, targetObjRef);
		} catch (ObjectNotExportedException e) {
			return false;
		} catch (SegmentNotFoundException e) {
			return false;
		} catch (DatabaseNotFoundException e) {
			return false;
		}
		return sv.compareFullLazyReference(objRef, index, targetObjRef);
	}

	/**
	 * Needs an update transaction; count references from baseIndex are set to null by the server.
	 */
	public void nullFullLazyReferences(Object obj, int baseIndex, int count) {
		countNullFullLazyRefs++;
		assureTransactionCompatible(UPDATE);

		ObjectReference objRef = getObjRef(obj);

		sv.nullFullLazyReferences(objRef, baseIndex, count);
	}

	/**
	 * Walks the reference slots of the object's layout in order and returns the byte offset of the
	 * refNumber-th full lazy reference, counting from 0.
	 */
	public static int getFullLazyReferenceOffset(Object obj, int refNumber) {
		ObjectManager o = assureCurrent(READONLY);
		synchronized (o) {
			ObjectReference objRef = o.getObjRef(obj);
			ObjectReferencesEnumeration e = o.schemaManager
					.getObjectReferencesEnumeration(objRef.getAFTypeCode(),
							objRef.getArrayElementCount());

			int offset = 0, count = 0;
			// count grows only past full lazy references, so the loop stops on the one that lifts
			// count above refNumber. For refNumber 1 it stops at the second full lazy reference.
			while (count <= refNumber) {
				offset = e.nextElement();
				if (e.isFullLazyRef())
					count++;
			}
			return offset;
		}
	}

	/**
	 * Beyond the reference's own exported flag, the target's Java object is checked, which also
	 * catches objects exported in this transaction whose reference is still in local form.
	 */
	private void checkFullLazyRefValue(ObjectReference srcObjRef,
			ObjectReference destObjRef) {
		// Null references, references within the same segment and references
		// to exported objects need no check; otherwise the target must be
		// exported.
		if (!ObjRefUtils.isNull(destObjRef)
				&& ObjRefUtils.getSegment(destObjRef) != ObjRefUtils
						.getSegment(srcObjRef)
				&& !ObjRefUtils.isExportedObject(destObjRef)) {
			// Finds or creates the target object so isExportedObject can inspect it.
			Object refedObj = getJavaReference(destObjRef);
			if (!isExportedObject(refedObj))
				throw new ObjectNotExportedException(
						"Inter-segment reference to the unexported object \""
								+ ObjRefUtils.typedOIDString(destObjRef)
								+ "\".", refedObj, destObjRef);
		}
	}

	/**
	 * C++ peers delete themselves; IPersistent objects need a session and are destroyed only if
	 * persistent; OT-tracked kinds use findCurrent. Anything else is ignored, and null returns at
	 * once.
	 */
	public static void destroy(Object obj) {
		if (obj == null)
			return;
		else if (obj instanceof ICPlusPlus)
			((ICPlusPlus) obj).delete();
		else if (obj instanceof IPersistent && isPersistent((IPersistent) obj))
			assureCurrent().destroyObject(obj);
		else if (isOTObject(obj)) {
			ObjectManager o = findCurrent();
			if (o != null)
				o.destroyObject(obj);
		}
	}

	public static void destroyPeer(IPersistent obj) {
		// destroyPeerObject needs an update transaction only for non-transient peers.
		assureCurrent().destroyPeerObject(obj);
	}

	public static Database databaseOf(Object obj) {
		// Needs a read-capable transaction; getObjRef throws for transient objects.
		ObjectManager o = assureCurrent(READONLY);
		synchronized (o) {
			return o.dbOf(obj);
		}
	}

	public static Segment segmentOf(Object obj) {
		// segOf throws on a stale reference.
		ObjectManager o = assureCurrent(READONLY);
		synchronized (o) {
			return o.segOf(obj);
		}
	}

	public static Cluster clusterOf(Object obj) {
		// cluOf throws on a stale reference.
		ObjectManager o = assureCurrent(READONLY);
		synchronized (o) {
			return o.cluOf(obj);
		}
	}

	public Database getDatabase(int id) {
		// Database lookup by id is left to the server.
		return sv.getDatabase(id);
	}

	/**
	 * IPersistent objects are answered from their own reference without a session lookup; every
	 * other kind needs the thread's session to search the OT.
	 */
	public static boolean isPersistent(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj instanceof IPersistent)
			return isPersistent((IPersistent) obj);
		else {
			ObjectManager o = assureCurrent();
			return o.isPersistentObject(obj);
		}
	}

	/**
	 * An array counts as persistent only if this session's OT holds a reference for it.
	 */
	public static boolean isPersistent(Object[] objs) {
		if (objs == null)
			return false;
		ObjectManager o = assureCurrent();
		return o.isPersistentObject(objs) ? true : false;
	}

	/**
	 * Persistence means having a reference. An invalid reference is passed through getObjRef,
	 * which throws when the OT has no reference for the object.
	 */
	public static boolean isPersistent(IPersistent obj) {
		if (obj == null)
			return false;
		ObjectReference objRef = obj.ODIgetRef();
		if (objRef == null)
			return false;
		if (ObjRefUtils.isInvalid(objRef))
			assureCurrent().getObjRef(obj);
		return true;
	}

	/**
	 * Reads only the flags on the reference, with no session or server access. Non-IPersistent
	 * objects always report false.
	 */
	public static boolean isStale(Object obj) {
		if (obj == null)
			return false;

		if (!(obj instanceof IPersistent))
			return false;

		ObjectReference objRef = ((IPersistent) obj).ODIgetRef();
		if (objRef == null)
			return false;
		return ObjRefUtils.isStale(objRef) || ObjRefUtils.isDestroyed(objRef);
	}

	/**
	 * Finds the reference, from the object or from the OT for tracked kinds, then lets
	 * isObjectDestroyed decide, which may fetch from the database.
	 */
	public static boolean isDestroyed(Object obj) {
		if (obj == null)
			return false;

		ObjectManager o = null;
		ObjectReference objRef;
		if (obj instanceof IPersistent) {
			objRef = ((IPersistent) obj).ODIgetRef();
			if (objRef != null) {
				o = assureCurrent();
			}
		} else if (isOTObject(obj)) {
			if ((o = findCurrent()) != null) {
				synchronized (o) {
					objRef = o.OT.findObjRef(obj, false, false);
				}
			} else
				return false;
		} else
			return false;

		// o stays null when an IPersistent object has no reference, which means it is transient
		// and so not destroyed.
		return o == null ? false : o.isObjectDestroyed(obj, objRef);
	}

        /**
         * Checks are done from cheapest to most costly: the destroyed flag, then whether contents
         * are present, then a probing fetch.
         */
        public synchronized boolean isObjectDestroyed(Object obj,
                        ObjectReference objRef)
        {
                if (objRef == null)
                        return false;
                else if (ObjRefUtils.isDestroyed(objRef))
                        return true;
                else if (!hasReadBarrier(obj, objRef))
                        return false;
                else {
                        // A pre-fetched object cannot be destroyed; for others
                        // try a fetch.
                        if (isPrefetchedObject(obj))
                                return false;
    
                        // A fetch that fails with ObjectNotFoundException proves the object is
                        // gone, and the flag is set so later checks need no fetch.
                        try {
                                fetchObject(obj, false);
                                return false;
                        } catch (ObjectNotFoundException e) {
                                ObjRefUtils.setDestroyed(objRef, true);
                                return true;
                        }
                }
        }

	/**
	 * Looks only at the destroyed flag and never contacts the database.
	 */
	public boolean isObjectDestroyed(Object obj) {
		if (obj == null)
			return false;

		ObjectReference objRef;
		if (obj instanceof IPersistent)
			objRef = ((IPersistent) obj).ODIgetRef();
		else if (isOTObject(obj))
			synchronized (this) {
				objRef = OT.findObjRef(obj, false, false);
			}
		else
			return false;

		return objRef == null ? false : ObjRefUtils.isDestroyed(objRef);
	}

	/**
	 * Only the listed open modes are accepted. The mode is stored by the server and read back in
	 * initializeObjectFromDB when a fetch finds its database closed.
	 */
	public static void setAutoOpenMode(int mode) {
		ObjectManager o = assureCurrent();
		synchronized (o) {
			if (mode != READONLY && mode != UPDATE
					&& mode != MVCC
					&& mode != MULTI_DB_MVCC
					&& mode != DISABLE_AUTO_OPEN)
				throw new IllegalArgumentException("Invalid auto-open mode: "
						+ mode);
			o.sv.serverSetAutoOpenMode(mode);
		}
	}

	public static int getAutoOpenMode() {
		ObjectManager o = assureCurrent();
		synchronized (o) {
			return o.sv.serverGetAutoOpenMode();
		}
	}

	/**
	 * Arguments are checked before the session is looked up, so bad arguments fail even without a
	 * session.
	 */
	public static void acquireLock(Object obj, int mode, int timeout) {
		if (obj == null)
			Utilities.throwNullArgumentException("ObjectStore", "acquireLock",
					"object");

		checkAcquireLockArguments(mode, timeout, "ObjectStore");

		ObjectManager o = assureCurrent();
		synchronized (o) {
			o.acquireLockObject(obj, mode, timeout);
		}
	}

	/**
	 * Only READONLY and UPDATE locks are allowed. A timeout of -1 is allowed, other negative
	 * values are rejected, and 0 or more passes.
	 */
	static void checkAcquireLockArguments(int mode, int timeout,
			String className) {
		if (mode != READONLY && mode != UPDATE)
			throw new IllegalArgumentException(
					"Invalid lockType argument to " + className
							+ ".acquireLock: " + mode);

		if (timeout != -1 && timeout < 0)
			throw new IllegalArgumentException(
					"Invalid negative value for the timeoutMillis argument to "
							+ className + ".acquireLock: " + timeout);

	}

	/**
	 * Needs an update transaction; the swap runs under the session lock.
	 */
	public static void instanceBecome(Object existing, Object newObject) {
		ObjectManager o = assureCurrent(UPDATE);
		if (o != null) {
			synchronized (o) {
				o.doInstanceBecome(existing, newObject);
			}
		}
	}

	/**
	 * Both objects must be persistent. The server swaps first, then the OT is rewired locally.
	 */
	private void doInstanceBecome(Object existing, Object newObject)
	// The new object takes over the identity (location and type code) of the
	// existing object, which is destroyed.
	{
		assureTransactionCompatible(UPDATE);
		if (existing == null)
			Utilities.throwNullArgumentException("ObjectStore",
					"_instanceBecome", "otherObject");
		else if (newObject == null)
			Utilities.throwNullArgumentException("ObjectStore",
					"_instanceBecome", "thisObject");

		// The new object's contents must be in memory before it takes over another identity,
		// because dirtyObject and the later flush work from those contents.
		fetchObject(newObject);

		ObjectReference objRef = isPersistentObjectInternal(existing);
		ObjectReference targetObjRef = isPersistentObjectInternal(newObject);

		if (targetObjRef == null || objRef == null)
			throw new ObjectNotPersistentException(
					"Both objects must be persistent in a call to ObjectStore._instanceBecome()");

		// The server-side swap comes before any local change.
		sv.serverInstanceBecome(objRef, targetObjRef);

		// save existing typecode and location
		int AFTypeCode = objRef.getAFTypeCode();
		int location = objRef.getLocation();

		// destroy the existing object
		destroyObjectInternal(existing, objRef);

		// Dirtying takes the write lock and marks the object writable under its own reference. It
		// is then removed and entered again as writable under the saved location and type code, so
		// the commit writes it there.
		dirtyObject(newObject);
		// re-enter the new object under the existing object's location
		// and type code
		OT.removeAssociation(newObject, targetObjRef);
		tempObjRef.set(targetObjRef);
		tempObjRef.location = location;
		tempObjRef.AFTypeCode = AFTypeCode;
		OT.enterWritableAssociation(tempObjRef, newObject);

	}

	/**
	 * The update check is repeated under the lock because assureCurrent's check ran before the
	 * lock was taken.
	 */
	public static void classBecome(Hashtable classBecomeData) {
		ObjectManager o = assureCurrent(UPDATE);
		if (o != null) {
			synchronized (o) {
				o.assureTransactionCompatible(UPDATE);
				o.sv.serverClassBecome(classBecomeData);
			}
		}
	}

	/**
	 * Renaming is done by the server inside an update transaction.
	 */
	public static void renameClass(String className, String newClassName) {
		ObjectManager o = assureCurrent(UPDATE);
		if (o != null) {
			synchronized (o) {
				o.assureTransactionCompatible(UPDATE);
				o.sv.serverRenameClass(className, newClassName);
			}
		}
	}

	/**
	 * Deletion is done by the server inside an update transaction.
	 */
	public static void deleteClass(String className) {
		ObjectManager o = assureCurrent(UPDATE);
		if (o != null) {
			synchronized (o) {
				o.assureTransactionCompatible(UPDATE);
				o.sv.serverDeleteClass(className);
			}
		}
	}

	public static void setPlacementForSerialization(Placement placement) {
		// Null is rejected in setPlacementForSerial.
		assureCurrent().setPlacementForSerial(placement);
	}

	/**
	 * Remembers where serialization stores new objects for this session.
	 */
	private synchronized void setPlacementForSerial(Placement placement) {
		if (placement == null) {
			Utilities.throwNullArgumentException(
					"com.zenvenix.util.OSTreeMap",
					"setPlacementForSerialization",
					"placement");
		}
		placementForSerial = placement;
	}

	public static Placement getPlacementForSerialization(boolean throwEx) {
		return assureCurrent().getPlacementForSerial(throwEx);
	}

	/**
	 * Falls back to the server's current database and remembers it. It throws only when that is
	 * also null and throwEx is set; otherwise it may return null.
	 */
	private synchronized Placement getPlacementForSerial(boolean throwEx) {
		if (placementForSerial == null)
			placementForSerial = assureCurrent().sv.getCurrentDatabase();
		if (placementForSerial == null && throwEx)
			throw new ObjectStoreException(
					"Need to call ObjectStore.setPlacementForSerialization()");
		return placementForSerial;
	}

	/**
	 * Makes a transient object persistent in the placement's cluster. Calling it again for an
	 * object that is already persistent is allowed only if the placement is its own cluster,
	 * segment or database and the export flag is unchanged; it then does nothing.
	 */
	private synchronized void migrateObject(Object obj,
			Placement placement, boolean exportThis, int alignE)
	{
		if (obj instanceof ICPlusPlus)
			throw new ObjectException("Attempt to migrate a C++ peer object.");

		// The target database must be open for update before any object is placed in it.
		assureDatabaseCompatible((Database) placement.getDatabase(),
				UPDATE);

		// Already persistent?
		ObjectReference objRef = findObjRef(obj);
		if (objRef != null) {
			// Migrating an object from one location to another is not
			// allowed.
			Cluster cluster = ObjRefUtils.getCluster(objRef);
			if (placement != cluster && placement != ObjRefUtils.getSegment(objRef) && placement != ObjRefUtils.getDatabase(objRef))
				throw new IllegalArgumentException("Incorrect object argument, " + obj + ", supplied to ObjectStore.migrate(). "
						+ "The object:" + ObjRefUtils.typedOIDString(objRef) + " is already persistent at a different location from the "
						+ "one specified in the placement argument to migrate.");

			// Changing the export state by migrating again is not allowed.
			if (exportThis != isExportedObject(obj))
				throw new IllegalArgumentException("Incorrect export argument supplied to ObjectStore.migrate(). "
						+ "The object is already persistent but "
						+ (isExportedObject(obj) ? "is currenty exported."
								: "is not currently exported."));

			// It's already persistent in place, do nothing here.
			return;
		}

		if (exportThis)
			countMigrateExported++;

		// noteAsPersistent reserves space, enters the object as writable and, for pre-fetched
		// kinds, stores it at once.
		noteAsPersistent((Cluster) placement.getCluster(), exportThis, obj,
				alignE);
	}

	//////
	// Fetch methods
	//////

	public void forceFetchObject(Object obj)
	// Fetch this object regardless of whether it has a readbarrier.
	{
		// Forcing skips only the read-barrier test; transient objects and C++ peers are still
		// skipped.
		fetchObject(obj, true);
	}

	/**
	 * Does nothing for transient objects or objects that already have their contents.
	 */
	public final void fetchObject(Object obj)
	// Fetch this object if it has a read barrier.
	{
		fetchObject(obj, false);
	}

	/**
	 * The transaction check comes after the barrier test, so a readable object can be fetched
	 * outside a transaction without error.
	 */
	private synchronized void fetchObject(Object obj, boolean force)
	// Fetch this object if it has a read barrier or if forced.
	{
		// Throws if the object belongs to another session.
		ObjectReference objRef = isPersistentObjectInternal(obj);
		if (objRef == null)
			return;

		if (!force && !hasReadBarrier(obj, objRef))
			return;

		assureTransactionCompatible(READONLY);

		// Fetches are not needed on peer objects.
		if (obj instanceof ICPlusPlus)
			return;

		countFetch++;

		initializeObject(obj, objRef);

		// use the local form of the ObjectReference
		if (ObjRefUtils.isExportedForm(objRef))
			objRef = getObjRef(obj);

		// Lowering the read barrier marks the object readable so later accesses skip fetching.
		OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_DOWN);
	}

        /**
         * level counts how many more recursive steps are allowed; at 0 the object is queued for
         * the caller's loop instead. C++ peers and objects that are neither arrays nor IPersistent
         * are skipped.
         */
        private void deepFetchObject(Object obj, 
                        IdentitySet haveFetchedObjects, 
                        IdentitySet objectsToFetch, 
                        int level) {
                if (level == 0) {
                        objectsToFetch.put(obj);
                        return;
                } else {
                        if (obj instanceof IPersistent) {
                                if (obj instanceof ICPlusPlus)  { // can't fetch C++ objects
                                        return;
                                }
                        } else if (! Utilities.isArray(obj)) { // can't fetch immediates
                                return;
                        }
                        
                        // haveFetchedObjects is filled in fetchObjectsReferencedBy, so an object
                        // is recognized here only after its references have been walked once.
                        if (haveFetchedObjects.get(obj) != null) // already fetched
                                return;

                        countDeepFetch++;
                        
                        // The generic object holds the object's current encoded contents, which
                        // the reference walk reads.
                        GenericObject go = fetchOrMigrateObject(obj);
                        fetchObjectsReferencedBy(go, haveFetchedObjects, obj, 
                                        objectsToFetch, level - 1);
                }
        }
        
        /**
         * Returns the object's contents encoded in a generic object that the caller must
         * deallocate. Valid cached contents are restored first. Objects that then hold contents
         * are flushed into a new generic object, so in-memory edits are seen by the walk; hollow
         * ones are read from the database and kept.
         */
        private GenericObject fetchOrMigrateObject(Object obj) {
                ObjectReference objRef = getObjRef(obj);
                GenericObject go = null;

                // if cached, restore from cache first
                if (isCachedObject(obj, objRef)) {
                        assureTransactionCompatible(READONLY);
                        if( initializeObjectFromCache(obj, objRef)) {
                                OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_DOWN);
                        }
                }

                // After a successful cache restore the read barrier is down, so this branch
                // re-encodes the restored contents.
                if (!hasReadBarrier(obj, objRef)) {
                        // contents are present: flush them into a generic object
                        go = GenericObject.allocate(this, objRef);
                        flushContents(obj, go);
                } else {
                        assureTransactionCompatible(READONLY);
                        go = initializeObjectFromDB(obj, objRef, false);
                        OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_DOWN);
                }
                return go;
        }

        /**
         * Walks the reference slots of go's layout and recurses into each non-lazy target already
         * in the OT. The finally block frees go on every path, including the early return.
         */
        private void fetchObjectsReferencedBy(GenericObject go, 
                        IdentitySet haveFetchedObjects, 
                        Object obj, 
                        IdentitySet objectsToFetch, 
                        int level) {
                try {
                        // enumerate onto the referenced objects
                        ObjectReferencesEnumeration e = schemaManager
                                        .getObjectReferencesEnumeration(go.objRef.getAFTypeCode(),
                                                        go.objRef.getArrayElementCount());

                        // Objects whose layout has no references are not added to the visited set.
                        if (e == null || ! e.hasMoreElements()) {
                                return;
                        }

                        // obj is marked visited before its targets are walked, so a cycle leading
                        // back to it stops.
                        haveFetchedObjects.put(obj);

                        while (e.hasMoreElements()) {
                                int pos = e.nextElement();

                                // what kind of reference is it?
                                if (e.isLocalLazyRef() || e.isFullLazyRef()) {
                                        // skip lazy references
                                } else {
                                        // Null, immediate and not-yet-materialized targets come
                                        // back as null and are not followed.
                                        Object obj2 = createObjectFromObjRef(go.rep, pos);
                                        if (obj2 != null) {
                                                deepFetchObject(obj2, haveFetchedObjects, objectsToFetch, level);
                                        }
                                }
                        }
                } finally {
                        go.deallocate(); // make sure we release generic object
                }
        }

	/**
	 * Only objects already in the OT are returned; no hollow object is created here.
	 */
	Object createObjectFromObjRef(byte[] rep, int pos)
	// return the object in the OT for the reference at that position; null for
	// null and immediate references.
	{
		if (objectAccess.isNull(rep, pos) || objectAccess.isImmediateObject(rep, pos))
			return null;
		else
			return OT.findObject(rep, pos);
	}

	/**
	 * IPersistent objects are judged by their own reference; other kinds by an OT lookup.
	 */
	boolean isPersistentObject(Object obj) {
		if (obj == null)
			return false;
		else
			return obj instanceof IPersistent ? // optimize for common case
			isPersistent((IPersistent) obj) : (OT.findObjRef(obj) != null);
	}

	/**
	 * Returns null for transient objects. For IPersistent objects it also checks that the
	 * reference belongs to this session's table and throws WrongSessionException otherwise; other
	 * kinds are not checked.
	 */
	ObjectReference isPersistentObjectInternal(Object obj) {
		ObjectReference objRef = OT.findObjRef(obj);
		if (objRef == null)
			return null;
		else {
			if (obj instanceof IPersistent && !OT.isPersistentThisTable(obj))
				throw new WrongSessionException(
						"Attempt to use object of type " + obj.getClass().getName()
								+ " in a wrong session.");

			return objRef;
		}
	}

	/**
	 * Returns true if <code>obj</code> is a persistent object in this session;
	 * otherwise false.
	 * @param obj The object to check
	 * @return true if <code>obj</code> is a persistent object in this session;
	 * otherwise false.
	 */
	public synchronized boolean isPersistentThisSession(Object obj) {
		// Null has no table entry.
		if (obj == null)
			return false;
		else
			return OT.isPersistentThisTable(obj);
	}

	/**
	 * Output looks like {oid,typecode, dims, count, RB, WB}, with RB and WB present only while the
	 * matching barrier is up.
	 */
	public static synchronized String describe(Object obj) {
		return assureCurrent().describeInternal(obj);
	}

	/**
	 * Transient objects give "transient". An ObjectException from the lookup or from barrier reads
	 * gives "stale".
	 */
	private String describeInternal(Object obj) {
		try {
			ObjectReference objRef = OT.findObjRef(obj);
			if (objRef == null)
				return "transient";
			else {
				return "{"
						+ ObjRefUtils.OIDString(objRef)
						+ ","
						+ objRef.getAFTypeCode()
						+ ", "
						+ objRef.getArrayDimensions()
						+ ", "
						+ objRef.getArrayElementCount()
						+ (hasReadBarrier(obj, objRef) ? ", RB" : "")
						+ (hasWriteBarrier(obj, objRef) ? ", WB" : "") + "}";
			}
		} catch (ObjectException x) {
			return "stale";
		}
	}

	/**
	 * Builds a label for messages. Kinds that cannot be stored throw
	 * ObjectNotPersistenceCapableException instead.
	 */
	public static String objectIDString(Object o) {
		if (o instanceof IPersistent)
			return o.getClass().getName()
					+ "@"
					+ Integer.toHexString(System.identityHashCode(o));
		else if (o instanceof String)
			return "String \"" + o + "\"";
		else if (Utilities.isArray(o))
			return o.toString();
		else if (Utilities.isPrimitiveWrapperInstance(o)
				|| Utilities.isBuiltinInstance(o))
			return o.getClass().getName() + " " + o;
		else
			throw new ObjectNotPersistenceCapableException(o);
	}

	//////
	// ExportID methods
	//////

	synchronized private boolean isExportedObject(Object obj) {
		// Only product 3 supports exported objects.
		if (product != 3)
			return false;

		// getObjRef with false still throws for objects that have no reference. A non-null result
		// from createExportedNoThrow counts as exported even when the reference itself is local.
		ObjectReference objRef = getObjRef(obj, false);
		if (ObjRefUtils.isExportedObject(objRef))
			return true;

		return objRefFactory.createExportedNoThrow(obj, objRef) != null;
	}

	/**
	 * Same test as the one-argument form, using a reference the caller already has.
	 */
	synchronized public boolean isExportedObject(Object obj, ObjectReference objRef)
	{
		// Only product 3 supports exported objects.
		if (product != 3)
			return false;

		if (ObjRefUtils.isExportedObject(objRef))
			return true;

		return objRefFactory.createExportedNoThrow(obj, objRef) != null;
	}

	/**
	 * Needs the object's database open for update. An exported object accepts only NO_EXPORT_ID,
	 * as a no-op, and any other id throws. Otherwise the server creates the exported reference,
	 * the OT links it to the local one, and the local one is flagged as newly exported.
	 */
	synchronized void exportObject(Object obj, int exportID) {
		ObjectReference objRef = getObjRef(obj);

		// Exporting is not allowed on a read-only database.
		Database db = ObjRefUtils.getDatabase(objRef);
		assureDatabaseCompatible(db, UPDATE);

		if (isExportedObject(obj)) {
			if (exportID == NO_EXPORT_ID) // requested already exported
				return; // no-op
			else
				throw new ObjectAlreadyExportedException(
						"Can not assign a new id to an exported object");
		} else {
			// exportID is passed to the server as given, including NO_EXPORT_ID.
			ObjectReference exportedObjRef = db.serverExportObject(objRef, exportID);
			OT.noteExportedObject(exportedObjRef, objRef);
			ObjRefUtils.setNewlyExported(objRef, true);
		}
	}

	/**
	 * The export id is looked up in the object's segment after the exported check passes.
	 */
	public static int getExportId(Object obj) {
		if (!findCurrent().isExportedObject(obj))
			throw new ObjectNotExportedException("Object not exported!", obj, getObjectReference(obj));

		ObjectReference objRef = getObjectReference(obj);
		Segment seg = ObjRefUtils.getSegment(objRef);
		return seg.getExportedObjectId(objRef);
	}

	//////
	// Extref methods
	//////

	private Object getExtRefObject(ExternalReference extRef)
	// return the object that the external reference extRef refers to
	{

		// Checks the parts before asking the server. The database must be set, the segment id must
		// not be negative, and the cluster id must be 0 or more or exactly -4.
		if (extRef.isNull())
			return null;
		else {
			Database db = (Database) extRef.getDatabase();
			int segmentId = extRef.getSegmentId();
			int clusterId = extRef.getClusterId();
			int location = extRef.getLocation();
			// a cluster id of -4 marks a reference by export id
			if (db == null || segmentId < 0
					|| !(clusterId >= 0 || clusterId == -4))
			{
				throw new ObjectNotFoundException(
						"Invalid ExternalReference contents " + db + " "
								+ segmentId + " " + clusterId + " " + location);
			} else
				return getObject(db, segmentId, clusterId, location);
		}
	}

	/**
	 * The server returns an encoded reference, read at offset 0 and turned into the matching Java
	 * object, or a new hollow one.
	 */
	public synchronized Object getObject(Database db, int segmentId,
			int clusterId, int location)
	{
		assureTransactionCompatible(READONLY);
		// checkCurrent joins the database's session if the thread has none and throws if the
		// thread belongs to another session.
		db.checkCurrent();
		return getJavaReference(sv.serverGetExtRef(db.getDatabaseId(), segmentId,
				clusterId, location), 0);
	}

	/**
	 * Null clears the external reference. Otherwise the cluster id is set to -4 for exported
	 * references, or for exported objects when the session may have changed, and to the real
	 * cluster id in every other case; database, segment and location are copied afterwards.
	 */
	private synchronized void setExtRefObject(Object obj, ExternalReference extRef, boolean assumeOTSessionUnchanged)
	// Sets the external reference to point to the object passed in.
	{
		if (obj == null) {
			extRef.setNull();
		} else {
			// getObjRef throws for objects without a reference before the later checks run.
			ObjectReference objRef = getObjRef(obj);

			if (!isPersistentObject(obj))
				throw new ObjectNotPersistentException(obj);
			else if (ObjRefUtils.isTransient(objRef))
				throw new DatabaseException("The object " + obj
						+ " is a transient peer");
			else if (ObjRefUtils.isExportedForm(objRef)) {
				// a cluster id of -4 marks a reference by export id
				extRef.setClusterId(-4);
			} else if (!assumeOTSessionUnchanged && isExportedObject(obj)) {
				// The exported form supplies the location that is written below, in place of the
				// local one.
				objRef = OT.getExportedObjRef(objRef, obj);
				extRef.setClusterId(-4);
			} else {
				extRef.setClusterId(ObjRefUtils.getClusterId(objRef));
			}

			extRef.setDatabase(ObjRefUtils.getDatabase(objRef));
			extRef.setSegmentId(ObjRefUtils.getSegmentId(objRef));
			extRef.setLocation(objRef.getLocation());
		}
	}

	//////
	// Destroy and dirty methods
	//////

	private synchronized void destroyObject(Object obj) {
		// Transient objects are ignored. As with dirty, outside a transaction after an update
		// retain no transaction check is made. Destroy handlers run first, while the object is
		// still intact; then the string pool entry, the local state and finally the server copy
		// are removed.
		if (!isPersistentObject(obj))
			return;
		
		if(this.tx != null || (this.lastTransactionRetainType != RETAIN_UPDATE)) {
                        assureTransactionCompatible(UPDATE);
                }

                callDestroyHandlers(obj);
    
                ObjectReference objRef = getObjRef(obj);

                if (obj instanceof String && stringPool != null)
                        stringPool.remove((String)obj, objRef);

                destroyObjectInternal(obj, objRef);

                Database db = ObjRefUtils.getDatabase(objRef);
                db.serverDestroyObject(objRef);
        }

		/**
		 * Drops in-memory contents unless the object is hollow or was made persistent in this
		 * transaction, hides the object behind a read barrier, and records it so abort can bring
		 * it back.
		 */
		private void destroyObjectInternal(Object obj, ObjectReference objRef)
		// Expects objRef to have been validated
		{
			if(!hasReadBarrier(obj, objRef)) {
    				if( !ObjRefUtils.isNewlyPersistent(objRef) ) { // don't waste time clearing a newly persistent object
    					clearContents(obj);
    				}
    			}
    			OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_UP);

    			// noteAsDestroyed
    			destroyedObjects.push(new ObjectAndReference(obj, objRef));

    			OT.destroyAssociation(obj, objRef);
    		}

    		/**
    		 * Peer contents are not cleared. Only non-transient peers need an update transaction.
    		 */
    		private synchronized void destroyPeerObject(IPersistent obj)
		{
			ObjectReference objRef = getObjRef(obj);

			// Only non-transient peers require an update transaction.
			if(!ObjRefUtils.isTransient(objRef)) {
				assureTransactionCompatible(UPDATE);
			}

                        // Peer contents are not cleared.
                        OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_UP);
                        OT.destroyAssociation(obj, objRef);
                        destroyedObjects.push(new ObjectAndReference(obj, objRef));
                }

		/**
		 * No transaction check is made only when no transaction is running and the last retain was
		 * RETAIN_UPDATE. Objects already writable, shown by a lowered write barrier, return early,
		 * and so do C++ peers.
		 */
		private synchronized void dirtyObject(Object obj) {
			// This is a NOP on transient objects.
			ObjectReference objRef = isPersistentObjectInternal(obj);
			if (objRef == null)
				return;

			boolean outsideTransaction = tx == null && (lastTransactionRetainType == RETAIN_UPDATE);
			if (!outsideTransaction)
				assureTransactionCompatible(UPDATE);

			if (!hasWriteBarrier(obj, objRef))
				return;

			// Peer Objects never Dirty contents.
			if(obj instanceof ICPlusPlus)
				return;

		       	// Hollow objects are fetched before dirtying so their stored contents are not lost
		       	// when the object is later flushed. Outside a transaction nothing can be fetched,
		       	// so this throws.
		       	if (hasReadBarrier(obj, objRef)) {
                            if (outsideTransaction)
                                    throw new ObjectException("Calling dirty() on a hollow object outside a transaction is not allowed.");
                            // Contents are not there; fetch them first
                            initializeObject(obj, objRef);
                        }

                        // With lazy write locking the server lock is not taken here; only the
                        // database's open mode is checked.
                        if(ObjectStore.getLazyWriteLocking()) {
                            //If we're locking lazily just assure that the database is not RO.
                            assureDatabaseCompatible(dbOf(obj),UPDATE);
                        }else{
                            sv.serverWriteLock(objRef);
                        }

                        countDirty++;

                        // Lowering the write barrier puts the object on the OT's writable list,
                        // which commitInternal drains.
                        OT.makeWritable(obj, objRef);
                }

		//////
		// Contents methods.
		//////

		private void evictObjectChanges(Object obj, ObjectReference objRef)
		// Evict changes to this object without changing its read/write lock state.
		{
			// An object with a write barrier has no changes.
			if (hasWriteBarrier(obj, objRef))
				return;

			// Objects still behind a write barrier have no changes and return early. Otherwise
			// change handlers run first, afterCreated for objects made persistent in this
			// transaction and afterUpdated for the rest; if a handler ends the transaction this
			// throws. The contents are then flushed, stored, and left readable.
			int numberOfHandlers = 0;

			GenericObject go = null;

			if(changeSynchronizationEnabled) {
				numberOfHandlers = changeSynchronizationHandlers.size();
				if (ObjRefUtils.isNewlyPersistent(objRef)) {
					for(int handlerIndex = 0; handlerIndex < numberOfHandlers; handlerIndex++) {
						((ChangeSynchronization)changeSynchronizationHandlers.get(handlerIndex)).afterCreated(obj);
						if(tx == null)
							throw new NoTransactionInProgressException();
					}

				} else {
					for(int handlerIndex = 0; handlerIndex < numberOfHandlers; handlerIndex++) {
						((ChangeSynchronization)changeSynchronizationHandlers.get(handlerIndex)).afterUpdated(obj);
						if(tx == null)
							throw new NoTransactionInProgressException();
					}
				}
			}

			try{
				go = GenericObject.allocate(this, objRef);
				// replaces contents in genericObject
				flushContents(obj, go);
				go.store(obj);
				OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_DOWN);
			}catch(ObjectNotPersistenceCapableException x) {
				// add the class name of this level to the path
				x.appendPath(obj.getClass().getName());
				// The path records each enclosing class, so the final message shows the chain of
				// objects that led to the unstorable one.
				throw x;
			}
			finally {
				if(go != null)
					go.deallocate();
			}
		}

		/**
		 * Pre-fetched kinds (strings, wrappers, builtins) can be allocated without a transaction.
		 */
		private final ObjectReference evictNewObject(Object obj, Cluster whither)
		{
			return evictNewObject(obj,whither, !isPrefetchedObject(obj));
		}

		/**
		 * Stores a brand-new object directly into the cluster during commit. A null allocation
		 * returns null, and associateObjectRef then falls back to an empty placeholder.
		 */
		private final ObjectReference evictNewObject(Object obj, Cluster whither, boolean needTransaction)
		// Stores a new object into the cluster and returns its reference,
		// or null if no generic object was allocated.
		{
			GenericObject go = null;
			try {
				go = GenericObject.allocate(this, whither, obj, needTransaction);
				if(go == null) {
					return null;
				}
                        
				int numberOfHandlers = 0;
    
					
		    		// Change handlers see afterCreated before any content is flushed.
		    		if(changeSynchronizationEnabled) {
                                        numberOfHandlers = changeSynchronizationHandlers.size();
                                        for(int handlerIndex = 0; handlerIndex < numberOfHandlers; handlerIndex++) {
                                                ((ChangeSynchronization)changeSynchronizationHandlers.get(handlerIndex)).afterCreated(obj);
                                                if(tx == null)
                                                        throw new NoTransactionInProgressException();
                                        }
                                }
                                        
				flushContents(obj, go);

				// The lookup is made after flushContents, so a reference entered for this object
				// during the flush is reused instead of creating a second stored object.
				ObjectReference objRef = findObjRef(obj);
                                if(objRef != null) {
					// already has a reference: store the contents there
					go.objRef = objRef;
					go.store(obj);
					OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_DOWN);
				} else {
					// create the full object and enter it into the OT
					countMigrateFull++;
					go.createFullObject(obj);
					objRef = OT.enterAssociation(go.objRef, obj, ObjectTable.READ_BARRIER_DOWN);
					newObjectCount++;
					ObjRefUtils.setNewlyPersistent(objRef, true);
				}
				return objRef;
			} catch(ObjectNotPersistenceCapableException x) {
				// add the class name of this level to the path
				x.appendPath(obj.getClass().getName());
				throw x;
			} finally {
				if(go != null)
					go.deallocate();
			}
		}

		/**
		 * Meant to be called from a preFlushContents hook. It reports the segment of the reference
		 * saved in flushedObjectReference and throws outside any flush.
		 */
		public synchronized com.zenvenix.Segment segmentOfpreFlushContentsObject()
		// Returns the segment of the object whose flushContents() is
		// currently running.
		{
			assureTransactionCompatible(READONLY);
			if(flushedObjectReference == null)
				throw new ObjectStoreException("Not currently in the dynamic scope of a flushContents()");
			else
				return segOf(flushedObjectReference);
		}

		/**
		 * Encodes the object's contents into go, choosing the encoding by kind: IPersistent
		 * objects encode themselves, and strings, arrays, wrappers and builtins use the shared
		 * encoders. An ObjectNotExportedException without a referencing object is thrown again
		 * naming this object and its reference.
		 */
		void flushContents(Object obj, GenericObject go) {
			countFlushContents++;

			try{
				if(obj instanceof IPersistent) {
					// remember the reference of the object being flushed
					ObjectReference savedFlushedObjectReference = flushedObjectReference;
					try {
						IPersistent pObj = (IPersistent)obj;
						// Set before the hooks run so segmentOfpreFlushContentsObject can answer
						// from inside them.
						flushedObjectReference = go.getObjRef();
						if (pObj instanceof IPersistentHooks)
							((IPersistentHooks)pObj).preFlushContents();
						pObj.flushContents(go);
					}
					finally {
						flushedObjectReference = savedFlushedObjectReference;
					}
				} else if(obj instanceof String) {
					String str = (String)obj;
					int strLen = str.length();
					// getChars fills the shared char buffer, so the chars are valid only until the
					// next getChars or getCharBuffer call.
					ObjectAccess.encodeString(go.rep, 0, getChars(str, strLen), strLen);
				} else if(Utilities.isArray(obj))
					objectAccess.encodeArrayContents(go, obj);
				else if(Utilities.isPrimitiveWrapperInstance(obj))
					Utilities.encodeWrapperObject(go, obj);
				else if(Utilities.isBuiltinInstance(obj))
					Utilities.encodeBuiltinObject(go, obj);
				else
					throw new ObjectNotPersistenceCapableException(obj);
			}
			catch(ObjectNotExportedException x) {
				if(x.getReferencingObject() != null)
					throw x;
				else
					throw new ObjectNotExportedException(obj, go.getObjRef(), x);
			}
		}

		/**
		 * Strings, wrappers and builtins have no clearable state and are skipped quietly; other
		 * unsupported kinds throw.
		 */
		private void clearContents(Object obj) {
			countClearContents++;
			if(obj instanceof IPersistent) {
				IPersistent pObj = (IPersistent)obj;
				if (pObj instanceof IPersistentHooks)
					((IPersistentHooks)pObj).preClearContents();
				pObj.clearContents();
			} else if(Utilities.isArray(obj))
				Utilities.clearArray(obj);
			else if (!isPrefetchedObject(obj))
				throw new ObjectNotPersistenceCapableException(obj);
		}

		//////
		// Cache methods
		//////

		private void cacheObject(Object obj, ObjectReference objRef)
		// Attempt to cache the object contents. If that fails, simply
		// clear the contents.
		{
			// When caching is refused the object is made hollow; when it succeeds, the cached
			// state stands in for the read barrier until the cache is checked.
			if (!cacheContents(obj, objRef)) {
				clearContents(obj);
				OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_UP);
			} else {
				OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_CACHED);
			}
		}

		/**
		 * Returns false when the cache is full and the oldest entry belongs to the current
		 * transaction; the caller then clears the object instead.
		 */
		private boolean cacheContents(Object obj, ObjectReference objRef)
		// Attempt to cache the contents of the object. Caching fails if
		// all of the entries in the cache belong to objects from the
		// current transaction and thus can't be flushed
		{
			// If the cache is full, we want to see if there are any objects
			// that could be flushed. We do this only once per transaction.
			if(cachedObjectCount >= maxCachedObjects) {
				// A new transaction index means earlier cache-full decisions no longer hold, so
				// the flag is reset once per transaction.
				if (checkCacheFullForTxnIndex != currentTransactionIndex) {

					checkCacheFullForTxnIndex = currentTransactionIndex;
					cacheFullForThisTxn = false;
                    		}
				if(cacheFullForThisTxn || !makeSpaceForOneObjectInCache())
					return false;
			}

			cachedObjectCount++;
			countCacheContents++;

			// Saves the contents to the special slot reference 0.
			if (obj instanceof IPersistentCacheHooks)
				((IPersistentCacheHooks)obj).preFlushContentsToCache();
			// Non-IPersistent contents are saved in the reference's slot 0, since those objects
			// have no fields of their own to keep the data in.
			if(!(obj instanceof IPersistent))
				objRef.saveElement0(obj);

			// The stamp lets age checks and the server's validity check find the transaction in
			// which the contents were last good.
			objRef.setTxnIndex(currentTransactionIndex);
			return true;
		}


		/**
		 * Frees one cache slot by dropping the oldest cached object. It returns true when the
		 * cache holds no object at all, and false, setting the flag, when even the oldest is from
		 * the current transaction.
		 */
		private boolean makeSpaceForOneObjectInCache()
		{
			Object obj = OT.getOldestCachedObject();
			if(obj != null) {
                            ObjectReference objRef = OT.getOldestCachedObjectReference();
                            // If the oldest cached object belongs to the current txn,
                            // no more caching can be done.
                            if(objRef.getTxnIndex()==currentTransactionIndex) {
                                cacheFullForThisTxn = true;
                                return false;
                            }else{
                                clearContents(obj);
                                OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_UP);
                                // Update our count of cached objects
                                decrementCachedObjectCount();
                            }
                        }
			return true;

		}

		//////
		// Transaction methods
		//////

		private short getNextTxnIndex() {
			// Wraps 255 to 0. For example, 255 + 1 = 256 is mapped to 0, while any other value
			// above 255 throws.
			short nextTxnIndex = (short)(currentTransactionIndex + 1);
			
			if(nextTxnIndex > (short)0xFF) {
                                if(nextTxnIndex == (short)0x100){
                                        nextTxnIndex = (short)0;
                                }else{
				throw new FatalInternalException("illegal transaction index increment");
                                }
                        }
			return nextTxnIndex;
		}

		/**
		 * The cache is expired against the index about to start, so ages count the new
		 * transaction. For example, with an age limit of 100 and a next index of 111, an object
		 * stamped 10 has age 101 and is dropped.
		 */
		private void incrementTxnIndex() {
			// Expire the cache whose age is above a certain value
			// at the beginning of every transaction.
			expireCache(txnAgeForCaching, false);
			
			// Increment the txnIndex
			currentTransactionIndex = getNextTxnIndex();
			
			// Remember the id of this transaction
			transactionIds[currentTransactionIndex] = tx.getCurrentTransactionId();
		}

		/**
		 * terminate removes each iterator from the stack. If the same iterator is still on top
		 * after terminate, the loop could never end, so it throws.
		 */
		private void terminateCachedObjectIterators() {
			CachedObjectIterator it = null;
			while(!cachedObjectIterators.isEmpty()) {
				CachedObjectIterator currIt = (CachedObjectIterator)cachedObjectIterators.peek();
				if(currIt == it)
				throw new FatalInternalException("iterator didn't correctly terminate");
				it = currIt;
				currIt.terminate();
			}
		}

		/**
		 * Writes the object's changes back, moves it to the state of retainType, and drops
		 * RETAIN_STALE objects from the OT. Transient objects are ignored.
		 */
		private void evictObject(Object obj, int retainType)
		// Evict this object so that its data is transmitted into the
		// database. The retainType
		// determines how the associated state is transformed.
		{
			ObjectReference objRef = OT.findObjRef(obj);

			if (objRef == null)  // a transient object
				return;                

			// Flush out the object to propagate changes to the database.
			evictObjectChanges(obj, objRef);

			// Update the state of this object to reflect the specified
			// retain-type.
			adjustReadBarrier(obj, objRef, retainType);
			countEvict++;

			// Stale objects are removed from the OT
			if(retainType == RETAIN_STALE)
				OT.removeAssociation(obj, objRef);
		}


                // Evict an object outside a transaction. It cannot be dirty,
                // so its contents are just cleared.
                private void evictObjectOutsideTransaction(Object obj, int retainType) {
                        // Only persistent objects are touched, and RETAIN_READONLY leaves them as
                        // they are; other retains clear them, and RETAIN_STALE also drops them
                        // from the OT.
                        if(!isPersistentObject(obj) || retainType == RETAIN_READONLY)
                                return;
            
                        clearContents(obj);
                        ObjectReference objRef = getObjRef(obj);
                        OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_UP);
            
                        if(retainType == RETAIN_STALE)
                                OT.removeAssociation(obj, objRef);
                }

		/**
		 * For RETAIN_STALE and RETAIN_HOLLOW, objects made persistent in this transaction stay
		 * readable. Otherwise RETAIN_STALE, or any retain with caching off, clears the object,
		 * while RETAIN_HOLLOW caches objects that have contents. RETAIN_READONLY and RETAIN_UPDATE
		 * leave barriers unchanged, and any other value throws.
		 */
		private void adjustReadBarrier(Object obj, ObjectReference objRef, int retainType)
		// Adjust the read-barrier state for this object with object reference
		// objRef depending on the specified retain-type
		{
			switch(retainType) {

                        case RETAIN_STALE:
                        case RETAIN_HOLLOW:
                        {
                                if(objRef == null)
                                        objRef = getObjRef(obj);
                                if(ObjRefUtils.isNewlyPersistent(objRef))
                                        OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_DOWN);
				else if(retainType == RETAIN_STALE || cachingIsDisabled)  {
                                        clearContents(obj);
                                        OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_UP);
                                } else if (!hasReadBarrier(obj, objRef)) {
					cacheObject(obj, objRef);
                                }
				break;
                        }
                        case RETAIN_READONLY:
                        case RETAIN_UPDATE:
                                break;
                        default:
				throw new FatalInternalException(
                                                "Invalid retainType " + retainType +
                                                " passed to evictObjectContents");
			}

		}

		// Evict changes to this object and adjust the condition of the object based on the retain
		// type.
		private void evictObjectContents(Object obj, ObjectReference objRef, int retainType)
			{
			// Flush out the object to propagate changes to the database.
			evictObjectChanges(obj, objRef);

			// commitInternal uses this for each dirty object it picks.
			adjustReadBarrier(obj, objRef, retainType);

		}

		//////
		// Containment translation methods
		//////

		Database dbOf(Object obj)
		// The database of this object
		{
			// getObjRef throws for transient objects.
			return  ObjRefUtils.getDatabase(getObjRef(obj));
		}

		public Segment segOf(Object obj)
		// Local segOf helper that gets the object reference
		{
			// Resolves the reference, then the segment, and throws if the reference is stale.
			return segOf(getObjRef(obj));
		}

		/**
		 * The segment is read before the stale check, so the exception is raised after that read.
		 */
		private Segment segOf(ObjectReference objRef)
		// Containing segment for the object reference
		{
			Segment seg = ObjRefUtils.getSegment(objRef);
			Database db = (Database)seg.getDatabase();
			if(ObjRefUtils.isStale(objRef))
				throw new ObjectException(
				              "Cannot determine containing segment on a stale object");
			return seg;
		}

		 public Cluster cluOf(Object obj) {
                        // Resolves the reference, then the cluster, and throws if the reference is
                        // stale.
                        return cluOf(getObjRef(obj));
                }
        
		 /**
		  * Like segOf, but returns the cluster; its stale error message also says segment.
		  */
		 private Cluster cluOf(ObjectReference objRef) {
                        Cluster clu = ObjRefUtils.getCluster(objRef);
                        Database db = (Database) clu.getSegment().getDatabase();
                        if (ObjRefUtils.isStale(objRef))
                                throw new ObjectException(
                                                "Cannot determine containing segment on a stale object");
                        return clu;
            
                     }

		/**
		 * The transaction must permit the requested lock type. Objects that cannot be stored are
		 * reported as not persistent. A read lock on an object that already has its contents is
		 * skipped.
		 */
		private void acquireLockObject(Object obj, int type, int timeout)
		{
		       assureTransactionCompatible(type);

		       ObjectReference objRef = null;
		       try {
			       objRef = getObjRef(obj);
		       } catch(ObjectNotPersistenceCapableException e) {
				throw new ObjectNotPersistentException(obj);
		       }

		       // a read lock is not needed on an object that is already readable
		       if(type == READONLY && !hasReadBarrier(obj,objRef))
			       return;

		       sv.serverAcquireLock(objRef, type, timeout);
		}

		//////
		// Hollow object methods
		//////

		private Object createHollowObject(byte[] rep, int pos) {
			// Immediate values are decoded straight from the bytes and never enter the OT. Other
			// references are copied into tempObjRef first.
			if (objectAccess.isImmediateObject(rep, pos))
				return decodeImmediateObject(rep, pos);
			tempObjRef.setAttributes(rep, pos);
			return createHollowObject(tempObjRef);
		}

		// Creates an object for a reference that has no corresponding
		// object in the OT.
		private Object createHollowObject(ObjectReference objRef) {
			// Pre-fetched kinds are read at once and entered as readable; if the stored object is
			// gone the result is null and nothing enters the OT. Other kinds are built empty and
			// entered behind a read barrier.
			countCreate++;
			int typecode = objRef.getAFTypeCode();
			Object obj = null;
			int state = 0;

			if(isPrefetched(typecode))// strings and primitive wrappers are fetched right away
			{
				try {
					obj = fetchStringWrapperOrBuiltin(objRef);
				} catch (ObjectNotFoundException x) {
					return null;
				}

				state = ObjectTable.READ_BARRIER_DOWN;
			} else {
				try {
					obj = (objRef.getArrayDimensions() > 0) ? createHollowArray(objRef)
							: schemaManager.getClassInfo(typecode).create();
				} catch (ClassNotRegisteredException x)
				{
					// A missing class yields an UnregisteredType placeholder unless the
					// trapUnregisteredType property is "true", in which case it is fatal.
					if (Boolean.valueOf(getProperty("com.zenvenix.trapUnregisteredType")).booleanValue())
						throw new FatalApplicationException(
								"Class information for class "
										+ x.getClassName()
										+ " is not available");
					obj = new UnregisteredType(objRef);
				} catch (ClassNotFoundException x) {
					if (Boolean.valueOf(getProperty("com.zenvenix.trapUnregisteredType")).booleanValue())
						throw new FatalApplicationException(x.getMessage());
					// A missing array element class yields an empty UnregisteredType array under
					// the same property rule.
					obj = new UnregisteredType[0];
				}
				// a hollow object has a read barrier
				state = ObjectTable.READ_BARRIER_UP;
			}

			// The OT entry is what later lookups by reference return, so each reference gets a
			// single Java object.
			OT.enterAssociation(objRef, obj, state);
			return obj;
		}

		/**
		 * Immediate strings and immediate wrapper values use different decoders.
		 */
		public Object decodeImmediateObject(byte[] rep, int pos) {
			if(objectAccess.isImmediateString(rep,pos))
				return objectAccess.decodeImmStringRef(rep, pos);
			else
			return Utilities.decodeWrapperObject(objectAccess, rep, pos);
		}

		/**
		 * The encoding mirrors decodeImmediateObject.
		 */
		void encodeImmediateObject(byte[] rep, int pos, Object obj) {
			if(obj instanceof String)
				objectAccess.encodeImmStringRef(rep, pos, (String)obj);
			else
				Utilities.encodeWrapperObject(objectAccess, rep, pos, obj);
		}

		/**
		 * Reads a pre-fetched object's stored bytes and builds the value. A string's length comes
		 * from the reference's element count, and its chars are decoded through the shared char
		 * buffer.
		 */
		private Object fetchStringWrapperOrBuiltin(ObjectReference objRef) {
			int typecode = objRef.getAFTypeCode();
			Object obj = null;

			GenericObject go = GenericObject.allocate(this,objRef);
			go.fetch();

			if(Utilities.isStringTypeCode(typecode)) {
                            int len = go.objRef.getArrayElementCount();
                            obj = ObjectAccess.decodeString(go.rep, 0, len, getCharBuffer(len));
			}
			else if(Utilities.isWrapperTypeCode(typecode)) {
				obj = Utilities.decodeWrapperObject(go, typecode);
			}
			else {
				// decoding a builtin may reuse tempObjRef, so save and restore it
				MutatingObjRef tmpObjRef = objRefFactory.createMutating(this.tempObjRef);
                                obj = Utilities.decodeBuiltinObject(go, typecode);
				this.tempObjRef.set(tmpObjRef);
			}

			go.deallocate();
			return obj;
		}

		/**
		 * Creates an empty array shaped by the reference. For String elements, one dimension is
		 * taken off; for example, a reference with 2 dimensions and String elements yields a
		 * one-dimensional String array.
		 */
		Object createHollowArray(ObjectReference objRef)
		       throws ClassNotFoundException {
			int arrayElemTc = Utilities.arrayElementTypeCode(objRef.getAFTypeCode());
			int count = objRef.getArrayElementCount();
			int dim = objRef.getArrayDimensions();
			Class arrayElemClass = null;

			// type code 15 is String
			if(arrayElemTc == 15) {
				arrayElemClass = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
				dim--;
			} else {
				arrayElemClass = schemaManager.getClassDescriptor(arrayElemTc);
			}

			if(dim == 1)
				return Array.newInstance(arrayElemClass, count);
			else {
			    	// Only the outermost length comes from the reference; the other entries in
			    	// dimensions stay 0.
			    	int dimensions[] = new int[dim];
				dimensions[0] = count;
				Object[] array = (Object[])Array.newInstance(arrayElemClass,dimensions);
				if (array.length > 0)
					array[0] = null;

				return array;
			}
		}

		//////
		// InitializeObject methods
		//////

		private void initializeObject(Object obj, ObjectReference objRef) {
			// If the object is cached, then try and get data and return.
			if (isCachedObject(obj, objRef)) {
				// Cached contents are used only if the server confirms them; otherwise the object
				// was made hollow and is read from the database below.
				if ( initializeObjectFromCache(obj, objRef)) {
					return;
                                }
			}
			initializeObjectFromDB(obj, objRef, true);
		}

		/**
		 * Reads the stored contents into obj. When fullFetch is false the generic object stays
		 * allocated and is returned for the caller to free.
		 */
		private GenericObject initializeObjectFromDB(Object obj, ObjectReference objRef, boolean fullFetch) {
			GenericObject go = GenericObject.allocate(this,objRef);
			try {
				go.fetch();
                        } catch (DatabaseNotOpenException x) {
                                // hook for auto open
                                int autoOpenMode = ObjectStore.getAutoOpenMode();
                                // Mode DISABLE_AUTO_OPEN turns off auto-open, so the error passes
                                // through; otherwise the database is opened and the fetch tried
                                // again.
                                if(autoOpenMode == DISABLE_AUTO_OPEN)
                                        throw x;
            
                                // Opens the object's database in the auto-open mode and tries once
                                // more; a second failure propagates.
                                Database db = ObjRefUtils.getDatabase(go.getObjRef());
				db.open(autoOpenMode);
				go.fetch();
			}

			initializeContents(obj, go);
			if (fullFetch) {
				go.deallocate();
				return null;

			}
			else {
				return go; // left allocated for the caller to deallocate
			}
		}

		/**
		 * Returns true when the server says the object is unchanged since the transaction stamped
		 * on it; the contents are then put back from slot 0. Otherwise it clears the object,
		 * raises its read barrier and returns false.
		 */
		private boolean initializeObjectFromCache(Object obj, ObjectReference objRef)
		// Restores the contents from the cache if still valid.
		{
			// The object leaves the cache either way.
			decrementCachedObjectCount();
			
			// transactionIds maps the 8-bit stamp back to the server transaction id recorded at
			// that begin.
			if(sv.checkCachedObjectValid(objRef, transactionIds[objRef.getTxnIndex()])) {
				objRef.restoreElement0(obj);
				if (obj instanceof IPersistentCacheHooks)
					((IPersistentCacheHooks)obj).postInitializeContentsFromCache();
				countInitializeContentsFromCache++;
				return true;
			}
			else {
			   	// Flush the object from the cache and return.
			   	clearContents(obj);
			   	OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_UP);
				countClientInvalidatedObjects++;
				return false;
			}
		}

		/**
		 * The postInitializeContents hook runs after the object has read its contents. Pre-fetched
		 * kinds are always entered readable, so reaching this point with one is fatal.
		 */
		private void initializeContents(Object obj, GenericObject go) {
			countInitializeContents++;

			if(obj instanceof IPersistent) {
				IPersistent pObj = (IPersistent)obj;
				pObj.initializeContents(go);
				if (pObj instanceof IPersistentHooks)
					((IPersistentHooks)pObj).postInitializeContents();
			} else if(Utilities.isArray(obj))
				objectAccess.decodeArrayContents(go, obj);
			else if(isPrefetchedObject(obj))
				throw new FatalInternalException("Strings and primitive wrapppers are always pre-fetched and should not require initialization.");
			else
				throw new ObjectNotPersistenceCapableException(obj);
		}

		/**
		 * Copies the embedded object's fixed-size bytes from rep at pos into a scratch generic
		 * object sized for the type, then has o read them.
		 */
		IPersistent getEmbeddedObject(byte[] rep, int pos, IPersistent o)
		{
		 	int typecode = schemaManager.getAFTypeCode(o);
                        GenericObject go = GenericObject.allocateEmbedded(this, null, typecode);

			System.arraycopy(rep, pos, go.getData(), 0, go.length);
		   	initializeContents(o, go);
			go.deallocate();
			return o;
		}

		/**
		 * Inverse of getEmbeddedObject. The scratch object carries the enclosing object's
		 * reference, and its bytes are copied into go at pos.
		 */
		void setEmbeddedObject(GenericObject go, int pos, IPersistent o)
		{
		 	int typecode = schemaManager.getAFTypeCode(o);
			GenericObject embedded = GenericObject.allocateEmbedded(this, go.getObjRef(), typecode);
			flushContents(o, embedded);
			// copy the embedded contents into the enclosing object
			byte[] rep = go.getData();
			System.arraycopy(embedded.getData(), 0, rep, pos, embedded.length);
			embedded.deallocate();
		}

		//////
		// Bookkeeping method
		//////

		private ObjectReference noteAsPersistent(Cluster cluster,
                                	boolean exportThis, Object obj, int align)
		// Makes the object persistent and new
		{
			// The server reserves an empty object first. It is then flagged as new and entered as
			// writable, so commit flushes its contents later.
			ObjectReference objRef = createPersistentPlaceHolder(cluster, obj,
					align);
			newObjectCount++;

			ObjRefUtils.setNewlyPersistent(objRef, true);
			objRef = OT.enterWritableAssociation(objRef, obj);
			// -1 is NO_EXPORT_ID, so the server picks the export id.
			if (exportThis)
				exportObject(obj, -1);

			// Pre-fetched objects are stored right away.
			if (isPrefetchedObject(obj))
				evictObject(obj, RETAIN_READONLY);

			return objRef;
		}

		// Puts a new peer object into the OT.
		synchronized public void notePeerAsPersistent(byte[] rep, IPersistent obj)
		{
			// The reference is decoded from the peer's bytes at offset 0. A peer already in the OT
			// is fatal, and transient peers are not counted as new.
			tempObjRef.setAttributes(rep, 0);
			Object oldObj = OT.findObject( tempObjRef);

			if(oldObj != null)
				throw new FatalInternalException("Attempt to put a new peer object into the object table, but the object is already present.");

			ObjectReference objRef = OT.enterAssociation( tempObjRef, obj, ObjectTable.READ_BARRIER_DOWN);

			if(!ObjRefUtils.isTransient(objRef)) {
				newObjectCount++;
				ObjRefUtils.setNewlyPersistent(objRef, true);
			}
		}

		/**
		 * Inside a commit, the object is marked lazy to stop it from being stored twice if it is
		 * reached again, then stored directly. Strings stored this way are added to the string
		 * pool.
		 */
		private final ObjectReference associateObjectRef(Object obj, Cluster place)
		// Looks the object up in the string pool; otherwise, during commit,
		// stores it directly, and failing that makes it persistent.
		{
			ObjectReference objRef = null;
			String str = null;

			if(stringPool != null && obj instanceof String) {
				str = (String)obj;
				objRef = stringPool.find(str, place);
			}

			if (objRef == null && createObjectsLazily && !isLazyObject(obj)) {
			    	try {
					noteLazyObject(obj);
					objRef = evictNewObject(obj, place);
					if (str != null && objRef != null)
						stringPool.put(str, objRef);
				} finally {
					// The lazy mark is removed only when a transaction is running; otherwise it
					// stays set.
					if(tx != null)
						forgetLazyObject(obj);
				}
			}
			return objRef == null ? noteAsPersistent(place, false, obj, 0)
					: objRef;
		}

                /**
                 * Get the Java object corresponding to the given reference in the byte
                 * array <code>rep</code>, creating a hollow object if needed.
                 */
                public Object getJavaReference(byte[] rep, int pos) {

                        // Null Reference
                        if(objectAccess.isNull(rep, pos))
                                return null;
                        else if(objectAccess.isImmediateObject(rep, pos))
                                return createHollowObject(rep, pos);
                        else {
                                // Immediates were handled above; an encoded reference is matched
                                // against the OT before a hollow object is created.
                                Object obj = OT.findObject(rep, pos);
            
                                if(obj == null)
                                        obj = createHollowObject(rep, pos); 
            
                                return obj;
                        }
                }

		/**
		 * A null reference gives null. Otherwise the object already in the OT is returned, or a
		 * new hollow one is created.
		 */
		public Object getJavaReference(ObjectReference objRef) {
			if (ObjRefUtils.isNull(objRef))
				return null;
			else {
				Object obj = OT.findObject(objRef);

				if(obj == null)
					obj = createHollowObject(objRef);

				return obj;
			}
		}

		/**
		 * Put the reference to the object into the byte array <code>rep</code>.
		 * @param rep the byte array to store this reference into.
		 * @param pos the position in the byte array to store the reference at.
		 * @param obj the object to store the reference to
		 * @param place the placement of the referencing object.
		 * @param encodeToString whether the object may be encoded as an immediate value.
		 */
		public void putJavaReference(byte[] rep, int pos, Object obj, Cluster place, boolean encodeToString) {
			// Null is encoded as a null reference. Objects with no reference are encoded inline
			// when possible and otherwise made persistent in place's cluster. Known objects are
			// encoded with their reference after inter-segment checks.
			if(obj == null)
				objectAccess.encodeNull(rep, pos);
			else {
				// see if it's in OT
				ObjectReference objRef  = findObjRef(obj, false);

				if(objRef == null) {
					// need to associate it- but only if it cannot be immediated.
					if(isImmediateObject(obj, encodeToString))
                                        	encodeImmediateObject(rep, pos, obj);
					else {
						objRef = associateObjectRef(obj, place);
                                        	objectAccess.encodeObjRef(rep, pos, objRef);
					}
				} else	{
					// Records the string's reference in the pool so later stores of an equal
					// string can reuse it.
					if(obj instanceof String && stringPool != null)
						stringPool.put((String)obj, objRef);

					// Inter-segment references require the target to be exported.
					Segment seg = (Segment)place.getSegment();
					// A reference into another segment needs the target exported, and the exported
					// form of the reference is stored.
					if(objRef.getPlacement().getSegment() != seg) {
						if(!isExportedObject(obj)) {
							// When migrateUnexportedStrings is "true", a fresh copy of the string
							// is not in the OT, so the recursive call stores a new copy in this
							// segment.
							if (obj instanceof String && getMigrateUnexportedStrings()) {
                                                        	// Store a new copy of the string in this segment.
								putJavaReference(rep, pos, new String((String)obj), place, encodeToString);
								return;
							}
							throw new ObjectNotExportedException("Object was the target of an inter-segment reference but it is not currently exported", obj, objRef);
						}
						if(!ObjRefUtils.isExportedForm(objRef)) {
							objRef = OT.getExportedObjRef(objRef, obj);
						}
					} else {
						// Within one segment the OT must hold the local form; an exported form
						// there is fatal unless the object was destroyed.
						if(ObjRefUtils.isExportedForm(objRef) && !ObjRefUtils.isDestroyed(objRef))
							throw new FatalInternalException("Expected local form of ObjectReference in the OT " + ObjRefUtils.typedOIDString(objRef));
					}

					objectAccess.encodeObjRef(rep, pos, objRef);
				}
			}
		}

		public boolean isImmediateObject(Object obj, boolean encodeToString) {
                        // Lets objectAccess decide whether the value fits inline; encodeToString
                        // is passed through.
                        return objectAccess.isImmRefEncodable(obj, encodeToString);
                }

		/**
		 * Kinds whose persistence state lives only in the OT rather than on the object: arrays,
		 * strings, wrappers and builtins.
		 */
		static boolean isOTObject(Object obj) {
			return Utilities.isArray(obj) || obj instanceof String || Utilities.isPrimitiveWrapperInstance(obj) || Utilities.isBuiltinInstance(obj);
		}

		/**
		 * Kinds read in full as soon as they are materialized; arrays are excluded.
		 */
		static boolean isPrefetchedObject(Object obj) {
			return obj instanceof String || Utilities.isPrimitiveWrapperInstance(obj) || Utilities.isBuiltinInstance(obj);
		}

		/**
		 * The type-code form of isPrefetchedObject, used before any Java object exists.
		 */
		static boolean isPrefetched(int typecode) {
			return Utilities.isStringTypeCode(typecode) || Utilities.isWrapperTypeCode(typecode) || Utilities.isBuiltinTypeCode(typecode);
		}

		// Gets the object reference from the OT.
		ObjectReference findObjRef(Object obj) {
			// Finds the reference for an object through the OT.
			return OT.findObjRef(obj);
		}

		// Gets the object reference from the OT.
		public ObjectReference findObjRef(Object obj, boolean throwOnStale) {
			return OT.findObjRef(obj, throwOnStale);
		}

		// Gets the object for the reference from the OT.
		public Object findObject(ObjectReference objRef) {
			return OT.findObject(objRef);
		}

		//////
		// GenericObject methods
		//////

		public static ObjectReference _getObjRef(Object obj) {
			// Requires a transaction that permits reading.
			return assureCurrent(READONLY).getObjRef(obj);
		}

		public final ObjectReference getObjRef(Object obj) {
			// Throws on a missing reference.
			return getObjRef(obj, true);
		}

		/**
		 * A missing reference throws ObjectNotPersistentException for kinds that could be stored
		 * (IPersistent, arrays, pre-fetched kinds), and ObjectNotPersistenceCapableException for
		 * all others.
		 */
		public ObjectReference getObjRef(Object obj, boolean castThrowIfNotObjRef) {
			ObjectReference objRef = OT.findObjRef(obj, castThrowIfNotObjRef);

			if (objRef == null) {
				if (obj instanceof IPersistent) {
					ClassInfo.get(obj.getClass().getName());
					throw new ObjectNotPersistentException(obj);
				} else if (Utilities.isArray(obj) || isPrefetchedObject(obj))
					throw new ObjectNotPersistentException(obj);
				else
					throw new ObjectNotPersistenceCapableException(obj);
			}

			return objRef;
		}

		/**
		 * Runs under the session lock of the thread's session.
		 */
		public static ObjectReference getObjectReference(Object obj) {
                        ObjectManager o = assureCurrent();
                        synchronized(o){
	                    return o.getObjRef(obj);
                        }
                }

		//////
		// SchemaManager methods
		//////

		public synchronized int getClassAFTypeCode(String className) {
			return schemaManager.getClassAFTypeCode(className);
		}

		// The following methods are used to control the object table and
		// to notify it about transaction events.

		void begin(Transaction tx, boolean b)
		{
			// tx is set first because later steps, such as the index increment and the handler
			// calls, read it. State left by the previous retain type is then settled: a
			// RETAIN_UPDATE retain drops writable contents first, and a RETAIN_READONLY or
			// RETAIN_UPDATE retain caches or clears readable objects only when b is set.
			this.tx = tx;

			newObjectCount = 0;

			if(stringPool != null)
				stringPool.reset();

			flushedObjectReference = null;

			// If the server says no cached contents can still be valid, the whole cache is dropped
			// before anything else.
			if(!sv.checkCachedObjectsValid())
				expireFullCache();
			switch(lastTransactionRetainType) {

			case RETAIN_STALE:
			case RETAIN_HOLLOW:
				OT.readableObjectCleanup(true);
				break;
			case RETAIN_UPDATE:
				resetDirtiedObjects();
				//fall through
			case RETAIN_READONLY:
				if(b) {
					resetReadBarriers();
					OT.readableObjectCleanup(true);
				}
				break;
			default:
				break;
			}

			OT.dirtyObjectCleanup(true);

			// Iterators are ended before the index changes, because the cache they walk is about
			// to change.
			terminateCachedObjectIterators();

			// Increment transaction ID counter.
			incrementTxnIndex();

			// perform any pending localizations
			if(!pendingLocalizations.isEmpty()) {
				// Localizations queued while no transaction was running are applied now.
				Enumeration enumeration = pendingLocalizations.elements();
				while(enumeration.hasMoreElements())
					OT.localizeExportedObjectReferences((Database)enumeration.nextElement());
				pendingLocalizations.clear();
			}

			// Change events are only delivered in transactions of type UPDATE or
			// UPDATE_NON_BLOCKING and only if a change handler is registered.
			changeSynchronizationEnabled = (((this.tx.getType() == UPDATE) ||
				(this.tx.getType() == UPDATE_NON_BLOCKING)) &&
				(changeSynchronizationHandlers != null));

			// afterBegin handlers run last. If one of them ends the transaction, this throws.
			if(transactionSynchronizationHandlers != null) {
				int numberOfHandlers = transactionSynchronizationHandlers.size();
				for(int handlerIndex = 0; handlerIndex < numberOfHandlers; handlerIndex++) {
						((TransactionSynchronization)transactionSynchronizationHandlers.get(handlerIndex)).afterBegin();
						if(this.tx == null)
							throw new NoTransactionInProgressException();
				}
			}

		}

		/**
		 * Counts the commit and then runs the full commit pass, including handlers and the schema
		 * commit.
		 */
		void commit(int retainType)
		{
			countCommit++;
			commitInternal(retainType, false);
		}

		/**
		 * Evicts dirty objects until none are left, then runs beforeCompletion handlers and the
		 * schema commit once and loops again, so objects dirtied by the handlers are written too.
		 * With forceBeforeCompletion, completionDone starts true and that step is skipped. Lazy
		 * creation is on during the loop and always switched off again.
		 */
		void commitInternal(int retainType, boolean forceBeforeCompletion) {
			checkRetain(retainType, true, true);

			boolean success = false;
			try {
				enableLazyObjectCreation();

				boolean completionDone = forceBeforeCompletion;
				Object obj;

				// Evict all dirty objects; once none are left, run the
				// completion handlers and commit the schema, then evict any
				// objects dirtied meanwhile.
				while(true) {
					if((obj = OT.pickDirtyObject()) == null) {
						if(completionDone)
							break;

						if(transactionSynchronizationHandlers != null) {
							int numberOfHandlers = transactionSynchronizationHandlers.size();
							// Change events stop here, so changes made by beforeCompletion
							// handlers raise none.
							changeSynchronizationEnabled = false;
							for(int handlerIndex = 0; handlerIndex < numberOfHandlers; handlerIndex++) {
								((TransactionSynchronization)transactionSynchronizationHandlers.get(handlerIndex)).beforeCompletion();
									if(tx == null)
										throw new NoTransactionInProgressException();
							}
						}

						schemaManager.commitTransaction();
						completionDone = true;
					} else {
						evictObjectContents(obj, OT.pickDirtyObjectReference(), retainType);
					}
				}
				success = true;
			}
			finally
			{
				disableLazyObjectCreation();
				// success tells the OT whether the eviction pass finished.
				OT.dirtyObjectCleanup(success);
			}
		}

		public Enumeration getBuckets() {
			return OT.getBuckets();
		}

		public void validateOT() {
			OT.validate();
		}

		/**
		 * Runs after the commit succeeds. It clears the newly-persistent flags and, for retains
		 * other than RETAIN_READONLY and RETAIN_UPDATE, moves each object to its retained state.
		 * The walk stops early once no new objects remain and no per-object work is needed.
		 */
		void finalizeCommit(int retainType)
		{
			WeakCache.WeakCacheEnumeration testRefEnumerator;
			if(retainType == RETAIN_STALE)
				testRefEnumerator = OT.getObjects();
			else
				testRefEnumerator = OT.getReadableObjects();

			// Clear the "newly persistent" flags and, if needed, transition
			// each object to the state that matches the retain-type

			boolean doMorePasses = retainType != RETAIN_READONLY
					&& retainType != RETAIN_UPDATE;

			// RETAIN_STALE walks every object; other retains walk only readable ones.
			while(testRefEnumerator.hasMoreElements() && (newObjectCount > 0 || doMorePasses)) {
				Object refObject = testRefEnumerator.nextElement();
				ObjectReference objRef = (ObjectReference) testRefEnumerator.currentKey();

				if(ObjRefUtils.isNewlyPersistent(objRef)) {
					ObjRefUtils.setNewlyPersistent(objRef, false);
					newObjectCount--;
				}
				if(doMorePasses)
					finalizeObject(refObject, retainType, objRef);
			}

			// Every newly persistent object must have been met once; a negative count means an
			// object was counted twice.
			if(newObjectCount < 0)
				throw new FatalInternalException("Unexpected new object count:" + newObjectCount);

			destroyedObjects.removeAllElements();

			if(retainType == RETAIN_STALE)
				OT.forgetStaleObjects();
			switch(retainType) {
			case RETAIN_STALE:
			case RETAIN_HOLLOW:
				OT.readableObjectCleanup(true);
				break;
			default:
				break;
			}

			// The next begin and the outside-transaction checks for dirty and destroy use this
			// value.
			lastTransactionRetainType = retainType;
			// Reset the transaction field.
			tx = null;
			if(stringPool != null)
				stringPool.reset();
		}

		/**
		 * Transient peers stay in the OT even with RETAIN_STALE.
		 */
		private void finalizeObject(Object obj, int retainType, ObjectReference objRef) {
			adjustReadBarrier(obj, objRef, retainType);
			// Stale objects are removed from the OT
			if(retainType == RETAIN_STALE && !ObjRefUtils.isTransient(objRef))
				OT.removeAssociation(obj, objRef);
		}

		/**
		 * db null means every database. Exported-form entries stay in the OT. With
		 * asTransactionAbortion, IPersistent objects are also reset to a transient state with no
		 * reference.
		 */
		void forgetObjectsInDatabase(Database db, boolean shouldGoStale, boolean asTransactionAbortion) {
			if(stringPool != null)
				stringPool.reset();

			WeakCache.WeakCacheEnumeration testRefEnumerator = OT.getObjects();
			while(testRefEnumerator.hasMoreElements()) {
				Object obj = testRefEnumerator.nextElement();
				ObjectReference objRef = (ObjectReference) testRefEnumerator.currentKey();

				// skip other databases and exported forms
				if((db != null && ObjRefUtils.getDatabase(objRef) != db) || ObjRefUtils.isExportedForm(objRef)) {
					continue;
				}

				if(shouldGoStale)
					destroyObjectInternal(obj, objRef);
				else
					OT.removeAssociation(obj, objRef);

				if(asTransactionAbortion && obj instanceof IPersistent) {
					IPersistent pObj = (IPersistent)obj;
					pObj.ODIsetState((byte) 0);
					pObj.ODIsetRef(null);
				}
			}

			if(db != null) {
				// The database's queued localization is dropped since its objects are no longer
				// tracked.
				pendingLocalizations.remove(db);
			}
		}

		// This call validates the retain argument to the Database close
		void checkDatabaseCloseRetainArgument(boolean retainObjectsAsTransient) {
			// Keeping objects as transient on close requires that the last commit retained
			// contents with RETAIN_UPDATE or RETAIN_READONLY.
			if(retainObjectsAsTransient && lastTransactionRetainType != RETAIN_UPDATE && lastTransactionRetainType != RETAIN_READONLY)
				throw new ObjectStoreException("Attempt to call Database.close(retainAsTransient), but\n" +
				"the most recent call to Transaction.commit() did not\n" +
				"specify ObjectStore.RETAIN_UPDATE or ObjectStore.RETAIN_READONLY.");
		}

		/**
		 * Applied at once inside a transaction; otherwise queued for the next begin.
		 */
		void localizeExportedObjectReferences(Database db) {
			if(tx != null)
				OT.localizeExportedObjectReferences(db);
			else
				pendingLocalizations.put(db, db);
		}

		/**
		 * Readable objects kept by a RETAIN_READONLY or RETAIN_UPDATE retain are cached when
		 * caching is on. With caching off, only objects the server no longer considers valid are
		 * cleared.
		 */
		private void resetReadBarriers()
		// at begin, after a READONLY or UPDATE retain
		{
			WeakCache.WeakCacheEnumeration testRefEnum = OT.getReadableObjects();

			while(testRefEnum.hasMoreElements()) {
				Object obj = testRefEnum.nextElement();
				ObjectReference objRef = (ObjectReference) testRefEnum.currentKey();

				// An object on the readable list that still has a read barrier means the OT's
				// lists are inconsistent.
				if(hasReadBarrier(obj,objRef))
					throw new FatalInternalException(obj + " is on readable list but is not readable");
				else {
					if(!cachingIsDisabled) {
						cacheObject(obj, objRef);
					}
					else {
						// only clear the object if it is no longer valid on the server
						if(!sv.objectValid(objRef)) {
							clearContents(obj);
							OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_UP);
						}
					}
				}
			}
		}

               /**
                * After a RETAIN_UPDATE retain, objects still writable at the next begin lose their
                * contents and become hollow.
                */
               private void resetDirtiedObjects() {
                        WeakCache.WeakCacheEnumeration testRefEnum = OT.getWritableObjects();
            
                        while(testRefEnum.hasMoreElements()) {
                                Object obj = testRefEnum.nextElement();
                                clearContents(obj);
                                OT.adjustReadBarrier(obj, (ObjectReference) testRefEnum.currentKey(),
                                                ObjectTable.READ_BARRIER_UP);
                        }
                }

		// Expire the cache. Purge all objects older than n transactions.
		private void expireCache(int n, boolean doAll) {
			// With doAll, age is measured from the current index; otherwise from the next one.
			// Objects are walked oldest first and the walk stops at the first one young enough.
			// For example, with n = 2 and current index 5, a stamp of 2 (age 3) is dropped, and a
			// stamp of 3 (age 2) stops the walk.
			short nextTxnIndex = 0;
			if (doAll)
				nextTxnIndex = currentTransactionIndex;
			else
				nextTxnIndex = getNextTxnIndex();
				
			WeakCache.WeakCacheEnumeration cacheEnum = OT.getOldestCachedObjects();
			while(cacheEnum.hasMoreElements()) {
				Object obj = cacheEnum.nextElement();
				ObjectReference objRef = (ObjectReference) cacheEnum.currentKey();

				int diff = (nextTxnIndex - objRef.getTxnIndex());
				if (diff<0)
					diff += 0x100;
				if(diff <= n)
					break; // All of the remaining objects are even more recent.

				clearContents(obj);
				OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_UP);
				decrementCachedObjectCount();
			}
		}

		private void expireFullCache() {
			// Drops every cached object, oldest first, making each hollow.
			WeakCache.WeakCacheEnumeration cacheEnum = OT.getOldestCachedObjects();
			while(cacheEnum.hasMoreElements()) {
				Object obj = cacheEnum.nextElement();
				ObjectReference objRef = (ObjectReference) cacheEnum.currentKey();

				clearContents(obj);
				OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_UP);
				decrementCachedObjectCount();
			}
		}

		/**
		 * Objects from earlier transactions, and C++ peers, are reset according to abortType;
		 * writable objects under RETAIN_READONLY lose their contents. The OT then keeps old
		 * objects under retains other than RETAIN_STALE and drops the rest. New IPersistent
		 * objects go back to a transient state.
		 */
		private void abortObject(Object obj, ObjectReference objRef, int abortType)
		{
			boolean isNewlyPersistent = ObjRefUtils.isNewlyPersistent(objRef);
			if (!isNewlyPersistent || obj instanceof ICPlusPlus) {
				switch(abortType) {

				case RETAIN_STALE:
					// a hollow object that is not cached needs nothing
					if(hasReadBarrier(obj,objRef) && !isCachedObject(obj,objRef))
						break;
					clearContents(obj);
					OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_UP);
					break;
				case RETAIN_HOLLOW:
					if(!hasReadBarrier(obj,objRef)) {
						// unmodified objects may be cached
						if(!cachingIsDisabled && hasWriteBarrier(obj, objRef))
							cacheObject(obj, objRef);
						else {
							clearContents(obj);
							OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_UP);
						}
					}
					break;
				case RETAIN_READONLY:
					// Drop contents from aborted dirtied objects.
					if(!hasWriteBarrier(obj,objRef)) {
						clearContents(obj);
						OT.adjustReadBarrier(obj, objRef, ObjectTable.READ_BARRIER_UP);
					}
					break;
				default:
					break;
				}
			}
			if(!ObjRefUtils.isTransient(objRef)) {
				if(!isNewlyPersistent && abortType != RETAIN_STALE)
					adjustReadBarrier(obj, objRef, abortType);
				else
					OT.removeAssociation(obj, objRef);

				// Objects made persistent in the aborted transaction become transient again.
				if(isNewlyPersistent && obj instanceof IPersistent) {
					IPersistent pObj = (IPersistent)obj;
					pObj.ODIsetState((byte) 0);
					pObj.ODIsetRef(null);
				}
			}
		}

		/**
		 * Resets every object and then puts back objects destroyed in this transaction: new ones
		 * only regain a transient state, older ones re-enter the OT as hollow. isCommitAbort is
		 * read before tx is cleared and decides how readable objects are cleaned up.
		 */
		void abort(int abortType) {
			checkRetain(abortType, true, true);

			boolean isCommitAbort = tx.commitOrCheckpointInProgress;
			countAbort++;

			if (stringPool != null)
				stringPool.reset();

			WeakCache.WeakCacheEnumeration testRefEnum = OT.getObjects();

			while (testRefEnum.hasMoreElements()) {
				abortObject(testRefEnum.nextElement(), (ObjectReference)testRefEnum.currentKey(), abortType);
			}

			// Restore objects destroyed in the aborted transaction.
			while (!destroyedObjects.empty()) {
				ObjectAndReference oar = (ObjectAndReference) destroyedObjects.pop();
				Object obj = oar.obj;

				OT.removeObjectToRefMapping(oar.ref, obj);

				if (ObjRefUtils.isNewlyPersistent(oar.ref)) {
                                        if(obj instanceof IPersistent) {
                                                IPersistent pObj = (IPersistent)obj;
                                                pObj.ODIsetState((byte) 0);
                                        }
				} else {
					OT.enterAssociation(oar.ref, obj, ObjectTable.READ_BARRIER_UP);
				}
				ObjRefUtils.setDestroyed(oar.ref, false);
			}

			tx = null;
			newObjectCount = 0;

			if ((abortType != RETAIN_UPDATE))
				OT.dirtyObjectCleanup(true);
			if (abortType == RETAIN_STALE || abortType == RETAIN_HOLLOW)
				OT.readableObjectCleanup(!isCommitAbort);

			if(lazyArrayRefObjects != null)
				lazyArrayRefObjects.clear();
			lastTransactionRetainType = abortType;
		}

		/**
		 * After a RETAIN_STALE commit nothing is retained, so there is nothing to forget and 0 is
		 * returned.
		 */
		public int forgetRetainedObjectsInSegment(Segment as)
		{
			if(lastTransactionRetainType == RETAIN_STALE) {
				return 0;
			} else {
				return forgetObjectsInSegment(as, false);
			}
		}

		/**
		 * Returns the number of objects forgotten in the segment. Exported-form entries stay;
		 * shouldGoStale destroys the objects locally instead of just unlinking them.
		 */
		int forgetObjectsInSegment(Segment as, boolean shouldGoStale)
		{
			if(stringPool != null)
				stringPool.reset();

			WeakCache.WeakCacheEnumeration testRefEnum = OT.getObjects();
			int count = 0;
			while(testRefEnum.hasMoreElements()) {
				Object obj = testRefEnum.nextElement();
				ObjectReference objRef = (ObjectReference) testRefEnum.currentKey();

				// exported forms stay in the OT
				if((ObjRefUtils.getSegment(objRef) != as) || ObjRefUtils.isExportedForm(objRef))
					continue;

				count ++;

				if(shouldGoStale)
					destroyObjectInternal(obj, objRef);
				else
					OT.removeAssociation(obj, objRef);
			}

			return count;
		}

                /**
                 * Same as forgetObjectsInSegment, but limited to one cluster.
                 */
                int forgetObjectsInCluster(Cluster clu, boolean shouldGoStale) {
                        if (stringPool != null)
                                stringPool.reset();
            
                        WeakCache.WeakCacheEnumeration testRefEnum = OT.getObjects();
            
                        int count = 0;
                        while (testRefEnum.hasMoreElements()) {
                                Object obj = testRefEnum.nextElement();
            
                                ObjectReference objRef = (ObjectReference) testRefEnum
                                                .currentKey();
                               
                                // exported forms stay in the OT
                                if ((ObjRefUtils.getCluster(objRef) != clu)
                                || ObjRefUtils.isExportedForm(objRef))
                                        continue;
            
                                count++;
                                if (shouldGoStale)
                                        destroyObjectInternal(obj, objRef);
                                else
                                        OT.removeAssociation(obj, objRef);
                        }
            
                        return count;
            
                }

	/**
	 * Stores the object's full contents at once; needTransaction false is passed to the
	 * allocation.
	 */
	public static void migrateAndEvict(Object obj, Placement whither)
	{
		ObjectManager o = assureCurrent(UPDATE);
		synchronized(o) {
			o.evictNewObject(obj, (Cluster)whither.getCluster(),false);
		}
	}

	//////
	// Barrier state methods
	//////

	boolean hasReadBarrier(Object obj, ObjectReference objRef) {
		// IPersistent objects keep their barriers themselves; other kinds keep them on their OT
		// reference.
		return (obj instanceof IPersistent ? Persistent.hasReadBarrier((IPersistent)obj) : ObjRefUtils.hasRB(objRef));
	}

	/**
	 * Write barrier, read from the object or the reference in the same way.
	 */
	boolean hasWriteBarrier(Object obj, ObjectReference objRef) {
		return (obj instanceof IPersistent ? Persistent.hasWriteBarrier((IPersistent)obj) : ObjRefUtils.hasWB(objRef));
	}

	/**
	 * Cached flag, read from the object or the reference in the same way.
	 */
	public boolean isCachedObject(Object obj, ObjectReference objRef) {
		return (obj instanceof IPersistent ? Persistent.isCached((IPersistent)obj) : ObjRefUtils.isCached(objRef));
	}

	/**
	 * Objects not in the OT count as not hollow.
	 */
	public boolean isHollowObject(Object obj) {
		if (obj instanceof IPersistent) {
			return Persistent.hasReadBarrier((IPersistent) obj);
		} else {
			ObjectReference objRef = OT.findObjRef(obj);
			if(objRef == null) // not in the object table.
				return false;
			else
				return ObjRefUtils.hasRB(objRef);
		}
	}

        /**
         * The server reserves empty space sized by the object's type code and element count.
         */
        private ObjectReference createPersistentPlaceHolder(Cluster whither, Object o, int align){
                countMigrateEmpty++;
                return sv.serverCreateEmptyObject(whither, o,
                                schemaManager.getAFTypeCode(o),
                                computeArrayElementCount(o),
                                align);
    
        }

        /**
         * A cluster id of -4 with any segment id other than -3 returns the segment itself and
         * leaves the cache unchanged.
         */
        Placement getPlacement(int databaseId, int segmentId, int clusterId) {
                // the last cluster is cached
                if (databaseId == lastDatabaseId 
                                && segmentId == lastSegmentId                              
                                && clusterId == lastClusterId)
                        return lastCluster;
                else {
                        Segment segmentObject = (Segment) sv.getDatabase(databaseId).getSegmentObject(segmentId);
                        if(segmentId != -3 && clusterId == -4)
                                return segmentObject; 
                        
                        lastDatabaseId = databaseId;
                        lastSegmentId = segmentId;
                        lastClusterId = clusterId;
            
                        lastCluster = segmentObject
                                        .getClusterObject(clusterId);
            
                        return lastCluster;
                }
        }

	/**
	 * Creates a stored object with default contents and no Java object. Unsized requests pass -1
	 * as the element count, and the target database must be open for update.
	 */
	public ObjectReference createObjectWithDefaultContents(Placement adopter, int AFTypeCode, boolean sized, int numberOfElments) {
		if(!sized)
			numberOfElments = -1;
		Cluster adopterCluster = (Cluster)adopter.getCluster();
                assureDatabaseCompatible((Database)adopterCluster.getSegment().getDatabase(), UPDATE);

		countMigrateFull++;

		ObjectReference objRef = sv.serverCreateEmptyObject(adopterCluster,null,
					 AFTypeCode, numberOfElments,0);

		ObjRefUtils.setNewlyPersistent(objRef,true);

		GenericObject go = GenericObject.allocate(this, objRef);
		go.setDefaultContents();
		go.store(null);
		go.deallocate();
		return objRef;
	}

	//Computes the Array element count for an Array or String
	final int computeArrayElementCount(Object obj) {
		// Arrays give their element count and strings give ObjectAccess.UTF8Length of their chars;
		// all other kinds give -1.
		int len = -1;
		if(Utilities.isArray(obj)) {
			len = Utilities.getArrayElementCount(obj);
		} else if(obj instanceof String) {
			String str = (String)obj;
			int strLen = str.length();
			len = ObjectAccess.UTF8Length(getChars(str, strLen), strLen);
		}
		return len;
	}

	//////
	// init method
	//////

	public ObjectManager(String host, Properties properties, String name,
			boolean selfServing) {
		// Fails at once if the current time is past Version.expires, then fills in default
		// properties before the server is created.
		super(name, selfServing);

		if(System.currentTimeMillis() > Version.expires)
			throw new FatalApplicationException("\nThis release of ObjectStore PSE for Java has expired.\n");

		serverHost = host;
		plist = new Properties(properties);
		setSessionProperties();
		// The property always has a value here, because setSessionProperties fills in defaults.
		// It is read before the server is made, so a bad value leaves no server or session behind.
		int size = Integer.parseInt(getProperty("com.zenvenix.stringPoolSize"));
		sv = Server.create(this, host, name, Session.numExpectedSessions, selfServing);

		OT = new ObjectTable(this);

		registerSession();

		// initialize stringpool
		if (product != 1 && size != 0) {
			stringPool = new PersistentStringPool(size, this);
		}

		// Caching is off whenever the server cannot cache objects, whatever the property says.
		cachingIsDisabled = sv.supportsObjectCaching() ? Boolean.valueOf(getProperty("com.zenvenix.disableObjectCaching")).booleanValue() : true;

		if (!cachingIsDisabled) {
			// An age of 0 or less is rejected, and an age above 255 is clamped to the size of the
			// index ring.
			txnAgeForCaching = Integer.parseInt(getProperty("com.zenvenix.cachedObjectTransactionAge"));
			if (txnAgeForCaching <= 0)
				throw new IllegalArgumentException("The transaction age for object caching should be greater than 0.");
			else if (txnAgeForCaching > 0xFF)
				txnAgeForCaching  = 0xFF;

			maxCachedObjects = Integer.parseInt(getProperty("com.zenvenix.cachedObjectCount"));
			if (maxCachedObjects <= 0)
				throw new IllegalArgumentException("The cached object count for object caching should be greater than 0.");
		}

	}

	// Fills in the session properties, with defaults for the missing ones.
	protected void setSessionProperties() {
		// Each setting is looked up, falling back to the listed default, and written back so later
		// getProperty calls see it. The cache defaults come from the field initializers, 100 and
		// 5000, which are set before this runs.
		String value = getProperty("com.zenvenix.trapUnregisteredType", "false");
		plist.put("com.zenvenix.trapUnregisteredType", value);

		value = getProperty("com.zenvenix.stringPoolSize", "100");
		plist.put("com.zenvenix.stringPoolSize", value);
				
		// ObjectStore Caching Properties
		value = getProperty("com.zenvenix.disableObjectCaching", "false");
		plist.put("com.zenvenix.disableObjectCaching", value);
		
		value = getProperty("com.zenvenix.cachedObjectTransactionAge", new Integer(txnAgeForCaching).toString());
		plist.put("com.zenvenix.cachedObjectTransactionAge", value);
		
		value = getProperty("com.zenvenix.cachedObjectCount", new Integer(maxCachedObjects).toString());
		plist.put("com.zenvenix.cachedObjectCount", value);
		
		value = getProperty("com.zenvenix.GC.assertNoRetainedReferences", "false");
		plist.put("com.zenvenix.GC.assertNoRetainedReferences", value);
		value = getProperty("com.zenvenix.migrateUnexportedStrings", "true");
		plist.put("com.zenvenix.migrateUnexportedStrings", value);
		// performance counters property
		value = getProperty("com.zenvenix.printCounters", "false");
		plist.put("com.zenvenix.printCounters", value);		
	}

	/**
	 * Copies every name, including defaults, into a new Properties object, so changes by the
	 * caller do not reach the session.
	 */
	public Properties getSessionProperties() {
		Properties svplist = new Properties();
		for (Enumeration e = plist.propertyNames(); e.hasMoreElements();) {
			String s = (String) e.nextElement();
			svplist.put(s, plist.getProperty(s));
		}
		return svplist;
	}

	public String getSessionProperty(String name) {
		// Properties.getProperty also looks at the defaults passed to the constructor.
		return plist.getProperty(name);
	}

	/**
	 * An open transaction is only marked aborted here, with no object reset, before the server is
	 * shut down and the generic object pool is emptied.
	 */
	protected void terminateInternal() {
		if (tx != null) {
			tx.aborted = true;
			tx = null;
		}
		sv.shutdown(this);
		schemaManager = null;
		theGOPool.clear();
	}

	/**
	 * Schema manager and object access must be set before any object is encoded or decoded.
	 */
	public void setSMandOA(SchemaManager sm, ObjectAccess oa) {
		schemaManager = sm;
		objectAccess = oa;
	}

	/**
	 * The returned array is the shared buffer; only the first length chars are valid, and only
	 * until the next call.
	 */
	char[] getChars(String str, int length) {
		char[] buf = getCharBuffer(length);
		str.getChars(0, length, buf, 0);
		return buf;
	}

	/**
	 * Grows the buffer to the next multiple of 128. For example, 130 gives (130 + 127) & ~127 =
	 * 256; it never shrinks.
	 */
	char[] getCharBuffer(int length) {
		if(length > charBuffer.length)
			charBuffer = new char[(length + 127) & ~127];
		return charBuffer;
	}

	//////
	// Major and Minor Product, storage system
	//////

	public static int whichProduct() {
		return  assureCurrent().product;
	}

	public static String productName() {
		return  assureCurrent().productNameString;
	}

	public static String storageSystemName() {
		return  assureCurrent().storageSystem;
	}

	public static int majorRelease() {
		return  assureCurrent().storageSystemMajor;
	}

	public static int minorRelease() {
		return  assureCurrent().storageSystemMinor;
	}

	public static int maintenanceRelease() {
		return  assureCurrent().storageSystemMaintenance;
	}

	/**
	 * Major and minor releases are also copied into ObjectStore's static fields.
	 */
	public void setStorageSystemInfo(String productName, String storageSystem,
			int storageSystemMajor, int storageSystemMinor, int storageSystemMaintenance)
	{
		productNameString = productName;
		this.storageSystem = storageSystem;
		this.storageSystemMajor = storageSystemMajor;
		ObjectStore.majorRelease = storageSystemMajor;
		this.storageSystemMinor = storageSystemMinor;
		ObjectStore.minorRelease = storageSystemMinor;
		this.storageSystemMaintenance = storageSystemMaintenance;
	}

	public static String languageInterfaceName() {
		// Built from Version's name and build fields.
		return "Java interface " + Version.name + " (" + Version.build + ")";
	}

	/**
	 * Gets the major version number for this interface.
	 * @return the interface's major version
	 */
	public static int languageInterfaceMajorRelease() {
		return 6;
	}

	/**
	 * Gets the minor version number for this interface.
	 * @return the interface's minor version
	 */
	public static int languageInterfaceMinorRelease() {
		return 1;
	}

	//////
	// Thread/Session control methods
	//////

	/**
	 * Creates and joins a new session if this thread has none.
	 *
	 * @param host
	 *            name of host that the Server is to run on.
	 * @param p
	 *            Configuration Properties for the server.
	 * @return true if a session was created; false if this thread already
	 *         has a session with the same host
	 */
	public static boolean initialize(String host, Properties p) {
		// Refused when the thread has no session but a global session exists. No session means
		// create and join, returning true. The same host (both null, or equal strings) returns
		// false; a different host throws.
		if (Session.getGlobal() != null) {
			throw new ObjectStoreException(
					"Attempt to call ObjectStore.initialize() "
							+ "from a thread that is not associated with a session "
							+ "while there is an active global session.");
		}

		ObjectManager o = findCurrent(false);
		if (o == null) {
			create(null, p, host).join();
			return true;
		} else if ((host == null && o.serverHost == null) ||
				 (host != null && o.serverHost != null && host.equals(o.serverHost))) {
			return false;
		} else {
			// This thread is already part of a session with a different host name.
			throw new IllegalArgumentException
					("Attempt to call ObjectStore.initialize() "
							+ "from a thread that is already associated with a session "
							+ "that was created with a different "
							+ "host.  The host argument was " + host + " but session "
							+ o.getName() + " was created with host " + o.serverHost + ".");
		}
	}

	/**
	 * Joins the session of the given thread, if any.
	 *
	 * @param creatingThread
	 *            the thread whose session is to be joined
	 */
	public static boolean initialize(Thread creatingThread) {
		// Joins the given thread's session if it has one.
		return maybeJoinInternal(creatingThread);
	}

	/**
	 * Leaves the current session, possibly terminating it.
	 *
	 * @param terminateDeathWatchTask
	 *            passed on to leaveAndMaybeTerminate
	 */
	public static void shutdown(boolean terminateDeathWatchTask) {
		// Uses only the thread's own session, never the global one.
		ObjectManager o = findCurrent(false);
		if(o != null)
			o.leaveAndMaybeTerminate(terminateDeathWatchTask);
	}

	/**
	 * Terminates this session.
	 * 
	 * @param shutdownServer - passed on to Session.terminate
	 */
	public void terminate(boolean shutdownServer)
	{
		// Delegates directly to Session.terminate.
		super.terminate( shutdownServer );
	}

	/**
	 * Tells whether this thread is associated with a session.
	 */
	public static final boolean isInitialized() {
		// Ignores the global session.
		return findCurrent(false) != null;
	}

	/**
	 * Returns the current thread's <code>ObjectManager</code>;
	 */
	public static ObjectManager assureCurrent() {
		// Session.assureCurrent is expected to throw when there is no session.
		return Session.assureCurrent();
	}

	/**
	 * Returns the current <code>ObjectManager</code>, checking that the
	 * transaction is compatible with the given type (0 for no check).
	 */
	static ObjectManager assureCurrent(int type)
	{
		// type 0 skips the transaction check; any other value must be allowed by
		// assureTransactionCompatible.
		ObjectManager o = assureCurrent();

		if (type == 0) { // no transaction type passed in
			return o;
		}

		o.assureTransactionCompatible(type);

		return o;
	}

	/**
	 * Returns the current thread's <code>ObjectManager</code>
	 * or the global <code>ObjectManager</code> if there is
	 * no thread-local one.
	 */
	private static ObjectManager findCurrent() {
		// Falls back to the global session.
		return findCurrent(true);
	}

	/**
	 * Returns the current thread's <code>ObjectManager</code>
	 * or the global <code>ObjectManager</code> if there is
	 * no thread-local one and the passed-in flag <code>global</code>
	 * is <code>true</code>.
	 */
	private static ObjectManager findCurrent(boolean global) {
		// The global session is consulted only when the thread has no session and global is true.
		ObjectManager o = (ObjectManager)Session.getCurrent();
		if(o == null) {
			if(global)
				o = Session.lookupGlobal();
		}
		return o;
	}

	// Joins this session if the thread has none; throws if the thread
	// belongs to another session.
	public ObjectManager checkCurrent() {
		// A thread with no session joins this one; a thread in another session throws.
		assureActive("perform an operation on an object from");
		ObjectManager us = (ObjectManager) Session.getCurrent();
		if(us == null)
			join();
		else if(us != this)
			throw new WrongSessionException("Attempt to perform an operation from session "+
					us.getName() + " on an object from session " + getName() + ".");

		return this;
	}

	/**
	 * Throws when no transaction is running.
	 */
	public synchronized com.zenvenix.Transaction currentTransaction() {
		assureActive("get the current transaction of");
		if (tx == null)
			throw new NoTransactionInProgressException(
					"There is no transaction in progress for session " + getName() + ".");
		return tx;
	}

	/**
	 * True while a transaction is running.
	 */
	public synchronized boolean inTransaction() {
		assureActive("check for transaction in progress in");
		return tx != null;
	}

	/**
	 * A transaction that is prepared but not committed counts as none. UPDATE and
	 * UPDATE_NON_BLOCKING permit any access, the read-only types permit only READONLY, and any
	 * other type must equal the requested one. For example, a READONLY transaction asked for
	 * UPDATE throws.
	 */
	public void assureTransactionCompatible(int type) {
		if(tx == null || tx.isPreparedButNotCommitted())
			throw new NoTransactionInProgressException();
		
		// types UPDATE and UPDATE_NON_BLOCKING allow everything; READONLY and
		// READONLY_NON_BLOCKING allow only type READONLY
		if (!(tx.type == UPDATE ||
				tx.type == UPDATE_NON_BLOCKING ||
				((tx.type == READONLY || tx.type == READONLY_NON_BLOCKING) && type == READONLY) ||
				tx.type == type))
			throw new UpdateReadOnlyException("Attempt to make database modifications in a read-only transaction.");
	}

	/**
	 * A database opened for UPDATE or UPDATE_NON_BLOCKING permits anything; otherwise the open
	 * mode must equal the required access. For example, a READONLY database passes for READONLY
	 * and throws for UPDATE.
	 */
	void assureDatabaseCompatible(Database db, int requiredAccess) {
		int access = db.getOpenMode();

		// A database opened with UPDATE or UPDATE_NON_BLOCKING (update, non-blocking)
		// allows anything; otherwise the open mode must equal the access asked for.
		if(access != UPDATE && access != UPDATE_NON_BLOCKING && access != requiredAccess)
			throw new UpdateReadOnlyException("Attempt to modify a read-only database.");
	}

	/**
	 * The array table is created once and kept for later commits.
	 */
	private void enableLazyObjectCreation() {
		createObjectsLazily = true;
		if(lazyArrayRefObjects == null)
			lazyArrayRefObjects =  new Hashtable(53);
	}
	private void disableLazyObjectCreation() {
		// Called from commitInternal's finally, so it runs even when the commit fails.
		createObjectsLazily = false;
	}

	/**
	 * Only IPersistent objects and Object[] arrays can carry the lazy mark; strings and primitive
	 * arrays never do.
	 */
	private boolean isLazyObject(Object obj) {
		if (obj instanceof IPersistent)
				return Persistent.isLazyObject((IPersistent)obj);
			else if(obj instanceof Object[])
				return lazyArrayRefObjects.containsKey(obj);
			else
				return false;
		}

	/**
	 * Matches isLazyObject: IPersistent objects are flagged on the object and Object[] arrays are
	 * added to the table.
	 */
	private void noteLazyObject(Object obj) {
		if (obj instanceof IPersistent)
			Persistent.setLazyObject((IPersistent)obj, true);
		else if(obj instanceof Object[])
			lazyArrayRefObjects.put(obj, obj);
	}
	/**
	 * Undoes noteLazyObject for the same kinds.
	 */
	private void forgetLazyObject(Object obj) {
		if (obj instanceof IPersistent)
				Persistent.setLazyObject((IPersistent)obj, false);
			else if(obj instanceof Object[])
				lazyArrayRefObjects.remove(obj);
	}

	public String getProperty(String key) {
		// Returns null when the key has no value.
		return getProperty( key, null);
	}

	public String getProperty(String key, String defaultValue) {
		// Lookup is done by Utilities.getProperty over plist.
		return Utilities.getProperty(plist, key, defaultValue);
	}

	/**
	 * @return the event counters of this session, the server and the object table.
	 */
	public synchronized Properties getCounters(boolean resetCounters) {
		// Each counter is stored under the prefix followed by its name, for example
		// com.zenvenix.imp.ObjectManager.countFetch. Values are read before any reset, so the
		// result shows the counts up to this call.
		assureActive("getCounters");
		Properties p = new Properties();
		
		StringBuffer prefix = new StringBuffer("com.zenvenix.imp.ObjectManager.");
		prefix.append("count");
		Utilities.putIntegerProperty(p, prefix, "Fetch", countFetch);
		Utilities.putIntegerProperty(p, prefix, "DeepFetch", countDeepFetch);
		Utilities.putIntegerProperty(p, prefix, "Dirty", countDirty);
		Utilities.putIntegerProperty(p, prefix, "Evict", countEvict);
		Utilities.putIntegerProperty(p, prefix, "Commit", countCommit);
		Utilities.putIntegerProperty(p, prefix, "Abort", countAbort);
		Utilities.putIntegerProperty(p, prefix, "FlushContents", countFlushContents);
		Utilities.putIntegerProperty(p, prefix, "ClearContents", countClearContents);
		Utilities.putIntegerProperty(p, prefix, "InitializeContents", countInitializeContents);
		Utilities.putIntegerProperty(p, prefix, "InitializeContentsFromCache", countInitializeContentsFromCache);
		Utilities.putIntegerProperty(p, prefix, "ClientInvalidatedObjects", countClientInvalidatedObjects);
		Utilities.putIntegerProperty(p, prefix, "Create", countCreate);
		Utilities.putIntegerProperty(p, prefix, "MigrateExported", countMigrateExported);
		Utilities.putIntegerProperty(p, prefix, "MigrateEmpty", countMigrateEmpty);
		Utilities.putIntegerProperty(p, prefix, "MigrateFull", countMigrateFull);
		Utilities.putIntegerProperty(p, prefix, "ResolveLocalLazyRefs", countResolveLocalLazyRefs);
		Utilities.putIntegerProperty(p, prefix, "GetLocalLazyRefs", countGetLocalLazyRefs);
		Utilities.putIntegerProperty(p, prefix, "GetFullLazyRefs", countGetFullLazyRefs);
		Utilities.putIntegerProperty(p, prefix, "SetFullLazyRefs", countSetFullLazyRefs);
		Utilities.putIntegerProperty(p, prefix, "CopyFullLazyRefs", countCopyFullLazyRefs);
		Utilities.putIntegerProperty(p, prefix, "CompareFullLazyRefs", countCompareFullLazyRefs);
		Utilities.putIntegerProperty(p, prefix, "NullFullLazyRefs", countNullFullLazyRefs);
		
		if(resetCounters) {
			countFetch = 0;
			countDeepFetch = 0;
			countDirty = 0;
			countEvict = 0;
			countCommit = 0;
			countAbort = 0;
			countFlushContents = 0;
			countClearContents = 0;
			countInitializeContents = 0;
			countInitializeContentsFromCache = 0;
			countClientInvalidatedObjects = 0;
			countCreate = 0;
			countMigrateExported = 0;
			countMigrateEmpty = 0;
			countMigrateFull = 0;
			countResolveLocalLazyRefs = 0;
			countGetLocalLazyRefs = 0;
			countGetFullLazyRefs = 0;
			countSetFullLazyRefs = 0;
			countCopyFullLazyRefs = 0;
			countCompareFullLazyRefs = 0;
			countNullFullLazyRefs = 0;
		}

		// Add in the server counters
		sv.serverGetCounters(p, resetCounters);

		// Add in the OT counters
		OT.updateCounters(p, resetCounters);
		return p;
	}

	public final boolean getGCAssertNoRetainedReferences() {
		// Only the exact text "true", ignoring case, enables it; the value is always present
		// because setSessionProperties filled it in.
		return getProperty("com.zenvenix.GC.assertNoRetainedReferences").equalsIgnoreCase("true");
	}

	public final boolean getMigrateUnexportedStrings() {
		// Read by putJavaReference to decide whether an unexported string is copied into the
		// referring segment.
		return getProperty("com.zenvenix.migrateUnexportedStrings").equalsIgnoreCase("true");
	}

	
	/**
	 * Sets the expected number of sessions. This provides a hint to ObjectStore
	 * to pre-allocate internal data structures.
	 * 
	 * @param  numExpectedSessions The expected number of sessions
	 * 
	 * @exception IllegalArgumentException is thrown if numExpectedSessions is
	 *            less than 1.
	 * 
	 * @exception ObjectStoreException is thrown if a session has already
	 *            been created
	 */
	public static void setNumExpectedSessions(int numExpectedSessions) {
		// Must be called before any session exists, because the value sizes server structures at
		// creation.
		if (numExpectedSessions < 1) {
			throw new IllegalArgumentException("The number of expected sessions should be greater than 0.");
		}
		if (sessionCreated) {
			throw new ObjectStoreException("ObjectStore.numExpectedSessions cannot be set after a session has been created.");
		}
		Session.numExpectedSessions = numExpectedSessions;
	}

	/**
	 * Gets the expected number of sessions.
	 * 
	 * @return the expected number of sessions
	 */
	public static int getNumExpectedSessions() {
		return numExpectedSessions;
	}

	public int getCacheSize()
	{
		// The cache size is reported by the server.
		return sv.getCacheSize();
	}

	// Aborts the transaction, if there is one, before the session is terminated.
	protected void abortTransactionInTerminate() {
		// A full abort runs here, unlike terminateInternal, which only marks the transaction.
		if(tx != null)
			tx.abort();
	}

	private void decrementCachedObjectCount() {
		// Clamping at 0 keeps extra decrements, for example from both decache and expiry, from
		// making the count negative.
		cachedObjectCount--;
		if(cachedObjectCount < 0)
			cachedObjectCount = 0;
	}

	//////
	// remapObject method
	//////

	public synchronized IPersistent remapObjectInternal(IPersistent obj) {
		// Maps an IPersistent from another session's database to the object at the same segment,
		// cluster and location in this session's open database with the same path. Transient
		// objects, database id -3 and objects already in this session come back unchanged; stale
		// or destroyed objects throw.
		assureActive("remapObject");
		assureTransactionCompatible(READONLY);

		if(obj == null)
			return null;

		ObjectReference objRef = obj.ODIgetRef();
		if(objRef == null)
			return obj;

		if(ObjRefUtils.isStale(objRef))
			throw new ObjectException("The reference to the object being mapped is stale");

		if(ObjRefUtils.isDestroyed(objRef))
			throw new ObjectNotFoundException("The object being mapped was destroyed.");

		Database db = ObjRefUtils.getDatabase(objRef);
		if(db.getDatabaseId() == -3)
			return obj;

		// Already in our session?
		if(db.om == this)
			return obj;

		// Not in our session. Find it in our session.
		db = sv.getOpenDatabase(db.getPath());
		tempObjRef.setAttributes(db.getDatabaseId(), 
					ObjRefUtils.getSegmentId(objRef),
					ObjRefUtils.getClusterId(objRef),
					objRef.getLocation(),
					schemaManager.getAFTypeCode(obj), 
					objRef.getArrayElementCount());

		// The object already in this session's OT is returned, or a new hollow one is created.
		Object newObj = findObject(tempObjRef);
		if(newObj == null)
			newObj = createHollowObject(tempObjRef);
		return (IPersistent) newObj;
	}
        
        public int getDefaultCommitRetain() {
                // Returns defaultCommitRetain, which this class never changes from RETAIN_STALE.
                return defaultCommitRetain;
        }

        public int getDefaultAbortRetain() {
                // Returns defaultAbortRetain, which this class never changes from RETAIN_STALE.
                return defaultAbortRetain;
        }

	public static void setLockTimeout(int timeoutSeconds) {
		ObjectManager o = assureCurrent();
		synchronized(o){
			// Seconds; -1 is accepted and other negative values are rejected.
			if(timeoutSeconds < 0 && timeoutSeconds != -1)
				throw new IllegalArgumentException("Invalid timeout value: " + timeoutSeconds);
			
			o.sv.setLockTimeout(timeoutSeconds);
		}			
	}

	public static int getLockTimeout() {
		ObjectManager o = assureCurrent();
		synchronized(o)	{
			// The timeout is read back from the server.
			return o.sv.getLockTimeout();
		}
	}

	/**
	 * Handlers can be changed only when no transaction is running, so the lists never change
	 * during a begin or commit pass. Duplicates are ignored, and a handler that also implements
	 * ChangeSynchronization is added to the change list too.
	 */
	public void addTransactionSynchronization(TransactionSynchronization ts) {
		if(tx != null) {
			throw new TransactionInProgressException(tx);
		}
		
		if (transactionSynchronizationHandlers == null) {
			transactionSynchronizationHandlers = new Vector();
		}
		if(!transactionSynchronizationHandlers.contains(ts)) {
			transactionSynchronizationHandlers.addElement(ts);
		}
		if (ts instanceof ChangeSynchronization) {
			if (changeSynchronizationHandlers == null) {
				changeSynchronizationHandlers = new Vector();
			}
			if(!changeSynchronizationHandlers.contains(ts))	{
				changeSynchronizationHandlers.addElement(ts);
			}
		}
	}

	/**
	 * Only when no transaction is running. An emptied list is set back to null, which the begin
	 * and commit passes test.
	 */
	public void removeTransactionSynchronization(TransactionSynchronization ts) {
		if(tx != null) {
			throw new TransactionInProgressException(tx);
		}
		
		if(transactionSynchronizationHandlers != null) {
			transactionSynchronizationHandlers.remove(ts);
			if (transactionSynchronizationHandlers.isEmpty()) {
				transactionSynchronizationHandlers = null;
			}
		}
		
		if(ts instanceof ChangeSynchronization) {			
			if(changeSynchronizationHandlers != null) {
				changeSynchronizationHandlers.remove(ts);		
				if (changeSynchronizationHandlers.isEmpty()) {
					changeSynchronizationHandlers = null;
				}
			}
		}
	}

	/**
	 * No transaction check follows each call, since the transaction has already ended.
	 */
	public void callAfterCompletionHandlers(boolean wasCommitted) {
		if(transactionSynchronizationHandlers != null) {
			int numberOfHandlers = transactionSynchronizationHandlers.size();
			for(int handlerIndex = 0; handlerIndex < numberOfHandlers; handlerIndex++) {
				((TransactionSynchronization)transactionSynchronizationHandlers.get(handlerIndex)).afterCompletion(wasCommitted);
			}
		}
	}

	/**
	 * Runs only when change events are enabled. If a handler ends the transaction, this throws.
	 */
	public void callDestroyHandlers(Object obj) {			
	    	if(changeSynchronizationEnabled) {
                        int numberOfHandlers = changeSynchronizationHandlers.size();
                        for(int handlerIndex = 0; handlerIndex < numberOfHandlers; handlerIndex++) {
                                ((ChangeSynchronization)changeSynchronizationHandlers.get(handlerIndex)).beforeDestroyed(obj);
                                if(tx == null)
                                        throw new NoTransactionInProgressException();
                        }
                }
    }

        /**
         * A missing class becomes a NoClassDefFoundError, so callers need no checked-exception
         * handling.
         */
        static Class classForName(String className) {
                try {
            	  return Class.forName(className);
                } catch (ClassNotFoundException cnfe) {
                  throw new NoClassDefFoundError(cnfe.getMessage());
                }
        }

	////
	////
	////

	static class CachedObjectIterator implements Iterator {
		/**
		 * Walks the OT's cached buckets oldest first and yields only objects that are still cached
		 * when reached. The session's begin terminates it.
		 */
		private ObjectManager om;
		/**
		 * Set to null once terminated; hasNext then always returns false.
		 */
		private WeakCache.ChainedBucketEnumeration internalIterator;
		private HashBucket lastHashBucket;
		/**
		 * Bucket and object found ahead by hasNext, kept until next takes them.
		 */
		private HashBucket nextHashBucket;
		private Object nextCachedObject;

		/**
		 * Registers before opening the enumeration so begin can end it.
		 */
		CachedObjectIterator(ObjectManager om) {
			this.om = om;
			om.addCachedObjectIterator(this);
			internalIterator = om.OT.getOldestCachedBuckets();
		}

		/**
		 * Safe to call more than once: after the first call internalIterator is null and nothing
		 * happens.
		 */
		void terminate() {
			if(internalIterator != null) {
				synchronized(om) {
					internalIterator.terminate();
					internalIterator = null;
					om.removeCachedObjectIterator(this);
				}
			}
		}

		/**
		 * Each bucket is the object's reference, so it can be passed as the reference. A null
		 * element means the object is gone, and counts as not cached.
		 */
		private boolean isCachedBucket(HashBucket hb, Object cachedObject) {
			return (cachedObject != null) ? om.isCachedObject(cachedObject, (ObjectReference)hb) : false;
		}

		/**
		 * A pending element is checked again because it may have left the cache since the last
		 * call. Reaching the end terminates the iterator.
		 */
		public boolean hasNext() {
			synchronized(om) {
				if(internalIterator == null)
					return false;
				if(nextHashBucket != null) {
					if(isCachedBucket(nextHashBucket, nextCachedObject) ) {
						return true;
					}
					nextCachedObject = null;
				}

				while(true) {
					if(internalIterator.hasMoreElements()) {
						nextHashBucket = (HashBucket) internalIterator.nextElement();
						nextCachedObject = nextHashBucket.getElement();
						if(isCachedBucket(nextHashBucket, nextCachedObject)) {
                                                	return true;
						}
					} else {
						nextHashBucket = null;
						nextCachedObject = null;
						terminate();
						return false;
					}
				}
			}
		}

		/**
		 * Clears the pending element so the following hasNext moves forward; lastHashBucket is
		 * kept for remove.
		 */
		public Object next()
			throws NoSuchElementException
		{
			if(hasNext()) {
				Object obj = nextCachedObject;
				lastHashBucket = nextHashBucket;
				nextCachedObject = null;
				nextHashBucket = null;
				return obj;
			} else {
				throw new NoSuchElementException("No more cached objects available");
			}
		}

		/**
		 * Removes the last returned object from the cache if it is still there. A second remove
		 * without a new next throws.
		 */
		public void remove()
			throws NoSuchElementException
		{
			if(lastHashBucket != null) {
				Object obj = lastHashBucket.getElement();
				if(isCachedBucket(lastHashBucket, obj))
					om.decacheObject(obj);
				lastHashBucket = null;
			} else {
				throw new NoSuchElementException("There is no previous element to remove");
			}
		}
	}
	
	/**
	 * A set of objects compared by identity.
	 */
	public static class IdentitySet {

		/**
		 * Hash table with separate chaining, keyed by identity hash code and compared with ==, so
		 * equal but distinct objects are kept apart.
		 */
		private IdentitySetEntry table[];

		private int count;

		/**
		 * Once count reaches this, put doubles the table first.
		 */
		private int threshold;

		private float loadFactor;

		/**
		 * Capacity and load factor must both be positive. For example, 53 slots at 0.75 give a
		 * threshold of 39.
		 */
		public IdentitySet(int initialCapacity, float loadFactor) {
			if ((initialCapacity <= 0) || (loadFactor <= 0.0)) {
				throw new IllegalArgumentException();
			}
			this.loadFactor = loadFactor;
			table = new IdentitySetEntry[initialCapacity];
			threshold = (int) (initialCapacity * loadFactor);
		}


		public IdentitySet(int initialCapacity) {
			this(initialCapacity, 0.75f);
		}


		public IdentitySet() {
			this(101, 0.75f);
		}

		public int size() {
			return count;
		}

		/**
		 * Returns <code>true</code> if this IdentitySet contains no elements.
		 */
		public boolean isEmpty() {
			return count == 0;
		}

		/**
		 * Returns the given object if it is in the set, otherwise null.
		 */
		public Object get(Object object) {
			// The sign bit is masked off so the modulo gives a valid slot.
			IdentitySetEntry tab[] = table;
			IdentitySetEntry e = tab[(System.identityHashCode(object) & 0x7FFFFFFF) % tab.length];

			while (e != null) {
				if (e.object == object) {
					return object;
				}
				e = e.next;
			}
			return null;
		}

		/**
		 * Gets an arbitrary object from the IdentitySet and removes it from the set. Answers null if the set is empty.
		 */
		public Object pop() {
			// Scans slots from the start and removes the head of the first non-empty chain, so
			// each call costs up to the table's length.
			IdentitySetEntry tab[] = table;
			for (int i = 0; i < tab.length; i++) {
				if (tab[i] != null) {
					IdentitySetEntry result = tab[i];
					tab[i] = result.next;
					count--;
					return result.object;
				}
			}
			return null;
		}

		/**
		 * Adds the given object to the IdentitySet.
		 */
		public Object put(Object object) {
			// Returns the object if it was already present and null if it was added. When the
			// threshold is reached the table is resized and the put retried.
			IdentitySetEntry tab[] = table;
			int index = (System.identityHashCode(object) & 0x7FFFFFFF) % tab.length;

			// First check only for existence
			for (IdentitySetEntry e = tab[index]; e != null; e = e.next) {
				if (e.object == object) {
					return object;
				}
			}
			// Now do the automatic rehashing
			if (count >= threshold) {
				rehash();
				return put(object);

			}
			/* Add the element */
			IdentitySetEntry entry = new IdentitySetEntry();

			entry.object = object;
			entry.next = tab[index];
			tab[index] = entry;
			count++;

			return null;
		}

		/**
		 * Clears the IdentitySet.
		 */
		public void clear() {
			// Keeps the current capacity and threshold.
			for (int i = 0; i < table.length; i++)
				table[i] = null;
			count = 0;
		}

		/**
		 * New capacity is 2n + 1 and every entry is rehashed into it. For example, 53 slots become
		 * 107 with a threshold of 80 at 0.75.
		 */
		protected void rehash() {
			int oldCapacity = table.length;
			IdentitySetEntry oldTable[] = table;

			int newCapacity = oldCapacity * 2 + 1;
			IdentitySetEntry newTable[] = new IdentitySetEntry[newCapacity];

			threshold = (int) (newCapacity * loadFactor);
			table = newTable;

			for (int i = oldCapacity; i-- > 0;) {
				for (IdentitySetEntry old = oldTable[i]; old != null;) {
					IdentitySetEntry e = old;
					old = old.next;

					int index = (System.identityHashCode(e.object) & 0x7FFFFFFF) % newCapacity;

					e.next = newTable[index];
					newTable[index] = e;
				}
			}
		}


		/**
		 * Chain link holding one member and the next entry in its slot.
		 */
		static class IdentitySetEntry {
			Object object;
			IdentitySetEntry next;
		}

	}
}
