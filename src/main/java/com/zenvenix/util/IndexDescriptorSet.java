package com.zenvenix.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * An set of index descriptors for the IndexedCollection interface.
 * <p>
 * No particular order is implied when elements are retrieved from the set.
 */

public class IndexDescriptorSet
    implements Cloneable, Set, Serializable
{

    /**
     * Constant used for Serializable interface
     */

    static final long serialVersionUID = 6886613171296036239L;

    /** contains the elements of this set */

    private Vector descriptors;

    /**
     * Create an empty set of index descriptors.
     */

    public IndexDescriptorSet()
    {
	// The default vector has room for 5 descriptors and grows as needed.
	descriptors = new Vector (5);
    }

    /**
     * Create an empty set of index descriptors with the specified initial capacity.
     * @param initialCapacity the number of indexes for which to initially allocate space                         
     */

    public IndexDescriptorSet(int initialCapacity)
    {
	descriptors = new Vector (initialCapacity);
    }

    /**
     * private constructor requires adoption of the vector to use
     */

    private IndexDescriptorSet(Vector v)
    {
	// The vector is adopted rather than copied, so the caller must not keep using it.
	descriptors = v;
    }

    /**
     * Returns a copy of this IndexDescriptorSet.  The index descriptors
     * themselves are not copied.
     *
     * @return a copy of this IndexDescriptorSet
     */

    public Object clone()
    {
	// The vector is cloned, so adding to or removing from the copy leaves this set alone, while
	// the descriptors stay shared.
	return new IndexDescriptorSet ((Vector) descriptors.clone());
    }

    /**
     * Returns the number of index descriptors in this set.
     *
     * @return the number of index descriptors in this set
     */

    public int size()
    {
	return descriptors.size();
    }

    /**
     * Returns true if this set is empty.
     *
     * @return true if this set is empty
     */

    public boolean isEmpty()
    {
	return descriptors.isEmpty();
    }

    /**
     * Returns true if this set contains the specified index descriptor.
     *
     * @param o the object to look for in this set
     * @return true if this set contains the specified index descriptor
     */

    public boolean contains(Object o)
    {
	// XXX - should check for non-IndexDescriptorX and throw exception?
	return descriptors.contains(o);
    }

    /**
     * Returns an Iterator for <code>IndexDescriptor</code> objects in this set.
     *
     * @return an iterator over the elements in this set
     */

    public Iterator iterator()
    {
	// The iterator walks an Enumeration of a copy of the vector, so changes made to the set after
	// it is created are not seen by it.
	return new IndexDescriptorIterator(((Vector) descriptors.clone()).elements());
    }

    /**
     * Returns an array containing the <code>IndexDescriptor</code> objects
     * in this set.
     *
     * @return an array containing the elements of this set
     */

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
	// When a is large enough it is filled in place; otherwise a new array of a's component type is
	// made with exactly size() slots.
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

	// One null after the last element marks the end for callers, as Collection.toArray(Object[])
	// requires; later slots are left alone.
	if (a.length > s) {
	    a[s] = null;
	}
 
	return a;
    }

    /**
     * Adds the specified index criteria to the set.
     *
     * @param o a <code>IndexDescriptor</code> that is being added to the set.
     * @return true if this set did not already contain the specified element
     */

    public boolean add(Object o)
    {
	// The cast throws ClassCastException for anything that is not an IndexDescriptor, before the
	// set is touched; d itself is not used after that.
	IndexDescriptor d = (IndexDescriptor) o;

	// Duplicates are found with equals on the vector, so uniqueness depends on how IndexDescriptor
	// defines equals.
	if (descriptors.contains(o))
	    return false;

	descriptors.addElement(o);
	return true;
    }

    /**
     * Removes the specified index criteria from the set.
     *
     * @param o a <code>IndexDescriptor</code> that is being removed from the set.
     * @return true if this set contained the specified element
     */

    public boolean remove(Object o)
    {
	return descriptors.removeElement(o);
    }

    /**
     * Returns true if this set contains all of the elements of the
     * specified Collection.
     *
     * @param c a Collection containing elements to be checked for containment
     * in this IndexDescriptorSet
     * @return true if this set contains all of the elements of the specified collection
     */

    public boolean containsAll(Collection c)
    {
	Iterator it = c.iterator();
	boolean ret = true;
	while (it.hasNext()) {
	    // This stops at the first element that is missing; an empty collection gives true.
	    if (! contains(it.next())) {
		ret = false;
		break;
	    }
	}
	return ret;
    }

    /**
     * Adds all of the elements in the specified Collection to this set.
     * <code>ClassCastException</code> is thrown if any element in the
     * specified collection is not a <code>IndexDescriptor</code>.
     *
     * @param c a Collection containing elements to be added to this set
     * @return true if this set changed as a result of the call
     */

    public boolean addAll(Collection c)
    {
	boolean ret = false;
	if (! c.isEmpty()) {
	    Iterator it = c.iterator();
	    while (it.hasNext()) {
		// add runs first so that every element is added even after ret has turned true.
		ret = add(it.next()) || ret;
	    }
	}
	return ret;
    }

    /**
     * Retains only the elements in this set that are contained in the specified
     * Collection.
     *
     * @param c a Collection containing elements to be retained in this set
     * @return true if this set changed as a result of this call
     */

    public boolean retainAll(Collection c)
    {
	boolean ret = false;
	Iterator it = iterator();
	while (it.hasNext()) {
	    Object o = it.next();
	    if (! c.contains(o)) {
		ret = true;
		// Removing goes through IndexDescriptorIterator.remove, which deletes by value from the
		// vector while the enumeration walks a copy.
		it.remove();
	    }
	}
	return ret;
    }

    /**
     * Removes all of the elements from the this set that are contained in the
     * specified Collection.
     *
     * @param c a Collection containing elements to be removed from this set
     * @return true if this set changed as a result of the call
     */

    public boolean removeAll(Collection c)
    {
	boolean ret = false;
	if (! c.isEmpty()) {
	    Iterator it = c.iterator();
	    while (it.hasNext()) {
		// remove runs before the || for the same reason as in addAll: every element must be tried.
		ret = remove(it.next()) || ret;
	    }
	}
	return ret;
    }

    /**
     * Removes all of the elements from this set.
     */

    public void clear()
    {
	descriptors.removeAllElements();
    }

    /**
     * Compares the specified object with this set for equality. Returns true if
     * (a) the two sets are of equal size and (b) every member of the specified
     * set is contained in this set (or equivalently, every member of this set is
     * contained in the specified set).
     *
     * @param o the Object to be compared for equality with this set.
     * @return true if the specified Object is equal to this set
     */

    public boolean equals(Object o)
    {
	if (this == o)
	    return true;

	if (!(o instanceof Set))
	    return false;

	Set s = (Set)o;

	// Comparing sizes and then containsAll is enough because a Set holds no duplicates.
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
	for (Iterator it = iterator(); it.hasNext(); )
	    h += it.next().hashCode();
	return h;
    }

    /**
     * true if every descriptor in the specified set is covered by some
     * descriptor in this set.
     */

    public boolean isSupersetOf(IndexDescriptorSet maybeSubset)
    {
	// An empty argument gives true; each descriptor needs a covering one here, not the same one.
	Iterator it = maybeSubset.iterator();

	while (it.hasNext())
	    if (! isSupersetOf((IndexDescriptor) it.next()))
		return false;

	return true;
    }

    /**
     * true if some descriptor in this set is a superset of the specified
     * descriptor.
     */

    public boolean isSupersetOf(IndexDescriptor maybeSubset)
    {
	Iterator it = iterator();
	boolean hasIt = false;
	while (it.hasNext()) {
	    // This gives true at the first descriptor here that covers the argument; an empty set
	    // gives false.
	    if (((IndexDescriptor)it.next()).isSupersetOf(maybeSubset)) {
		hasIt = true;
		break; }}
	return hasIt;
    }

    /**
     * Iterator for index descriptors
     */
 
    class IndexDescriptorIterator
	implements Iterator 
    {
  
	Enumeration elements;
	IndexDescriptor current;
  
	IndexDescriptorIterator (Enumeration e)
	{
	    elements = e;
	    current = null;
	}
  
	public boolean hasNext()
	{
	    return elements.hasMoreElements();
	}
  
	public Object next()
	{
	    current = (IndexDescriptor) elements.nextElement();
	    return current;
	}
  
	public void remove()
	{
	    // Only one remove is allowed per next; current is cleared afterwards, so a second call
	    // throws IllegalStateException.
	    if (current != null) {
		IndexDescriptorSet.this.remove(current);
		current = null; }
	    else
		throw new IllegalStateException
		    ("no current element to remove in IndexDescriptorIterator.remove");
	}
    }

}
