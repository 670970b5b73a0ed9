/*
 * Declares a lock that gives out two Sync objects, one for readers and one for writers.
 */
package com.zenvenix.util.concurrent;

public interface ReadWriteLock {

  public Sync readLock();

  public Sync writeLock();
}
