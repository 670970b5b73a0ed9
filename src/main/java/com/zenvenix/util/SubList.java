/*
 * Presents the vector slots from offset to offset+size-1 as a List and adds offset to each view
 * index before delegating to the backing OSVector. size is kept only here and is adjusted by each
 * change made through this view, not by changes made to the vector directly. A sublist of this
 * view is built on the same vector with absolute offsets.
 */
package com.zenvenix.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

// A view of a range of an OSVector.
class SubList implements List {
  private OSVector l;
  /**
   * Vector index of view element 0.
   */
  private int offset;
  private int size;

  SubList(OSVector list, int fromIndex, int toIndex) {
    // Bounds must satisfy 0 <= fromIndex <= toIndex <= list.size(); equal indexes give an empty
    // view. Example: a vector of 5 with (1, 4) gives offset 1 and size 3.
    if (fromIndex < 0)
      throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
    if (toIndex > list.size())
      throw new IndexOutOfBoundsException("toIndex = " + toIndex);
    if (fromIndex > toIndex)
      throw new IndexOutOfBoundsException("fromIndex(" + fromIndex +
                                          ") > toIndex(" + toIndex + ")");
    l = list;
    offset = fromIndex;
    size = toIndex - fromIndex;
  }

  public Object set(int index, Object element) {
    rangeCheck(index);
    return l.set(index + offset, element);
  }

  public Object get(int index) {
    rangeCheck(index);
    return l.get(index + offset);
  }

  public int size() {
    return size;
  }

  public void add(int index, Object element) {
    // index may equal size, which appends at the end of the view and shifts later vector elements
    // up.
    if (index < 0 || index > size)
      throw new IndexOutOfBoundsException();
    l.add(index + offset, element);
    size++;
  }

  public Object remove(int index) {
    rangeCheck(index);
    Object obj = l.remove(index + offset);
    size--;
    return obj;
  }

  protected void removeRange(int fromIndex, int toIndex) {
    // fromIndex and toIndex are view-relative, and no range check is done here.
    l.removeRange(fromIndex + offset, toIndex + offset);
    size -= (toIndex - fromIndex);
  }

  public boolean remove(Object o) {
    int i = indexOf(o);
    if (i >= 0) {
      remove(i);
      return true;
    }
    else {
      return false;
    }
  }

  public boolean addAll(Collection c) {
    return addAll(size, c);
  }

  public boolean addAll(int index, Collection c) {
    if (index < 0 || index > size)
      throw new IndexOutOfBoundsException("Index: " + index +
                                          ", Size: " + size);
    // count is taken before inserting; an empty collection returns false and leaves the vector
    // untouched.
    int count = c.size();
    if (count == 0)
      return false;

    l.addAll(index + offset, c);

    size += count;
    return true;
  }

  public synchronized boolean removeAll(Collection c) {
    boolean that = false;
    Iterator i = c.iterator();
    while (i.hasNext()) {
      Object o = i.next();
      // Each element of c is searched for again after every removal, because slots shift, so all
      // its occurrences inside the view go.
      int remove = indexOf(o);
      while (remove != -1) {
        that = true;
        l.removeElementAt(remove + offset);
        size--;
        remove = indexOf(o);
      }
    }
    return that;
  }


  public synchronized boolean retainAll(Collection c) {
    boolean modified = false;
    Iterator e = iterator();
    while (e.hasNext()) {
      if (!c.contains(e.next())) {
        modified = true;
        // Removing through the view's iterator keeps size in step.
        e.remove();
      }
    }
    return modified;
  }

  public synchronized boolean containsAll(Collection c) {
    Iterator e = c.iterator();
    while (e.hasNext())
      if (!contains(e.next()))
        return false;
    return true;
  }


  public synchronized int indexOf(Object o) {
    if (size == 0)
      return -1;
    int key = l.indexOf(o, offset);
    // A hit outside the view counts as absent. Example: with offset 2 and size 3, a vector hit at
    // 6 gives -1 and a hit at 3 gives 1.
    if (key < offset || key >= offset + size)
      return -1;
    else
      return key - offset;
  }

  public synchronized int lastIndexOf(Object o) {
    if (size == 0)
      return -1;
    int key = l.lastIndexOf(o, offset + size);
    if (key < offset || key >= offset + size)
      return -1;
    else
      return key - offset;
  }

  public boolean contains(Object o) {
    int key = l.indexOf(o, offset);
    // With size 0 the range test can never pass, so no separate empty check is needed.
    return key >= offset && key < offset + size;
  }

  public void clear() {
    // Works from the last slot down, so each removal leaves the indexes still to be removed
    // unshifted.
    for (int i = (offset + size) - 1; i >= offset; i--)
      l.removeElementAt(i);
    size = 0;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public synchronized Object[] toArray() {
    return toArray(new Object[size]);
  }

  public Object[] toArray(Object a[]) {
    // A too-small array is replaced by a new one of the same component type.
    if (a.length < size) {
      Class arrayClass = a.getClass();
      Class componentType = arrayClass.getComponentType();
      a = (Object[]) Array.newInstance(componentType, size);
    }
    Iterator e = iterator();
    for (int i = 0; i < size; i++)
      a[i] = e.next();
    // In a larger array, the slot after the last element is set to null.
    if (a.length > size)
      a[size] = null;
    return a;
  }

  public boolean add(Object o) {
    // Inserts right after the view's last element, not at the end of the vector.
    l.insertElementAt(o, offset + size);
    size++;
    return true;
  }

  public Iterator iterator() {
    return listIterator();
  }

  public ListIterator listIterator() {
    return listIterator(0);
  }

  public ListIterator listIterator(final int index) {
    if (index < 0 || index > size)
      throw new IndexOutOfBoundsException("Index: " + index +
                                          ", Size: " + size);
    return new ListIterator() {
        // The backing iterator works in absolute vector indexes, so the index methods below
        // subtract offset.
        private ListIterator i = l.listIterator(index + offset);

        public boolean hasNext() {
          // Example: with offset 2 and size 3, a backing cursor of 5 gives nextIndex 3, so hasNext
          // is false.
          return nextIndex() < size;
        }

        public Object next() {
          if (hasNext())
            return i.next();
          else
            throw new NoSuchElementException();
        }

        public boolean hasPrevious() {
          // Stops previous from stepping below offset into vector elements before the view.
          return previousIndex() >= 0;
        }

        public Object previous() {
          if (hasPrevious())
            return i.previous();
          else
            throw new NoSuchElementException();
        }

        public int nextIndex() {
          return i.nextIndex() - offset;
        }

        public int previousIndex() {
          return i.previousIndex() - offset;
        }

        public void remove() {
          i.remove();
          // The view's size must follow changes made through this iterator.
          size--;
        }

        public void set(Object o) {
          i.set(o);
        }

        public void add(Object o) {
          i.add(o);
          size++;
        }
      };
  }

  public List subList(int fromIndex, int toIndex) {
    // Indexes are relative to this view but are checked only against the whole vector by the
    // constructor.
    return new SubList(l, offset + fromIndex, offset + toIndex);
  }

  private void rangeCheck(int index) {
    // Used by get, set and remove, where index must be below size, unlike add.
    if (index < 0 || index >= size)
      throw new IndexOutOfBoundsException("Index: " + index + ",Size: " + size);
  }
}
