/*
 * Adds fail-fast checking to OSVectorIterator for an OSVectorList. The list's modification tick is
 * read when the iterator is created and compared with the current tick before every operation. A
 * mismatch throws ConcurrentModificationException. The iterator's own add, remove and set change
 * the list through methods that bump the tick, so each one re-reads the tick afterwards to stay in
 * step.
 */
package com.zenvenix.util;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.ListIterator;

class OSVectorListIterator extends OSVectorIterator implements Enumeration, ListIterator {
  /**
   * Snapshot of the list's tick taken when the iterator was last in step with it.
   */
  private int modificationTick;
  private OSVectorList vl;

  OSVectorListIterator(OSVectorList vector) {
    super(vector);
    vl = vector;
    modificationTick = vl.getTick();
  }

  OSVectorListIterator(OSVectorList vector, int index) {
    super(vector, index);
    vl = vector;
    modificationTick = vl.getTick();
  }

  public boolean hasMoreElements() {
    checkStale();
    // The inherited hasMoreElements calls the overridden hasNext, so the check runs a second time.
    return super.hasMoreElements();
  }

  public Object nextElement() {
    checkStale();
    return super.nextElement();
  }

  public void add(Object o) {
    checkStale();
    super.add(o);
    modificationTick = vl.getTick(); // we did it, don't think we're stale
  }

  public boolean hasNext() {
    checkStale();
    return super.hasNext();
  }

  public boolean hasPrevious() {
    checkStale();
    return super.hasPrevious();
  }

  public Object next() {
    checkStale();
    return super.next();
  }

  public Object previous() {
    checkStale();
    return super.previous();
  }

  public int nextIndex() {
    checkStale();
    return super.nextIndex();
  }

  public int previousIndex() {
    checkStale();
    return super.previousIndex();
  }

  public void remove() {
    checkStale();
    super.remove();
    // removeElementAt bumped the tick, so it is re-read here; otherwise the next call would report
    // this iterator's own change as foreign.
    modificationTick = vl.getTick();
  }

  public void set(Object o) {
    checkStale();
    super.set(o);
    // setElementAt also bumps the tick and marks the list dirty, so the snapshot must be refreshed
    // here too.
    modificationTick = vl.getTick();
  }

  private void checkStale() {
    // getTick fetches the list from the ObjectStore first, so each check compares against the
    // stored persistent counter.
    if ((modificationTick != vl.getTick()))
      throw new ConcurrentModificationException("OSVectorList modified while iterating");
  }
}
