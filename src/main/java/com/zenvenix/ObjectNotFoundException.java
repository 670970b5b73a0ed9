package com.zenvenix;

/**
 *
 * Signals that a persistent object was not found.
 *
 */
public class ObjectNotFoundException extends ObjectException
{
  /**
   * Thrown with the caller's message text unchanged.
   */
  public ObjectNotFoundException(String s)
  {
    // The message text goes unchanged to ObjectException.
    super(s);
  }
}
