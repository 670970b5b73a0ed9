/*
 * Supplies Collection's bulk and array operations on top of the iterator, size, contains, remove
 * and clear that a subclass implements. add always throws UnsupportedOperationException, so addAll
 * fails on a non-empty collection unless a subclass overrides add. retainAll relies on an iterator
 * whose remove works.
 */
package com.zenvenix.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * a version of AbstractCollection
 */

abstract class OSAbstractCollection
    implements Collection
{

    public boolean isEmpty()
    {
	return size() == 0;
    }

    public Object[] toArray()
    {
	Object[] elements = new Object[size()];
	Iterator it = iterator();
	int i = 0;
	while (it.hasNext())
	    elements[i++] = it.next();
	return elements;
    }

    public Object[] toArray(Object[] a)
    {
	int s = size();
	// A too-short array is replaced by a new one of the same component type, exactly size() long.
	// A longer array gets null just after the last element; with size 2 and length 5, a[2] is set
	// to null.
	if (a.length < s) {
	    Class componentType = 
		a.getClass().getComponentType();
	    a = (Object[]) Array.newInstance(componentType, s);
	}

	Iterator it = iterator();
	for (int i = 0; i < s; i++) {
	    a[i] = it.next();
	}

	if (a.length > s) {
	    a[s] = null;
	}
 
	return a;
    }

    public boolean containsAll(Collection c)
    {
	Iterator it = c.iterator();
	boolean ret = true;
	while (it.hasNext()) {
	    if (! contains(it.next())) {
		ret = false;
		break;
	    }
	}
	return ret;
    }

    public boolean add(Object o)
    {
	throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection c)
    {
	boolean ret = false;
	if (! c.isEmpty()) {
	    Iterator it = c.iterator();
	    while (it.hasNext()) {
		// add is called before ||, so every element is added even after ret becomes true; an empty
		// collection returns false without iterating.
		ret = add(it.next()) || ret;
	    }
	}
	return ret;
    }

    public boolean removeAll(Collection c)
    {
	boolean ret = false;
	if (! c.isEmpty()) {
	    Iterator it = c.iterator();
	    while (it.hasNext()) {
		ret = remove(it.next()) || ret;
	    }
	}
	return ret;
    }

    public boolean retainAll(Collection c)
    {
	boolean ret = false;
	Iterator it = iterator();
	while (it.hasNext()) {
	    Object o = it.next();
	    if (! c.contains(o)) {
		ret = true;
		it.remove();
	    }
	}
	return ret;
    }

    public abstract Iterator iterator();

    public abstract int size();

    public abstract boolean contains(Object o);

    public abstract boolean remove(Object o);

    public abstract void clear();
}
