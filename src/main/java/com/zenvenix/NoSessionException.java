package com.zenvenix;

/**
 *
 * Signals that there is no session associated with the current thread,
 * and that a session is required.
 *
 * @see Session
 *
 */
public class NoSessionException extends SessionException
{
  /**
   * Thrown with the caller's message text unchanged.
   */
  public NoSessionException(String s)
  {
    // The message text goes unchanged to SessionException.
    super(s);
  }
}
