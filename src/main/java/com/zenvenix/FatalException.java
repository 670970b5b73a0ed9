package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
    A generic exception thrown exclusively by ObjectStore when a fatal error occurs; terminates the
    current session. Subclasses include
    <code>FatalApplicationException</code> and <code>FatalInternalException</code>.
 */
public abstract class FatalException extends ObjectStoreException {

  /**
    Creates a <code>FatalException</code> with an error message describing the attempted
    operation and explaining why the operation is illegal.
   *
   * @param message a description of the exception
   */
  public FatalException(String message) {
    // init runs before the superclass constructor, so the session is terminated as part of
    // creating the exception.
    super(init(message));
  }

  // Terminates the current session; appends any error from the termination to the message.
  private static String init(String message) {
    try {
      // This cast assumes the current session is the ObjectManager implementation; any other
      // session type would throw here.
      ObjectManager sess = (ObjectManager)Session.getCurrent();
      if (sess != null) {
        // Called with true to terminate the session.
        sess.terminate(true);
      }
      return message;
    } catch (Exception e) {
      return message +
          "\nGot the following exception while attempting to shutdown:\n" +
          e.getMessage();
    }
  }
}
