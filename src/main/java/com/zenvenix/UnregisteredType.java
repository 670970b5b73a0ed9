package com.zenvenix;

/**
 * Stands in for a stored object whose class has no registered
 * <code>ClassInfo</code> in this application. Such an object is a hollow
 * placeholder: it can be stored in other objects again but its contents can't
 * be read. Set <code>com.zenvenix.trapUnregisteredType=true</code> to have
 * such objects refused instead.
 */
public abstract class UnregisteredType extends Persistent
{
  /**
   * Only subclasses construct it. An instance stands for a stored object whose class may not exist
   * in this application.
   */
  protected UnregisteredType() {}

  /**
   * The name of the stored object's class, with one "[]" a dimension for arrays.
   */
  public abstract String getTypeName();

  /**
   * The name of the stored object's class, or of an array's element class.
   */
  public abstract String getBasicTypeName();
}
