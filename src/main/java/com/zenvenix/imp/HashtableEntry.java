package com.zenvenix.imp;

/**
 * Class to contain hashtable entries.
 */
class HashtableEntry {
    int hash;
    Object value;
    /**
     * Entries whose hashes collide are chained through this link.
     */
    HashtableEntry next;
}
