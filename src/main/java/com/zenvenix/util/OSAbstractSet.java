package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.imp.ObjectReference;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * persistent-capable counterpart of AbstractSet
 */

public abstract
class OSAbstractSet
    implements IPersistent, IPersistentHooks, Set
{
    static { 
	// Registering the class once at load time lets the persistence layer handle subclasses.
	ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSAbstractSet")); 
    }

    /**
     * The reference and the state are transient so that Java serialization skips the persistence
     * bookkeeping.
     */
    private transient ObjectReference ODIRef;

    public final ObjectReference ODIgetRef ()
    {
	return ODIRef;
    }

    public final void ODIsetRef (ObjectReference ref)
    {
	ODIRef = ref;
    }

    public transient byte ODIObjectState;
    public final byte ODIgetState()
    {
	return ODIObjectState;
    }
    public final void ODIsetState(byte state)
    {
	ODIObjectState = state;
    }

    /**
     * These hooks do nothing here; subclasses override them to handle their contents.
     */
    public void initializeContents(GenericObject dso) {} 
    public void postInitializeContents() {}
    public void flushContents(GenericObject dso) {}
    public void preFlushContents() {}
    public void clearContents() {}
    public void preClearContents() {}
    public void preDestroyPersistent() {}

    public abstract boolean add(Object o);

    public abstract Iterator iterator();

    public abstract int size();

    public abstract boolean isEmpty();

    public abstract boolean contains(Object o);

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

    public boolean addAll(Collection c)
    {
	boolean ret = false;
	if (! c.isEmpty()) {
	    Iterator it = c.iterator();
	    while (it.hasNext()) {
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

    public abstract void clear();

    public abstract boolean remove(Object o);

    /**
   * Compares the specified object with this set for equality. Returns true if
   * (a) the two sets are of equal size and (b) every member of the specified
   * set is contained in this set (or equivalently, every member of this set is
   * contained in the specified set).
   */
    public boolean equals(Object o)
    {
	if (this == o)
	    return true;

	if (!(o instanceof Set))
	    return false;

	Set s = (Set)o;

	return (s.size() == size()) && containsAll(s);
    }

    /**
     * Returns the hascode for this set.  The hashcode of a set is defined as
     * the sum of the hashcodes of the elements in the set.  This ensures
     * that s1.equals(s2) implies that s1.hashCode() == s2.hashCode()
     * for any two sets s1 and s2.
     */
    public int hashCode()
    {
	int h = 0;
	try {
	    for (Iterator it = iterator(); it.hasNext(); ) {
		Object o = it.next();
		// Null elements add 0 to the hash.
		if (o != null) h += o.hashCode();
	    }
	    return h;
	} catch (NoSessionException ex) {
	    // with the debug property set, a missing session yields the
	    // partial sum instead of failing
	    if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
		throw ex;
	    }
	}
	return h;
    }

    /**
     * Returns the string representation for this set: the class name and
     * the identity hash code.
     */
    public String toString()
    {
	// The contents are left out so that printing never needs a session or a fetch of the elements.
	return 
	    getClass().getName() + 
	    "@" + 
	    Integer.toHexString(System.identityHashCode(this));
    }

}
