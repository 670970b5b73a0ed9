package com.zenvenix;

/**
 *
 * Indicates that a class is an invalid PersistentTypeSummary.
 *
 * @see PersistentTypeSummary
 */
public final class InvalidSummaryException extends SchemaException
{
  /**
   * The summary class name is placed into a fixed sentence, and the detail follows after two
   * spaces.
   */
  public InvalidSummaryException(String summaryClass, String detailMessage)
  {
    // Example: ("a.B", "x") produces "The class a.B is an invalid PersistentTypeSummary.  x".
    super("The class " + summaryClass + " is an invalid PersistentTypeSummary.  " +
      detailMessage);
  }
}
