package com.zenvenix;

/**
 * Receives notice of the transaction boundaries of a session. Register one with
 * <code>Session.addTransactionSynchronization</code>.
 *
 * @see BasicTransactionSynchronization
 * @see ChangeSynchronization
 */
public interface TransactionSynchronization
{
  /**
   * Called at the end of <code>Transaction.begin</code>.
   */
  void afterBegin();

  /**
   * Called when a commit starts, before anything is written.
   */
  void beforeCompletion();

  /**
   * Called when the transaction has ended.
   *
   * @param success <code>true</code> the transaction was committed; <code>false</code> it was aborted.
   */
  void afterCompletion(boolean success);
}
