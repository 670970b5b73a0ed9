package com.zenvenix;

/**
 Implementation specific; thrown when communication with a database server is lost; indicates that the client
 process of the application should be shut down and restarted.
 */
public final class BrokenServerConnectionException extends AbortException {

  /**
   * Signals that communication with a server 
   * has been lost.  Generally, the client application 
   * should exit.
   *
   */
  public BrokenServerConnectionException(String cause) {
    // Inherits the abort of the current transaction from AbortException.
    super(cause);
  }
}
