/*
 * Implements an ODMG VArray on the inherited ArrayList, so elements are read and written by index
 * with bounds checks. resize changes the length of the underlying OSVector directly.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStore;
import com.zenvenix.odmg.Collection;
import com.zenvenix.odmg.Database;
import com.zenvenix.odmg.VArray;
import com.zenvenix.util.OSVector;

/**
* Collection for supporting class ODMG VArray.
*/
public class VArrayOfObject extends ArrayList implements VArray {

  public VArrayOfObject(Database database) {
    vect = new OSVector();
    allowDuplicates = true;
    recomputeHashCode();
  }

  public VArrayOfObject() {
    super();
  }
  
  public void resize(int size) {
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    // After this, get, put and remove accept indices 0 to size - 1 against the new size.
    vect.setSize(size);
  }

  protected Object clone() {
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    Collection c = new VArrayOfObject((Database)null);
    for (int i = 0; i < vect.size(); i++) {
      c.add(vect.elementAt(i));
    }
    return c;
  }

  public VArrayOfObject(ClassInfo ci) {
  }

  static com.zenvenix.ClassInfo VAOOCI = com.zenvenix.ClassInfo.register(new VArrayOfObjectClassInfo());
}
