package com.zenvenix.imp;

import java.util.Enumeration;

/**
 * A hashtable keyed by int, such as type codes and database ids. Values may be null.
 */
public class SimpleHashtable {
    private HashtableEntry[] table;
    private int count;

    public SimpleHashtable(int initialCapacity) {
        // The capacity is at least 1, so the modulo below never divides by zero.
        table = new HashtableEntry[initialCapacity > 0 ? initialCapacity : 1];
    }

    private HashtableEntry find(int key) {
        // Masking the sign bit keeps the slot non-negative for negative keys. The key is stored as
        // its own hash, so the match is exact.
        for (HashtableEntry e = table[(key & 0x7FFFFFFF) % table.length]; e != null; e = e.next)
            if (e.hash == key)
                return e;
        return null;
    }

    /**
     * Returns the value stored under key, or null if there is none.
     */
    public Object get(int key) {
        HashtableEntry e = find(key);
        return e == null ? null : e.value;
    }

    /**
     * Stores value under key, and returns the value it replaces, or null.
     */
    public Object put(int key, Object value) {
        HashtableEntry e = find(key);
        if (e != null) {
            Object old = e.value;
            e.value = value;
            return old;
        }
        // The table grows before inserting. With capacity 1 the limit 3/4 is 0, so the first put
        // already rehashes to 3.
        if (count >= table.length * 3 / 4)
            rehash();
        // The slot is computed after any rehash, because the length may have changed.
        int index = (key & 0x7FFFFFFF) % table.length;
        e = new HashtableEntry();
        e.hash = key;
        e.value = value;
        // New entries go to the front of their chain.
        e.next = table[index];
        table[index] = e;
        count++;
        return null;
    }

    /**
     * Removes the value stored under key, and returns it, or null.
     */
    public Object remove(int key) {
        int index = (key & 0x7FFFFFFF) % table.length;
        for (HashtableEntry e = table[index], prev = null; e != null; prev = e, e = e.next) {
            if (e.hash == key) {
                if (prev == null)
                    table[index] = e.next;
                else
                    prev.next = e.next;
                count--;
                return e.value;
            }
        }
        return null;
    }

    public void clear() {
        // clear keeps the current capacity.
        for (int i = 0; i < table.length; i++)
            table[i] = null;
        count = 0;
    }

    /** The keys, as Integers. */
    public Enumeration keys() {
        return new SimpleHashtableEnumerator(table, true);
    }

    public Enumeration elements() {
        return new SimpleHashtableEnumerator(table, false);
    }

    private void rehash() {
        HashtableEntry[] old = table;
        // 2n + 1 keeps the length odd, e.g. 11 becomes 23.
        table = new HashtableEntry[old.length * 2 + 1];
        for (int i = 0; i < old.length; i++) {
            // next is read before e.next is overwritten by the relink.
            for (HashtableEntry e = old[i], next; e != null; e = next) {
                next = e.next;
                int index = (e.hash & 0x7FFFFFFF) % table.length;
                e.next = table[index];
                table[index] = e;
            }
        }
    }
}
