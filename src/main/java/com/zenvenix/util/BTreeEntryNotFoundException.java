package com.zenvenix.util;

/**
 * Thrown when a BTree has no entry for the key, or key and value, asked for.
 */
public class BTreeEntryNotFoundException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public BTreeEntryNotFoundException() {
        super("No such entry in the BTree");
    }
}
