/*
 * Client-side half of a database handle: most public operations check their arguments, lock the
 * owning ObjectManager (usually through checkCurrent), check that a transaction is or is not
 * active in the needed mode, and then hand off to an abstract server* method that a concrete
 * subclass supplies. The static create, open, openUpgrade and evolveSchema work through the
 * current ObjectManager's sv instead of an instance. Each instance caches its open mode per
 * transaction and keeps Segment objects by id in segments, so repeated lookups return one object.
 * Root values are stored as raw reference bytes built by verifyRootSetValue and decoded again by
 * getRoot.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseOpenException;
import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.PersistentTypeSummary;
import com.zenvenix.SchemaException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.util.OSHashtable;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public abstract class Database extends com.zenvenix.Database implements IPlacement {

	// Special Database IDs
	public static final int NULL_DATABASE_ID = -4;
	/**
	 * Compared in getJcppSegmentId and getJcppClusterId to choose the ids a transient database
	 * reports.
	 */
	public static final int TRANSIENT_DATABASE_ID = -3;

	// Open mode values accepted by open()

	private static final int OLD_OPEN_UPDATE = 1;
	private static final int OLD_OPEN_READONLY = 2;

	protected int databaseId;
	/*
	 * The path of the DB.
	 */
	protected String name;
	/**
	 * Mode cached for transaction tx; 0 means unknown or closed and makes getOpenModeInternal ask
	 * the server again.
	 */
	private int openMode;
	private Transaction tx;
	/**
	 * Written by open(int) from serverOpenDatabaseByID and read by the static open on the returned
	 * handle; while false, exported references get localized.
	 */
	boolean alreadyOpen = false;
	protected ObjectManager om;

	/**
	 * Segment objects keyed by segment id, filled by createSegment and getSegmentObject, with an
	 * initial capacity of 11.
	 */
	SimpleHashtable segments = new SimpleHashtable(11);

	/**
	 * Suffix appended to the method name in the errors raised by check, show and GC when
	 * whichProduct() is 1.
	 */
	static final String toolNotAvailable = " is not available in ObjectStore PSE for Java.\nYou must upgrade to ObjectStore PSE Pro for Java.";

	/**
	 * Throws FatalApplicationException once the clock is past Version.expires, so no handle can be
	 * built after that instant.
	 */
	protected Database(int id, String path, ObjectManager om) {
		if (System.currentTimeMillis() > Version.expires)
			throw new FatalApplicationException(
					"\nThis release of ObjectStore PSE for Java has expired.\n");
		this.databaseId = id;
		this.name = path;
		this.om = om;
	}

	/**
	 * fileMode holds Unix permission bits: values above 511 (octal 777) are rejected, and bit 128
	 * (octal 200, owner write) must be set, so 0644 (420) passes while 0444 (292) fails.
	 */
	private static void checkCreateArgs(String name, int fileMode) {
		if (name == null)
			Utilities.throwNullArgumentException("Database", "create", "name");

		if (fileMode > 511) {
			throw new IllegalArgumentException(
					"Incorrect \"fileMode\" argument: "
							+ Integer.toString(fileMode, 8)
							+ " supplied to Database.create().");
		}

		if ((fileMode & 128) == 0)
			throw new IllegalArgumentException(
					"The file mode needs to include owner write permission.");
	}

	/**
	 * ObjectStore JAVA layer Database.create. This checks the creation
	 * arguments and then asks the server to create the database.
	 */
	public static com.zenvenix.Database create(String pathName, int fileMode) {
		// Arguments are checked before the transaction check, so a bad path or mode is reported
		// even when a transaction is active.
		checkCreateArgs(pathName, fileMode);

		Transaction.assureNoTransaction();
		ObjectManager om = ObjectManager.assureCurrent();

		synchronized (om) {
			// Schema install mode 2 is passed when the caller gives none.
			return om.sv.createDatabase(pathName, fileMode, 2);
		}
	}

	public static com.zenvenix.Database create(String pathName, int fileMode,
			int schemaInstallMode) {
		int edition = ObjectStore.edition();

		// Editions 1 and 2 refuse any explicit install mode, before the path and mode are even
		// checked.
		if ((edition == 1) || (edition == 2)) {
			throw new com.zenvenix.ObjectStoreException(
					"Specifying schema installation mode is not supported in PSE and PSE Pro");
		}
		checkCreateArgs(pathName, fileMode);
		// Only install modes 1 and 2 are accepted.
		if ((schemaInstallMode != 1) && (schemaInstallMode != 2)) {
			throw new IllegalArgumentException(
					"Incorrect \"schemaInstallMode\" argument: "
							+ Integer.toString(schemaInstallMode)
							+ " supplied to Database.create().");
		}

		Transaction.assureNoTransaction();
		ObjectManager om = ObjectManager.assureCurrent();

		synchronized (om) {
			return om.sv.createDatabase(pathName, fileMode, schemaInstallMode);
		}
	}

	/**
	 * This is the ObjectStore JAVA client level opening of a database. If the
	 * database was not already open, exported object references are localized.
	 */
	public static com.zenvenix.Database open(String dbPath, int openMode) {
		if (dbPath == null)
			Utilities.throwNullArgumentException("Database", "open", "name");

		// Map the old open modes to the internal ones
		if (openMode == OLD_OPEN_READONLY)
			openMode = ObjectStore.READONLY;
		else if (openMode == OLD_OPEN_UPDATE)
			openMode = ObjectStore.UPDATE;

		// The server open and the localization run under the ObjectManager's monitor, so other
		// threads of the session cannot act between them.
		ObjectManager om = ObjectManager.assureCurrent();
		synchronized (om) {
			Database pDB = om.sv.openDatabase(dbPath, openMode);
			// Localization runs only when the server reports that the database was not already
			// open.
			if (!pDB.alreadyOpen) {
				om.localizeExportedObjectReferences(pDB);

			}
			return pDB;

		}

	}

	/**
	 * Reopens this handle by id instead of by path, using the same legacy-mode mapping and storing
	 * the server's already-open flag in alreadyOpen.
	 */
	public com.zenvenix.Database open(int openMode) {
		if (openMode == OLD_OPEN_READONLY)
			openMode = ObjectStore.READONLY;
		else if (openMode == OLD_OPEN_UPDATE)
			openMode = ObjectStore.UPDATE;

		synchronized (om.checkCurrent()) {
			alreadyOpen = serverOpenDatabaseByID(openMode);
			if (!alreadyOpen) {
				om.localizeExportedObjectReferences(this);
			}
			return this;
		}
	}

	public abstract boolean serverOpenDatabaseByID(int OpenMode);

	/**
	 * Delegates to openUpgrade on the current ObjectManager's sv while holding its monitor.
	 */
	public static Database openUpgrade(String dbPath, boolean succeedWithoutDA,
			int openMode) {
		ObjectManager om = ObjectManager.assureCurrent();
		synchronized (om) {
			return om.sv.openUpgrade(dbPath, succeedWithoutDA, openMode);
		}
	}

	/**
	 * Open state is read by catching DatabaseNotOpenException from getOpenModeInternal, so a stale
	 * cache leads to a server query here.
	 */
	public boolean isOpen() {
		synchronized (om.checkCurrent()) {

			try {
				getOpenModeInternal();
			} catch (DatabaseNotOpenException e) {
				return false;
			}
			return true;
		}
	}

	private int getOpenModeInternal() {
		// The cache is trusted only while tx is still the ObjectManager's tx and the mode is
		// nonzero; otherwise it is zeroed before the fetch, so a thrown DatabaseNotOpenException
		// leaves openMode at 0 and the next call asks again.
		if (tx == null || tx != om.tx || openMode == 0) {
			openMode = 0;
			tx = om.tx;
			// throws DatabaseNotOpenException
			openMode = serverDatabaseOpenMode();

		}
		return openMode;
	}

	/**
	 * Sets the cache without touching tx, so the value is used only if tx already matches the
	 * ObjectManager's transaction.
	 */
	void setOpenModeInternal(int openMode) {
		this.openMode = openMode;
	}

	public abstract int serverDatabaseOpenMode();

	public void close() {
		close(false);
	}

	/**
	 * Needs no active transaction; the server close comes before the database's in-memory objects
	 * are forgotten, and openMode is reset so the next getOpenMode asks the server.
	 */
	public void close(boolean retainClientObjects) {
		synchronized (om.checkCurrent()) {
			Transaction.assureNoTransaction();
			om.checkDatabaseCloseRetainArgument(retainClientObjects);
			serverClose();
			om.forgetObjectsInDatabase(this, false, retainClientObjects);
			openMode = 0;
		}
	}

	public abstract void serverClose();

	/**
	 * Same order as close, but forgetObjectsInDatabase gets true and client objects are never
	 * retained.
	 */
	public void destroy() {
		synchronized (om.checkCurrent()) {
			Transaction.assureNoTransaction();
			serverDestroy();
			om.forgetObjectsInDatabase(this, true, false);
			openMode = 0;
		}
	}

	public abstract void serverDestroy();

	public String getPath() {
		return name;

	}

	/**
	 * This JAVA client level of getSizeInBytes of a db just does the server
	 * level of this.
	 */
	public long getSizeInBytes() {
		synchronized (om.checkCurrent()) {
			Transaction.assureTransaction();
			return serverGetSizeInBytes();
		}
	}

	/*
	 * This is the server level implementation of the getSizeInBytes of a db
	 */
	public abstract long serverGetSizeInBytes();

	public int getOpenMode() {
		synchronized (om.checkCurrent()) {
			return getOpenModeInternal();
		}
	}

	/**
	 * This java client level createRoot just does the server-level createRoot
	 */
	public void createRoot(String name, Object value) {
		// Needs an update-compatible transaction; the root must not exist yet.
		if (name == null)
			Utilities.throwNullArgumentException("Database", "createRoot",
					"name");

		synchronized (om.checkCurrent()) {
			om.assureTransactionCompatible(ObjectStore.UPDATE);
			try {
				// getRoot serves as an existence test: a normal return raises
				// DatabaseRootAlreadyExistsException, while DatabaseRootNotFoundException or
				// ObjectNotFoundException let creation go on.
				getRoot(name);
				throw new DatabaseRootAlreadyExistsException("Database root "
						+ name + " already exists.");
			} catch (DatabaseRootNotFoundException e) {
			} catch (ObjectNotFoundException e) {
			}
			serverCreateRoot(name, verifyRootSetValue(name, value));
		}
	}

	public abstract void serverCreateRoot(String name, byte[] value);

	public void destroyRoot(String name) {
		if (name == null)
			Utilities.throwNullArgumentException("Database", "destroyRoot",
					"name");
		synchronized (om.checkCurrent()) {
			om.assureTransactionCompatible(ObjectStore.UPDATE);
			serverDestroyRoot(name);
		}
	}

	public abstract void serverDestroyRoot(String name);

	/**
	 * Turns a root value into a reference of referenceSize bytes. Immediate values that are
	 * persistent are evicted with RETAIN_READONLY; other values that are not yet persistent are
	 * migrated into this database's default cluster. Any persistent value must belong to this
	 * database, or DatabaseException reports where it lives. A null value skips all these checks
	 * and goes straight to putJavaReference.
	 */
	private byte[] verifyRootSetValue(String name, Object value) {
		om.assureTransactionCompatible(ObjectStore.UPDATE);
		if (value != null) {
			boolean persist = om.isPersistentObject(value);
			if (om.isImmediateObject(value, true)) {
				if (persist)
					ObjectStore.evict(value, ObjectStore.RETAIN_READONLY);
			} else if (!persist) {
				ObjectStore.migrate(value,
						getDefaultSegment().getDefaultCluster(),
						false);
				persist = true;
			}
			if (persist) {
				ObjectReference objRef = om.getObjRef(value);
				if (databaseId != ObjRefUtils.getDatabaseId(objRef)) {
					throw new DatabaseException(

					"Attempt to associate an object with a database root in"
							+ " a different database.\n"
							+ "The object of type "
							+ ObjRefUtils.typeString(objRef)
							+ " in database \""
							+ com.zenvenix.Database
									.of(value).getPath()
							+ "\", segment "
							+ com.zenvenix.Segment
									.of(value).getSegmentId()
							+ "\", cluster "
							+ com.zenvenix.Cluster
									.of(value).getClusterId()
							+ ", location "
							+ objRef.getLocation()
							+ ","
							+ " was being associated with the database root"
							+ " named \""
							+ name
							+ "\"" + " in database \"" + getPath() + "\".");

				}
				// For om.product 3 the persistent value is also exported.
				if (om.product == 3) {
					om.exportObject(value, -1);
				}
			}
		}
		// One reference written at offset 0, the same offset getRoot decodes from.
		byte[] valueBytes = new byte[om.objectAccess.referenceSize];
		om.putJavaReference(valueBytes, 0, value,
				(Cluster) getDefaultSegment().getDefaultCluster(), true);
		return valueBytes;
	}

	public Object getRoot(String name) {
		if (name == null)
			Utilities.throwNullArgumentException("Database", "getRoot", "name");

		synchronized (om.checkCurrent()) {
			om.assureTransactionCompatible(ObjectStore.READONLY);
			// Decodes the server's root bytes from offset 0, mirroring the layout
			// verifyRootSetValue writes.
			return om.getJavaReference(serverGetRoot(name), 0);
		}
	}

	public abstract byte[] serverGetRoot(String name);

	public void setRoot(String name, Object value) {
		if (name == null)
			Utilities.throwNullArgumentException("Database", "setRoot", "name");

		synchronized (om.checkCurrent()) {
			om.assureTransactionCompatible(ObjectStore.UPDATE);
			// We need to know if another object already exists
			try {
				// getRoot is called only for its exceptions, and ObjectNotFoundException is
				// ignored before the value is stored.
				getRoot(name);
			} catch (ObjectNotFoundException e) {
			}
			serverSetRoot(name, verifyRootSetValue(name, value));
		}
	}

	public abstract void serverSetRoot(String name, byte[] value);

	public com.zenvenix.DatabaseRootEnumeration getRoots() {
		synchronized (om.checkCurrent()) {
			om.assureTransactionCompatible(ObjectStore.READONLY);
			// Wraps the server's name enumeration in this package's DatabaseRootEnumeration.
			return new DatabaseRootEnumeration(serverGetRoots());
		}
	}

	public abstract Enumeration serverGetRoots();

	public abstract Enumeration serverGetRootValues();

	public com.zenvenix.Segment createSegment() {
		synchronized (om.checkCurrent()) {
			om.assureTransactionCompatible(ObjectStore.UPDATE);
			// The new segment is cached at once, so a later getSegment with its id returns this
			// same object.
			Segment seg = serverCreateNewSegment();
			segments.put(seg.segmentId, seg);
			return seg;
		}
	}

	public abstract Segment serverCreateNewSegment();

	public com.zenvenix.Segment getSegment(int id) {
		synchronized (om.checkCurrent()) {
			om.assureTransactionCompatible(ObjectStore.READONLY);
			// Negative ids are rejected here; the rest are checked by serverCheckSegment.
			if (id < 0)
				throw new SegmentNotFoundException(
						"Segment " + id + " in database \"" + getPath()
								+ "\" was not found."
				);

			return getSegmentInternal(id);
		}
	}

	/**
	 * Checks the id with the server, then returns the cached Segment; unlike getSegment it neither
	 * checks the transaction nor rejects negative ids.
	 */
	public com.zenvenix.Segment getSegmentInternal(int id) {
		serverCheckSegment(id);
		return getSegmentObject(id);
	}

	com.zenvenix.Segment getSegmentObject(int id) {
		// The lookup and the insert run under one monitor, so two threads cannot build two Segment
		// objects for the same id.
		synchronized (om) {
			Segment seg = (Segment) segments.get(id);
			if (seg == null) {
				seg = serverCreateExistingSegment(id);
				segments.put(id, seg);
			}
			return seg;
		}
	}

	public abstract boolean serverCheckSegment(int id);

	public abstract Segment serverCreateExistingSegment(int id);

	/**
	 * Export an object to this database. The clusterId arg selects a cluster
	 * in the destination database.
	 */
	public abstract MutatingObjRef serverExportObject(ObjectReference objRef,
			int clusterId);

	/**
	 * Destroy the given object instance.
	 */
	public abstract void serverDestroyObject(ObjectReference objRef);

	public com.zenvenix.Segment getDefaultSegment() {
		synchronized (om.checkCurrent()) {
			om.assureTransactionCompatible(ObjectStore.READONLY);
			// The default id is fetched from the server on every call, while the Segment object
			// comes from the cache.
			return getSegmentInternal(serverGetDefaultSegmentId());
		}
	}

	public abstract int serverGetDefaultSegmentId();

	public void setDefaultSegment(com.zenvenix.Segment segment) {
		if (segment == null) {
			Utilities.throwNullArgumentException("Database",
					"setDefaultSegment", "segment");
		}
		synchronized (om.checkCurrent()) {
			om.assureTransactionCompatible(ObjectStore.READONLY);
			// An identity check: the segment must belong to this very handle, not just to a
			// database with the same path.
			if (segment.getDatabase() != this) {
				throw new IllegalArgumentException(
						"Attempt to set the default segment of database "
								+ name
								+ " to a segment in a different database.");
			}
			serverSetDefaultSegmentId(segment.getSegmentId());
		}
	}

	public abstract void serverSetDefaultSegmentId(int segId);

	public com.zenvenix.Database getDatabase() {
		return this;
	}

	public com.zenvenix.Segment getSegment() {
		return getDefaultSegment();
	}

	/**
	 * As a placement, a database resolves to its default segment's default cluster.
	 */
	public com.zenvenix.Cluster getCluster() {
		return getDefaultSegment().getDefaultCluster();
	}

	public com.zenvenix.Session getSession() {
		// Uses om directly instead of checkCurrent and returns null while the ObjectManager is
		// inactive.
		synchronized (om)
		{
			if (om.isActive()) {
				return om;
			} else {
				return null;
			}
		

		}
	}

	public com.zenvenix.DatabaseSegmentEnumeration getSegments() {
		synchronized (om.checkCurrent()) {
			om.assureTransactionCompatible(ObjectStore.READONLY);
			return serverGetSegments();
		}
	}

	public abstract com.zenvenix.DatabaseSegmentEnumeration serverGetSegments();

	public static void evolveSchema(String dbPathName, String workdbPath,
			com.zenvenix.PersistentTypeSummary typeSummary) {
		ObjectManager om = ObjectManager.assureCurrent();
		synchronized (om) {
			// Edition is checked before the null checks; each type name from the closed-over
			// summary is passed to getClassAFTypeCode with its result discarded, and only then
			// does the server evolve the schema, with no transaction active.
			int edition = ObjectStore.edition();

			if ((edition == 1) || (edition == 2)) {
				throw new com.zenvenix.ObjectStoreException(
						"Schema evolution is not supported in PSE and PSE Pro");
			}
			if (dbPathName == null)
				Utilities.throwNullArgumentException("Database",
						"evolveSchema", "dbName");

			if (workdbPath == null)
				Utilities.throwNullArgumentException("Database",
						"evolveSchema", "workdbName");

			if (typeSummary == null)
				Utilities.throwNullArgumentException("Database",
						"evolveSchema", "summary");

			Transaction.assureNoTransaction();
			String[] typeNames = SchemaManager
					.closeOverTypeSummary(typeSummary);
			for (int i = 0; i < typeNames.length; i++)
				om.schemaManager.getClassAFTypeCode(typeNames[i]);
			om.sv.serverEvolveSchema(dbPathName, workdbPath);
		}

	}

	// Converts a vector of Integers to an int[]
	private int[] convertIntegerVector(Vector vec) {
		// Every element must be an Integer, or the cast fails; an empty vector yields an empty
		// array.
		int[] trueIntVector = new int[vec.size()];
		for (int i = 0; i < trueIntVector.length; i++) {
			trueIntVector[i] = ((Integer) vec.elementAt(i)).intValue();
		}
		return trueIntVector;
	}

	public void installTypes(PersistentTypeSummary typeSummary) {
		synchronized (om.checkCurrent()) {
			// Needs an update transaction and update access to this database. Every type gets an
			// entry in avSeq, but interfaces are left out of defaultVDCSeq, so three types
			// including one interface give arrays of length 3 and 2.
			int edition = ObjectStore.edition();

			if ((edition == 1) || (edition == 2)) {
				throw new com.zenvenix.ObjectStoreException(
						"Forced type installation is not supported in PSE and PSE Pro");
			}
			om.assureTransactionCompatible(ObjectStore.UPDATE);
			om.assureDatabaseCompatible(this, ObjectStore.UPDATE);

			String[] typeNames = SchemaManager
					.closeOverTypeSummary(typeSummary);

			int[] avSeq = new int[typeNames.length];
			Vector defaultVDCSeq = new Vector();

			for (int i = 0; i < avSeq.length; i++) {
				avSeq[i] = om.schemaManager.getClassAFTypeCode(typeNames[i]);
				ClassInfo info = om.schemaManager.getClassInfo(avSeq[i]);

				Class cls = null;
				try {
					// A class that cannot be loaded surfaces as SchemaException with the loader's
					// message.
					cls = info.getClassDescriptor();
				} catch (ClassNotFoundException e) {
					throw new SchemaException(e.getMessage());
				}

				if (!cls.isInterface())
					defaultVDCSeq.addElement(new Integer(om.schemaManager
							.getDefaultAVTypeCode(avSeq[i])));
			}

			serverInstallTypes(avSeq, convertIntegerVector(defaultVDCSeq));
		}
	}

	public abstract void serverInstallTypes(int[] avSeq, int[] defaultVDCSeq);

	/* Affiliation */
	public abstract void serverAffiliate(int dbId, boolean doAffiliate);

	public abstract Iterator serverGetAffiliatedDatabases();

	/* Locking */
	public abstract void serverAcquireLock(int accessCode, int timeout);

	/* Internal */
	public void checkCurrent() {
		om.checkCurrent();
	}

	public int getDatabaseId() {
		return databaseId;
	}

	protected abstract Server getServer();

	public int getJcppDatabaseId() {
		return databaseId;
	}

	/**
	 * A transient database reports segment -3 and cluster 0; every other database reports -2 for
	 * both.
	 */
	public int getJcppSegmentId() {
		if (databaseId == TRANSIENT_DATABASE_ID)
			return -3;
		return -2;
	}

	public int getJcppClusterId() {
		if (databaseId == TRANSIENT_DATABASE_ID)
			return 0;
		return -2;
	}

	public abstract void serverResync();

	public abstract Properties serverGC(Properties parameters);

	public void acquireLock(int accessCode, int timeout) {
		// Arguments are checked before locking, and the transaction must be compatible with the
		// requested access code.
		com.zenvenix.imp.ObjectManager.checkAcquireLockArguments(accessCode,
				timeout, "Database");

		synchronized (om.checkCurrent()) {
			om.assureTransactionCompatible(accessCode);
			serverAcquireLock(accessCode, timeout);
		}
	}

	public void affiliate(com.zenvenix.Database db, boolean isAffiliated) {
		if (db == null)
			Utilities.throwNullArgumentException("Database", "affiliate",
					"targetDatabase");
		synchronized (om.checkCurrent()) {
			// The target must share this handle's ObjectManager; handles from another session are
			// refused.
			Database targetDB = (Database) db;

			if (om != targetDB.om)
				throw new IllegalArgumentException(
						"Attempt to affiliate this database with "
								+ "a target database " + "object from another "
								+ "session."

				);

			serverAffiliate(targetDB.getDatabaseId(), isAffiliated);
		}
	}

	public Iterator getAffiliatedDatabases() {
		synchronized (om.checkCurrent()) {
			return serverGetAffiliatedDatabases();
		}
	}

	public boolean check(PrintStream pStr) {
		if (pStr == null)
			Utilities.throwNullArgumentException("Database", "check", "out");

		synchronized (om.checkCurrent()) {
			// Product 1 refuses. Otherwise all cached objects are evicted with RETAIN_READONLY
			// before checking; every segment is checked even after a failure, and the result is
			// true only when all pass.
			if (ObjectManager.whichProduct() == 1)
				throw new FatalApplicationException(

				"\ncom.odi.Database.check" + toolNotAvailable);
			else {
				ObjectStore.evictAll(ObjectStore.RETAIN_READONLY);
				com.zenvenix.DatabaseSegmentEnumeration serverGetSegments = getSegments();
				boolean consistency = true;
				while (serverGetSegments.hasMoreElements()) {
					Segment s = (Segment) serverGetSegments.nextElement();
					if (!(s.check(pStr)))
						consistency = false;
				}
				pStr.flush();
				return consistency;
			}
		}
	}

	void showRoots(PrintStream pStr) {
		// Walks the roots twice: first counting them for the heading (0 prints a no-roots line and
		// stops), then printing each name with its type, "(not found)" when getRoot throws
		// ObjectNotFoundException, or "(null)" for a null value.
		int rootNum = 0;
		com.zenvenix.DatabaseRootEnumeration e = getRoots();
		while (e.hasMoreElements()) {
			e.nextElement();
			rootNum++;
		}
		switch (rootNum) {
		case 0:
			pStr.println("There are no roots.\n");
			return;
		case 1:
			pStr.println("There is one root:\n");
			break;
		default:
			pStr.println("There are " + rootNum + " roots:\n");
		}
		e = getRoots();
		while (e.hasMoreElements()) {
			String rootName = (String) e.nextElement();
			Object value = null;
			boolean foundRoot = true;
			try {
				value = getRoot(rootName);
			} catch (ObjectNotFoundException ex) {
				foundRoot = false;
			}
			pStr.print(" Name: " + rootName + "   Type: ");
			if (!foundRoot)
				pStr.println("(not found)");
			else if (value == null)
				pStr.println("(null)");
			else if (value instanceof com.zenvenix.UnregisteredType) {
				// UnregisteredType values print their stored type name instead of a Java class
				// name.
				pStr.println(((com.zenvenix.UnregisteredType) value).getTypeName());
			} else {
				String userClassName = Utilities.userClassName(value.getClass()
						.getName());
				pStr.println(userClassName);
			}
		}

		pStr.println("");
	}

	/**
	 * A printer for db.show().
	 */
	public void show(PrintStream pStr, boolean index, boolean objects,
			Query query) {
		// Needs a transaction and an open database. Prints the path, the roots, the destroyed
		// count when it is nonnegative, then each segment; objects=true forces index on.
		if (pStr == null)
			Utilities.throwNullArgumentException("Database", "show", "out");
		synchronized (om.checkCurrent()) {
			Transaction.assureTransaction();

			if (ObjectManager.whichProduct() == 1)
				throw new FatalApplicationException(

				"\ncom.odi.Database.show" + toolNotAvailable);

			if (!isOpen()) {
				throw new DatabaseNotOpenException(this);
			}

			pStr.println("Name: " + getPath() + "\n");
			ObjectStore.evictAll(ObjectStore.RETAIN_READONLY);
			// #2 Show roots
			showRoots(pStr);

			// #3 Show Destroyed Objects, if known
			int n = serverGetNDeadObjects();
			if (n >= 0)
				pStr.println("\nDestroyed Objects: " + n + "\n");

			// #4 Show Segments, or "no segments"
			com.zenvenix.DatabaseSegmentEnumeration e = getSegments();
			if (!e.hasMoreElements()) {
				pStr.println("There are no segments.\n");
				return; // db.show()
			}
			if (objects)
				index = true;
			while (e.hasMoreElements()) {
				((Segment) e.nextElement()).showSeg(pStr, index, objects,
						query);
			}

			pStr.flush();
		}
	}

	/**
	 * Number of destroyed objects, or -1 if it is not known.
	 */
	public int serverGetNDeadObjects() {
		// The default -1 makes show skip the destroyed-objects line.
		return -1;
	}

	public Properties GC() {
		// Runs with an empty parameter set.
		return GC(new Properties());
	}

	public Properties GC(Properties parameters) {
		// Collection needs no transaction and requires this database to be closed; isOpen
		// returning true raises DatabaseOpenException.
		synchronized (om.checkCurrent()) {
			if (ObjectManager.whichProduct() == 1)
				throw new FatalApplicationException(
						"\ncom.odi.Database.GC" + toolNotAvailable);
			Transaction.assureNoTransaction();
			if (isOpen())
				throw new DatabaseOpenException(this);
			return serverGC(parameters);
		}
	}

	public void resync() {
		// The reverse of GC's precondition: no transaction, but the database must be open.
		synchronized (om.checkCurrent()) {
			Transaction.assureNoTransaction();
			if (!isOpen())
				throw new DatabaseNotOpenException(this);
			serverResync();
		}
	}

	public abstract String[] serverGetSchemaClasses();

	public abstract int serverGetSchemaClassCount();

	public abstract String serverGetSchemaString();

	/**
	 * Class object for OSHashtable, loaded lazily by serverUpgrade and reused afterwards.
	 */
	static Class osHashtableClass;

	/**
	 * Acts only when open is true and mode is 1: rehashes every nonempty OSHashtable and, for
	 * products other than 1, every OSTreeSet in each segment, after copying the segments into a
	 * Vector. With checkpoint set, the transaction is checkpointed with RETAIN_HOLLOW after each
	 * collection. The abortUpgradeTxn property gives a limit: count starts at 1, so a limit of 3
	 * aborts on the second checkpoint, and the default -1 is never reached.
	 */
	public void serverUpgrade(boolean open, boolean checkpoint, int mode) {
		if (open && mode == 1) {
			int transactionLimit = Integer.parseInt(om.getProperty(
					"com.zenvenix.imp.Database.abortUpgradeTxn", "-1"));
			int count = 1;
			com.zenvenix.DatabaseSegmentEnumeration e = getSegments();
			Vector segList = new Vector();
			while (e.hasMoreElements())
				segList.addElement(e.nextElement());
			for (int i = 0, limit = segList.size(); i < limit; i++) {
				Segment s = (Segment) segList.elementAt(i);
				Iterator i2 = s
						.getObjects((osHashtableClass != null ? osHashtableClass
								: (osHashtableClass = classForName("com.zenvenix.util.OSHashtable"))));
				OSHashtable ht;
				while (i2.hasNext()) {
					ht = (OSHashtable) i2.next();
					// Empty tables are skipped, while tree sets below are rehashed whatever their
					// size.
					if (ht.size() != 0)
						ht.rehash();
					if (checkpoint) {
						Transaction.current().checkpoint(ObjectStore.RETAIN_HOLLOW);
						if (++count == transactionLimit)
							throw new FatalApplicationException(
									"Aborting upgrade transaction, for testing.");
					}
				}
				// Handle any OSTreeSets too
				if (ObjectStore.whichProduct() != 1) {
					Class osTreeClass = null;
					try {
						osTreeClass = Class.forName("com.zenvenix.util.OSTreeSet");
					} catch (ClassNotFoundException ex) {
						throw new FatalInternalException(ex.toString());
					}
					Iterator i3 = s.getObjects(osTreeClass);
					while (i3.hasNext()) {
						OSTreeSet set = (OSTreeSet) i3.next();
						set.rehash();
						if (checkpoint) {
							Transaction.current().checkpoint(ObjectStore.RETAIN_HOLLOW);
							if (++count == transactionLimit)
								throw new FatalApplicationException(
										"Aborting upgrade transaction, for testing.");
						}
					}
				}
			}
		}
	}

	public abstract String serverGetHostName();

	public String getHostName() {
		synchronized (om.checkCurrent()) {
			// Requires an active transaction.
			Transaction.assureTransaction();
			return serverGetHostName();
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError carrying the same
	 * message.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
