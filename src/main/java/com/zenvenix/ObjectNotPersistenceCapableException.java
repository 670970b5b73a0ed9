package com.zenvenix;

/**
 *
 * Signals that a non-persistence capable type was used where a
 * persistence capable type was required.
 *
 * @see Schema
 *
 */
public final class ObjectNotPersistenceCapableException extends ObjectException
{
      /**
       * Dotted chain of field types, built up one step at a time by appendPath.
       */
      String path = null;
  /**
   * obj must not be null, because its class name goes into the message.
   */
  public ObjectNotPersistenceCapableException(Object obj)
  {
    super("The type " + obj.getClass().getName() +
            " is not a persistence-capable type, but it was used in a " +
            "context where a persistence-capable type was required.");
  }
  public String getPath() { return path; }
  /**
   * Each call puts p in front, so the outermost type added last ends up first: "B" then "A" gives
   * "A.B".
   */
  public void appendPath(String p)
  {
    if (path == null)
      path = p;
    else
      path = p + "." + path;
  }
  /**
   * Before any appendPath call, the message ends with the word "null".
   */
  public String getMessage() {
    return super.getMessage() + "\n" +
      "The object was reached through field references of the following types:\n " +
      path;
   }
}
