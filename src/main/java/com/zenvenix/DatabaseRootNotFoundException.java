package com.zenvenix;

import com.zenvenix.odmg.ObjectNameNotFoundException;

/**
 Thrown when a root operation specifies a name that
 does not correspond to any existing root.  Call <code>getRoots</code> to see what is there.
 */
public final class DatabaseRootNotFoundException extends ObjectNameNotFoundException {

  public DatabaseRootNotFoundException(String name) {
    // Passes only the root name to the superclass.
    super(name);
  }
}
