package com.zenvenix.imp.pro;

import com.zenvenix.ClusterException;
import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.ObjectStore;
import com.zenvenix.SegmentException;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.BitSet;

import java.io.IOException;

/*
  This class is the PSE implementation of a segment.
  This class is incomplete because segments only provide
  access to the default segment's default cluster.
  Most operations on segments are not implemented.
  */

public final class Segment extends com.zenvenix.imp.Segment {
  /**
   * The only segment id in use; Server.serverGetExtRef rejects every other segment id.
   */
  public static final int THE_SEGMENT_ID = 0;
  public Cluster theCluster;
  Server sv;

  // no public constructor

  Segment(Server sv, Database database, int id, ObjectManager om) {
    super(database, id, om);
    this.sv = sv;
    // Each segment builds its single cluster here, and every cluster lookup below hands out this
    // instance for id 0.
    theCluster = new Cluster (this, om);
  }

  public final long serverGetSizeInBytes() {
    return database.serverGetSizeInBytes();
  }

  public final void serverDestroy() {
    throw new SegmentException(notImplementedInPro("Destroying a segment"));
  }

  public com.zenvenix.Cluster getDefaultCluster() {
    synchronized (om.checkCurrent()) {
      om.assureTransactionCompatible(ObjectStore.READONLY);
      ((Database)database).assureRead("get default cluster");
      return theCluster;
    }
  }

  /* This implementation returns an array containing only the
  cluster ID 0. */

  protected int[] serverGetClusters() {
    ((Database)database).assureOpen("get clusters");
    // Only cluster id 0 exists, so the list always has exactly one entry.
    return new int[] {0};
  }

  public int serverGetDefaultClusterId() {
    ((Database)database).assureOpen("get the default cluster");
    return 0;
  }

  public void serverSetDefaultClusterId(int clusterId) {
    ((Database)database).assureOpen("set the default cluster");
    // Setting id 0 changes nothing once the database is open; any other id throws.
    if (clusterId!=0) throw new ClusterException(notImplementedInPro("Using a non-default cluster"));
  }

  public com.zenvenix.imp.Cluster serverCreateNewCluster() {
    throw new ClusterException(notImplementedInPro("Creating a non-default cluster"));
  }

  public com.zenvenix.imp.Cluster serverCreateExistingCluster(int clusterId) {
    ((Database)database).assureOpen("create a cluster");
    // Id 0 maps to the existing cluster instead of creating a new one.
    if (clusterId!=0) throw new ClusterException(notImplementedInPro("Using a non-default cluster"));
    return theCluster;
  }

  public void serverCheckCluster(int clusterId) {
    ((Database)database).assureOpen("check a cluster");
    Transaction.assure("check a cluster");
    // An unknown id throws here, while serverClusterExists returns false for the same input.
    if (clusterId != 0) throw new ClusterNotFoundException("Cluster "+clusterId+" was not found.");
  }

  public boolean serverClusterExists(int clusterId) {
    ((Database)database).assureOpen("check cluster exists");
    Transaction.assure("check cluster exists");
    if (clusterId != 0) return false;
    return true;
  }

  /* Returns the number of objects copied into the byte array, or zero
  if there were no more objects. */

  public final int serverGetObjects(byte[] buf, com.zenvenix.imp.Cluster clus,
				   ObjectReference last) {
    // The cluster argument is ignored, because a scan of the object table covers the one cluster.
    return serverGetObjects(buf, last);
  }

  public final int serverGetObjects(byte[] buf, ObjectReference last) {
    Transaction.assure("get objects in segment");
    if (sv.currentDatabase==null) {throw new DatabaseNotOpenException("Attempt to get object in segment when database is not open.");}
    try {
      // The scan resumes after last's location; a null last uses -1, so the first valid object is
      // returned.
      int afGet = 
        (last!=null 
         ? last.getLocation()
         : -1);
      int next = sv.objectTable.nextValidOid(afGet);
      if (next==-1) {
	// sentinel has been reached, so there are no more objects
	return 0;
      }
      // One reference is written per call, at offset 0 of buf; callers pass it back as last to
      // step to the next object.
      ObjectReference result =
	sv.objectTable.getObjRef(next, 
				sv.currentDatabase.theSegment.theCluster,
				sv.om.objRefFactory.createMutating());
      // put the object reference into the byte array.
      om.objectAccess.encodeObjRef(buf, 0, result);
    }
    catch (IOException e) {sv.IOFailure(e);}
    // return that we found one.
    return 1;
  }

  /* Returns the number of objects copied into the byte array, or zero
  if there were no more objects. */

  public final int serverGetObjects(byte[] buf, com.zenvenix.imp.Cluster clus,
				   ObjectReference last,
				   BitSet matches,
				   int[] typeCodes,
				   boolean refsAllowed) {
    return serverGetObjects(buf, last, matches,  typeCodes,
				   refsAllowed);
  }

  public final int serverGetObjects(byte[] buf, ObjectReference last,
				   BitSet matches,
				   int[] typeCodes,
				   boolean refsAllowed) {
    Transaction.assure("get objects in segment");
    if (sv.currentDatabase==null) {throw new DatabaseNotOpenException("Attempt to get object in segment when database is not open.");}
    int afGet;
    int next;
    try {
      // When this bit is set in matches, String objects are selected by their type alone.
      boolean stringsOnly = matches.get(Utilities.arrayElementTypeCode(Utilities.getStringTypeCode()));
      ObjectReference result = null;
      boolean returning = false;
      while (!returning) {
	afGet = (last!=null ? last.getLocation() : -1);
	next =
	  ((typeCodes==null || refsAllowed || stringsOnly) ?
	   sv.objectTable.nextValidOid(afGet) :
	   sv.objectTable.nextValidOid(afGet, typeCodes));
	if (next==-1) {
	  // sentinel has been reached, so there are no more objects
	  return 0;
	}
	result =
	  sv.objectTable.getObjRef(next,
				  sv.currentDatabase.theSegment.theCluster,
				  sv.om.objRefFactory.createMutating());
	int tCode = result.getAFTypeCode();
	// With refsAllowed a String is skipped; without it a String is returned without checking
	// matches further.
	if (stringsOnly && Utilities.isStringTypeCode(tCode)) {
          if (refsAllowed) {
            // skip and loop
            last = result;
          }
          else {
            returning = true;
          }
	} else {
	  // With refsAllowed only arrays qualify and are matched on their element type code; without
	  // it arrays are skipped and the object's own code is matched.
	  if (refsAllowed) {
	    if (!Utilities.isArrayTypeCode(tCode)) {
	      // skip and loop
	      last = result;
	      continue;
	    }
	    tCode=Utilities.arrayElementTypeCode(tCode);
	  } else {
	    if (Utilities.isArrayTypeCode(tCode)) {
	      // skip and loop
	      last = result;
	      continue;
	    }
	  }
	  // The matches BitSet may be shorter than the type code,
	  // so check its length explicitly
	  if (tCode > matches.length()) {
	    last = result;
	    continue;
	  }
	  if (matches.get(tCode)) {
	    returning = true;
	  }
	  else {
	    // skip!
	    last = result;
	    continue;
	  }
	}
      }
      // put the object reference into the byte array.
      om.objectAccess.encodeObjRef(buf, 0, result);
    }
    catch (IOException e) {sv.IOFailure(e);}
    // return that we found one.
    return 1;
  }

  public java.util.Properties serverGC(java.util.Properties prop) {
    return database.GC(prop);
  }

  public final void serverAcquireLock(int lockMode, int type) {
    if (sv.currentDatabase==null) {throw new DatabaseNotOpenException("Attempt to acquire a lock on a segment when database is not open.");}
    // Lock mode UPDATE needs update access to the open database; every other mode needs only read
    // access. No separate lock state is kept.
    if (lockMode==ObjectStore.UPDATE) sv.currentDatabase.assureUpdate("acquire an update lock on a segment");
    else sv.currentDatabase.assureRead("acquire a lock on a segment");
  }

  public final void getExportedObjectLocation(ObjectReference object,
					      int[] result) {
    throw new SegmentException(notImplementedInPro("Exported objects"));
  }

  public final int getExportedObjectId(ObjectReference object) {
    throw new SegmentException(notImplementedInPro("Exported objects"));
  }

  // utility for the messages:
  static private String notImplementedInPro(String s) {
    return s+" is not supported in the Pro version.";
  }
}
