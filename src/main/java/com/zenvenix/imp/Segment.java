package com.zenvenix.imp;

import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseOpenException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.ObjectStore;
import com.zenvenix.SegmentException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.tools.Accumulator;
import com.zenvenix.util.BitSet;
import com.zenvenix.util.DynamicExtent;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Persistent segment of a database, with its cluster cache and a cached destroyed flag. Each
 * public operation locks the current object manager and checks the transaction mode first, then
 * calls a server* method that subclasses supply.
 */
abstract public class Segment
    extends com.zenvenix.Segment
    implements com.zenvenix.imp.IPlacement
{


    /**
     * Needs an update transaction on a database opened in mode UPDATE. Known objects are forgotten
     * and invalidated after the server destroy, so a refused destroy leaves them usable.
     */
    public void destroy() {
        synchronized (this.om.checkCurrent()) {
            this.om.assureTransactionCompatible(ObjectStore.UPDATE);
            if (this.database.getOpenMode() != ObjectStore.UPDATE) {
                throw new UpdateReadOnlyException(
                    "Attempt to destroy a segment in a database that was open read-only.");
            }                

            // If it's the internal segment, don't allow deletion.
            if (checkSegment()) throw new SegmentException(
                "Attempt to destroy an internal segment.");

            // Send the message
            serverDestroy();

            // Remove from known objects.
                this.om.forgetObjectsInSegment(this,
                                          /*invalidateObjects*/ true);
            // Recording the transaction lets checkSegment report destroyed without asking the
            // server for the rest of this transaction.
            this.destroyed = true;
            this.tx = this.om.tx;
        }
    }


    /**
     * Always goes through checkSegment, so a flag cached in an earlier transaction is cleared and
     * checked again against the server.
     */
    public boolean isDestroyed() {
        synchronized (this.om.checkCurrent()) {
            this.om.assureTransactionCompatible(ObjectStore.READONLY);
	    try {
                // Don't use isDestroyedInternal() - let checkSegment() reset
	        checkSegment();
		// If we get here, it does exist
		return false;
	    } catch (com.zenvenix.SegmentNotFoundException e) {
	    	return true;
	    }
        }
    }


    /**
     * The cached flag holds only inside the transaction that set it; any other transaction, or
     * none, falls back to a full check.
     */
    boolean isDestroyedInternal() {
        if ((this.om.tx == this.tx) && (this.tx != null)) {
            // Still in the transaction that last checked; the cached state is valid
            return this.destroyed;
        } else {
	    return isDestroyed();
        }
    }


    public boolean isTransient() {
        return (this.segmentId == TRANSIENT_SEGMENT_ID);
    }

    public int getSegmentId() {
        return this.segmentId;
    }


    public int getJcppDatabaseId() {
        return getDatabaseInternal().getDatabaseId();
    }


    public int getJcppSegmentId() {
        return this.segmentId;
    }


    /**
     * The transient segment reports cluster 0; every other segment reports -2.
     */
    public int getJcppClusterId() {
        if (this.segmentId == TRANSIENT_SEGMENT_ID) {
            return 0;
        } else {
            return -2;
        }
    }


    public com.zenvenix.Database getDatabase() {
        if (this.database.isOpen()) {
            return this.database;
        } else {
            throw new DatabaseNotOpenException(this.database);
        }
    }

    // Used when getting the database and the database hasn't been
    // verified to be open.  This is used by object reference enumerations.
    Database getDatabaseInternal() {
	return this.database;
    }


    public long getSizeInBytes() {
        synchronized (this.om.checkCurrent()) {
            this.om.assureTransactionCompatible(ObjectStore.READONLY);
            return serverGetSizeInBytes();
        }
    }


    public boolean isInternal() {
        synchronized (this.om.checkCurrent()) {
            return checkSegment();
        }
    }

    /**
     * Throws SegmentNotFoundException when the segment is gone, otherwise returns what the
     * database reports for the id. It also records the current transaction as the one the cached
     * flag belongs to.
     */
    private boolean checkSegment() {


        // If we were destroyed AND we are in the transaction in which
        // we were destroyed, we know we still are destroyed.
        if (this.destroyed && (this.om.tx == this.tx) && (this.tx != null)) {
            // We can quickly return destroyed
            // and we don't need to set the tx.
            throw new SegmentNotFoundException(
                "The segment is destroyed.");
        } else {
            // A flag set in another transaction is stale, so it is cleared before the server is
            // asked again.
            if (this.destroyed) {
                this.destroyed = false;
            }
            this.tx = this.om.tx;

            // Delegate to the database
            try {
                return this.database.serverCheckSegment(this.segmentId);
            } catch (SegmentNotFoundException e) {
                // The flag is set again only when the server confirms the segment is missing, and
                // it is tied to the tx stored above.
                this.destroyed = true;
                throw e;
            }
        }
    }

    // INSTANCE VARS

    protected final int segmentId;
    protected final Database database;
    protected final ObjectManager om;
    /**
     * Cache of cluster objects keyed by cluster id, so repeated lookups of one id return the same
     * Cluster instance.
     */
    SimpleHashtable clusters = new SimpleHashtable(11);

    // Destroyed state and the transaction it was last checked in
    private boolean destroyed;
    private Transaction tx;

    // CONSTANTS
    public static final int NULL_SEGMENT_ID    = -4;
    public static final int TRANSIENT_SEGMENT_ID = -3;
    public static final int DEFAULT_SEGMENT_ID = -2;


    // CONSTRUCTOR

    protected Segment(Database database, int segmentId, ObjectManager om) {
    	// Set instance vars
        this.database = database;
        this.segmentId = segmentId;
        this.om = om;
    }


    // IMPLEMENTATION OF SEGMENT INTERFACE

    public com.zenvenix.Segment getSegment() {
        return this;
    }


    public com.zenvenix.Cluster getCluster() {
        return getDefaultCluster();
    }


    public com.zenvenix.Cluster createCluster() {
        synchronized (this.om.checkCurrent()) {
            this.om.assureTransactionCompatible(ObjectStore.UPDATE);

            // Mode UPDATE is required because this creates a new cluster on the server, not just a
            // lookup.
            Cluster cluster = serverCreateNewCluster();

            this.clusters.put(cluster.clusterId, cluster);
            return cluster;
        }
    }


    /**
     * The default cluster id may have no cached object yet, so one is built from the existing
     * cluster and cached.
     */
    public com.zenvenix.Cluster getDefaultCluster() {
        synchronized (this.om.checkCurrent()) {

            this.om.assureTransactionCompatible(ObjectStore.READONLY);

            // Ask the segment for the default cluster id.
            int clusterId = serverGetDefaultClusterId();

            // Find this cluster in the hashtable of clusters.
            Cluster cluster = (Cluster)this.clusters.get(clusterId);

            // Like getCluster(clusterId), the cluster may not yet exist
            // in the hashtable, so we must create it if necessary.
            //
            if (cluster == null) {
                // If it's not there, we create it and store
                // it in the hashtable.
                cluster = serverCreateExistingCluster(clusterId);
                this.clusters.put(clusterId, cluster);
            }
            return cluster;
        }
    }


    public void setDefaultCluster(com.zenvenix.Cluster cluster) {
        if (cluster == null) {
            Utilities.throwNullArgumentException(
                "Database", "setDefaultCluster", "cluster");
        }

        synchronized (this.om.checkCurrent()) {
            this.om.assureTransactionCompatible(ObjectStore.READONLY);

            // Only a cluster of this same segment may become its default; anything else is
            // rejected before the server is called.
            if (cluster.getSegment() != this) {
                throw new IllegalArgumentException(
                    "Attempt to set the default cluster of segment:"
                    + getSegmentId()
                    + " to a cluster in segment:"
                    + cluster.getSegment().getSegmentId());
            }

            serverSetDefaultClusterId(cluster.getClusterId());
        }
    }


    public com.zenvenix.Cluster getCluster(int id) {
        synchronized (this.om.checkCurrent()) {
            // Verify there is a current transaction
            this.om.assureTransactionCompatible(ObjectStore.READONLY);
            return getClusterInternal(id);
        }
    }

    // Used when getting the clusters and the cluster hasn't been
    // verified to be open.  This is used by object reference enumerations.
    public com.zenvenix.Cluster getClusterInternal(int id) {
	// Ask the server to check the cluster
        serverCheckCluster(id);
	return getClusterObject(id);
    }

    
    com.zenvenix.Cluster getClusterObject(int id) {
        // Synchronizes on om itself, not om.checkCurrent(), because the enumeration path can call
        // this without the current-session check.
        synchronized (this.om) {
	    // Check to see whether this cluster is in our table
	    Cluster cluster = (Cluster)this.clusters.get(id);

	    // If we don't have the cluster in our table, we need to
	    // add it.
	    if (cluster == null) {
		cluster = serverCreateExistingCluster(id);

		this.clusters.put(id, cluster);
	    }


	    // Now return the cluster.  It is either in the table
	    // or we've added it to the table.
            return cluster;
        }
    }


    public Iterator getClusters() {
        synchronized (this.om.checkCurrent()) {
            // Verify there is a current transaction
            this.om.assureTransactionCompatible(ObjectStore.READONLY);
            // The iterator holds the ids read now but resolves each one lazily, skipping clusters
            // that have since vanished.
            return new ClusterIterator(this.om, this,
                                       serverGetClusters());
        }
    }


    public boolean clusterExists(int id)    {
        synchronized (this.om.checkCurrent()) {
            // Verify there is a current transaction
            this.om.assureTransactionCompatible(ObjectStore.READONLY);
            return serverClusterExists(id);
        }
    }


    public Session getSession() {
        synchronized (this.om) {
            // Returns null when the object manager is not active, not a stale session.
            return this.om.isActive()? this.om : null;
        }
    }


    /**
     * Checks every object in the segment and keeps going after a failure, so all problems are
     * written to the stream. Returns false if any object fails.
     */
    public boolean check(PrintStream stream) {
        synchronized (this.om.checkCurrent()) {
            // Verify there is a current transaction
            this.om.assureTransactionCompatible(ObjectStore.READONLY);

            // Run through all the objects
            SegmentObjectReferenceEnumeration enumeration =
                new SegmentObjectReferenceEnumeration(this);

            // WARNING: This is a routine that allocates generic objects
            // WITHOUT reading in their data.
            boolean ok = true;
            while (enumeration.hasMoreElements()) {
                ObjectReference ref = enumeration.nextElement();
                GenericObject jcppobj = GenericObject.allocate(this.om, ref);
                // Workaround to prevent server crashing with
                // zero-element home segments.
                if (jcppobj.mappingTable == null ||
                    jcppobj.mappingTable.length > 1) {
                    jcppobj.fetch();
                }
                if (!jcppobj.check(stream)) {
                    ok = false;
                }
                // Each object is deallocated inside the loop, so only one generic object is held
                // at a time.
                jcppobj.deallocate();
                // NOTE: The enumeration controlled the allocation of the
                // mapping table, so we have to free it.
            }
            return ok;
        }
    }


    
    public void showSeg(PrintStream stream,
			boolean showHeader, 
		        boolean showValues,
			Query query) { 
        synchronized (this.om.checkCurrent()) {
            // Verify there is a current transaction
            this.om.assureTransactionCompatible(ObjectStore.READONLY);

	    Accumulator total = new Accumulator();

	    // Print the segment information
	    long size = this.getSizeInBytes();
	    stream.println("Segment: " + this.segmentId
	                  + "\n"
	                  + "Size: " + size + " (" + (((size+1023) / 1024)) + " Kbytes)");

	    if (showHeader) {
		stream.println("\n" +
	                  "                                     Total");
		stream.println("OID        Data Offset  Elements     Bytes  Type\n");
	    }

	    // With a query, only matching objects of the query's element type are shown, and each is
	    // always printed with its header line.
	    if (query != null) {
		// Use the extent to run the query
                DynamicExtent extent = new DynamicExtent(this,
							query.getElementType());
		// Use the iterator, because it won't have stale references
                java.util.Iterator iter = query.iterator(extent);
                while (iter.hasNext()) {
		    Object obj = iter.next();
                    com.zenvenix.imp.ObjectReference ref = this.om.findObjRef(obj);
                    this.showObj(ref, stream, true, showValues, total);
		}

	    } else {
		// Run through all the objects
		SegmentObjectReferenceEnumeration enumeration =
		    new SegmentObjectReferenceEnumeration(this);

		while (enumeration.hasMoreElements()) {
		    com.zenvenix.imp.ObjectReference ref =
			enumeration.nextElement();
                    this.showObj(ref, stream, showHeader, showValues, total);
		}
	    }
	    total.dump(stream);
	    stream.println("");
        }
    }

    private void showObj(ObjectReference ref, java.io.PrintStream stream, 
			boolean showHeader, boolean showValues,
			Accumulator total) {
      
      // WARNING: This is a routine that allocates generic objects
      // WITHOUT reading in their data.
      GenericObject jcppobj = GenericObject.allocate(this.om, ref);
      // Workaround to prevent server crashing with
      // zero-element home segments.
      if (jcppobj.mappingTable == null ||
          jcppobj.mappingTable.length > 1) {
          jcppobj.fetch();
      }
      

      jcppobj.showObj(ref, stream, total, showHeader, showValues);
  
      jcppobj.deallocate();
      // NOTE: The enumeration controlled the allocation of the
      // mapping table, so we have to free it.
  
    }


    public Iterator getObjects() {
        return new PersistentObjectIterator(this);
    }


    public Iterator getObjects(Class ofType) {
        if (ofType == null) {
            Utilities.throwNullArgumentException(
                        "Segment", "getObjects", "ofType");
        }
        return new PersistentObjectIterator(this, ofType);
    }


    /**
     * Runs with empty attributes.
     */
    public Properties GC() {
        return GC(new Properties());
    }


    /**
     * Must run outside any transaction and with the database closed, so no open session can see
     * objects move during collection.
     */
    public Properties GC(Properties attributes) {
        synchronized (this.om.checkCurrent()) {
            if (ObjectManager.whichProduct() == 1) {
                throw new FatalApplicationException(
"\n" +
"com.zenvenix.Database.GC is not available in ObjectStore PSE for Java.\n" +
"You must upgrade to ObjectStore PSE Pro for Java.");
            }
            // no transaction allowed
            Transaction.assureNoTransaction();
            // Check to see if the database is open
            if (this.database.isOpen()) {
                throw new DatabaseOpenException(this.getDatabase());
            }
            return serverGC(attributes);
        }
    }


    /**
     * The arguments are checked before taking the session lock, and the lock mode also sets the
     * transaction compatibility that is required.
     */
    public void acquireLock(int lockMode, int duration) {
        // Check the arguments
        ObjectManager.checkAcquireLockArguments(lockMode, duration, "Segment");

	synchronized (this.om.checkCurrent()) {
            // Verify there is a current transaction
            this.om.assureTransactionCompatible(lockMode);

	    // Now call the server
	    serverAcquireLock(lockMode, duration);
	}
    }


    // SERVER EMULATION

    public abstract void serverDestroy();

    public abstract long serverGetSizeInBytes();

    public abstract int serverGetDefaultClusterId();

    public abstract void serverSetDefaultClusterId(int clusterId);

    public abstract Cluster serverCreateNewCluster();

    public abstract Cluster serverCreateExistingCluster(int clusterId);

    public abstract void serverCheckCluster(int clusterId);

    public abstract boolean serverClusterExists(int clusterId);

    protected abstract int[] serverGetClusters();

    public abstract int serverGetObjects(byte[] block,
                                         Cluster cluster,
                                         ObjectReference ref);

    public abstract int serverGetObjects(byte[] block,
                                         Cluster cluster,
                                         ObjectReference ref,
                                         BitSet AFTs,
                                         int[] sizes,
                                         boolean array);

    public abstract int serverGetObjects(byte[] block,
                                         ObjectReference ref);

    public abstract int serverGetObjects(byte[] block,
                                         ObjectReference ref,
                                         BitSet AFTs,
                                         int[] sizes,
                                         boolean array);

    /**
     * Number of references fetched per server call; the enumeration buffer holds this many times
     * the reference size. The default of 1 means one object per call.
     */
    public int serverGetObjectsBufferSize() { return 1; }

    public abstract Properties serverGC(Properties args);

    public abstract void serverAcquireLock(int lockMode, int duration);



    // EXPORT/IMPORT

    public abstract void getExportedObjectLocation(ObjectReference ref,
						   int[] cls2);

    public abstract int getExportedObjectId(ObjectReference ref);



    // INNER CLASS

    static class ClusterIterator implements Iterator {

        private ObjectManager om;
        private Segment segment;
        private int[] cluids;
        private int current;
        private Transaction txn;
        private com.zenvenix.Cluster clu;


        public ClusterIterator(ObjectManager om,
                               Segment segment, int[] cluids) {
            this.om = om;
            this.segment = segment;
            this.cluids = cluids;
            this.current = 0;
            this.txn = (Transaction)Transaction.current();
        }


        /**
         * Does not advance past a found cluster; the same cluster keeps being returned until
         * next() moves current forward. Ids that now throw ClusterNotFoundException are skipped
         * for good.
         */
        public boolean hasNext() {
            synchronized (this.om.checkCurrent()) {
                if (Transaction.current() != this.txn) {
                    throw new StaleIteratorException("Segment.getClusters");
                }

                // Advance until we find a Cluster that exists (i.e., one
		// for which getCluster() returns w/o throwing an ClusterNotFound.
                while (this.current < this.cluids.length) {
		    try {
                    this.clu = this.segment.getCluster(this.cluids[this.current]);
		    return true;
		    } catch (ClusterNotFoundException e) {
			this.current++;		
		    }
                }
	    }
            return false;
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException(
                    "No next cluster in Segment.getClusters.");
            }
            // The increment comes after hasNext() has stored clu, so the cluster is returned and
            // the next call starts on the following id.
            this.current += 1;
            return this.clu;
        }

        public void remove() {
            // can't delete clusters with the iterator
            throw new UnsupportedOperationException(
                "Cannot remove clusters with Segment.getClusters().remove()");
        }

    }

}
