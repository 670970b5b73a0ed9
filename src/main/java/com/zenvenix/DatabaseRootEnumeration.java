package com.zenvenix;

import java.util.Enumeration;

/**
    <code>DatabaseRootEnumeration</code> encapsulates the names and corresponding pobjects of each root pobject stored
    in a database.
   *
   * @see Database#getRoots
    */
  public abstract class DatabaseRootEnumeration implements Enumeration {

/** FOR INTERNAL USE ONLY.  */
    protected DatabaseRootEnumeration() {
    }

/** Tests to see if there are more elements to enumerate.
 * @return true if there are more objects to enumerate
 */
    public abstract boolean hasMoreElements();

/** Returns the next element.
 * @return the pobject corresponding to the next root
 */
    public abstract Object nextElement();
/** Returns the name of the next root.
 * @return the name of the next root
 */
    public abstract String  nextName   ();
}
