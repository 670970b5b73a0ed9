package com.zenvenix.util.concurrent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read-write lock that a thread may take again while it holds it, and whose
 * writer may also take the read lock. Waiting writers go before new readers.
 */
public class ReentrantWriterPreferenceReadWriteLock implements ReadWriteLock {
  /**
   * Fair mode makes a reader arriving while a writer waits queue behind it, which gives writers
   * their preference.
   */
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
  /**
   * Every call returns the same two Sync objects.
   */
  private final Sync readLock = new LockSync(lock.readLock());
  private final Sync writeLock = new LockSync(lock.writeLock());

  public Sync readLock() {
    return readLock;
  }

  public Sync writeLock() {
    return writeLock;
  }

  private static final class LockSync implements Sync {
    private final Lock lock;

    LockSync(Lock lock) {
      this.lock = lock;
    }

    public void acquire() {
      lock.lock();
    }

    public void release() {
      // Unlocking a lock the calling thread does not hold throws IllegalMonitorStateException.
      lock.unlock();
    }
  }
}
