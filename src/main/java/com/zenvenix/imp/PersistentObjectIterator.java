/*
 * Iterates over the persistent objects of a segment, optionally limited to one cluster and to
 * types in ofType's schema subclass set. References are fetched from the server in batches into a
 * byte buffer, decoded into Java objects and handed out one at a time, skipping objects that no
 * longer exist. Each fetch passes the reference of the last returned object, so the server resumes
 * after it. The Iterator and Enumeration views share this state; a change of current transaction
 * refetches, and an aborted original transaction makes the iterator stale.
 */
package com.zenvenix.imp;

import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.util.BitSet;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class PersistentObjectIterator implements Iterator, Enumeration {
  private Segment segment;
  private Cluster cluster; // if not null, iterate only over objects in this cluster
  private ObjectManager om;
  private Transaction txn;
  private long txnId;
  private byte[] buffer;
  private Object[] objects;
  /**
   * Index into objects of the next object to return; -1 means no batch has been fetched yet, so
   * the first hasMoreElements call triggers the fetch.
   */
  private int position = -1;
  /**
   * Count of valid entries in objects for the current batch; entries from nObjects upward are
   * nulled.
   */
  private int nObjects = 0;
  /**
   * Reference of the most recently returned object, passed to the server as the resume point; null
   * starts from the beginning.
   */
  private ObjectReference last = null;

  // for Select with each type
  private BitSet AFTs = null;
  private int[] sizes = null;
  private Class ofType = null;
  private boolean isUserDefinedType;
  /**
   * Schema class count seen when AFTs was built, compared in advance to detect new classes.
   */
  private int schemaClassCount;


  PersistentObjectIterator(Segment segment) {
    this(segment, null, null);
  }

  PersistentObjectIterator(Segment segment, Class ofType) {
    this(segment, null, ofType);
  }

  PersistentObjectIterator(Cluster cluster) {
    this((Segment)cluster.getSegment(), cluster, null);
  }

  PersistentObjectIterator(Cluster cluster, Class ofType) {
    this((Segment)cluster.getSegment(), cluster, ofType);
  }

  PersistentObjectIterator(Segment segment, Cluster cluster, Class ofType) {
    Database db = (Database)segment.getDatabase();
    if (segment.isDestroyed())
      throw new SegmentNotFoundException(db, segment.getSegmentId());
    if (cluster != null) {
      if (cluster.isDestroyed())
        throw new ClusterNotFoundException(db, segment.getSegmentId(), cluster.getClusterId());
    }
    this.segment = segment;
    this.cluster = cluster;
    this.om = segment.om;
    this.om.checkCurrent();
    this.txn = (Transaction)Transaction.current();
    this.txnId = txn.getCurrentTransactionId();
    if (ofType != null) {
      this.ofType = ofType;
      this.isUserDefinedType = Utilities.isUserDefinedType(ofType);
      this.AFTs = om.schemaManager.getAFTSubClasses(ofType, db);
      this.schemaClassCount = db.serverGetSchemaClassCount();
      if (!ofType.isArray() && ofType != String.class)
        this.sizes = om.schemaManager.getAFTSizes(AFTs);
    }
    int objectsBufferSize = segment.serverGetObjectsBufferSize();
    // The server-chosen batch size counts references, so the raw buffer needs that many times the
    // reference size in bytes.
    this.buffer = new byte[objectsBufferSize*om.objectAccess.referenceSize];
    this.objects = new Object[objectsBufferSize];
  }


  // Enumeration

  public boolean hasMoreElements() {
    // Locks on the object returned by om.checkCurrent() for the whole check, so both views see one
    // consistent state.
    synchronized(om.checkCurrent()) {
      checkTransaction();
      return hasMoreElementsInternal();
    }
  }

  public Object nextElement() {
    synchronized(om.checkCurrent()) {
      checkTransaction();
      if (!hasMoreElementsInternal())
        throw new NoSuchElementException("No more objects.");
      Object nextObject = objects[position];
      // Recorded before advance so a later batch fetch resumes after this object.
      last = om.findObjRef(nextObject, true);
      advance();
      return nextObject;
    }
  }


  // Iterator

  public boolean hasNext() {
    return hasMoreElements();
  }

  public Object next() {
    return nextElement();
  }

  public void remove() {
    throw new UnsupportedOperationException("Iterator.remove() on a PersistentObjectIterator is not supported");
  }


  private void checkTransaction() {
    Transaction currentTxn = (Transaction)Transaction.current();
    // Rebinds when either the transaction object or its current id differs from the one captured
    // at construction or the last rebind.
    if (txn != currentTxn || txnId != currentTxn.getCurrentTransactionId()) {
      if (txn.isAborted())
        throw new StaleIteratorException("PersistentObjectIterator");
      txn = currentTxn;
      txnId = currentTxn.getCurrentTransactionId();
      // A started iteration drops its buffered batch and refetches after last, since objects
      // buffered in the old transaction may no longer be valid.
      if (position >= 0) {
        position = -1;
        nObjects = 0;
        advance();
      }
    }
  }

  private boolean hasMoreElementsInternal() {
    // Lazily fetches the first batch here, not in the constructor.
    if (position < 0)
      advance();
    if (segment.isDestroyedInternal())
      throw new SegmentNotFoundException(segment.getDatabase(), segment.getSegmentId());
    if (cluster != null && cluster.isDestroyed())
      throw new ClusterNotFoundException(segment.getDatabase(), segment.getSegmentId(), cluster.getClusterId());
    // Null objects means the last fetch returned nothing, so iteration is over.
    if (objects == null)
      return false;
    if (checkCurrent())
      return true;
    // The current object is gone; advance skips it and any other missing ones, fetching further
    // batches as needed.
    advance();
    return objects != null;
  }

  private boolean checkCurrent() {
    try {
      om.findObjRef(objects[position], true);
      return true;
    }
    catch(ObjectNotFoundException e) {
      return false;
    }
  }

  private void advance() {
    if (ofType != null && isUserDefinedType) {
      Database db = (Database)segment.getDatabase();
      int schemaClassCnt = db.serverGetSchemaClassCount();
      // New schema classes may be subclasses of ofType, so the accepted set and its sizes are
      // refreshed before fetching.
      if (schemaClassCount != schemaClassCnt) {
        om.schemaManager.extendAFTSubClasses(ofType, AFTs, db);
        this.schemaClassCount = schemaClassCnt;
        if (!ofType.isArray() && ofType != String.class)
          this.sizes = om.schemaManager.getAFTSizes(AFTs);
      }
    }
    position++;
    // Skips buffered objects that no longer exist, returning at the first live one.
    while (position < nObjects) {
      if (checkCurrent())
        return;
      position++;
    }
    if (ofType == null) {
      if (cluster == null)
        nObjects = segment.serverGetObjects(buffer, last);
      else
        nObjects = segment.serverGetObjects(buffer, cluster, last);
    }
    else {
      if (cluster == null)
        nObjects = segment.serverGetObjects(buffer, last, AFTs, sizes, ofType.isArray());
      else
        nObjects = segment.serverGetObjects(buffer, cluster, last, AFTs, sizes, ofType.isArray());
    }
    if (nObjects == 0) {
      objects = null;
      return;
    }
    position = 0;
    int referenceSize = om.objectAccess.referenceSize;
    // Rebuilt after exhaustion set it to null; e.g. an 800-byte buffer with 8-byte references
    // gives 100 slots.
    if (objects == null)
      objects = new Object[buffer.length / referenceSize];
    for (int i = 0, index = 0; i < nObjects; i++, index += referenceSize)
      objects[i] = om.getJavaReference(buffer, index);
    // Clears slots past this batch so objects from a larger earlier batch are not kept referenced.
    for (int i = nObjects; i < objects.length; i++)
      objects[i] = null;
  }

  // True unless ofType is String or a primitive/wrapper type (or an array of those);
  // interfaces always count as user defined.
  private boolean isUserDefinedType() {
    if (ofType == String.class)
      return false;
    Class c = !ofType.isArray() ? ofType : Utilities.getArrayClassElementType(ofType);
    if (c.isInterface())
      return true;
    return Utilities.getPrimitiveOrWrapperTypeCode(c) == 0;
  }

}

// End of PersistentObjectIterator.java
