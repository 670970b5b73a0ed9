/*
 * Implements an ODMG List on the inherited ArrayList, keeping order and duplicates. append changes
 * this list, whereas concat appends to a clone and leaves both inputs unchanged. The argument must
 * be a ListOfObject, because its vector is read after a cast.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStore;
import com.zenvenix.odmg.Collection;
import com.zenvenix.odmg.Database;
import com.zenvenix.odmg.List;
import com.zenvenix.util.OSVector;

/**
* Collection for supporting class ODMG List.
*/
public class ListOfObject extends ArrayList implements List {

  public ListOfObject(Database database) {
    vect = new OSVector();
    allowDuplicates = true;
    recomputeHashCode();
  }

  public ListOfObject() {
    super();
  }

  public List concat(List list) {
    List list2 = (ListOfObject)clone();
    list2.append(list);
    return list2;
  }

  public void append(List list) {
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    ObjectStore.fetch(list);
    ObjectStore.fetch(((ListOfObject)list).vect);
    // n is read before adding, so appending a list to itself copies its original elements once:
    // [a, b] becomes [a, b, a, b].
    for (int i = 0, n = ((ListOfObject)list).vect.size(); i < n; i++) {
      add(((ListOfObject)list).vect.elementAt(i));
    }
  }
  
  protected Object clone() {
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    Collection c = new ListOfObject((Database)null);
    for (int i = 0; i < vect.size(); i++) {
      c.add(vect.elementAt(i));
    }
    return c;
  }

  public ListOfObject(ClassInfo ci) {
  }
  
  static com.zenvenix.ClassInfo LOOCI = com.zenvenix.ClassInfo.register(new ListOfObjectClassInfo());
}
