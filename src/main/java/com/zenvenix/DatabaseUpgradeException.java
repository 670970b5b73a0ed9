package com.zenvenix;

/**
  Thrown when the version of a persistent file is inconsistent with the version
  of the files used during enable.
  */
public final class DatabaseUpgradeException extends DatabaseFormatException {

  /**
    Creates a <code>DatabaseUpgradeException</code> with an error message describing which file
    is inconsistent and why.
   *
   * @param cause description of why this exception was thrown
   */
  public DatabaseUpgradeException(String cause) {
    // The message is passed through unchanged.
    super(cause);
  }
}
