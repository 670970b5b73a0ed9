package com.zenvenix.imp.pro;

import com.zenvenix.ClusterException;
import com.zenvenix.imp.ObjectManager;

/** The default implementation of com.zenvenix.imp.Cluster */
public class Cluster extends com.zenvenix.imp.Cluster {

    /** Cluster number for the one and only database cluster */
    public static final int THE_CLUSTER_ID = 0;

    /** Attempting a clustering destroy operation is an error in PSE 
        since there is only one cluster in the database from the
        clustering API's point of view.
        <p>It is illegal to try to destroy the default cluster.
	@exception ClusterException Attempted to destroy default cluster
    */
    public void destroy()
	throws ClusterException {
	// There is only one cluster, so destroy always throws.
	throw new ClusterException("Attempt to destroy the default cluster (there is only one cluster in PSE).");
    }

    /** Destroying a cluster is not supported; always throws */
    public final void serverDestroy() {
	// Always throws; no cluster can be destroyed.
	throw new ClusterException("Destroying a cluster is not supported in the Pro version.");
    }

    /** Returns true if cluster destroyed. Always returns false
        in the Pro Edition since cluster's can't be destroyed. */
    public boolean isDestroyed() {
	return false;
    }

    /** Return the total size of the cluster. In PSE this is the total
        size of the database. */
    public long getSizeInBytes() {
        // With a single cluster, its size is the whole database size.
        return ((com.zenvenix.imp.Database) segment.getDatabase()).serverGetSizeInBytes();
    }

    /** Acquire the given lock through the segment.
        @param lockId unique id associated with each lock
        @param lockType or'd lock type (eg. update, intention)
    */
    public final void serverAcquireLock(int lockId,
					int lockType) {
	// Locks are taken on the segment; the cluster keeps none of its own.
	segment.serverAcquireLock(lockId, lockType);
    }

    /** Creates instance of the default cluster.
        @param rep the segment holding the cluster
        @param omgr the corresponding object manager
    */
    Cluster(Segment rep, ObjectManager omgr) {
	// Every instance gets the same id, THE_CLUSTER_ID.
	super(rep, THE_CLUSTER_ID, omgr);
    }
}
