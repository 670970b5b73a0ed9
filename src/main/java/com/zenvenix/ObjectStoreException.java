package com.zenvenix;

/**
 *
 * Base class for ObjectStore exceptions that are not Java errors.
 *
 */
public class ObjectStoreException extends RuntimeException
{
  /**
   * Unchecked, so none of the ObjectStore exceptions have to be declared.
   */
  public ObjectStoreException(String s)
  {
    // The message text goes unchanged to RuntimeException.
    super(s);
  }
}
