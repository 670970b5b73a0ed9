package com.zenvenix;

/**
 Thrown internally by ObjectStore when an ObjectStore transaction cannot be completed due to an
 internal failure; indicates an abnormal condition in the
 underlying environment of the ObjectStore system or a bug.  This exception is similar to the
 FatalApplicationException.
 */
public final class FatalInternalException extends FatalException {

  /**
   * Creates a <code>FatalInternalException</code> with an error message.
   *
   * @param message a description of the exception
   */
  public FatalInternalException(String message) {
    // Terminates the current session through FatalException, just as FatalApplicationException
    // does.
    super(message);
  }


}
