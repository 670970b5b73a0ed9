package com.zenvenix;

/**
 *
 * Signals exceptions involving objects. This is a base class for
 * ObjectNotFoundException.
 *
 */
public class ObjectException extends ObjectStoreException
{
  /**
   * Thrown with the caller's message text unchanged.
   */
  public ObjectException(String s)
  {
    // The message text goes unchanged to ObjectStoreException.
    super(s);
  }
}
