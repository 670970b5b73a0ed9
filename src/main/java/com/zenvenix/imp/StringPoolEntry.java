package com.zenvenix.imp;

import com.zenvenix.Placement;

/**
 * Entry of the string pool, keyed by the string contents
 * together with the placement of its object reference.
 */
/* package */ class StringPoolEntry {
    String string;
    ObjectReference objRef;
    StringPoolEntry next;
    StringPoolEntry prev;

    /**
     * Creates an entry with no prev/next links.
     */
    StringPoolEntry(String string, ObjectReference objRef) {
        initialize(string, objRef);
    }

    /**
     * Empty entry, to be filled in later by initialize.
     */
    StringPoolEntry() {}


    /**
     * Postpone assignment, usually in the context of a Pool.
     */
    void initialize(String string, ObjectReference objRef) {
        this.string = string;
        this.objRef = objRef;
        this.next = null;
        this.prev = null;
    }

    /**
     * Replaces the key string and the placement of objRef,
     * which must be a MutatingObjRef.
     */
    StringPoolEntry set(String string, Placement place) {
        this.string = string;
        ((MutatingObjRef) objRef).place = place;
        return this;
    }

    public int hashCode() {
        // Only the string is hashed, so equal entries always share a hash even though equals also
        // compares placement.
        return string.hashCode();
    }
    
    public boolean equals(Object c) {
        StringPoolEntry o = (StringPoolEntry)c;
        // Two entries are equal only when the strings match and both references have the same
        // Placement object; the comparison is by identity, not equals.
        return string.equals(o.string) &&
            (objRef.getPlacement() == o.objRef.getPlacement());
    }
}
