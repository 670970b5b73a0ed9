package com.zenvenix.imp;

/** A pool of PoolElements, kept in free lists bucketed by power-of-two size.
 */
public class Pool {
  private static final int defaultPoolSizeLimit = 4096;
  private static final int defaultPoolObjectsLimit = 1024;
  /** The table of available elements in the pool.    */
  private PoolElement[] table = new PoolElement[31];
  /** The number of allocated elements of the pool.    */
  private int allocObjects = 0;
  /** The number of used elements of the pool.    */
  private int inuseObjects = 0;
  /** The number of allocated bytes of the pool.    */
  int inuseBytes = 0;
  /** The maximum limit of inuseBytes for the pool. A soft allocation that would
      go beyond this returns null instead of an element.
  */
  static int limit = Integer.getInteger("com.zenvenix.Pool.limit",
    defaultPoolSizeLimit).intValue();

  static int objectsLimit = Integer.getInteger("com.zenvenix.Pool.objectsLimit",
    defaultPoolObjectsLimit).intValue();

  static boolean disableSoftAllocation
    = Boolean.getBoolean("com.zenvenix.Pool.disableSoftAllocation");

  /** The number of objects allocated internally.    */
  private int objects = 0;
  private int resize = 0;

  private PoolElementFactory peFactory = null;

  /**
   * Floor of log base 2; log2(5) is 2, and both 0 and 1 give 0.
   */
  private static int log2(int size) {
    int i = 0;
    while ((size >>>= 1) != 0)
      i++;
    return i;
  }

  /**
   * For example 5 gives 3, an 8 byte bucket, while 8 gives 3.
   */
  private static int roundUpLogSize(int size) {
    int log2Size = log2(size);
    return (1<<log2Size) == size ? log2Size : log2Size + 1;
  }

  /**
   * Returned elements go to the largest bucket they can fully fill, so a 5 byte element goes into
   * bucket 2, the 4 byte one.
   */
  private static int roundDownLogSize(int size) {
    int log2Size = log2(size);
    return (1<<log2Size) == size ? log2Size : log2Size - 1;
  }

  public Pool(PoolElementFactory peFactory) {
    this.peFactory = peFactory;
  }

  public Pool(PoolElementFactory peFactory, int limit, boolean disableSoftAllocation) {
    this.peFactory = peFactory;
    // These assign the static fields, so the limits change for every Pool instance.
    this.limit = limit;
    this.disableSoftAllocation = disableSoftAllocation;
  }

  /** Get an element buffer from the pool.
      A soft allocation returns null when soft allocation is disabled or when
      the pool's object or byte limits would be exceeded.
  */
  public synchronized PoolElement get(Object auxData, int size, boolean softAllocation) {
    if (softAllocation && disableSoftAllocation)
      return null;
    // Elements are taken from the bucket that rounds the size up, so any element found there is
    // big enough.
    int log2Size = roundUpLogSize(size);
    PoolElement object = table[log2Size];
    if (softAllocation && inuseObjects >= objectsLimit) {
      return null;
    }
    else {
      if (object == null) {
        if (softAllocation && (inuseBytes + size > limit))
          return null;
        object = peFactory.createObject(auxData);
        objects++;
        object.initialize(1<<log2Size);
      }
      else {
        table[log2Size] = object.getNext();
        object.setAuxData(auxData);
      }
      object.setNext(null);
      object.setSize(size);
    }
    // inuseBytes counts the requested size, not the rounded capacity.
    inuseBytes += object.getSize();
    inuseObjects++;
    allocObjects++;
    return object;
  }

  /** Return an element to the pool.
   */
  public synchronized void ret(PoolElement object) {
    inuseObjects--;
    inuseBytes -= object.getSize();
    int log2Size = roundDownLogSize(object.getSize());
    object.setNext(table[log2Size]);
    table[log2Size] = object;
  }

  /** Resize a pool element   */
  synchronized void  resize(PoolElement object, int size) {
    resize++;
    // Swaps data arrays: the caller's element gets a buffer sized for the new size, and its old
    // buffer goes back to the pool in nobj.
    PoolElement nobj = get(object.getAuxData(), size, false);
    byte[] data = nobj.getData();
    nobj.setData(object.getData());
    ret(nobj);
    object.setData(data);
  }

  public synchronized void clear() {
    inuseObjects = 0;
    inuseBytes = 0;
    for (int i = 0; i < table.length; i++)
      table[i] = null;
  }

}
