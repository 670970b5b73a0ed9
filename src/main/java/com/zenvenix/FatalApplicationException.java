package com.zenvenix;

/**
 Thrown when ObjectStore needs to shut down an ObjectStore session unexpectedly; indicates
 inconsistent use of ObjectStore classes.  This exception is similar to the
 FatalInternalException.
 */
public class FatalApplicationException extends FatalException {

  /**
    Creates a <code>FatalApplicationException</code> with an error message describing the attempted
    operation and explaining why the operation is illegal.
   *
   * @param message a description of the exception
   */
  public FatalApplicationException(String message) {
    // Construction terminates the current session through FatalException.
    super(message);
  }
}
