package com.zenvenix;

/**
 * Signals that an object or a thread belongs to a session other than the one
 * that the operation needs.
 *
 * @see Session
 */
public class WrongSessionException extends SessionException
{
  /**
   * A SessionException, so handlers for that type catch this too.
   */
  public WrongSessionException(String s)
  {
    super(s);
  }
}
