package com.zenvenix.util;

import com.zenvenix.NoSessionException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A live Collection over a hashtable's keys (viewWhat 0), values (1) or entries (2).
 */
class OSHashtableCollectionView extends OSAbstractCollection
{
	int viewWhat;
	OSHashtable hashtable;

	OSHashtableCollectionView(OSHashtable t, int viewWhat)
	{
		this.hashtable = t;
		this.viewWhat = viewWhat;
	}

	public int size()
	{
		return hashtable.size();
	}

	public synchronized boolean contains(Object o)
	{
		switch (viewWhat)
		{
			//view contains all the keys.
			case 0:
			{
				return hashtable.containsKey(o);
			}

			//view contains all the values
			case 1:
			{
				return hashtable.contains(o);
			}

			//view contains all the entries
			case 2:
			{
				if (!(o instanceof Map.Entry))
					return false;

				Map.Entry map = (Map.Entry)o;
				// An entry is contained only if its key is present and the stored value equals its
				// value.
				return
					hashtable.containsKey(map.getKey())
					&&
					map.getValue().equals(hashtable.get(map.getKey()));
			}
		}
		return false;
	}

	public synchronized java.util.Iterator iterator()
	{
		hashtable.fetch();
		// An unallocated table has nothing to iterate.
		if (hashtable.table == null)
			return EmptyIterator.theEmptyIterator;

		return new OSHashtableIterator (hashtable, viewWhat);
	}

	public synchronized boolean remove(Object o)
	{
		switch (viewWhat){
			case 0:
				// Values are never null, so a null return means the key was absent.
				return hashtable.remove(o) != null;
			case 1:
				// Removes only the first entry holding an equal value.
				return hashtable.removeValue(o);
			case 2: //entrySet(), removed only if key and value both match
				if (!(o instanceof Map.Entry))
					return false;

				Map.Entry map = (Map.Entry)o;
				if (hashtable.containsKey(map.getKey()) &&
					map.getValue().equals(hashtable.get(map.getKey()))) {
					hashtable.remove(map.getKey());
					return true;
				}

				return false;
		}
		return false;
	}
	public void clear(){
		hashtable.clear();
	}

	// --------------------------------
	// Recommended Collection Practices
	// --------------------------------
	//
	public synchronized boolean equals(Object o) {
		if (this == o)
		   return true;
		if (!(o instanceof Collection))
       		return false;
			
        Collection c = (Collection) o;
        // Equal sizes plus containment in one direction decide equality.
        return c.size() == hashtable.size() && containsAll(c);
	}

	public synchronized int hashCode(){

		// The hash is the sum of the elements' hash codes, which does not depend on iteration
		// order.
		int sum = 0;
		// The iteration fails if there is no session
		try {
			Iterator e = iterator();
			while (e.hasNext())
				sum += e.next().hashCode();
		} catch (NoSessionException exc){
			// If this system property is set, ignore the no session exception.
			if (Boolean.getBoolean("com.zenvenix.debugHashCodes") == false)
				throw exc;
		}

		return sum;
	}
}
