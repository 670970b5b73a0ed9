package com.zenvenix;

/**
    Thrown when an operation involves an undefined type; indicates that ObjectStore did not know about the
    class.  This exception is likely the result of a programming error in the application.
 */
public final class ClassNotRegisteredException extends SchemaException {

  /**
   * Holds the name exactly as given, so it may be null when the String constructor gets null.
   */
  private String className;

  /**
    Creates a <code>ClassNotRegisteredException</code> with an error message describing the class that
    was not registered.
   *
   * @param className the cause of this exception
   */
  public ClassNotRegisteredException(String className) {
    // A null name appears as "null" in the message.
    super("The class " + className + " was not registered with ObjectStore.");
    this.className = className;
  }


  /**
    Creates a <code>ClassNotRegisteredException</code> with an error message describing the class that
    was not registered, and a detail message giving the specifics of why.
   *
   * @param cls the class that was not registered
   * @param message why ObjectStore thinks the class was not registered
   */
  public ClassNotRegisteredException(Class cls, String message) {
    // cls must be non-null; getName is called on it. The message is appended after a single space.
    super("The class " + cls.getName() + " was not registered with ObjectStore. " + message);
    this.className = cls.getName();
  }

  /**
    Gets the name of the class which was not registered.
   *
   * @return the name of the class which could not be resolved.
   */
  public String getClassName() {
    return className;
  }
}
