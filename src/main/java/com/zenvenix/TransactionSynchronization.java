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
   * Called during a commit, once the objects dirtied so far have been written
   * and their change events fired; the objects it dirties are written after
   * it, without change events.
   */
  void beforeCompletion();

  /**
   * Called when the transaction has ended.
   *
   * @param success <code>true</code> the transaction was committed; <code>false</code> it was aborted.
   */
  void afterCompletion(boolean success);
}
