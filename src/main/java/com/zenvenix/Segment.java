package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

import java.util.Iterator;
import java.util.Properties;

/**
 * A segment is a part of a database that holds persistent objects organized in clusters.
 * <P>
 * @see Database
 */
abstract public class Segment extends Placement
implements ObjectStoreConstants {

	/**
	 * Destroy this segment.
	 */
	abstract public void             destroy();
	/**
	 * Returns boolean true if this segment is "destroyed".
	 */
	abstract public boolean          isDestroyed();

	/**
	 * Returns the ID number for this segment which is unique
	 * within the database that contains this segment.
	 */
	abstract public int              getSegmentId();

	/**
	 * Returns the database that contains this segment.
	 */
	abstract public Database         getDatabase();

	/**
	 * Returns the size of the segment, in bytes.
	 */
	abstract public long             getSizeInBytes();

	/**
	 * Returns boolean true if this is the internal segment.
	 */
	abstract public boolean          isInternal();

	/**
	 * Creates a new cluster in this segment and returns it.
	 */
	abstract public Cluster        createCluster();

	/**
	 * Returns the default cluster for this segment.
	 * <P>
	 * @return Returns the default cluster.
	 * @see Segment#setDefaultCluster
	 */
	abstract public Cluster        getDefaultCluster();

	/**
	 * Defines the default cluster for this segment.
	 * <P>
	 * @param   c the default cluster to use in the segment
	 */
	abstract public void           setDefaultCluster(Cluster c);

		/**
		 * Returns the cluster having a given ID.
		 * @param   id the ID to match for finding the cluster
		 * @return  The cluster
		 */
	abstract public Cluster        getCluster(int id);
	/**
	 * Returns an iterator of the clusters in this segment. 
	 * <P>
	 * @return Iterator of the clusters in this segment
	 * @see Iterator
	 */
	abstract public Iterator getClusters();
	/**
	 * Reports whether a cluster with the given ID exists in this segment.
	 */
	abstract public boolean  clusterExists(int id);

	abstract public Iterator       getObjects();
	
	/**
	 * Returns an iterator of all persistent objects in this segment of this type. 
	 * @param   type the class type of the desired iterator
	 * @return Iterator of all persistent objects in this segment matching <CODE>type</CODE>
	 * @see Iterator
	 */
	abstract public Iterator       getObjects(Class type);

	abstract public Properties     GC();
	abstract public Properties     GC(Properties props);

	abstract public void acquireLock(int lockMode, int lockDuration);

	/**
	 * Constructor for Segment.
	 */
	protected Segment() {
		super();
	}

	/**
	 * returns the Segment of which the given Persistent object is a part of.
	 * @param obj The persistent object whose Segment should be returned.
	 * @return Segment The Segment of the Persistent object.
	 */
	public static Segment of(Object obj) {
		// A null argument is rejected through the shared null-argument helper before the object
		// manager is asked.
		if (obj == null)
			Utilities.throwNullArgumentException( "Segment", "of", "object");

		return ObjectManager.segmentOf(obj);
	}

};
