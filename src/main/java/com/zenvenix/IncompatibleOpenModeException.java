package com.zenvenix;

/**
 *
 * Indicates that a database has been opened with an open mode
 * that is incompatible with the other databases open in the
 * application.
 *
 * @see Database
 *
 */
public final class IncompatibleOpenModeException extends DatabaseException
{
  /**
   * Thrown with the caller's message text unchanged.
   */
  public IncompatibleOpenModeException(String s)
  {
    // The message text goes unchanged to DatabaseException.
    super(s);
  }
}
