package com.zenvenix.imp;

import com.zenvenix.Placement;

/**
 * A class for handling string pool. Given a string which is currently in memory
 * (string pool), given the set of all strings in memory pool find if String
 * instance A is equal to String B and return the ObjecReference B if there
 * exists a B. The pool keeps the most recently used entries and drops the
 * least recently used one when it grows beyond its size.
 *
 */
class PersistentStringPool {
  // Key is <StringObject:ObjectReference>
  Set poolEntrySet;

  // StringPoolEntry used as the lookup key; reused across lookups
  private final StringPoolEntry key;

  private int stringPoolSize;
  private int count;
  private StringPoolEntry first, last, recycle;

  /**
   * At least two entries are kept, so prune always leaves a last entry whose next can be cleared.
   */
  PersistentStringPool(int size, ObjectManager om) {
    stringPoolSize = Math.max(size, 2);
    poolEntrySet = new Set(stringPoolSize);
    // A single mutable entry serves as lookup key, so find and remove build no new entry; the
    // class is therefore not thread safe.
    key = new StringPoolEntry(null, om.objRefFactory.createMutating());
  }

  void reset() {
    poolEntrySet.clear();
    count = 0;
    last = first = null;
  }

  ObjectReference find(String s, Placement placement) {
    key.set(s, placement);
    StringPoolEntry ent = (StringPoolEntry) poolEntrySet.get(key);
    if (ent != null) {
      noteUse(ent);
      return ent.objRef;
    }
    return null;
  }

  void remove(String s, ObjectReference objRef){
    key.set(s, objRef.getPlacement());
    StringPoolEntry ent = (StringPoolEntry) poolEntrySet.get(key);
    if (ent != null) {
      poolEntrySet.remove(ent);
      // remove from linked list
      count--;
      if (ent.prev != null)
        ent.prev.next = ent.next;
      else
        first = ent.next;
      if (ent.next != null)
        ent.next.prev = ent.prev;
      else
        last = ent.prev;
      ent.prev = null;
      ent.next = null;
    }
  }

  /**
   * Adds e as most recently used; when count passes the size, the least recently used entry is
   * evicted.
   */
  private void push(StringPoolEntry e) {
    count++;
    if (first == null)
      last = e;
    else {
      e.next = first;
      first.prev = e;
    }
    first = e;
    first.prev = null;
    if (count > stringPoolSize) {
      prune();
    }
  }

  /**
   * The evicted entry is kept in recycle and reused by the next put.
   */
  private void prune() {
    count--;
    poolEntrySet.remove(last);
    recycle = last;
    last = last.prev;
    last.next = null;
  }

  /**
   * Moves e to the front of the use list; the last case also covers a list in which e has no next
   * entry.
   */
  private void noteUse(StringPoolEntry e) {
    if (e == first)
      return;
    if (e == last) {
      // remove from linked list
      last = e.prev;
      last.next = null;
    }
    else {
      // remove from linked list
      e.prev.next = e.next;
      e.next.prev = e.prev;
    }
    // add to first of linked list
    e.next = first;
    first.prev = e;
    first = e;
    first.prev = null;
  }

  void put(String s, ObjectReference objRef) {
    // The entry is added to the set before push, since push may evict, and evict reuses the entry
    // through recycle.
    StringPoolEntry sp = recycle == null ? new StringPoolEntry() : recycle;
    recycle = null;
    sp.initialize(s, objRef);
    poolEntrySet.put(sp);
    push(sp);
  }

  /**
   * A hash set whose lookups return the stored equal element, so a lookup key can find the entry
   * holding the reference.
   */
  public static class Set {
    private SetEntry[] table;
    private int count;
    private int threshold;
    private float loadFactor;

    private SetEntry lastRemoved;

    /**
     * Constructs a new, empty set with the given initial capacity and load factor.
     */
    public Set(int initialCapacity, float loadFactor) {
      if(initialCapacity <= 0 || loadFactor <= 0.0)
        throw new IllegalArgumentException();

      this.loadFactor = loadFactor;
      table = new SetEntry[initialCapacity];
      threshold = (int)(initialCapacity * loadFactor);
    }

    public Set(int initialCapacity) {
      this(initialCapacity, 0.75f);
    }

    public Set() {
      this(101, 0.75f);
    }

    /**
     * Returns the number of elements in this set.
     */
    public int size() {
      return count;
    }

    /**
     * Tests if this set has no elements.
     */
    public boolean isEmpty() {
      return count == 0;
    }

    /**
     * Returns the element equals to the specified object
     * in this set, or null if this set does not contain an equivalent object.
     */
    public Object get(Object obj) {
      SetEntry tab[] = table;
      int hash = obj.hashCode();
      // Masking the sign bit keeps the index non negative for negative hash codes.
      int index = (hash & 0x7FFFFFFF) % tab.length;
      for (SetEntry e = tab[index]; e != null; e = e.next) {
        if (e.object.equals(obj)) {
          return e.object;
        }
      }
      return null;
    }

    /**
     * Removes the element equals to the specified object
     * from this set if it is present.
     * Returns the given object if an equivalent one was removed, or null otherwise.
     */
    public Object remove(Object obj) {
      SetEntry tab[] = table;
      int hash = obj.hashCode();
      int index = (hash & 0x7FFFFFFF) % tab.length;
      SetEntry e = tab[index],
       prev = null;

      while (e != null) {
        if (e.object.equals(obj)) {

          if (prev != null) {
            prev.next = e.next;
          } else {
            tab[index] = e.next;
          }

          count--;
          // The removed node is kept for reuse by the next put.
          lastRemoved = e;
          return obj;
        }

        prev = e;
        e = e.next;
      }
      return null;
    }

    /**
     * Adds the specified object to this set if it is not already present.
     * Returns the given object if an equivalent one was already present, or null otherwise.
     */
    public Object put(Object obj) {
      SetEntry tab[] = table;
      int hash = obj.hashCode();
      int index = (hash & 0x7FFFFFFF) % tab.length;
      SetEntry e;
      for (e = tab[index]; e != null; e = e.next) {
        if (e.object.equals(obj)) {
          return obj;
        }
      }
      // On reaching the threshold the table grows, and put is retried because the bucket index
      // changes with the capacity.
      if (count >= threshold) {
        // Rehash the table if the threshold is exceeded
        rehash();
        return put(obj);
      }
        // Creates the new entry.
      e = lastRemoved != null ? lastRemoved : new SetEntry();
      lastRemoved = null;
      e.object = obj;
      e.next = tab[index];
      tab[index] = e;
      count++;
      return null;
    }

    /**
     * Clears out the hashtable.  This does NOT shrink the underlying array.
     */
    void clear() {
      SetEntry tab[] = table;
      for (int index = tab.length; --index >= 0; ) {
        tab[index] = null;
      }
      count = 0;
    }

    /**
     * Rehashes the contents of the hashtable into a hashtable with a
     * larger capacity.  This method is called automatically when the
     * number of keys in the hashtable exceeds this hashtable's capacity
     * and load factor.
     */
    protected void rehash() {
      int oldCapacity = table.length;
      SetEntry oldMap[] = table;

      // The new capacity is double plus one; for example 11 grows to 23.
      int newCapacity = oldCapacity * 2 + 1;
      SetEntry newMap[] = new SetEntry[newCapacity];

      threshold = (int)(newCapacity * loadFactor);
      table = newMap;

      for (int i = oldCapacity; i-- > 0; ) {
        for (SetEntry old = oldMap[i]; old != null;) {
          SetEntry e = old;
          old = old.next;

          int index = (e.object.hashCode() & 0x7FFFFFFF) % newCapacity;
          e.next = newMap[index];
          newMap[index] = e;
        }
      }
    }

    static class SetEntry {
      Object object;
      SetEntry next;
    }
  }
}
