/*
 * Declares the operations of an index or association: whether it is ordered and allows duplicate
 * keys, its path, its size and key lookup, puts and removals with or without a key, clearing, bulk
 * puts, and iteration from the start or from a given key.
 */
package com.zenvenix.util;

import java.util.Collection;

/**
 * IndexMap interface.
 * <p>
 * Defines the behavior of the various index and association types.
 */

public interface IndexMap {

    public boolean ordered();
    public boolean duplicates();

    public Path getPath();

    public int size();

    public boolean isEmpty();

    public boolean containsKey(Object key);

    public Object get(Object key);

    public void put(Object key, Object value);

    public void put(Object value);

    public void remove(Object key, Object value);

    public void remove(Object key);

    public void clear();

    public void putAll(Collection c);

    public IndexIterator iterator();

    public IndexIterator iterator(Object startingKey);
}
