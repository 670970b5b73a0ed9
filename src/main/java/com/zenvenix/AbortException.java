package com.zenvenix;

import com.zenvenix.odmg.TransactionAbortedException;

/**
 Thrown by various ObjectStore methods; indicates that the current transaction has been aborted.
 */
public class AbortException extends TransactionAbortedException {
  /**
   * Stays null when the one-argument constructor is used directly.
   */
  private Exception originalException;

  public AbortException(String cause, Exception originalException) {
    // Delegates first so the current transaction is already aborted before the original exception
    // is stored.
    this(cause);
    this.originalException = originalException;
  }

  public AbortException(String cause) {
    super(cause);
    // Constructing this exception has a side effect: it aborts the current transaction, if there
    // is one.
    if (Transaction.inTransaction()) {
      // Abort the current transaction.  If the abort itself fails,
      // the resulting exception reports both the original cause and
      // the error from the abort attempt.
      try {
        Transaction.current().abort();
      } catch (Exception e) {
        // A failed abort is escalated to a fatal error, which also terminates the current session.
        throw new FatalInternalException(cause + 
          "\nGot the following exception while attempting to abort:\n" + 
          e.getMessage());
      }
    }
  }

  /**
    Returns the original exception that caused the current
    transaction to be aborted, or <code>null</code> if none was supplied.
   */
  public Exception getOriginalException() {
    return originalException;
  }
}
