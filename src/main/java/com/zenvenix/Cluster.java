package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

import java.util.Iterator;

/**
    A cluster is a collection of <code>pobjects</code> in a
    segment.
    */
public abstract class Cluster extends Placement 
  implements ObjectStoreConstants {
  
  /**
    Destroys this <code>Cluster</code>.
   */
  public abstract void destroy();
  
  /**
    Returns true if this <code>Cluster</code> has been destroyed.
   * @return true if the cluster has been destroyed
    */
  public abstract boolean isDestroyed();
  
  /**
    Gets the clusterId of this <code>Cluster</code>.
   *
   * @return the id of this cluster
    */
  public abstract int getClusterId();
  
  /**
    Returns the <code>Segment</code> which contains this
    <code>Cluster</code>.
   *
   * @return the segment containing this cluster
    */
  public abstract Segment getSegment();
  
  /**
    Returns the size of this cluster in bytes.
   *
   * @return the number of bytes used by the cluster
    */
  public abstract long getSizeInBytes();

  
  /**
    Return the <code>Cluster</code> of <code>obj</code>
    */
  public static Cluster of(Object obj) {
    // A null object is rejected here, before any lookup is made.
    if (obj == null)
      Utilities.throwNullArgumentException("Cluster","of","object");
    // Returns whatever the object manager reports for this object.
    return ObjectManager.clusterOf(obj);
  }

  /**
    Returns an iterator over all the objects in this <code>Cluster</code>
    */
  public abstract Iterator getObjects();
  
  /**
    Returns an iterator over all the objects of a given class in this <code>Cluster</code>
    */
  public abstract Iterator getObjects(Class type);
  
  /**
    Request a lock of this <code>Cluster</code>.
    */
  public abstract void acquireLock(int lockType, int timeout);

  /**
    FOR INTERNAL USE ONLY.
    */
  protected Cluster() {}  
}
