package com.zenvenix;

/**
 * This is a subclass of ObjectStoreException that is thrown when an iterator is stale and can no longer be used.
 */

public class StaleIteratorException extends ObjectStoreException {

/**
 * Creates a StaleIteratorException.
 * @param iterName The name of the type of iterator which is stale.
 */
public StaleIteratorException (String iterName) {
    // Example: iterName "Segment" gives "The Segment iterator is stale and can no longer be used".
    super("The " + iterName + " iterator is stale and can no longer be used");
}

/**
 * Creates a StaleIteratorException.
 */
public StaleIteratorException () {
    super("The iterator is stale and can no longer be used");
}

}
