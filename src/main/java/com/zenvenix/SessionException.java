package com.zenvenix;

/**
 * Signals a misuse of sessions, for example an operation that needs a session
 * when the calling thread has none.
 *
 * @see Session
 */
public class SessionException extends ObjectStoreException
{
  /**
   * Carries only a message.
   */
  public SessionException(String s)
  {
    super(s);
  }
}
