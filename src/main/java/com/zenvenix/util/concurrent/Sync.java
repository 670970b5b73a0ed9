package com.zenvenix.util.concurrent;

/**
 * A lock: acquire it before the guarded work and release it after, in a finally block.
 */
public interface Sync {
  /** Waits until the lock is held. */
  public void acquire();
  /**
   * Undoes one acquire; call it once for each acquire that succeeded.
   */
  public void release();
}
