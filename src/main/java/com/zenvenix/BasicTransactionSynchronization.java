package com.zenvenix;

/**
    A class that provides null implementations for <code>TransactionSynchronization</code> methods.
    You can extend this class to implement only those methods you need.
    */
public class BasicTransactionSynchronization
  implements TransactionSynchronization {

  /**
   * Creates a new BasicTransactionSynchronization.
   */
  public BasicTransactionSynchronization() {
  }

  /**
    Does nothing.
   */
  public void afterBegin() {
  }

  /**
    Does nothing.
   */
  public void beforeCompletion() {
  }

  /**
    Does nothing.
   *
   * @param success <code>true</code> the transaction was committed; <code>false</code> the transaction was aborted.
   */
  public void afterCompletion(boolean success) {
  }
}
