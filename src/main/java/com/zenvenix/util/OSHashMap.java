package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An OSHashMap is a hash table implementation of the Map
 * interface.
 *
 */
public class OSHashMap extends OSHashtable implements java.util.Map {

	static final long serialVersionUID = 5213330779784873681L;

	private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashMap"));
	/**
	 * Stored as field 1 of this class's own layout, separate from the fields of OSHashtable.
	 */
	int modificationTick;

	public OSHashMap(ClassInfo cinfo) {
		super(cinfo);
	}

	/**
	 * Initialize the persistent contents.
	 */
	public void initializeContents(GenericObject gobj) {
		super.initializeContents(gobj);
		modificationTick = gobj.getIntField(1, classinfo);
	}

	/**
	 * Flush the persistent contents.
	 */
	public void flushContents(GenericObject gobj) {
		super.flushContents(gobj);
		gobj.setIntField(1, modificationTick, classinfo);
	}

	/**
	 * Clear the persistent contents.
	 */
	public void clearContents() {
		super.clearContents();
		modificationTick = 0;
	}

	/**
	 * Creates an empty HashMap with minimum size at least initialCapacity.
	 */
	public OSHashMap(int ninitialCapacity) {
		super(ninitialCapacity);
		modificationTick = 0;
	}

	/**
	 * Creates an empty HashMap.
	 */
	public OSHashMap() {
		super();
		modificationTick = 0;
	}

	public synchronized Object put(Object key, Object value) {
		Object answer = super.put(key, value);
		// Every put counts as a change, even when it replaces a value with an equal one.
		ObjectStore.dirty(this);
		modificationTick++;
		return answer;
	}

	public synchronized Object remove(Object key) {
		Object answer = super.remove(key);
		// A null result counts as no change, so no dirtying and no tick.
		if (answer != null) {
			ObjectStore.dirty(this);
			modificationTick++;
		}
		return answer;
	}

	public synchronized boolean removeValue(Object value) {
		boolean answer = super.removeValue(value);
		if (answer == true) {
			// This only fetches, unlike put and remove, which dirty the map.
			ObjectStore.fetch(this);
			modificationTick++;
		}
		return answer;
	}

	public synchronized void clear() {
		// The tick is raised even when the map is already empty.
		modificationTick++;
		super.clear();
	}

	/**
	 * A map is equal if its keys and associated values are equal.
	 */
	public boolean equals(Object theOther) {
		if (theOther == this)
			return true;
		if (!(theOther instanceof Map))
			return false;

		Map otherMap = (Map)theOther;
		// keys are equal
		Set thisKeys = keySet();
		if (!thisKeys.equals(otherMap.keySet()))
			return false;
		// values are equal
		Iterator iter = thisKeys.iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			// A null value stored under a key would throw here rather than compare.
			if (!(get(key).equals(otherMap.get(key)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The hashcode of a map is defined to be the sum of the hashcode
	 * of each entry in the Map's entrySet view.
	 */
	public int hashCode() {
		int sum = 0;
		try {
			// This follows the Map contract: the sum of entry hashes, where each is key hash XOR
			// value hash.
			Iterator iter = entrySet().iterator();
			while (iter.hasNext())
				sum = sum + iter.next().hashCode();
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
		return sum;
	}
	int getTick() {
		ObjectStore.fetch(this);
		return modificationTick;
	}
}
