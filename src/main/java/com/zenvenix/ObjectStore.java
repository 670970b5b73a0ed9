package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * 
 * The ObjectStore class contains the static methods of
 * the ObjectStore API.
 * 
 */

public class ObjectStore implements ObjectStoreConstants {
  /**
   * Private and empty, so this class is never instantiated; it holds only statics.
   */
  private ObjectStore() {}

  /**
   * Returns the major release of ObjectStore as a simple integer value.
   */
  public static int majorRelease() {
    return ObjectManager.majorRelease();
  }

  /**
   * Public mutable field set to -1 that the majorRelease() method never reads.
   */
  public static int majorRelease = -1;

  public static int minorRelease() {
    return ObjectManager.minorRelease();
  }

  public static int minorRelease = -1;

  public static int maintenanceRelease() {
    return ObjectManager.maintenanceRelease();
  }

  /**
   * Empty body: the mode argument is ignored.
   */
  public static void useFileNatives(int mode) {

  }

  /**
   * Returns the name of the product.
   */
  public static String productName() {
    return ObjectManager.productName();
  }

  // Identifiers representing the editions of ObjectStore.

  /**
   * <p>
   * Edition 1 (the PSE Edition).
   * </p>
   */
  public static final int PSEEdition = PSE;

  /**
   * <p>
   * Edition 2 (the PSE Pro Edition).
   * </p>
   */
  public static final int PSEProEdition = PSE_PRO;

  /**
   * <p>
   * Edition 3 (the ObjectStore Edition).
   * </p>
   */
  public static final int ObjectStoreEdition = OBJECTSTORE;

  // Database open modes.

  public static final int OPEN_UPDATE = UPDATE;

  /**
   * Open-mode aliases take the interface values, for example OPEN_READONLY is 6 and OPEN_UPDATE is
   * 7.
   */
  public static final int OPEN_READONLY = READONLY;

  public static final int OPEN_MVCC = MVCC;

  public static final int OPEN_UPDATE_NON_BLOCKING = UPDATE_NON_BLOCKING;

  public static final int OPEN_READONLY_NON_BLOCKING = READONLY_NON_BLOCKING;

  public static final int OPEN_DEFAULT = DEFAULT;

  /**
   * This method provides the same product info as {@link #productName productName}.
   */
  public static String releaseName() {
    return productName();
  }

  /**
   * Returns an integer identifying the product.
   */
  public static int whichProduct() {
    return ObjectManager.whichProduct();
  }

  /**
   * Returns an integer identifying the product.
   */
  public static int edition() {
    return whichProduct();
  }

  /**
   * Returns the name of the storage system.
   */
  public static String storageSystemName() {
    return ObjectManager.storageSystemName();
  }

  /**
   * Returns the name of the language interface.
   */
  public static String languageInterfaceName() {
    return ObjectManager.languageInterfaceName();
  }

  /**
   * Returns the major release of the language interface.
   */
  public static int languageInterfaceMajorRelease() {
    return ObjectManager.languageInterfaceMajorRelease();
  }

  /**
   * Returns the minor release of the language interface.
   */
  public static int languageInterfaceMinorRelease() {
    return ObjectManager.languageInterfaceMinorRelease();
  }

  /**
   * These three values are meant for useFileNatives, which ignores them.
   */
  public static final int fileNativesNone = 1;

  public static final int fileNativesIfAvailable = 2;

  public static final int fileNativesRequired = 3;

  /**
   * Initializes ObjectStore with the given library path and properties.
   */
  public static boolean initialize(String libpath, Properties props) {
    return ObjectManager.initialize(libpath, props);
  }

  /**
   * Internal method, not public or supported.
   */
  public static boolean initialize(Thread targetThread) {
    // A null thread goes to the null-argument error before the ObjectManager is called.
    if (targetThread == null) {
      Utilities.throwNullArgumentException("ObjectStore", "initialize", "targetThread");
    }
    return ObjectManager.initialize(targetThread);
  }

  public static void shutdown(boolean exitApplication) {
    ObjectManager.shutdown(exitApplication);
  }

  /**
   * Controls when write locks are acquired during transactions.
   * 
   * @see ObjectStore#getLazyWriteLocking
   */

  public static void setLazyWriteLocking(boolean lazyLocking) {
    // Only stores the flag here; it starts as true.
    ObjectStore.lazyWriteLocking = lazyLocking;
  }

  /**
   * Returns whether transactions will use lazy locking. (Default is
   * <CODE>True</CODE>.)
   * 
   * @see ObjectStore#setLazyWriteLocking
   */

  public static boolean getLazyWriteLocking() {
    return lazyWriteLocking;
  }

  public static int getAutoOpenMode() {
    return ObjectManager.getAutoOpenMode();
  }

  public static void setAutoOpenMode(int mode) {
    ObjectManager.setAutoOpenMode(mode);
  }

  /**
   * Exports the object.
   */
  public static void export(Object pobj) {
    if (pobj == null) {
      Utilities.throwNullArgumentException("ObjectStore", "export", "object");
    }
    // -1 tells the ObjectManager that the caller gave no export id.
    ObjectManager.export(pobj, -1);
  }

  /**
   * Exports the object with the supplied <code>exportId</code>, which must
   * be positive.
   */
  public static void export(Object pobj, int exportId) {
    // An export id of zero or below is reported as a null-argument error on "object", the same way
    // a null object is.
    if (pobj == null || exportId <= 0) {
      Utilities.throwNullArgumentException("ObjectStore", "export", "object");
    }
    ObjectManager.export(pobj, exportId);
  }

  /**
   * Returns the <code>exportId</code> of the object.
   */
  public static int getExportId(Object x) {
    if (x == null) {
      Utilities.throwNullArgumentException("ObjectStore", "getExportId", "object");
    }
    return ObjectManager.getExportId(x);
  }

  /**
   * Return whether or not the object has been exported.
   */
  public static boolean isExported(Object x) {
    // Unlike getExportId, there is no null check here.
    return ObjectManager.isExported(x);
  }

  /**
   * Objects that are neither IPersistent nor arrays are skipped without any error.
   */
  public static void fetch(Object p) {
    if (p instanceof IPersistent) {
      fetch((IPersistent) p);
    }
    else {
      if (Utilities.isArray(p)) {
        ObjectManager.fetch(p);
      }
    }
  }

  public static void fetch(IPersistent p) {
    byte state = p.ODIgetState();
    // Only a hollow object (state < 0) needs the ObjectManager;
    // otherwise there is nothing to do.
    if (state < 0) {
      ObjectManager.fetch(p);
    }
  }

  /**
   * An element still at its default value (null, 0, false or 0.0) is taken to mean the array was
   * not fetched. A fetched array whose first element really is the default is fetched again, and
   * an empty array is never fetched.
   */
  public static void fetch(Object[] p) {
    // p must not be null, because p.length throws NullPointerException on it.
    if (p.length > 0 && p[0] == null) {
      ObjectManager.fetch(p);
    }
  }

  public static void fetch(byte[] p) {
    if (p.length > 0 && p[0] == 0) {
      ObjectManager.fetch(p);
    }
  }

  public static void fetch(char[] p) {
    if (p.length > 0 && p[0] == 0) {
      ObjectManager.fetch(p);
    }
  }

  public static void fetch(short[] p) {
    if (p.length > 0 && p[0] == 0) {
      ObjectManager.fetch(p);
    }
  }

  public static void fetch(int[] p) {
    if (p.length > 0 && p[0] == 0) {
      ObjectManager.fetch(p);
    }
  }

  public static void fetch(long[] p) {
    if (p.length > 0 && p[0] == 0L) {
      ObjectManager.fetch(p);
    }
  }

  public static void fetch(boolean[] p) {
    if (p.length > 0 && p[0] == false) {
      ObjectManager.fetch(p);
    }
  }

  public static void fetch(float[] p) {
    if (p.length > 0 && p[0] == 0F) {
      ObjectManager.fetch(p);
    }
  }

  public static void fetch(double[] p) {
    if (p.length > 0 && p[0] == 0.0) {
      ObjectManager.fetch(p);
    }
  }

  /**
   * Does nothing; a String needs no fetching.
   */
  public static void fetch(String q) {
  }

  /**
   * Indicates that an object and its contents are needed.
   */
  public static void deepFetch(Object q) {
    ObjectManager.deepFetch(q);
    return;
  }

  /**
   * Does nothing; a String needs no fetching.
   */
  public static void deepFetch(String q) {
    return;
  }

  /**
   * Indicates that an object is going to be modified. This method can be
   * called on Persistent and Array. Calling it on an immutable wrapper object
   * throws an ObjectException.
   */
  public static void dirty(Object p) {
    if (p instanceof IPersistent) {
      ObjectStore.dirty((IPersistent) p);
    }
    else {
      if (Utilities.isArray(p)) {
        ObjectManager.dirty(p);
      }
      else {
        // Boxed primitives cannot change, so dirtying one throws; any other non-array object is
        // ignored without error.
        if ((p instanceof java.lang.Boolean) || (p instanceof java.lang.Byte)
            || (p instanceof java.lang.Short) || (p instanceof java.lang.Character)
            || (p instanceof java.lang.Integer) || (p instanceof java.lang.Long)
            || (p instanceof java.lang.Float) || (p instanceof java.lang.Double)) {
          throw new ObjectException("Attempt to call dirty() on an immutable object.");
        }
      }
    }
  }

  public static void dirty(IPersistent p) {
    // Only call the ObjectManager when the write barrier is set.
    if ((p.ODIgetState() & IPersistent.writeBarrierSet) != (byte) 0) {
      ObjectManager.dirty(p);
    }
    return;
  }

  /**
   * Indicates that an array of objects is going to be modified.
   */
  public static void dirty(Object[] o) {
    ObjectManager.dirty(o);
  }

  public static void dirty(String q) {
    throw new ObjectException("Attempt to call dirty() on a String, which cannot be modified.");
  }

  /**
   * Destroys the object pobj, calling its preDestroyPersistent hook first
   * if it has one.
   */
  public static void destroy(Object pobj) {
    // The hook runs before the destroy, so it can still read the object's contents.
    if (pobj instanceof IPersistentHooks) {
      ((IPersistentHooks) pobj).preDestroyPersistent();
    }
    ObjectManager.destroy(pobj);
  }

  public static void destroy(IPersistent pobj) {
    // The hook is skipped for null, but null is still passed on to ObjectManager.destroy.
    if (pobj != null && pobj instanceof IPersistentHooks) {
      ((IPersistentHooks) pobj).preDestroyPersistent();
    }
    ObjectManager.destroy(pobj);
  }

  /**
   * Migrates an object to the specified placement.
   */
  public static void migrate(Object o, Placement p, boolean b) {
    // Both arguments are checked, object first, before the ObjectManager is called.
    if (o == null) {
      Utilities.throwNullArgumentException("ObjectStore", "migrate", "object");
    }
    if (p == null) {
      Utilities.throwNullArgumentException("ObjectStore", "migrate", "placement");
    }
    ObjectManager.migrate(o, p, b);
  }

  /**
   * Returns whether the given object is persistent.
   */
  public static boolean isPersistent(Object obj) {
    return ObjectManager.isPersistent(obj);
  }

  /**
   * Returns whether the given <code>Persistent</code> is persistent.
   */
  public static boolean isPersistent(Persistent p) {
    return ObjectManager.isPersistent(p);
  }

  /**
   * Returns whether the given <code>IPersistent</code> is persistent.
   */
  public static boolean isPersistent(IPersistent p) {
    return ObjectManager.isPersistent(p);
  }

  /**
   * <p>
   * Returns <code>true</code> if the given array of objects is persistent.
   * </p>
   */
  public static boolean isPersistent(Object[] p) {
    return ObjectManager.isPersistent(p);
  }

  /**
   * Evicts the given object from the application image. Does nothing for
   * a null argument.
   */
  public static void evict(Object obj) {
    if (obj == null) {
      return;
    }
    // The single-argument evict overloads keep the object hollow.
    ObjectManager.evict(obj, RETAIN_HOLLOW);
  }

  /**
   * Evicts the given object from the application image. Does nothing for
   * a null argument.
   */
  public static void evict(IPersistent obj) {
    if (obj == null) {
      return;
    }
    ObjectManager.evict(obj, RETAIN_HOLLOW);
  }

  /**
   * Evicts the given String from the application image. Does nothing for
   * a null argument.
   */
  public static void evict(String _objectName) {
    if (_objectName == null) {
      return;
    }
    ObjectManager.evict(_objectName, RETAIN_HOLLOW);
  }

  public static void evict(Object obj, int retain) {
    if (obj == null) {
      return;
    }
    ObjectManager.evict(obj, retain);
  }

  public static void evict(IPersistent obj, int retain) {
    if (obj == null) {
      return;
    }
    ObjectManager.evict(obj, retain);
  }

  /**
   * Evicts all objects from the application image.
   */
  public static void evictAll(int retain) {
    ObjectManager.evictAll(retain);
  }

  /**
   * Clears the cache and then evicts the given object, keeping it stale.
   */
  public static void evictAndForget(Object obj) {
    if (obj == null) {
      return;
    }
    // The whole cache is cleared, not just obj, before obj is evicted and left stale.
    clearCache();
    ObjectManager.evict(obj, RETAIN_STALE);
  }

  public static Iterator getCachedObjects() {
    return ObjectManager.getCachedObjects();
  }

  /**
   * Removes the given object from the cache.
   *
   */
  public static void decache(Object obj) {
    if (obj == null) {
      return;
    }
    ObjectManager.decache(obj);
  }

  /**
   * Removes all the objects in the cache.
   *
   */
  public static void clearCache() {
    ObjectManager.clearCache();
  }

  public static void clearCache(int retain) {
    ObjectManager.clearCache(retain);
  }

  /**
   * Returns the transaction age of a cached object.
   */
  public static int getCachedObjectTxnAge(Object obj) {
    return ObjectManager.getCachedObjectTxnAge(obj);
  }

  /**
   * Returns <CODE>true</CODE> if the object is stale.
   */
  public static final boolean isStale(Object q) {
    return ObjectManager.isStale(q);
  }

  /**
   * Returns <CODE>true</CODE> if the object has been destroyed.
   */
  public static final boolean isDestroyed(Object q) {
    return ObjectManager.isDestroyed(q);
  }

  public static void acquireLock(Object q, int duration, int type) {
    ObjectManager.acquireLock(q, duration, type);
    return;
  }

  /** 
   * Makes the instance obj1 become obj2.
   */
  public static void _instanceBecome(Object obj1, Object obj2) {
    ObjectManager.instanceBecome(obj1, obj2);
  }

  /** 
   * Makes classes become other classes as given by the table.
   */
  public static void _classBecome(Hashtable classnameTable) {
    ObjectManager.classBecome(classnameTable);
  }

  /**
   * Changes the fully qualified name of a class within a database.
   */
  public static void _renameClass(String oldClassName, String newClassName) {
    ObjectManager.renameClass(oldClassName, newClassName);
  }

  /**
   * Deletes a persistence capable class from a database.
   */
  public static void _deleteClass(String className) {
    ObjectManager.deleteClass(className);
  }

  /**
   * Sets the number of sessions expected to be open.
   */
  public static void setNumExpectedSessions(int num) {
    ObjectManager.setNumExpectedSessions(num);
  }

  /**
   * Gets the number of sessions expected to be open.
   * This can be set with
   * {@link #setNumExpectedSessions setNumExpectedSessions}.
   */
  public static int getNumExpectedSessions() {
    return ObjectManager.getNumExpectedSessions();
  }

  /**
   * @exclude
   */
  public static void setPlacementForSerialization(Placement place) {
    ObjectManager.setPlacementForSerialization(place);
  }

  /**
   * @exclude
   */
  public static Placement getPlacementForSerialization() {
    // false is always passed; this method has no way to pass true.
    return ObjectManager.getPlacementForSerialization(false);
  }

  /**
   * Sets the lock timeout.
   * 
   * @param millis
   *          the lock timeout interval in milliseconds
   */
  public static void setLockTimeout(int millis) {
    // WAIT_FOREVER (-1) in ObjectStoreConstants means wait without timing out.
    ObjectManager.setLockTimeout(millis);
    return;
  }

  /**
   * Returns the currently set lock timeout value.
   * 
   * @see ObjectStore#setLockTimeout
   */
  public static int getLockTimeout() {
    return ObjectManager.getLockTimeout();
  }

  /**
   * The default of true is what getLazyWriteLocking reports until it is set.
   */
  private static boolean lazyWriteLocking = true;
}
