/*
 * Abstract base for a storage cluster inside a segment, exposing its ids, its database, session
 * and iterators over its persistent objects. The server-touching operations, destroy and
 * acquireLock, first synchronize on the object returned by the object manager's checkCurrent and
 * confirm that the transaction allows the mode. They then delegate to abstract server methods that
 * subclasses implement.
 */
package com.zenvenix.imp;

import com.zenvenix.Session;
import com.zenvenix.ObjectStore;
import com.zenvenix.UpdateReadOnlyException;

import java.util.Iterator;

public abstract class Cluster
    extends com.zenvenix.Cluster
   implements IPlacement

{
    /**
     * Special ids are zero or negative, and MAX_CLUSTER_ID caps ids at Integer.MAX_VALUE.
     */
    public final static int INVALID_CLUSTER_ID        = -1;
    public final static int DEFAULT_CLUSTER_ID        = -2;
    public final static int DEFAULT_TRANSIENT_CLUSTER_ID = 0;
    public final static int EXPORTED_CLUSTER_ID        = -4;
    public final static int NULL_CLUSTER_ID            = -5;
    public final static int MAX_CLUSTER_ID             = Integer.MAX_VALUE;

    public com.zenvenix.Cluster getCluster()
    {
        return this;
    }

    public com.zenvenix.Segment getSegment() { return segment; }

    public com.zenvenix.Database getDatabase() { return segment.getDatabase(); }

    public int getClusterId() { return clusterId; }

    public int getJcppDatabaseId()
    {
        // The database id is read through the segment's internal database, while getDatabase goes
        // through the public accessor.
        return segment.getDatabaseInternal().getDatabaseId();
    }

    public int getJcppSegmentId() { return segment.getSegmentId(); }

    public int    getJcppClusterId() { return clusterId;     }

    protected final Segment                      segment;
    protected final int                   clusterId;
    protected final ObjectManager			om;
    

    protected Cluster(Segment segment, int clusterId, ObjectManager om)
    {
	this.segment   = segment;
	this.clusterId = clusterId;
	this.om        = om;
    }

    public boolean isTransient() { return segment.isTransient(); }

    public Session getSession() { return segment.getSession(); }

    public void destroy()
    {
	synchronized (om.checkCurrent())
	    {
		// UPDATE is the update (read-write) mode
		om.assureTransactionCompatible(ObjectStore.UPDATE);
		// Besides the transaction mode, the database itself must be open for UPDATE; otherwise
		// UpdateReadOnlyException is thrown before any object is forgotten.
		if (segment.getDatabase().getOpenMode() != ObjectStore.UPDATE)
		    throw new UpdateReadOnlyException(
			"Attempt to destroy a cluster in a database that " +
			    "was open read-only.");
		// throws exception if cluster does not exist
		segment.serverCheckCluster(clusterId);
		// just remove, do not update, it does not exist after the destroy
		om.forgetObjectsInCluster(this, true);
		// Cached objects of this cluster are dropped before this call, so the server destroy runs
		// last, only after every check has passed.
		serverDestroy();
	    }
    }

    public abstract void serverDestroy();


    public void acquireLock(int mode, int timeoutSeconds)
    {
	// Arguments are validated before the lock is taken, so a bad mode or timeout fails without
	// synchronizing.
	ObjectManager.checkAcquireLockArguments(mode, timeoutSeconds, "Cluster");
	synchronized (om.checkCurrent())
	    {
		om.assureTransactionCompatible(mode);
		serverAcquireLock(mode, timeoutSeconds);
	    }
    }


    /**
	 * Acquires the lock on the server side.
	 * <br>PRECONDITION: the current transaction is synchronized.
	 */
    public abstract void serverAcquireLock(int mode, int timeout);

    public Iterator getObjects()
    {
        // Each call creates a fresh iterator over this cluster; the overload below restricts it to
        // a class type.
        return new PersistentObjectIterator(this);
    }

    public Iterator getObjects(Class classType)
    {
        return new PersistentObjectIterator(this, classType);
    }
}
