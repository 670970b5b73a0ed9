/*
 * Presents the keys, values or entries of a TypedMap as a live Collection, picked by a
 * TypedMapIterator mode code given at construction. Reads and removals go straight to the map:
 * contains and remove switch on the mode, while iteration, toArray, retainAll and hashCode walk a
 * TypedMapIterator over the map's keys. Adding is rejected because a view cannot supply the
 * missing half of a mapping.
 */
package com.zenvenix.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

class TypedMapCollectionView implements Collection {

    private TypedMap map;

    /**
     * Holds TypedMapIterator.KEYS, VALUES or ENTRIES; any other value makes contains and remove
     * return false and makes iterator() throw IllegalArgumentException.
     */
    private int viewWhat;

    TypedMapCollectionView(TypedMap m, int viewWhat) {
	map = m;
	this.viewWhat = viewWhat;
    }

    public int size() {
	return(map.size());
    }

    public boolean isEmpty() {
	return(map.isEmpty());
    }

    public synchronized boolean contains(Object o) {
	switch (viewWhat) {
	    case TypedMapIterator.KEYS:
		return(map.containsKey(o));
	    case TypedMapIterator.VALUES:
		return(map.containsValue(o));
	    case TypedMapIterator.ENTRIES:
		if (!(o instanceof Map.Entry))
		    return(false);
		Map.Entry e = (Map.Entry) o;
		// An entry matches only if its key is present and its value equals the mapped one, with
		// null matching only null; checking containsKey first keeps a null-valued entry from
		// matching an absent key.
		return(map.containsKey(e.getKey()) && (e.getValue() == null ?
			map.get(e.getKey()) == null : e.getValue().equals(map.get(e.getKey()))));
	    default:
		return(false);
	}
    }

    public synchronized Iterator iterator() {
	return(new TypedMapIterator(map, viewWhat));
    }

    public synchronized Object[] toArray() {
	// The array is sized before iterating, so this relies on the iterator yielding exactly size()
	// elements.
	Object[] result = new Object[size()];

	Iterator e = iterator();
	int i = 0;
	while(e.hasNext())
	    result[i++] = e.next();

	return(result);
    }

    public Object[] toArray(Object[] a) {
	int size = size();
	// A too-small array is replaced by a new one of the same component type, e.g. a String[0] for
	// three entries becomes a String[3].
	if (a.length < size)
	    a = (Object[])Array.newInstance(a.getClass().getComponentType(), size);

	Iterator it = iterator();
	for (int i = 0; i < size; i++)
	    a[i] = it.next();

	// When the caller's array is longer, a null marks the end of the copied elements.
	if (a.length > size)
	    a[size] = null;

	return(a);
    }

    public synchronized boolean remove(Object o) {
	switch (viewWhat) {
	    case TypedMapIterator.KEYS:
		if (!map.containsKey(o))
		    return(false);
		map.remove(o);
		return(true);
	    case TypedMapIterator.VALUES:
		// Values can repeat, so only the first key found with an equal value is removed; with
		// {a=1, b=1}, remove(1) drops one mapping and leaves the other.
		for (Enumeration enumKeys = map.keys();
			enumKeys.hasMoreElements();) {

		    Object key = enumKeys.nextElement();
		    Object value = map.get(key);
		    if (value == null ? o == null :
			    value.equals(o)) {

			map.remove(key);
			return(true);
		    }
		}
		return(false);
	    case TypedMapIterator.ENTRIES:
		if (!(o instanceof Map.Entry))
		    return(false);
		Map.Entry e = (Map.Entry) o;
		// The entry is removed only when both its key and value match a current mapping.
		if (!contains(e))
		    return(false);
		map.remove(e.getKey());
		return(true);
	    default:
		return(false);
	}
    }

    public boolean add(Object o) {
	throw new UnsupportedOperationException(
		"Collection.add not supported by Map views");
    }

    public synchronized boolean containsAll(Collection c) {
        Iterator e = c.iterator();
        while (e.hasNext())
            if (!contains(e.next()))
                return(false);
        return(true);
    }

    public synchronized boolean removeAll(Collection c) {
        boolean modified = false;
	for (Iterator it = c.iterator(); it.hasNext();)
	    if (remove(it.next()))
		modified = true;
        return(modified);
    }

    public synchronized boolean retainAll(Collection c) {
	boolean modified = false;

	Iterator e = iterator();
	while (e.hasNext()) {
	    if (!c.contains(e.next())) {
		modified = true;
		// Removing through the iterator deletes the current key from the backing map.
		e.remove();
	    }
	}

	return(modified);
    }

    public boolean addAll(Collection c) {
	throw new UnsupportedOperationException(
		"Collection.addAll not supported by Map views");
    }

    public void clear() {
	map.clear();
    }

    public synchronized boolean equals(Object o) {
	if (this == o)
	    return true;
	if (!(o instanceof Collection))
	    return false;

	Collection c = (Collection) o;
	// Equal when the sizes agree and every element of the other collection is in this view.
	return(c.size() == map.size() && containsAll(c));
    }

    public synchronized int hashCode() {
	int code = 0;

	for (Iterator it = iterator(); it.hasNext();) {
	    Object v = it.next();

	    // The hash is the sum of the element hashes.
	    code += v.hashCode();
	}

	return(code);
    }
}
