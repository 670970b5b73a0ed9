/*
 * Implements an ODMG Set over the inherited OSVector, with duplicates rejected by add and elements
 * matched by reference. union, intersection and difference copy this set with clone and then add
 * or remove, so neither operand changes. They cast the argument to SetOfObject, while the subset
 * tests go only through the Set interface.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStore;
import com.zenvenix.odmg.Database;
import com.zenvenix.odmg.Set;
import com.zenvenix.util.OSVector;

/**
* Collection for supporting class ODMG Set.
*/
public class SetOfObject extends CollectionImpl implements Set {

  public SetOfObject(Database database) {
    vect = new OSVector();
    allowDuplicates = false;
    recomputeHashCode();
  }

  public SetOfObject() {
    super();
  }

  public Set union(Set s) {
    SetOfObject set = (SetOfObject)clone();
    ObjectStore.fetch(s);
    ObjectStore.fetch(((SetOfObject)s).vect);
    for (int i = 0; i < ((SetOfObject)s).vect.size(); i++) {
      // add skips elements already present, so {a, b} union {b, c} gives {a, b, c}.
      set.add(((SetOfObject)s).vect.elementAt(i)); 
    }
    return set;
  }

  public Set intersection(Set s) {
    SetOfObject set = (SetOfObject)clone();
    ObjectStore.fetch(s);
    ObjectStore.fetch(((SetOfObject)s).vect);
    // The loop walks this set's own vector, not the clone being shrunk, so removals do not shift
    // its positions.
    for (int i = 0; i < vect.size(); i++) {
      Object o = vect.elementAt(i);
      if (!s.contains(o)) {
        set.remove(o);
      }
    }
    return set;
  }
  
  public Set difference(Set s) {
    SetOfObject set = (SetOfObject)clone();
    ObjectStore.fetch(s);
    ObjectStore.fetch(((SetOfObject)s).vect);
    for (int i = 0; i < ((SetOfObject)s).vect.size(); i++) {
      set.remove(((SetOfObject)s).vect.elementAt(i)); 
    }
    return set;
  }
  
  public boolean subsetOf(Set s) {
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    boolean b = true;
    for (int i = 0; i < vect.size(); i++) {
      if (!s.contains(vect.elementAt(i))) {
        b = false;
      }
    }
    return b;
  }
  
  public boolean properSubsetOf(Set s) {
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    // Equal sizes rule out a proper subset; otherwise {a} against {a, b} passes on to subsetOf and
    // yields true.
    if (size() == s.size()) {
      return false;
    }
    return subsetOf(s);
  }
  
  public boolean supersetOf(Set s) {
    return s.subsetOf(this);
  }
  
  public boolean properSupersetOf(Set s) {
    return s.properSubsetOf(this);
  }
  
  protected Object clone() {
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    CollectionImpl c = new SetOfObject((Database)null);
    for (int i = 0; i < vect.size(); i++) {
      c.add(vect.elementAt(i));
    }
    return c;
  }

  public SetOfObject(ClassInfo ci) {
  }
 
  static com.zenvenix.ClassInfo SOOCI = com.zenvenix.ClassInfo.register(new SetOfObjectClassInfo());
}
