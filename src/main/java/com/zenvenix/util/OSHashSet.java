package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.Utilities;

import java.util.Iterator;

/**
 * Implements the ODMG Set collection type.
 * <p>
 * This implementation provides O(1) access to elements.
 *
 */
public class OSHashSet extends OSAbstractSet implements IPersistent, Cloneable,
	 java.util.Set, com.zenvenix.util.FastContains, java.io.Serializable {

	static final long serialVersionUID = -8988962094197480448L;

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Implementation
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private OSDictionary dict;
	private int modificationTick;
	private static final ClassInfo OSHSI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashSet"));
	public void initializeContents(GenericObject object)
	{
	   dict = (OSDictionary) object.getClassField(1, OSHSI);
	   modificationTick = object.getIntField   (2, OSHSI);
	}
	public void flushContents(GenericObject object)
	{
	   object.setClassField(1, dict, OSHSI);
	   object.setIntField   (2, modificationTick, OSHSI);
	}
	public void clearContents()
	{
	   dict = null;
	   modificationTick = 0;
	}
	public void preDestroyPersistent()
	{
		ObjectStore.fetch(this);
		ObjectStore.destroy(dict);
	}
	public OSHashSet( ClassInfo AOSHSI )
	{
	}

	public void clearDestroyed() {
		ObjectStore.dirty(this);
		dict.clearDestroyed();
		modificationTick++;
	}

	/**
	 * Returns a new empty <I>OSHashSet</I>.
	 */
	public OSHashSet( ) {
		super();
		dict = new OSHashtable();
		modificationTick = 0;
	}

	/**
	 * Returns a new empty <I>OSHashSet</I> with the given
	 * <i>initialSize</i>.
	 *
	 * @param   initialSize   the initial number of entries for the set.
	 */
	public OSHashSet( int initialSize )
	{
		super();
		dict = new OSHashtable( initialSize );
		modificationTick = 0;
	}

	/**
	 * Return the number of elements in the set.
	 */
	public int size() {
		ObjectStore.fetch( this );
		return dict.size();
	}

	/**
	 * Return true if there are no elements in the set.
	 */
	public boolean isEmpty() {
		ObjectStore.fetch( this );
		return dict.isEmpty();
	}

	/**
	 * Return true if the set contains the object.
	 */
	public boolean contains( Object object ) {
		// Null is rejected before fetching, since add never stores null.
		if( object == null )
			return false;
		ObjectStore.fetch( this );
		return dict.containsKey( object );
	}

	/**
	 * Return an iterator emulation for the set.
	 */
	public Iterator iterator() {
		return new OSHashSetIterator( this );
	}

	/**
	 * Return an array of objects, one for each element in the set.
	 */
	public Object[] toArray() {
		Object[] array    = new Object[ size() ];
		Iterator iter = iterator();
		int i    = 0;
		while( iter.hasNext() )
			array[ i++ ] = iter.next();
		return array;
	}

	/**
	 * Add the given object to the set if it is not already present.
	 */
	public boolean add( Object object ) {
		ObjectStore.fetch( this );
		if( object == null )
			Utilities.throwNullArgumentException("OSHashSet", "add", "o");
		// put returns null only when the key was new, so a repeated add changes nothing and
		// returns false.
		boolean changed = dict.put( object, object ) == null;
		if( changed ) {
			ObjectStore.dirty( this );
			modificationTick++;
		}
		return changed;
	}

	/**
	 * Remove the given object from the set.
	 */
	public boolean remove( Object object ) {
		ObjectStore.fetch( this );
		// The dirty flag and the tick change only when something was actually removed.
		boolean changed = dict.remove( object ) != null;
		if( changed ) {
			ObjectStore.dirty( this );
			modificationTick++;
		}
		return changed;
	}

	/**
	 * Remove all the elements in the set.
	 */
	public void clear() {
		ObjectStore.dirty( this );
		dict.clear();
		modificationTick++;
	}

	int getTick() {
		ObjectStore.fetch( this );
		return modificationTick;
	}
	Iterator keyIterator() {
		ObjectStore.fetch( this );
		return dict.keys();
	}
}
