package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A persistent list that inherits from OSVector. That means it has
 * two uses. It can be used as a java.util.List. It can also be used
 * just like an OSVector.
 */
public class OSVectorList
  extends OSVector
  implements List
{
  static final long serialVersionUID = 4544854216707710375L;
  private static final ClassInfo classinfo =
    ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVectorList"));

  int modificationTick;

  // ODI generated constructor -- do not edit.
  public OSVectorList(ClassInfo ci) {
  }

  // ODI generated method -- do not edit.
  public void initializeContents(GenericObject go) {
    super.initializeContents(go);
    modificationTick = go.getIntField(1, classinfo);
  }

  // ODI generated method -- do not edit.
  public void flushContents(GenericObject go) {
    super.flushContents(go);
    go.setIntField(1, modificationTick, classinfo);
  }

  // ODI generated method -- do not edit.
  public void clearContents() {
    super.clearContents();
    modificationTick = 0;
  }

  /**
   * Creates an empty OSVectorList with the specified size and increment.
   *
   * @param initialSize      the initial capacity of the vector
   * @param capacityIncrement the amount to grow the vector
   */
  public OSVectorList(int initialSize, int capacityIncrement) {
    super(initialSize, capacityIncrement);
    modificationTick = 0;
  }

  public OSVectorList(int initialCapacity) {
    super(initialCapacity);
    modificationTick = 0;
  }

  /**
   * Constructs an empty OSVectorList.
   */
  public OSVectorList() {
    modificationTick = 0;
  }

  /**
   * Adds the component as the last element of this OSVectorList.
   *
   * @param element the component to be added.
   */
  public synchronized void addElement(Object element) {
    super.addElement(element);
    ++modificationTick;
  }

  /**
   * Sets the size of this OSVectorList.
   *
   * @param newSize   the new size of the vector.
   */
  public synchronized void setSize(int newSize) {
    super.setSize(newSize);
    ++modificationTick;
  }

  // Resets one of the elements of the vector.
  public synchronized void setElementAt(Object element, int index) {
    super.setElementAt(element, index);
    ObjectStore.dirty(this);
    ++modificationTick;
  }

  // Removes the element at index from the vector.
  public synchronized void removeElementAt(int index) {
    super.removeElementAt(index);
    ++modificationTick;
  }

  // Adds the element to the vector at the index.
  public synchronized void insertElementAt(Object element, int index) {
    super.insertElementAt(element, index);
    ++modificationTick;
  }

  public synchronized void removeAllElements() {
    super.removeAllElements();
    ++modificationTick;
  }

  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof List))
      return false;
    List lo2 = (List) o;

    // Compare sizes, then the elements pair by pair.
    if (size() != lo2.size())
      return false;
    for (int i = 0; i < size(); i++) {
      Object key1 = get(i);
      Object key2 = lo2.get(i);

      if (key1 == null) {
        if (key2 != null)
          return false;
      }
      else if (!key1.equals(key2))
        return false;
    }
    return true;
  }

  public int hashCode() {
    int result = 1;
    try {
      Iterator i = iterator();
      while (i.hasNext()) {
        Object o = i.next();
        result = 31 * result + (o == null ? 0 : o.hashCode());
      }
      return result;
    }
    catch (NoSessionException _e) {
      // The contents can only be read with a session. If the
      // com.zenvenix.debugHashCodes property is set, the hash code computed
      // so far is returned instead of rethrowing.
      if (!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
        throw _e;
    }
    return result;
  }

  public synchronized ListIterator listIterator() {
    return new OSVectorListIterator(this);
  }

  public synchronized ListIterator listIterator(int index) {
    if (index < 0 || index > size())
      throw new IndexOutOfBoundsException("listIterator(" + index + ")");
    return new OSVectorListIterator(this, index);
  }

  int getTick() {
    ObjectStore.fetch(this);
    return modificationTick;
  }
}
