package com.zenvenix;

/**
    Used to listen for object lifecycle events inside a database transaction. 

    <p> An object may create, update, or destroy several different types of objects during a 
    database transaction, so you will generally need to call <code>getClass</code> on 
    any object passed to a <code>ChangeSynchronization</code> in order to determine
    its type.

    @see TransactionSynchronization
 */
public interface ChangeSynchronization extends TransactionSynchronization {

  /**
    Called when an object has just been created in an ObjectStore database.
   *
   * @param object an object that has just been created.
   */
  public void afterCreated(Object object);

  /**
    Called when an update of an object has just occurred.
   *
   * @param object an object that has been updated.
   */
  public void afterUpdated(Object object);

  /**
    Called before an object is deleted from the database.
   *
   * @param object an object that is about to be deleted.
   */
  public void beforeDestroyed(Object object);
}
