/*
 * Implements an ODMG Bag over the inherited OSVector, with duplicates allowed and elements matched
 * by reference. union, intersection and difference leave both operands unchanged and return a new
 * bag. The argument must be a BagOfObject, because its vector is read after a cast.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStore;
import com.zenvenix.odmg.Bag;
import com.zenvenix.odmg.Collection;
import com.zenvenix.odmg.Database;
import com.zenvenix.util.OSVector;

/**
* Collection for supporting class ODMG Bag.
*/
public class BagOfObject extends CollectionImpl implements Bag {

  /**
   * Ignores the database; the bag starts empty with an identity-based hash code.
   */
  public BagOfObject(Database database) {
    vect = new OSVector();
    allowDuplicates = true;
    recomputeHashCode();
  }

  public BagOfObject() {
    super();
  }
  
  public Bag union(Bag b) {
    BagOfObject bag = (BagOfObject)clone();
    ObjectStore.fetch(b);
    ObjectStore.fetch(((BagOfObject)b).vect);
    for (int i = 0; i < ((BagOfObject)b).vect.size(); i++) {
      // Occurrence counts add up, so {x, x} union {x} gives {x, x, x}.
      bag.add(((BagOfObject)b).vect.elementAt(i)); 
    }
    return bag;
  }
  
  /**
   * Each common element appears as many times as in the bag that holds it fewer times. Matching is
   * by reference (==), not equals.
   */
  public Bag intersection(Bag b) {
    BagOfObject bag = new BagOfObject((Database)null);
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    ObjectStore.fetch(b);
    ObjectStore.fetch(((BagOfObject)b).vect);
    for (int i = 0; i < vect.size(); i++) {
      Object o = vect.elementAt(i);
      // For {x, x, x} against a b holding two x, the first two x are added while the result holds
      // 0 and then 1 of them, and the third stops because 2 < 2.
      if (contains(o) && b.contains(o) && bag.occurences(o) < b.occurences(o)) {
        bag.add(o);
      }
    }
    return bag;
  }
  
  public Bag difference(Bag b) {
    BagOfObject bag = (BagOfObject)clone();
    ObjectStore.fetch(b);
    ObjectStore.fetch(((BagOfObject)b).vect);
    for (int i = 0; i < ((BagOfObject)b).vect.size(); i++) {
      // Each element of b removes one matching occurrence, so {x, x, y} minus {x} gives {x, y};
      // elements that are absent are ignored.
      bag.remove(((BagOfObject)b).vect.elementAt(i)); 
    }
    return bag;
  }
  
  public int occurences(Object element) {
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    int numOcc = 0;
    for (int i = 0; i < vect.size(); i++) {
      if (vect.elementAt(i) == element) {
        numOcc++;
      }
    }
    return numOcc;
  }

  protected Object clone() {
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    Collection c = new BagOfObject((Database)null);
    for (int i = 0; i < vect.size(); i++) {
      c.add(vect.elementAt(i));
    }
    return c;
  }

  public BagOfObject(ClassInfo ci) {
  }
  
  static com.zenvenix.ClassInfo BOOCI = com.zenvenix.ClassInfo.register(new BagOfObjectClassInfo());
}
