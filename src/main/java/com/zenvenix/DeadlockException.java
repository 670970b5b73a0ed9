package com.zenvenix;

/**
    Thrown when two transactions are in conflict over pobjects that they need.
    The victim application must restart its transaction, but it is possible that another such
    deadlock may result.  The application must be prepared to retry this transaction possibly
    several times.
    */
public final class DeadlockException extends RestartableAbortException {

  /**
    Creates a <code>DeadlockException</code> with an error message describing the
    deadlock.
   *
   * @param diagnostic information about the deadlock
   */
  public DeadlockException(String diagnostic) {
    // Inherits the transaction abort from AbortException, so the caller must start a new
    // transaction before retrying.
    super(diagnostic);
  }
}
