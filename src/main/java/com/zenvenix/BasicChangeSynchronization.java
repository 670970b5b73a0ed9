package com.zenvenix;

/**
    A class that provides null implementations for <code>ChangeSynchronization</code> interface methods.
    You can extend this class to implement only those methods you need.
    */
public class BasicChangeSynchronization
  extends BasicTransactionSynchronization
  implements ChangeSynchronization {

  /**
   * Creates a new BasicChangeSynchronization.
   */
  public BasicChangeSynchronization() {
  }

  /**
    Does nothing.
   *
   * @param object an object that has just been written to the database for the first time.
   */
  public void afterCreated(Object object) {
  }

  /**
    Does nothing.
   *
   * @param object an object that has been updated.
   */
  public void afterUpdated(Object object) {
  }

  /**
    Does nothing.
   *
   * @param object an object that is about to be destroyed.
   */
  public void beforeDestroyed(Object object) {
  }
}
