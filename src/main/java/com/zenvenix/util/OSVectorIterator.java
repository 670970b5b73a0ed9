/*
 * Walks an OSVector forward or backward, serving both as an Enumeration and a ListIterator.
 * nextindex is a cursor that sits between elements. lastindex records the slot last returned by
 * next or previous, and holds -1 when there is none. add, remove and set write through to the
 * vector. remove and set need a preceding next or previous, and add or remove clears that
 * permission again.
 */
package com.zenvenix.util;

import java.util.Enumeration;
import java.util.ListIterator;
import java.util.NoSuchElementException;

class OSVectorIterator implements Enumeration, ListIterator {
  private int nextindex;
  private int lastindex;
  private OSVector vector;

  public boolean hasMoreElements() {
    return hasNext();
  }

  public Object nextElement() {
    return next();
  }

  OSVectorIterator(OSVector vector) {
    this.vector = vector;
    nextindex = 0;
    lastindex = -1;
  }

  OSVectorIterator(OSVector vector, int index) {
    this.vector = vector;
    nextindex = index;
    lastindex = -1;
  }

  public void add(Object o) {
    // Inserts at the cursor and then moves past the new element, so a following previous returns
    // it and a following next returns the old element after it.
    vector.insertElementAt(o, nextindex++);
    lastindex = -1;
  }

  public boolean hasNext() {
    return nextindex < vector.size();
  }

  public boolean hasPrevious() {
    return nextindex > 0;
  }

  public Object next() {
    try {
      Object o = vector.elementAt(nextindex);
      // Example: at cursor 2, next returns slot 2, then lastindex is 2 and the cursor is 3.
      lastindex = nextindex++;
      return o;
    }
    catch (IndexOutOfBoundsException e) {
      // If elementAt rejects the index with IndexOutOfBoundsException, the caller sees the
      // ListIterator exception instead.
      throw new NoSuchElementException("OSVectorIterator");
    }
  }

  public Object previous() {
    try {
      Object o = vector.elementAt(nextindex - 1);
      // Example: at cursor 3, previous returns slot 2, and both lastindex and the cursor become 2.
      lastindex = --nextindex;
      return o;
    }
    catch (IndexOutOfBoundsException e) {
      throw new NoSuchElementException("OSVectorIterator");
    }
  }

  public int nextIndex() {
    return nextindex;
  }

  public int previousIndex() {
    return nextindex - 1;
  }

  public void remove() {
    if (lastindex == -1)
      throw new IllegalStateException("OSVectorIterator");
    vector.removeElementAt(lastindex);
    // After previous the removed element was at the cursor, which stays.
    if (lastindex < nextindex)
      nextindex--;
    lastindex = -1;
  }

  public void set(Object o) {
    if (lastindex == -1)
      throw new IllegalStateException("OSVectorIterator");
    // lastindex is kept, so repeated set calls overwrite the same slot.
    vector.setElementAt(o, lastindex);
  }
}
