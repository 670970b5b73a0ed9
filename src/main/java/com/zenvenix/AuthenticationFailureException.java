package com.zenvenix;

/**
    Thrown when a user name and password are invalid.
    */
public final class AuthenticationFailureException extends ObjectStoreException {

  /**
    Creates an <code>AuthenticationFailureException</code> with an error message describing
    which user specified invalid authentication data.
   *
   * @param cause a description of why this exception was thrown
   */
  public AuthenticationFailureException(String cause) {
    // The message is passed through unchanged; no session or transaction state is touched.
    super(cause);
  }
}
