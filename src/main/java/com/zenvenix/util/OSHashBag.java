package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.util.Collection;
import java.util.Iterator;

/**
 * Implements the ODMG <I>Bag</I> collection type.
 * <p>
 * This implementation provides O(1) access to elements.
 *
 */
public class OSHashBag implements IPersistent, IPersistentHooks, Cloneable,
		 java.util.Collection,   com.zenvenix.util.FastContains,
		java.io.Serializable {

	static final long serialVersionUID = 10023393468598342L;

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Implementation
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private int OSITheHashCode;
	/**
	 * Maps each distinct element to an Integer count of its occurrences; a key is present only
	 * while its count is at least 1.
	 */
	private OSDictionary dict;
	/**
	 * Bumped on every change so that open iterators can detect modification.
	 */
	private int modificationTick;
	/**
	 * Total number of elements counting duplicates, so it is the sum of all counts in dict.
	 */
	private int cardinality;
	/**
	 * The field numbers below (1 to 4) must match between initializeContents and flushContents.
	 */
	private static final ClassInfo OSHBI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashBag"));
	public void initializeContents(GenericObject object)
	{
	   OSITheHashCode = object.getIntField   (1, OSHBI);
	   dict = (OSDictionary) object.getClassField(2, OSHBI);
	   modificationTick = object.getIntField   (3, OSHBI);
	   cardinality = object.getIntField   (4, OSHBI);
	}
	public void flushContents(GenericObject object)
	{
	   object.setIntField   (1, OSITheHashCode, OSHBI);
	   object.setClassField(2, dict, OSHBI);
	   object.setIntField   (3, modificationTick, OSHBI);
	   object.setIntField   (4, cardinality, OSHBI);
	}
	public void clearContents()
	{
	   OSITheHashCode = 0;
	   dict = null;
	   modificationTick = 0;
	   cardinality = 0;
	}
	public void preDestroyPersistent()
	{
		ObjectStore.fetch(this);
		// Destroying the bag also destroys its dictionary, and the fetch makes sure dict is loaded
		// before that.
		ObjectStore.destroy(dict);
	}
	public void postInitializeContents()
	{
	}
	public void preFlushContents()
	{
	}
	public void preClearContents()
	{
	}
	private transient ObjectReference ref;   // reference to persistent state
	public transient byte objectState;   // persistence state
	public final ObjectReference ODIgetRef()
	{
		return ref;
	}
	public final void ODIsetRef(ObjectReference theRef)
	{
		ref = theRef;
	}
	public final byte ODIgetState()
	{
		return objectState;
	}
	public final void ODIsetState(byte state)
	{
		objectState = state;
	}
	public OSHashBag( ClassInfo AOSHBI )
	{
	}

	public void clearDestroyed() {
		ObjectStore.dirty(this);
		dict.clearDestroyed();
		modificationTick++;
		// Destroyed entries may have been dropped, so cardinality is rebuilt from the remaining
		// counts; for counts 2 and 3 it becomes 5.
		cardinality = 0;
		Iterator elements = dict.elements();
		while (elements.hasNext())
			cardinality += ((Integer)elements.next()).intValue();
	}

	/**
	 * Returns a new empty <I>OSHashBag</I>.
	 */
	public OSHashBag( ) {
		super();
		// Same scheme as OSDictionary: the identity hash is kept as a field so it survives
		// reloading.
		OSITheHashCode = super.hashCode();
		dict = new OSHashtable();
		modificationTick = 0;
		cardinality = 0;
	}

	/**
	 * Returns a new empty <I>OSHashBag</I> with the given
	 * <i>initialSize</i>.
	 *
	 * @param   initialSize   the initial number of entries for the bag.
	 */
	public OSHashBag(int initialSize) {
		super();
		OSITheHashCode = super.hashCode();
		dict = new OSHashtable(initialSize);
		modificationTick = 0;
		cardinality = 0;
	}

	/**
	 *  Return the number of occurences of the given object.
	 *  If object is not in the bag, return 0.
	 */
	public int duplicateCount(Object object) {
		ObjectStore.fetch(this);
		Object count    = dict.get(object);
		if (count == null)
			return 0;
		else
			return ((Integer)count).intValue();
	}

	/**
	 * Return the number of elements in the bag, including duplicates.
	 */
	public int size() {
		ObjectStore.fetch(this); // fetch in case cardinality need to be computed
		return cardinality;
	}

	/**
	 * Return true if there are no elements in the bag.
	 */
	public boolean isEmpty() {
		ObjectStore.fetch(this);
		return cardinality == 0;
	}

	/**
	 * Return true if the bag contains one or more <i>object</i>s, and
	 * possibly false if this bag does not contain pointers A and B to
	 * the same object O.
	 */
	public boolean contains(Object object) {
		ObjectStore.fetch(this);
		return dict.containsKey(object);
	}

	/**
	 * Return an iterator emulation for the bag.
	 */
	public Iterator iterator() {
		return new OSHashBagIterator(this);
	}

	/**
	 * Return an array of objects, one for each element in the bag.
	 */
	public Object[] toArray() {
		// The array is sized by cardinality, so an element with count 3 fills three slots.
		Object[] array = new Object[size()];
		Iterator iter = iterator();
		int i = 0;
		while (iter.hasNext())
			array[i++] = iter.next();
		return array;
	}

	/**
	 * Return an array of objects, one for each element in the bag.
	 */
	public Object[] toArray(Object[] other) {
		int len = size();
		if (other.length < len)
			other = (Object[])java.lang.reflect.Array.newInstance(other.getClass().getComponentType(), len);

		Iterator iter = iterator();
		for (int i = 0; i < len; i++)
			other[i] = iter.next();

		// When the array given is longer than the bag, a null after the last element marks where
		// it ends.
		if (other.length > len)
			other[len] = null;
		return other;
	}

	/**
	 * Add the given object to the bag (duplicates may occur).
	 */
	public boolean add(Object object) {
		// Marked dirty before the null check, so a rejected null still leaves the bag marked
		// modified.
		ObjectStore.dirty(this);
		if (object == null)
			Utilities.throwNullArgumentException("OSHashBag", "add", "o");
		Object count = dict.get(object);
		if (count == null) {
			dict.put(object, new Integer(1));
		} else {
			// Duplicates raise the count; with a count of 2 the new value is 3.
			dict.put(object, new Integer(((Integer)count).intValue() + 1));
		}
		cardinality++;
		modificationTick++;
		return true;
	}

	/**
	 * Remove the given object from the bag (it decrements and removes
	 * the object count in case of duplicates).
	 */
	public boolean remove(Object object) {
		ObjectStore.fetch(this);
		Object count    = dict.get(object);
		if (count == null)
			return false;
		// Dirtied only after a hit, so removing an absent element leaves the bag clean.
		ObjectStore.dirty(this);
		int occurrences = ((Integer)count).intValue();
		// When the last occurrence goes, the key is removed instead of keeping a zero count.
		if (occurrences == 1)
			dict.remove(object);
		else
			dict.put(object, new Integer(occurrences - 1));
		cardinality--;
		modificationTick++;
		return true;
	}

	/**
	 * Answer whether all the elements of collection are in
	 * this bag.
	 */
	public boolean containsAll(Collection collection) {
		Iterator iter = collection.iterator();
		while (iter.hasNext())
			if (!contains(iter.next()))
				return false;
		return true;
	}

	/**
	 * Add all the elements in the given collection.
	 */
	public boolean addAll(Collection collection) {
		if (!collection.isEmpty()) {
			boolean changed = false;
			Iterator iter = collection.iterator();
			while (iter.hasNext()) {
				Object element = iter.next();
				changed = add(element);
			}
			return changed;
		}
		return false;
	}

	/**
	 * Remove all the elements of a collection (it actually removed
	 * <b>all</b> the occurences, counts for duplicates are dropped!).
	 */
	public boolean removeAll(Collection collection) {
		if (!collection.isEmpty()) {
			ObjectStore.fetch(this);
			boolean  changed = false;
			Iterator iter    = collection.iterator();
			int      occurrences;
			while (iter.hasNext()) {
				// Removes every occurrence at once: an element with count 3 lowers cardinality by
				// 3.
				Object count = dict.remove(iter.next());
				if (count != null) {
					occurrences = ((Integer)count).intValue();
					// modificationTick is not changed here, so open iterators do not detect this
					// removal.
					cardinality = cardinality - occurrences;
					changed = true;
				}
			}
			if (changed)
				ObjectStore.dirty(this);
			return changed;
		}
		return false;
	}

	/**
	 * Remove all the elements not in a given collection
	 */
	public boolean retainAll(Collection collection) {
		ObjectStore.fetch(this);
		boolean  changed = false;
		Iterator iter    = iterator();
		while (iter.hasNext())
			if (!collection.contains(iter.next())) {
				changed = true;
				// Iterator removal drops one occurrence per call and resyncs the iterator's tick.
				iter.remove();
			}
		return changed;
	}

	/**
	 * Remove all the elements in the bag.
	 */
	public void clear() {
		ObjectStore.dirty(this);
		dict.clear();
		cardinality = 0;
		modificationTick++;
	}

	/** HashCode function (equivalent to the hashcode value of the backing ODI
	 * object handle.
	 */
	public int hashCode() {
		try {
			ObjectStore.fetch(this);
		} catch (com.zenvenix.NoSessionException e) {
			// If called outside of a session, and we've been asked
			// not to generate an exception in this case, just break out.
			// This call is used in places where we debugging code
			// and we don't want unrelated bugs to cause debugging code
			// to fail w/o usable info.  This only works for objects
			// that have been loaded in a previous transaction.
			if (Boolean.getBoolean("com.zenvenix.debugHashCodes") == false)
				throw e;
		}
		return OSITheHashCode;
	}
	int getTick() {
		ObjectStore.fetch(this);
		return modificationTick;
	}
	Iterator keyIterator() {
		ObjectStore.fetch(this);
		return dict.keys();
	}
}
