package com.zenvenix;

/**
 * Signals that, an object that was not persistent was used in a context
 * where a persistent object was required. 
 */
public final class ObjectNotPersistentException extends ObjectException {
  /**
   * obj must not be null, because its toString() goes into the message.
   */
  public ObjectNotPersistentException(Object obj) {
     super("A persistent object was required in this context, " +
           "but the object: \"" + obj.toString() + "\" was not persistent.");
  }
}
