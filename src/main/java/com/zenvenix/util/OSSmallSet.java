package com.zenvenix.util;

import com.zenvenix.imp.IPersistentCacheHooks;

import java.util.Collection;

/** A persistence-capable and serializable implementation of java.util.Set.
 * The elements are kept in a single open-addressing table, so this class
 * is primarily suited for small collections that will usually all be
 * traversed as a group.
 * <p>When a persistent OSSmallSet is destroyed with ObjectStore.destroy(),
 * its internal table is destroyed as well; the elements themselves are
 * not destroyed.  The clear() method likewise destroys the internal table
 * of a persistent OSSmallSet, but not the elements.
 * <p>Serializing an OSSmallSet requires a preceding call to
 * ObjectStore.deepFetch(). */
public class OSSmallSet
    extends OSAbstractSet
    implements java.io.Serializable, FastContains, IPersistentCacheHooks
{
    static final long serialVersionUID = -7382884312151318213L;

    public void initializeContents(com.zenvenix.GenericObject g) {
        // Field 1 holds the table and field 2 the entry count; the table is fetched along with the
        // set so its slots can be read without a further fetch.
        table = (Object[])g.getArrayField(1, classInfo); nEntries = g.getIntField(2, classInfo);
        if (table!=null) com.zenvenix.ObjectStore.fetch(table);
    }

    public void flushContents(com.zenvenix.GenericObject g) {
        if (table!=null && ! hasWriteBarrier()) com.zenvenix.ObjectStore.dirty(table);
        g.setArrayField(1, table, classInfo); g.setIntField(2, nEntries, classInfo);
    }

    public void clearContents() {
        table = null; nEntries = 0;
    }

    public OSSmallSet(com.zenvenix.ClassInfo ci) {
    }

    private static final com.zenvenix.ClassInfo classInfo =
        com.zenvenix.ClassInfo.register(com.zenvenix.ClassInfo.getDynamic("com.zenvenix.util.OSSmallSet"));

    // Read and write barriers
    private boolean hasReadBarrier() {return ODIObjectState<0;}
    /**
     * A negative state signals the read barrier and bit value 2 the write barrier; fetch() and
     * dirty() call into ObjectStore only while the matching barrier is set.
     */
    private boolean hasWriteBarrier() {return (ODIObjectState&2)!=0;}

    private void fetch() {
        if (hasReadBarrier()) com.zenvenix.ObjectStore.fetch(this);
    }
    private void dirty() {
        if (hasWriteBarrier()) com.zenvenix.ObjectStore.dirty(this);
    }

    /** Destroy the internal table of this OSSmallSet if the set is persistent.
     * This method should never be called by the user-thread. */
    public void preDestroyPersistent() {
        // Fetch first so table reflects the stored field before deciding whether there is anything
        // to destroy.
        fetch();
        // Only the table is destroyed, never the elements, and a transient set destroys nothing.
        if (table!=null && com.zenvenix.ObjectStore.isPersistent(this)) com.zenvenix.ObjectStore.destroy(table);
    }

    /** Do nothing, since this structure has no non-persistent objects independent of
     * its contents.  This method must be public to satisfy IPersistentCacheHooks. */
    public void preFlushContentsToCache() {
    }

    /** Force the table of this OSSmallSet to be in the cache.
     * This method should never be called by the user-thread. */
    public void postInitializeContentsFromCache() {
        // A null table here is a lazy set with nothing to load.
        if (table!=null) com.zenvenix.ObjectStore.fetch(table);
    }

    /** Return true if this table should be grown before adding any new elements. */
    protected boolean needsToGrow() {
        // Grow if new load factor>= 3/4
        return nEntries >= (nSlots()*3+1)/4;
    }

    /** Call reorg to grow the table to a size equal to the old size times 2 (minus one). */
    protected void grow() {
        // Doubling minus one keeps sizes odd: 5, 9, 17. With 5 slots needsToGrow trips at
        // (5*3+1)/4 = 4 entries, so a table never fills and every probe loop meets an empty slot.
        reorg(nSlots()*2-1);
    }

    /** Compute recommended size given a required size. */
    protected int recommendedSize(int size) {
        // Examples: sizes 0 to 4 give 5; size 6 gives 25/3 = 8, bumped to 9; size 9 gives 37/3 =
        // 12, bumped to 13.
        int recommendedSize = (size<=4 ? 5 : (size*4+1)/3);
            // Callers of this method count on the size being odd
        return (recommendedSize%2==1 ? recommendedSize : recommendedSize+1);
    }

   /**
    * Allocate a lazy table if it doesn't exist already.
    * There is an invariant that if table==null, then nEntries<0.  If we have
    * added entries, we must now allocate the table.
    */
    protected void allocateLazyTable() {
        // A null table with a non-negative count breaks the lazy-table rule.
        if (nEntries>=0) throw new com.zenvenix.FatalInternalException("Corrupt OSSmallSet.nEntries");
        // For example nEntries == -5 allocates five slots.
        reorg(-nEntries);
        // reorg already zeroes nEntries when there is no old table; this only restates it.
        nEntries = 0;
    }

   /**
    * Return the number of slots in the internal table. A slot can contain
    * only one element.  A value of zero is returned only if there is
    * no table allocated yet.
    */
    private int nSlots() {
        // Zero slots makes resize() always reorganize a set whose table is still lazy.
        if (table==null) return 0;
        else return table.length;
    }

   /**
    * Return the next slot counting cyclically around the table.
    * @param index the current index.
    * @return the next index.
    */
    private int nextSlot(int index) {
        // Probing wraps from the last slot back to slot 0.
        return (index+1) % table.length;
    }

  /**
    * Locate the object starting in the specified slot. This function does
    *  the real work of find.
    * @param obj object to find.
    * @return >=0 the index of the slot containing the object or <0  if the
    * object is not in the OSSmallSet and the result represents
    * (as -index-1) the slot where the object could be inserted.
    * @exception NullPointerException if obj is null.
    */
    private int findEntry(Object obj) {
        return findEntry(obj, false);
    }

    /**
     * Locate the object starting in the specified slot. This function does
     *  the real work of find.
     * @param obj object to find.
     * @param ignoreNotFound If true, then don't throw ObjectNotFoundException
     * if there are any destroyed objects in the table.
     * @return >=0 the index of the slot containing the object or <0  if the
     * object is not in the OSSmallSet and the result represents
     * (as -index-1) the slot where the object could be inserted.
     * @exception NullPointerException if obj is null.
     */
    private int findEntry(Object obj, boolean ignoreNotFound) {
        // Masking off the sign bit keeps the start slot non-negative: a hash of -7 becomes
        // 2147483641, which lands in slot 1 of a 5-slot table.
        int slot = (obj.hashCode() & Integer.MAX_VALUE) % table.length;

        Object entry;
        // equals() on a destroyed entry throws ObjectNotFoundException. The first such failure is
        // kept and probing continues, so a live match further on is still returned.
        com.zenvenix.ObjectNotFoundException onfe = null;
        while ( (entry=table[slot])!=null) {
            try { if (obj.equals(entry)) return slot;}
            catch(com.zenvenix.ObjectNotFoundException e) {
                if (onfe==null) onfe = e;
            }
            slot = nextSlot(slot);
        }
        // The failure is raised only when obj was not found, since the destroyed entry might have
        // been the match.
        if (onfe!=null && ! ignoreNotFound) throwReferencedObjectNotFound(onfe);
        // Slot 3 comes back as -4; callers recover it with -r-1, and slot 0 stays distinguishable
        // from a hit.
        return -slot-1;
    }

   /**
    * Remove the entry corresponding to the given slot.
    * Since this is a internal function, all the pre-condition have been
    * made before to be quite sure that the given slot does contain an
    * entry and that OSSmallSet was fetched when needed.
    * @param slot the slot to remove
    */
    private void removeFromSlot(int slot) {
        // The set is dirtied before its count or table changes.
        dirty();
        nEntries--;
        table[slot] = null;
        // Emptying a slot would cut the probe chain of later entries in the same cluster, so each
        // following entry up to the next empty slot is checked and shifted back if needed.
        int hole = slot;
        int scan = nextSlot(hole);
        while (table[scan] != null) {
            Object obj = table[scan];
            // Destroyed entries must not stop the repair halfway, so their lookup failures are
            // ignored here.
            int r = findEntry(obj, true);
            if (r < 0) {
                // An entry no longer reachable from its home slot stops at the hole; it moves
                // there and its old slot becomes the new hole. Stopping at any other empty slot
                // means the table was inconsistent.
                if ( (-r-1) == hole) {
                    table[hole] = obj;
                    table[scan] = null;
                    hole = scan;
                } else {
                    throw new com.zenvenix.FatalInternalException("Corruption in OSSmallSet.remove");
                }
            }
            scan = nextSlot(scan);
        }
    }

   /**
    * Reorganize the internal table. After an invocation of this function,
    * the internal table size has been changed to newSize and all the
    * OSSmallSet's elements have been re-hashed. The caller doesn't
    * need to be sure that OSSmallSet has already been fetched.
    * @param newSize the new size of the internal table.
    * @exception ReferencedObjectNotFoundException if a destroyed object was encountered
    * during the reorganization.  In this case table and nEntries are not changed.
    */
    private void reorg(int newSize) {
        dirty();
        Object entry;
        Object oldTable[] = table;
        int oldEntries = nEntries;
        boolean completed = false;

        // Old entries are re-added through add(), which hashes each one for the new length, so
        // this also regroups entries whose hash codes changed.
        table = new Object[newSize];
        nEntries = 0;
        if (oldTable!=null) {
            try {
                for (int i=0; i<oldTable.length; i++) {
                    if ( (entry=oldTable[i])!=null) add(entry);
                }
                // The old array is destroyed only after every entry has been copied, and only when
                // this set is persistent.
                if (com.zenvenix.ObjectStore.isPersistent(this)) com.zenvenix.ObjectStore.destroy(oldTable);
                completed = true;
            } catch(com.zenvenix.ObjectNotFoundException onfe) {
                throwReferencedObjectNotFound(onfe);
            } finally {
                // On failure the old table and count are restored, so an exception leaves the set
                // as it was.
                if (!completed) {table = oldTable; nEntries = oldEntries;}
            }
        }
    }

    private static void throwReferencedObjectNotFound(com.zenvenix.ObjectNotFoundException onfe) {
        // The original stack trace is copied into the message of the new exception.
        java.io.ByteArrayOutputStream stackTrace = new java.io.ByteArrayOutputStream();
        java.io.PrintWriter pw = new java.io.PrintWriter(stackTrace);
        onfe.printStackTrace(pw);
        pw.flush();
        throw new com.zenvenix.ReferencedObjectNotFoundException
            ("An object referenced by this OSSmallSet was not found.  This object may have been destroyed by an earlier operation.  You can use the clearDestroyed() method to clear any entries from this OSSmallSet which reference destroyed objects.\nStack trace at point of original failure:\n*****************************************\n"+
             stackTrace+
             "*****************************************\n");
    }

   /**
    * Save the state of the OSSmallSet to a stream (that is serialize it). This
    * is provided to satisfy Serializable requirements.
    * @param s the stream to serialize.
    * @exception IOException if OSSmallSet is unavailable or if one of its
    * elements doesn't satisfy Serialization requirements.
    */
    private void writeObject(java.io.ObjectOutputStream s)
        throws java.io.IOException
    {
        // The table is read directly, so the set must already be fetched; deepFetch also loads the
        // elements.
        if (hasReadBarrier())
            throw new com.zenvenix.ObjectStoreException("OSSmallSet.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");

        // Write out the version number, table size and element count
        s.writeByte(versionNumber);
        // A lazy set writes size 0 and its negative pending count; readObject uses the sign to
        // restore the lazy state.
        s.writeInt(table == null ? 0 : table.length);
        s.writeInt(nEntries);

        // Write out the elements
        if (table==null) return;
        int n = 0;
        for (int i = 0; i < table.length; i++) {
            Object t = table[i];
            if (t != null) {n++;s.writeObject(t);}
        }
        // A mismatch means some slots were not loaded when written.
        if (n!=nEntries)
            throw new com.zenvenix.ObjectStoreException("OSSmallSet.writeObject() seems to have been invoked without a preceding call to ObjectStore.deepFetch(), since its cached element count ("+nEntries+") != computed count ("+n+")");
    }

   /**
    * Reconstitute the OSSmallSet from a stream (that is deserialize it). This is
    * provided to satisfy Serializable requirements.
    * @param s the stream to deserialize.
    * @exception IOException if OSSmallSet is unavailable.
    */
    private void readObject(java.io.ObjectInputStream s)
        throws java.io.IOException, ClassNotFoundException
    {
        int tableSize;
        int count;

        // Check version number
        byte versNum = s.readByte();
        if (versNum != versionNumber)
            throw new java.io.IOException("Wrong version of OSSmallMap found.");

        // Read in the table size and the element count
        tableSize = s.readInt();
        count = s.readInt();

        if (count>=0) {
            table = new Object[tableSize];
            nEntries = 0;
            // Elements are re-added rather than placed by index, since their hash codes, and so
            // their slots, may differ after deserialization.
            for (int i=0; i<count; i++) add(s.readObject());
        } else {
            table = null;
            nEntries = count;
        }
    }

   /**
    * Constructs a new, empty OSSmallSet with the specified initial
    * capacity and default load factor (0.75).
    * @param     initialCapacity   the initial capacity of the
    *               OSSmallSet.
    * @exception IllegalArgumentException if the initial capacity is less
    *               than zero.
    */
    public OSSmallSet(int initialCapacity) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("negative initialCapacity");
        // The negative count defers allocation to the first add; capacity 9, for example, reserves
        // 13 slots.
        nEntries = -recommendedSize(initialCapacity);
    }

   /**
    * Constructs a new, empty OSSmallSet.
    */
    public OSSmallSet() {
        // Capacity 3 gives a pending 5-slot table.
        this(3);
    }

   /**
    * Constructs a new OSSmallSet containing the elements of the specified
    * collection.
    * @param c a collection of elements to be placed into this OSSmallSet.
    */
    public OSSmallSet(Collection c) {
        this(c.size());
        addAll(c);
    }

    /**
     * Returns the number of elements in this set.
     * @return the number of elements in this set.
     */
    public int size() {
        fetch();
        // A negative count only records a pending table size, so it reads as empty.
        if (nEntries<0) return 0; else return nEntries;
    }

  /**
    * Returns true if this OSSmallSet contains no elements.
    * @return true if this OSSmallSet contains no elements.
    */
   public boolean isEmpty() {
        fetch();
       return nEntries <= 0;
   }

  /**
    * Returns true if this OSSmallSet contains the specified object. This is
    * done using the java.lang.Object.equals method.
    * @param  obj   object whose presence in the OSSmallSet is to be tested.
    * @return       true if this OSSmallSet contains the specified object;
    *               false if obj is null.
    */
   public boolean contains(Object obj) {
       // Unlike add and remove, a null argument returns false instead of throwing.
       if (obj == null) return false;
       fetch();
       return (table!=null && findEntry(obj)>=0);
   }

    /**
     * Returns an iterator over the elements in this OSSmallSet.  The iterator
     * walks the internal table directly and supports remove().
     * @return an iterator over the elements in this OSSmallSet.
     */
    public java.util.Iterator iterator() {
        return new SmallSetIterator();
    }

    protected class SmallSetIterator implements java.util.Iterator {
        /**
         * Equal slots mean the next position has not been located yet; hasNext() advances nextSlot
         * and next() copies it into currSlot.
         */
        protected int currSlot = -1, nextSlot = currSlot, start = -1;
        protected boolean currentRemoved = false;
        SmallSetIterator() {
        }
        public boolean hasNext() {
            fetch();
            if (table==null) return false;
            int count = table.length;
            // Slots are counted from start, a slot empty when iteration begins, so no removal can
            // move an element already visited back across the table's end ahead of the cursor.
            if (start<0) while (table[++start] != null) ;
            if (nextSlot==currSlot) {
                // After a remove, the current slot may hold a moved element
                if (!currentRemoved) ++nextSlot;
                while (nextSlot<count && table[(nextSlot+start)%count] == null) ++nextSlot;
            }
            return (nextSlot<count);
        }
        public Object next() {
            Object elem = null;
            // hasNext() fetches the set and positions nextSlot before the slot is read below.
            if (!hasNext()) throw new java.util.NoSuchElementException("OSSmallSet.Iterator has no next");
            else {
                currSlot = nextSlot;
                currentRemoved = false;
                return table[(currSlot+start)%table.length];
            }
        }
        public void remove() {
            fetch();
            // Removing twice, or before the first next(), throws IllegalStateException.
            Object elem = (currSlot<0 ? null : table[(currSlot+start)%table.length]);
            if (elem == null || currentRemoved)
                throw new IllegalStateException("OSSmallSet.Iterator");
            else {
                removeFromSlot((currSlot+start)%table.length);
                // nextSlot still equals currSlot, so the flag makes hasNext() re-examine currSlot,
                // which may now hold an element shifted back by the removal.
                currentRemoved = true;
            }
        }
    }

   /**
    * Adds the specified object to this OSSmallSet if it is not already
    * present. More formally, adds the specified object, o, to the set
    * iff (o == null ? get(i) == null : o.equals(get(i)))
    * for all objects i in the set.
    * This ensures that OSSmallSets never contain duplicate entries.
    * @param obj object to be added to this OSSmallSet.
    * @return true if the OSSmallSet did not already contain the specified object.
    * @exception NullPointerException if obj is null.
    */
   public boolean add(Object obj) {
       if (obj == null) com.zenvenix.imp.Utilities.throwNullArgumentException("OSSmallSet", "add", "obj");

       // A set may not be added to itself.
       if (obj==this) throw new IllegalArgumentException("OSSmallSet: Set may not contain itself");

       fetch();

       // Allocate a lazy table if it doesn't exist already.  There is an
       // invariant that if table==null, then nEntries<0.  If we have
       // added entries, we must now allocate the table.
       if (table == null) allocateLazyTable();

       int slot = findEntry(obj);
       if (slot>=0) return false;  // Object is already in OSSmallSet.

       // Growth is checked only once the object is known to be absent, so re-adding an existing
       // element never resizes the table.
       if (needsToGrow()) {
           grow();
           slot = findEntry(obj); // The slot must be looked up again after growing.
           if (slot>=0)
               throw new com.zenvenix.FatalInternalException("Unfound obj mysteriously found after growing the OSSmallSet");
       }

       // else insert in slot designated by findEntry
       slot = (-slot)-1;
       // Put the data entry into the new slot and adjust the entry count
       dirty();
       // The object fills the empty slot that ended its probe, so its chain stays unbroken.
       nEntries++;
       table[slot] = obj;
       return true;
   }

  /**
    * Removes the object from the OSSmallSet if it is present.
    * More formally, remove()s the specified object, o, from the set
    * iff (o == null ? get(i) == null : o.equals(get(i)))
    * for some object i in the set.
    * @param  obj   object to be removed from the OSSmallSet.
    * @return       true if the OSSmallSet did contain the specified object,
    *               false if the OSSmallSet did not contain the object.
    * @exception NullPointerException if obj is null.
    */
   public boolean remove(Object obj) {
       if (obj == null) com.zenvenix.imp.Utilities.throwNullArgumentException("OSSmallSet", "remove", "obj");

       fetch();
       // A lazy table means an empty set.
       if (table == null) return false;
       int slot = findEntry(obj);
       if (slot < 0) return false; //obj was not in set.
       removeFromSlot(slot);
       return true;
   }

   /**
    * Removes all elements from this OSSmallSet. Note that this method
    * calls ObjectStore.destroy() on the internal table if the
    *  OSSmallSet is persistent.
    */
   public void clear() {
       fetch();
       if (table==null) return;
       dirty();
       if (com.zenvenix.ObjectStore.isPersistent(this)) com.zenvenix.ObjectStore.destroy(table);
       table = null;
       // The set returns to a pending 5-slot table, restoring the rule that a null table goes with
       // a negative count.
       nEntries = -recommendedSize(3);
   }

   /**
    * Clears all entries from this OSSmallSet which reference destroyed objects.
    */
   public void clearDestroyed() {
       fetch();
       if (table==null) return;
       boolean needToReorg = false;
       for (int i=0,count=table.length; i<count; ++i) {
           if (com.zenvenix.ObjectStore.isDestroyed(table[i])) {
               if (!needToReorg) needToReorg = true;
               dirty();
               nEntries--;
               table[i] = null;
           }
       }
       // Nulled slots cut probe chains, so the survivors are rehashed into a table sized from the
       // already decremented count.
       if (needToReorg) reorg(recommendedSize(size()));
   }

   /**
    * Rehashes the OSSmallSet; this is useful if executing code has changed
    * the partition of the set, i.e. changed some equals() and/or hashCode()
    * results.
    */
   public void rehash() {
       fetch();
       reorg(recommendedSize(size()));
   }

   /**
    * Resize the OSSmallSet; newCapacity, if greater than the current size, is the number of
    * elements that the OSSmallSet must be able to hold before it needs to be resized again.  If
    * newCapacity is less than the current size, then the size will be reset to accomodate
    * only the current elements without further resizing.
    */
   public void resize(int newCapacity) {
       if (newCapacity < 0) throw new IllegalArgumentException("negative newCapicity");
       fetch();
       // With 9 slots the table is rebuilt only when the recommended size is below 6 or above 13.
       int recommendedSize = recommendedSize(Math.max(newCapacity, size()));
       // Shrink table using "a little hysteresis" in case we're between sizes.
       if (recommendedSize < nSlots()*2/3 || recommendedSize > nSlots()*3/2)
           reorg(recommendedSize);
       // else see no compelling reason to resize.
   }

    private static final byte versionNumber = 1;

   /** The array which holds the elements of this OSSmallSet */
   protected Object[] table;

   /**
    * The number of objects actually in the OSSmallSet.  If nEntries<0, then
    * the table has not been allocated yet, and -nEntries is the size of the
    * table that will be allocated for the first insert.
    */
   protected int nEntries;
}
