package com.zenvenix.odmg.pro;

import com.zenvenix.ObjectStore;

/**
* Collection for supporting class ODMG List.
*/
class ArrayList extends CollectionImpl {

  public void add(int index, Object element) {
    // Index may be any existing position or size() to append; checkIndex alone allows only
    // 0 to size() - 1.
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    if (index != vect.size()) {
      checkIndex(index);
    }
    vect.insertElementAt(element, index);
  }
  
  public void put(int index, Object element) {
    checkIndex(index);
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    vect.setElementAt(element, index);
  }

  /**
   * checkIndex fetches this and vect itself; the fetches after it only matter for the reads below.
   */
  public Object remove(int index) throws ArrayIndexOutOfBoundsException {
    checkIndex(index);
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    Object o = vect.elementAt(index);
    vect.removeElementAt(index);
    return o;
  }

  public Object get(int index) throws ArrayIndexOutOfBoundsException {
    checkIndex(index);
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    return vect.elementAt(index);
  }

  /**
   * Valid indexes run from 0 to size() - 1; for an empty list every index throws.
   */
  public void checkIndex(int index) throws ArrayIndexOutOfBoundsException {
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    if ((index < 0) || (index >= vect.size())) {
      throw new ArrayIndexOutOfBoundsException(index +
        " is not within the array bounds of this list.");
    }
  }

  /**
   * Runs once when the class is initialized, registering ArrayListClassInfo with
   * com.zenvenix.ClassInfo.
   */
  static com.zenvenix.ClassInfo ALCI = com.zenvenix.ClassInfo.register(new ArrayListClassInfo());
}
