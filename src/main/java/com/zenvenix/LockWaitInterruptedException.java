package com.zenvenix;

/**
 * Signals that waiting for a lock was interrupted.
 *
 */
public class LockWaitInterruptedException extends ObjectStoreException
{
  /**
   * Thrown with the caller's message text unchanged.
   */
  public LockWaitInterruptedException(String s)
  {
    // The message text goes unchanged to ObjectStoreException.
    super(s);
  }
}
