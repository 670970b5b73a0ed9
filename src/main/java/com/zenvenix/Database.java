package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;

/**
 Represents an ObjectStore database. Database objects can be obtained
 from the <code>open</code> and <code>create</code> methods of the
 <code>Database</code> class.
 */
public abstract class Database extends Placement implements ObjectStoreConstants {
	
	////////////////////////////////////////////////////////////////////////
	// Permissions
	
	/** with <code>create</code>, make this database readable by its owner!  with <code>open</code> open the database for its owner's reading.  */
	public static final int ownerRead = 256;		// 000400 octal
	
	/** with <code>create</code>, make this database writable by its owner!  with <code>open</code> open the database for its owner's writing.  */
	public static final int ownerWrite = 128;		// 000200 octal
	
	/** with <code>create</code>, make this database executable (never)!  Currently, this cannot be specified at open time.  */
	public static final int ownerExecute = 64;		// 000100 octal
	
	/** with <code>create</code>, make this database readable by its group!  with <code>open</code> open the database for its group's reading.  */
	public static final int groupRead = 32;			// 000040 octal
	
	/** with <code>create</code>, make this database writable by its group! with <code>open</code>  open the database for its group's writing.  */
	public static final int groupWrite = 16;		// 000020 octal
	
	/** with <code>create</code>, make this database executable by its group (never)!  Currently, this cannot be specified at open time.  */
	public static final int groupExecute = 8;		// 000010 octal
	
	/** with <code>create</code>, make this database readable by anyone outside its owner group!  with <code>open</code> open the database for readings by those outside the user's primary group.  */
	public static final int otherRead = 4;			// 000004 octal
	
	/** with <code>create</code>, make this database writable by anyone outside its owner group! with <code>open</code>  open the database for writings by those outside the user's primary group.  */
	public static final int otherWrite = 2;			// 000002 octal
	
	/** with <code>create</code>, make this database executable by anyone outside its owner group (never)!  Currently, this cannot be specified at open time.  */
	public static final int otherExecute = 1;		// 000001 octal
	
	/** with <code>create</code>, make this database readable by all of the above!  with <code>open</code> open the database for all readings.  (this can be dangerous)  */
	public static final int allRead = 292;			// 000444 octal
	
	/** with <code>create</code>, make this database writable by all of the above!  with <code>open</code> open the database for all writings.  (this can be dangerous)  */
	public static final int allWrite = 146;			// 000222 octal
	
	/** with <code>create</code>, make this database executable (by anyone) (never)!  Currently, this cannot be specified at open time.  */
	public static final int allExecute = 73;		// 000111 octal
	
	////////////////////////////////////////////////////////////////////////
	// Open modes
	
	/** The initial access mode of the database is not open.  */
	protected static final int notOpen = 0;
	
	/** Open for general reading and writing.  */
	public static final int openUpdate = ObjectStore.UPDATE;
	
	/** Open for reading only.  */
	public static final int openReadOnly = ObjectStore.READONLY;
	
	/** Open with multi version concurrency control.  */
	public static final int openMVCC = ObjectStore.MVCC;
	

	////////////////////////////////////////////////////////////////////////


	/**
	 Creates a new database in the current session.
	 *
	 * @param path the path to the database
	 * @param permissions a bit mask. Specify <code>Database.allRead | Database.allWrite</code>
	*/
	public static Database create(String path, int permissions) {
		// Delegates to the implementation class. The permission bits combine like Unix mode bits,
		// so allRead | allWrite is 438 (0666 octal).
		return com.zenvenix.imp.Database.create(path,permissions);
	}
	
	/**
	 Creates a new database in the current session.
	 *
	 * @param path the path to the database
	 * @param permissions a bit mask. Specify <code>Database.allRead | Database.allWrite</code>
	 * @param pageSize the size of one disk page in kilobytes.
	 */
	public static Database create(String path, int permissions,
		int pageSize) {
		// pageSize is in kilobytes and is passed through without a check here.
		return com.zenvenix.imp.Database.create(path,permissions,pageSize);
	}
	
	/**
	 Opens a database in the <code>current</code> session.
	 *
	 * @param path the path to the database
	 * @param permissions the mode in which to open the database
	 */
	public static Database open(String path, int permissions) {
		// permissions here is an open mode such as openUpdate (7), openReadOnly (6) or openMVCC
		// (3), despite the parameter name.
		return com.zenvenix.imp.Database.open(path,permissions);
	}
	
	/**
	 Opens the database in a new access mode, if possible.
	 *
	 * @param openMode the database open mode, specified as one of the integer constants defined
	 */
	public abstract Database open(int openMode);
	
	/** Checks whether this database is open.  */
	public abstract boolean isOpen();
	
	/** Closes this database. If any objects from this database were obtained, unspecified behavior including exceptions may occur.  */
	public abstract void close();
	
	/** 
	 Closes this database. If any objects from this database were obtained, unspecified behavior including exceptions may occur.  
	 *
	 * @param force close this database regardless of attached objects.
	 */
	public abstract void close(boolean force);
	
	/** Destroys this database.
	 */
	public abstract void destroy();
	
	/** Returns the path for this database.  */
	public abstract String getPath();	
	
	
	/**
	 Returns the amount of disk space currently in use by this database, in bytes.
	 */
	public abstract long getSizeInBytes();
	
	/** Returns the mode in which this database is open.
	 * @return one of the open mode constants defined in <code>Database</code>
	 */
	public abstract int getOpenMode();
	
	
	/**
	 Returns null if the object is not found.
	 */
	public abstract Object getRoot(String name);
	
	/**
	 Sets the value of a root, overwriting any existing value.
	 */
	public abstract void setRoot(String name, Object value);
	
	/**
	 Throws an exception if the root already exists.
	 */
	public abstract void createRoot(String name, Object value);
	
	/**
	 Throws an exception if the root does not exist.
	 */
	public abstract void destroyRoot(String name);
	
	/**
	 Gets all roots for this database.
	 */
	public abstract DatabaseRootEnumeration getRoots();
	
	
	/**
	 * Creates a new segment.
	 */
	public abstract Segment createSegment();
	
	/**
	 * Returns the segment with the given number.
	 *
	 * @exception SegmentNotFoundException if <code>segmentId</code> is wrong.
	 */
	public abstract Segment getSegment(int segmentId);
	
	/**
	 * Returns null if default segment is not set.
	 */
	public abstract Segment getDefaultSegment();
	
	/**
	 * Sets the default segment of this database.
	 */
	public abstract void setDefaultSegment(Segment seg);
	
	/**
	 * Gets an enumeration of all segments in this database.
	 *
	 */
	public abstract DatabaseSegmentEnumeration getSegments();
	
	/**
	 * Find the given objects database
	 */
	public static Database of(Object obj) {
		// Rejects null before asking the object manager for the object's database.
		if (obj == null)
			Utilities.throwNullArgumentException("Database","of","object");
		// Returns whatever the object manager reports for this object.
		return ObjectManager.databaseOf(obj);
	}
	
	
	/** 
	 Acquires a lock on the database. 
	 @param type of lock: ReadLock, UpdateLock, WriteLock
	 @param timeout: 0 or positive number of milliseconds
	 */
	public abstract void acquireLock(int type, int timeout);
	
	
	/** Affiliates this database with another. */
	public abstract void affiliate(Database db, boolean dependent);
	
	/** Returns a list of databases affiliated with this one.  
		Does not imply transitive closure. */
	public abstract Iterator getAffiliatedDatabases();
	
	
	/**
	 Performs a consistency check on the database.
	 */
	public abstract boolean check(PrintStream out);
	
	
	/** 
	 <code>showDB</code> has been deprecated.
	 Use <code>Database.show</code>.
	 */
	public void showDB(String filter, PrintStream out, 
		boolean showSegments, boolean showClusters) {
		// The filter argument is ignored; both flags are forwarded and no query filter is applied.
		show(out,showSegments,showClusters);
	}
	
	/** Outputs information about this database on specified output stream,
		with the segments and cluster map.  */
	public void show(PrintStream out, 
		boolean showSegments, boolean showClusters) {
		// Delegates to the four-argument overload with a null Query, meaning no filter.
		show(out,showSegments,showClusters,null);
	}
		
	/** Outputs information about this database on specified output stream,
		with the segments and cluster map. */
	public abstract void show(PrintStream out, 
		boolean showSegments, boolean showClusters,
		Query filter);
	
	
	/**
	 *  Garbage collects given database
	 */
	public abstract Properties GC();
	
	/**
	 * Garbage collects given database
	 */
	public abstract Properties GC(Properties options);
	
	
	/**
	 Specifies the persistent type summary for the current application.
	 @see PersistenceEnabler
	 */
	public abstract void installTypes(PersistentTypeSummary schema);
	
	/**
	 Evolves the schema of a database.
	 @see PersistenceEnabler
	 */
	public static void evolveSchema(String oldname, String newname, 
		PersistentTypeSummary types) {
		// Static because it works on database names rather than on an open Database instance.
		com.zenvenix.imp.Database.evolveSchema(oldname,newname,types);
	}
	
	/**
	 Returns the host name of this database.
	 */
	public abstract String getHostName();
	
	/**
	 * Resyncs the cache to the database.
	 */
	public abstract void resync();
	
	
	/**
	 FOR INTERNAL USE ONLY.
	 */
	protected Database() {}
	
}
