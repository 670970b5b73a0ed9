package com.zenvenix;

/**
  Thrown when the format of a persistent database file is invalid.
  */
public class DatabaseFormatException extends DatabaseException {


  /**
    Creates a <code>DatabaseFormatException</code> with an error message describing which
    file is inconsistent and why.
   *
   * @param cause description of why this exception was thrown
   */
  public DatabaseFormatException(String cause) {
    // The message is passed through unchanged.
    super(cause);
  }
}
