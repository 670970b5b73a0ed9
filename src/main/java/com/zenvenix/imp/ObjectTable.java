package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.Persistent;
import com.zenvenix.SegmentNotFoundException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public final class ObjectTable {
  private ObjectManager om;
  private WeakValueCache refToObject;
  final ExportMap exportMap = new ExportMap();
  private WeakKeyCache weakObjectToRef;
  public static boolean debug = Boolean.getBoolean("com.zenvenix.debugWeakReferences");

  public static int READ_BARRIER_UP = 1;
  public static int READ_BARRIER_CACHED = 2;
  public static int READ_BARRIER_DOWN = 3;

  ObjectTable(ObjectManager odmg) {
    om = odmg;
    tempObjRef = om.objRefFactory.createMutating();
    refToObject = new WeakValueCache(om,101);
    weakObjectToRef = new WeakKeyCache(om,101);
  }
  
  //////////////////////////////////////////////////////////////////////
  //
  // Functions to work with the object table.
  //
  //////////////////////////////////////////////////////////////////////
  
  // Associate an object with an object reference.  Set the reference in
  // the object if it is a persistent class.  Set the object's state to
  // either hollow, cached, or readable depending on the barrier.
  ObjectReference enterAssociation(ObjectReference objRef, Object obj, int barrier) {
    ObjectReference newObjRef = getObjRefForOTEntry(objRef,obj,true);
    HashBucket bucket = (HashBucket)newObjRef;

    // Update the mapping from reference to object.
    refToObject.put(bucket);
    
    // Update the mapping from object to reference.
    if (obj instanceof IPersistent) {
      IPersistent persistent = (IPersistent)obj;
      persistent.ODIsetRef(newObjRef);
      adjustReadBarrier(persistent,newObjRef,barrier);
    } else {
      weakObjectToRef.put(bucket);
      adjustReadBarrier(obj,newObjRef,barrier);
    }
    
    return newObjRef;
  }

  // Associate "object" and "objRef". Does not change the memory
  // resident state of the object.
  ObjectReference setObjectToRefMapping(ObjectReference objRef, Object obj) {
    ObjectReference newObjRef = getObjRefForOTEntry(objRef,obj,false);
    HashBucket bucket = (HashBucket)newObjRef;

    // Update the mapping from object to reference.
    if (obj instanceof IPersistent) {
      ((IPersistent)obj).ODIsetRef(newObjRef);
    } else {
      weakObjectToRef.put(bucket);
    }
    
    return newObjRef;
  }
  
  // Break the association between a persistent object and its object
  // reference.
  void removeObjectToRefMapping(ObjectReference objRef, Object obj) {
    // Update the mapping from object to reference.
    //
    // If the object is a persitent object, we just set its objRef to
    // null. This will also allow the objRef to be garbage collected.
    if (obj instanceof IPersistent) {
      ((IPersistent)obj).ODIsetRef(null);
    } else {
      weakObjectToRef.remove((HashBucket)objRef);
    }
  }
  
  // Associate an object allowed for writing with an object reference.
  // Set the reference in the object if it is a persistent class.
  // Populate the dirty list.
  ObjectReference enterWritableAssociation(ObjectReference objRef, Object obj) {
    ObjectReference newObjRef = getObjRefForOTEntry(objRef,obj,true);
    HashBucket bucket = (HashBucket)newObjRef;

    // Update the mapping from reference to object.
    refToObject.put(bucket);

    // Update the mapping from object to reference.
    if (obj instanceof IPersistent) {
      ((IPersistent)obj).ODIsetRef(newObjRef);
    } else {
      weakObjectToRef.put(bucket);
    }
    
    makeWritable(obj,newObjRef);
    
    return newObjRef;
  }
  
  // For a given ObjectReference, return an ObjectReference suitable
  // for use in the object table.  If the ObjectReference is not
  // local, the opposite version will be stored in the exportMap.
  private ObjectReference getObjRefForOTEntry(ObjectReference objRef,
                                              Object obj,
                                              boolean makeCompatible) {
    ObjectReference newObjRef;
    if (!ObjRefUtils.isExportedForm(objRef)) {
      // The first time through, loadClass is called to load the
      // class.  This class is kept around for later comparisons.
      if (objRef.getClass() == (mutatingObjRefClass == null ?
          (mutatingObjRefClass = loadClass("com.zenvenix.imp.MutatingObjRef")) : mutatingObjRefClass)) {
        newObjRef = om.objRefFactory.create(obj,objRef);
      } else {
        newObjRef = objRef;
      }
      return newObjRef;
    } else {
      // Look for the local form of this Object Reference.
      if (makeCompatible) {
        // An exported reference that already has a live local form maps to that local form, so one
        // object never gets two table entries.
        newObjRef = exportMap.getLocalRef(objRef);
        if (newObjRef != null) return newObjRef;
        
        // Immutable ObjectReferences that are not local (either not
        // opened as a remote database or opened but segment or object
        // no longer exists) are associated with themselves and
        // registered in the export map.
        if (ObjRefUtils.getDatabase(objRef).isOpen()) {
          try {
            newObjRef = om.objRefFactory.createLocal(obj,objRef);
          } catch (SegmentNotFoundException ex) {
            newObjRef = null;
          } catch (ObjectNotFoundException ex) {
            newObjRef = null;
          }
        }
      } else {
        newObjRef = null;
      }
      // Create the exported version of this Object Reference.
      ObjectReference exportedObjRef = om.objRefFactory.create(obj,objRef);
      exportMap.put(exportedObjRef,newObjRef);
      return (newObjRef != null) ? newObjRef : exportedObjRef;
    }
  }

  // For a given ObjectReference, return an appropriate ObjectReference
  // suitable for use as a lookup key in the object table.  If the
  // ObjectReference is not local, but is in the export map, this will
  // return the opposite version.
  private synchronized ObjectReference getObjRefForOTLookup(ObjectReference objRef) {
    ObjectReference newObjRef;
    if (!ObjRefUtils.isExportedForm(objRef)) {
        return objRef;
    } else {
      newObjRef = exportMap.getLocalRef(objRef);

      if (newObjRef != null) {
        return newObjRef;
      }
      
      // If the database is not open, no need to go on.  We don't need
      // to add anything to the exportMap, because the client is
      // already using objRef.
      if (!ObjRefUtils.getDatabase(objRef).isOpen()) return objRef;
      
      // We need to verify that the exported object reference refers to
      // an actual object, and wrap it in a mutable reference. If not,
      // we just continue to use the exported reference.
      //
      MutatingObjRef mutatingObjRef;
      try {
        mutatingObjRef = om.objRefFactory.createMutating(objRef);

        Segment segment = ObjRefUtils.getSegment(objRef);
        // exportedLocationArray is an instance field filled here; element 0 selects the cluster
        // and element 1 is the object id within it. This method is synchronized so concurrent
        // lookups do not share the array.
        segment.getExportedObjectLocation(mutatingObjRef,exportedLocationArray);
        mutatingObjRef.setObjectId(segment.getClusterObject(exportedLocationArray[0]),
                                   exportedLocationArray[1]);
      } catch (SegmentNotFoundException ex) {
        return objRef;
      } catch (ObjectNotFoundException ex) {
        return objRef;
      }
      Object obj = findObject(mutatingObjRef);
      // Only an object already resident in the table gets an export map entry; otherwise the
      // exported reference keeps being used as is.
      if (obj == null) return objRef;

      // Destroyed objects are not rejected here (checkDestroyed is false), but stale ones still
      // throw.
      newObjRef = findObjRef(obj,false,true);

      if (objRef.getClass() == (mutatingObjRefClass == null ?
          (mutatingObjRefClass = loadClass("com.zenvenix.imp.MutatingObjRef")) : mutatingObjRefClass)) {
        objRef = om.objRefFactory.create(obj,objRef);
      }
      // The exported-to-local pair is cached so the next lookup of this exported reference returns
      // immediately from getLocalRef.
      exportMap.put(objRef,newObjRef);
      return newObjRef;
    }
  }

  // Find the exported form of a local object reference.  If we don't
  // otherwise have an exported form already, create one.
  ObjectReference getExportedObjRef(ObjectReference localObjRef, Object obj) {
    ObjectReference exportedObjRef = exportMap.getExportedRef(localObjRef);
    
    if (exportedObjRef != null) {
      return exportedObjRef;
    }
      
    ObjRefUtils.getDatabase(localObjRef);

    exportedObjRef = om.objRefFactory.createExported(obj,localObjRef);
    exportMap.put(exportedObjRef,localObjRef);
    return exportedObjRef;
  }

  // Destroy the association between an object and a reference.  Once
  // this is done, the object reference for this object is marked
  // destroyed, as is its exported form, if any.
  void destroyAssociation(Object obj, ObjectReference objRef) {
    // Look up the exported version, if any
    ObjectReference exportedObjRef = null;
    // The exported form is fetched before removeAssociation, because that call drops the reference
    // from the export map.
    if (ObjRefUtils.isExportedObject(objRef) &&
        !ObjRefUtils.isExportedForm(objRef)) {
      exportedObjRef = exportMap.getExportedRef(objRef);
    }
    // Passing true keeps the weak object-to-reference entry of a non-IPersistent object, so
    // setObjectToRefMapping below can reattach it to the exported form.
    removeAssociation(obj,objRef,true);
    ObjRefUtils.setDestroyed(objRef,true);
    // Destroy the exported version
    if (exportedObjRef != null) {
      // The object is re-pointed at its exported reference, and that reference is marked destroyed
      // too, so lookups through either form report a destroyed object.
      exportedObjRef = setObjectToRefMapping(exportedObjRef,obj);
      ObjRefUtils.setDestroyed(exportedObjRef,true);
    }
  }

  // Destroy the association between an object and a reference.
  void removeAssociation(Object obj, ObjectReference objRef) {
    removeAssociation(obj,objRef,false);
  }

  // Destroy the association between an object and a reference.  When
  // deletingTransient is true, the weak object-to-reference mapping of
  // a non-persistent-class object is left in place.
  private void removeAssociation(Object obj, ObjectReference objRef, boolean deletingTransient) {
    // Remove the refToObject mapping.
    refToObject.remove((HashBucket)objRef);
    
    // Remove the objectToRef mapping.
    //
    // If the object is a persitent object, we make it hollow.
    if (obj instanceof IPersistent) {
      // For IPersistent objects the reference lives inside the object, so making it hollow here
      // stands in for removing a weak map entry.
      Persistent.makeHollow((IPersistent)obj);
    } else {
      if (!deletingTransient) {
        weakObjectToRef.remove((HashBucket)objRef);
      }
      ObjRefUtils.makeHollow(objRef);
    }
    // Set the objRef to stale so we can catch re-used references even
    // if the same objRef value is used for a different object (with
    // the same object ID.)
    ObjRefUtils.setStale(objRef);
    
    // Remove the objRef from the export map.
    if (ObjRefUtils.isExportedObject(objRef)) {
      exportMap.remove(objRef);
    }
  }

  // Removes every entry enumerated by the weakObjectToRef table.
  void forgetStaleObjects() {
    Enumeration e = weakObjectToRef.elements();
    while (e.hasMoreElements()) {
      ObjectReference objRef = (ObjectReference)e.nextElement();
      weakObjectToRef.remove((HashBucket)objRef);      
    }
  }

  // Put the object on the writable list and mark it writable.
  void makeWritable(Object obj, ObjectReference objRef) {
    refToObject.makeWritable((HashBucket)objRef);

    if (obj instanceof IPersistent) {
      Persistent.makeWritable((IPersistent)obj);
    } else {
      ObjRefUtils.makeWritable(objRef);
    }
  }

  /**
   * Any barrier value other than READ_BARRIER_DOWN or READ_BARRIER_CACHED, including
   * READ_BARRIER_UP, leaves the object hollow. The table list and the object state are always
   * changed together.
   */
  void adjustReadBarrier(IPersistent obj, ObjectReference objRef, int barrier) {
    if (barrier == READ_BARRIER_DOWN) {
      refToObject.makeReadable((HashBucket)objRef);
      Persistent.makeReadable(obj);
    } else if (barrier == READ_BARRIER_CACHED) {
      refToObject.makeCached((HashBucket)objRef);
      Persistent.makeCached(obj);
    } else {
      refToObject.makeHollow((HashBucket)objRef);
      Persistent.makeHollow(obj);
    }
  }
  
  /**
   * Non-IPersistent objects carry no state of their own, so the barrier state is kept on the
   * reference instead.
   */
  void adjustReadBarrier(Object obj, ObjectReference objRef, int barrier) {
    if (obj instanceof IPersistent) {
      adjustReadBarrier((IPersistent)obj,objRef,barrier);
    } else {
      if (barrier == READ_BARRIER_DOWN) {
        refToObject.makeReadable((HashBucket)objRef);
        ObjRefUtils.makeReadable(objRef);
      } else if (barrier == READ_BARRIER_CACHED) {
        refToObject.makeCached((HashBucket)objRef);
        ObjRefUtils.makeCached(objRef);
      } else {
        refToObject.makeHollow((HashBucket)objRef);
        ObjRefUtils.makeHollow(objRef);
      }
    }
  }
  
  // Clear the barrier for a specific object.  It is no longer in the
  // cache table, but the weak reference might still be out there.
  void clearCachedObject(ObjectReference objRef) {
    refToObject.makeHollow((HashBucket)objRef);
    ObjRefUtils.makeHollow(objRef);
  }
  
  // Verify the consistency of the object table.  If the counts of the
  // readable and writable lists do not match the object states, a
  // second pass checks each object against the lists.  If the
  // integrity checks fail, a FatalInternalException is thrown.
  void validate() {
    ObjectManager.IdentitySet readableObjs = null;
    ObjectManager.IdentitySet writableObjs = null;
    // The first pass only counts. Only when list counts and object states disagree does a second
    // pass record list members in identity sets, so it can name the object that is missing from a
    // list.
    boolean double_checking = false;
    boolean done = false;
    while (!done) {
      int count_readable = 0;
      int count_writable = 0;
      int count_readable_obj = 0;
      int count_writable_obj = 0;

      if (double_checking) {
        readableObjs = new ObjectManager.IdentitySet();
        writableObjs = new ObjectManager.IdentitySet();
        done = true;
      }

      WeakCache.WeakCacheEnumeration e;
      e = getReadableObjects();
      while (e.hasMoreElements()) {
        Object obj = e.nextElement();
        if (obj == null) continue;
        if (om.hasReadBarrier(obj,(ObjectReference)e.currentKey())) {
          throw new FatalInternalException(obj + " is on readable "
              + "list but has read barrier");
        }
        if (double_checking) readableObjs.put(obj);
        count_readable++;
      }
      
      e = getWritableObjects();
      while (e.hasMoreElements()) {
        Object obj = e.nextElement();
        ObjectReference objRef = (ObjectReference)e.currentKey();
        // Any read or write barrier on a writable-list entry throws here, so the else-if after it
        // is never reached.
        if (om.hasWriteBarrier(obj,objRef) ||
            om.hasReadBarrier(obj,objRef)) {
          throw new FatalInternalException(obj + " is on writable list but has read or " +
                                  "write barrier up");
        } else if (!om.hasWriteBarrier(obj,objRef) &&
                   om.hasReadBarrier(obj,objRef)) {
          throw new FatalInternalException(obj + " is on writable list but has read " +
                                  "barrier");
        }
        if (double_checking) writableObjs.put(obj);
        count_writable++;
      }
      
      e = getObjects();
      while (e.hasMoreElements()) {
        Object obj = e.nextElement();
        if (obj == null) continue;
        ObjectReference objRef = (ObjectReference)e.currentKey();
        // Primitive wrappers and strings are skipped because their barrier state is not checked
        // against the lists.
        if (Utilities.isPrimitiveWrapperInstance(obj) ||
            obj instanceof String) continue;
        // An object with its write barrier up but no read barrier counts as readable; an object
        // with no write barrier counts as writable.
        if (om.hasWriteBarrier(obj,objRef)) {
          if (!om.hasReadBarrier(obj,objRef)) {
            if (double_checking && readableObjs.get(obj) == null) {
              throw new FatalInternalException(obj + " is readable but not on the readable list.");
            }
            count_readable_obj++;
          }
        } else {
          if (double_checking && writableObjs.get(obj) == null) {
            throw new FatalInternalException(obj + " is writable but not on the writable list.");
          }
          count_writable_obj++;
        }
      }
      
      if (double_checking) {
        done = true;
      } else if ((count_readable != count_readable_obj) ||
                 (count_writable != count_writable_obj)) {
        double_checking = true;
      } else {
        done = true;
      }
    }
  }
  
  // Finds an object given the object reference in byte-array form.
  private MutatingObjRef tempObjRef;
  synchronized Object findObject(byte[] data, int offset) {
    // Set the attributes of the mutable object reference.
    tempObjRef.setAttributes(data,offset);
    // The lookup must finish before the next caller reuses tempObjRef, so the found object is
    // returned rather than the reference.
    return findObject(tempObjRef);
  }

  Object findObject(ObjectReference objRef) {
    HashBucket bucket = refToObject.findBucket(objRef);
    if (bucket == null) {
      // A miss on an exported reference is retried with its local form; the identity check stops
      // the recursion when no other form exists.
      if (ObjRefUtils.isExportedForm(objRef)) {
        ObjectReference newObjRef = getObjRefForOTLookup(objRef);
        return (newObjRef != objRef) ? findObject(newObjRef) : null;
      } else {
        return null;
      }
    }
    return bucket.getElement();
  }

  ObjectReference findObjRef(Object obj) {
    return findObjRef(obj,true,true);
  }
  
  ObjectReference findObjRef(Object obj, boolean checkDestroyed) {
    return findObjRef(obj,checkDestroyed,true);
  }
  
  ObjectReference findObjRef(Object obj, boolean checkDestroyed, boolean checkStale) {
    ObjectReference objRef;
           
    if (obj instanceof IPersistent) {
      objRef = ((IPersistent)obj).ODIgetRef();
    } else {
      objRef = (ObjectReference)weakObjectToRef.get(obj);
    }
    // A null result means the object is not in this table; destroyed and stale references throw
    // instead of returning.
    if (objRef == null) return objRef;

    if (checkDestroyed && ObjRefUtils.isDestroyed(objRef)) {
      throw new ObjectNotFoundException("Attempt to access a destroyed persistent object: " + 
                                    ObjectManager.objectIDString(obj));
    }
    if (checkStale && ObjRefUtils.isStale(objRef)) {
      throw new ObjectException("Attempt to access a stale persistent object: " + 
                                    ObjectManager.objectIDString(obj));
    }
    
    return objRef;
  }

  void localizeExportedObjectReferences(Database reopenedDatabase) {
    Enumeration e = exportMap.getExportedObjRefs();

    ObjectReference exportedObjRef;

    while (e.hasMoreElements()) {
      exportedObjRef = (ObjectReference)e.nextElement();
      // Only exported references into the reopened database are rebound. Any of them that already
      // has a local form means the two maps disagree, which is fatal.
      if ((ObjRefUtils.getDatabase(exportedObjRef) != reopenedDatabase)) continue;
      if (exportMap.getLocalRef(exportedObjRef) != null) {
        throw new FatalInternalException("Export Map is inconsistent:" +
                                         exportedObjRef.getLocation() + " " + 
                                         exportMap.getLocalRef(exportedObjRef).getLocation());
      }
      Object obj = findObject(exportedObjRef);
      if (obj == null) continue;
      updateExportedObject(exportedObjRef,obj);
    }
  }

  private void updateExportedObject(ObjectReference exportedObjRef, Object obj) {
    removeAssociation(obj,exportedObjRef);
    // Re-entering the association through getObjRefForOTEntry now finds a local form. The barrier
    // goes back up, so the object's contents are fetched again on next access.
    enterAssociation(exportedObjRef,obj,READ_BARRIER_UP);
  }

  void noteExportedObject(ObjectReference exportedObjRef, ObjectReference localObjRef) {
    exportMap.put(exportedObjRef,localObjRef);
  }
  
  boolean isPersistentThisTable(Object obj) {
    if (obj instanceof IPersistent) {
      // For IPersistent objects, membership means the table maps the object's own reference back
      // to this same object.
      return (refToObject.get(((IPersistent)obj).ODIgetRef()) == obj);
    } else {
      return (weakObjectToRef.get(obj) != null);
    }
  }
  
  void readableObjectCleanup(boolean release) {
    refToObject.resetReadableList(release);
  }

  void dirtyObjectCleanup(boolean release) {
    refToObject.resetWritableList(release);
  }

  Object pickDirtyObject() {
    // The writable list is left unchanged; pickDirtyObject and pickDirtyObjectReference each look
    // it up again and can see different buckets if the list changes between calls.
    HashBucket bucket = refToObject.pickWritableList();
    return bucket != null ? bucket.getElement() : null;
  }

  ObjectReference pickDirtyObjectReference() {
    HashBucket bucket = refToObject.pickWritableList();
    return bucket != null ? (ObjectReference)bucket.getKey() : null;
  }

  // These make the list of objects in the object table available.
  WeakCache.WeakCacheEnumeration getObjects() {
    return refToObject.elements();
  }

  WeakCache.WeakCacheEnumeration getWritableObjects() {
    return refToObject.writableElements();
  }

  WeakCache.WeakCacheEnumeration getReadableObjects() {
    return refToObject.readableElements();
  }

  WeakCache.WeakCacheEnumeration getOldestCachedObjects() {
    return refToObject.oldestCachedElements();
  }

  Object getOldestCachedObject() {
    return refToObject.oldestCachedObject();
  }

  ObjectReference getOldestCachedObjectReference() {
    return refToObject.oldestCachedObjectReference();
  }
  
  WeakCache.ChainedBucketEnumeration getOldestCachedBuckets() {
    return refToObject.oldestCachedElementBuckets();
  }

  Enumeration getBuckets() {
    return refToObject.buckets();
  }
  
  void updateCounters(Properties props, boolean initializing) {
    refToObject.updateCounters(props,initializing);
  }
  
  /**
   * Two-way map between exported and local references. An exported reference mapped to itself
   * records that it has no local form and gets no reverse entry.
   */
  class ExportMap {
    // Given an exportedObjRef, return the associated locally stored
    // object reference.
    private Hashtable exportedToLocal;
    // Given a localObjRef, return the exported form of it.
    private Hashtable localToExported;
    private int savedBucketScavenges;
    private boolean isScavengingNow;
    
    ExportMap() {
      exportedToLocal = new Hashtable(11);
      localToExported = new Hashtable(11);
      savedBucketScavenges = 0;
      isScavengingNow = false;
    }

    // Given an exported object reference, return the local one.
    // Returns null if there is no local object reference (object or
    // segment was deleted).
    ObjectReference getLocalRef(ObjectReference exportedObjRef) {
      if (!ObjRefUtils.isExportedForm(exportedObjRef)) {
        throw new FatalInternalException("ExportMap.getLocalRef(): " +
                             "on an object reference in local form");
      }
      ObjectReference localObjRef = (ObjectReference)exportedToLocal.get(exportedObjRef);
      // A self-mapping means the exported form is the only form, so it is reported like an absent
      // entry.
      if (localObjRef == null || localObjRef == exportedObjRef) {
        return null;
      } else {
        // The local object can be dropped from the weak table, so each hit is checked and the dead
        // pair removed.
        if (findObject(localObjRef) == null) {
          // The local object is gone, so drop the stale entry.
          remove(exportedObjRef);
          return null;
        } else {
          return localObjRef;
        }
      }
    }

    // Given a local object reference, return the exported one.
    // Returns null if the exported object reference is not retained
    // (it is stale).
    ObjectReference getExportedRef(ObjectReference localObjRef) {
      if (ObjRefUtils.isExportedForm(localObjRef)) {
        throw new FatalInternalException("ExportMap.getExportedRef(): " +
                             "on an object reference in exported form");
      }
      ObjectReference exportedObjRef = (ObjectReference)localToExported.get(localObjRef);
      // The local object is gone, so drop the stale entry.
      if (exportedObjRef != null && findObject(localObjRef) == null) {
        remove(exportedObjRef);
        return null;
      } else {
        return exportedObjRef;
      }
    }

    // Returns false only when the entry's local object is gone, in
    // which case the stale entry is removed.
    boolean contains(ObjectReference exportedObjRef) {
      if (!ObjRefUtils.isExportedForm(exportedObjRef)) {
        throw new FatalInternalException("ExportMap.contains(): " +
                             "on an object reference in its local form");
      }
      ObjectReference localObjRef = (ObjectReference)exportedToLocal.get(exportedObjRef);
      if (localObjRef != null && findObject(localObjRef) == null) {
        remove(exportedObjRef);
        return false;
      } else {
        return true;
      }
    }

    void put(ObjectReference exportedObjRef, ObjectReference localObjRef) {
      if (!ObjRefUtils.isExportedForm(exportedObjRef)) {
        throw new FatalInternalException("exportedObjRef is not exported");
      }

      // If the object table has scavenged buckets since our last
      // scavenge, we have to scavenge our exportMap as well.
      if (refToObject.bucketScavenges != savedBucketScavenges) {
        scavenge();
      }

      if (localObjRef != null) {
        // Mark the local reference as having an exported form.
        ObjRefUtils.setHasExportedForm(localObjRef,true);
        
        exportedToLocal.put(exportedObjRef,localObjRef);
        localToExported.put(localObjRef,exportedObjRef);
      } else {
        exportedToLocal.put(exportedObjRef,exportedObjRef);
      }
    }

    void remove(ObjectReference objRef) {
      if (ObjRefUtils.isExportedForm(objRef)) {
        ObjectReference localObjRef = (ObjectReference)exportedToLocal.remove(objRef);
        if (localObjRef != null) {
          localToExported.remove(localObjRef);
          ObjRefUtils.setHasExportedForm(localObjRef,false);
        }
      } else {
        // For a local reference without an exported form, the removal from localToExported returns
        // null, and null is then passed on to exportedToLocal.remove.
        ObjectReference exportedObjRef = (ObjectReference)localToExported.remove(objRef);
        exportedToLocal.remove(exportedObjRef);
        ObjRefUtils.setHasExportedForm(objRef,false);
      }
    }
    
    // Remove entries whose objects are no longer in the object table.
    void scavenge() {
      boolean bailout = false;

      // Only one thread scavenges at a time; others return immediately.
      synchronized(this) {
        if (isScavengingNow) {
          bailout = true;
        } else {
          isScavengingNow = true;
        }
      }

      if (bailout) return; 
      
      for (Enumeration e = exportMap.getExportedObjRefs();
           e.hasMoreElements();) {
        ObjectReference exportedObjRef = (ObjectReference)e.nextElement();

        if (findObject(exportedObjRef) == null) {
          remove(exportedObjRef);
        }
      }
      // The counter is saved only after a complete sweep, so an interrupted or skipped sweep is
      // retried on the next put.
      savedBucketScavenges=refToObject.bucketScavenges;
      isScavengingNow = false;
    }
    
    Enumeration getExportedObjRefs() {
      return exportedToLocal.keys();
    }
  }

  private int[] exportedLocationArray = new int[2];
  static Class mutatingObjRefClass;

  /**
   * A missing class is rethrown as an Error, because these lookups cannot go on without the
   * reference class.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
