package com.zenvenix;

/**
 *
 * Indicates that a schema version inconsistency between a database and
 * an application was found.
 *
 * @see Schema
 *
 */
public final class IncompatibleClassException extends SchemaException
{
  /**
   * Thrown with the caller's message text unchanged.
   */
  public IncompatibleClassException(String s)
  {
    // The message text goes unchanged to SchemaException.
    super(s);
  }
}
