package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.imp.ObjectReference;

/**
 * OSDictionary is an addition to the public object model defined by the
 * ODMG specification. It defines "Dictionary" like behavior for an ODMG
 * object.
 *
 **/
public abstract class OSDictionary implements IPersistent, java.io.Serializable {

	/**
	 * Changing this value makes earlier serialized forms of this class unreadable.
	 */
	static final long serialVersionUID = -6087464228406583095L;

	public abstract int size();

	public abstract boolean isEmpty();

	public abstract IndexIterator keys();

	public abstract IndexIterator elements();

	public abstract boolean contains( Object value );

	public abstract boolean containsKey( Object key );

	public abstract Object get( Object key );

	public abstract Object getKey( Object key );

	public abstract Object put( Object key, Object value );

	public abstract Object remove( Object key );

	public abstract void clear();

    public abstract void clearDestroyed();

	public abstract java.util.Set keySet();

	public abstract java.util.Collection values();

	public abstract java.util.Set entrySet();

	public abstract boolean removeValue(Object value);

	////////////////////////////////////////////////////////////////////////////
	// IPersistent interfaces
	////////////////////////////////////////////////////////////////////////////
	/** HashCode function (equivalent to the hashcode value of the backing ODI
	* object handle.
	*/
	private int ODITheHashCode; //needed to preserve the hashCode value of the object
							   //of the backing GenericObject handle.
	transient ObjectReference ref;   // reference to persistent state
	public transient byte objectState;   // persistence state
	private static final ClassInfo OSDI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSDictionary"));
	public void initializeContents(GenericObject object)
	{
	   // Field 1 holds the stored hash code, so a reloaded object keeps the hash code it had when
	   // created.
	   ODITheHashCode  = object.getIntField   (1, OSDI);
	}
	public void flushContents(GenericObject object)
	{
	   object.setIntField   (1, ODITheHashCode, OSDI);
	}
	public void clearContents()
	{
	   ODITheHashCode  = 0;
	}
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
	final void fetch()
	{
		// A negative state marks an object whose persistent fields are not loaded yet, so the
		// fields are read from the store before use.
		if( objectState < 0 )
			com.zenvenix.imp.ObjectManager.fetch( this );
	}
	final void dirty()
	{
		// Bit 2 of the state triggers the dirty call, so only objects in that state are reported
		// as modified.
		if( (objectState & 2) != 0 )
			com.zenvenix.imp.ObjectManager.dirty( this );
	}

	/** Protected constructor for when we are a superclass.
	 */
	protected OSDictionary( ClassInfo clsinfo )
	{
	}

	protected OSDictionary() {
		// The identity hash is taken once at construction and stored, so hashCode stays the same
		// across transactions and reloads.
		ODITheHashCode = super.hashCode();
	}

	/**
	 * Returns the OBCL-specific hash code for this object.
	 */
	public int hashCode() {
		try {
			// The hash code is a persistent field, so it has to be loaded before it is returned.
			com.zenvenix.ObjectStore.fetch(this);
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
		return ODITheHashCode;
	}

	/** Clone copies the current object into a new volatile transient
	 * object (not attached to a database) that needs to be explicitly
	 * made persistent (sub-classes of this method should
	 * override this and must call super.clone).
	 * @return A newly allocated volatile clone of this object.
	 */
	public synchronized Object clone() throws CloneNotSupportedException {
		fetch();	      // in case self is unfaulted
		// The fetch above must come first, or the shallow copy would pick up unloaded fields.
		OSDictionary copy = (OSDictionary)(super.clone());
		// The copy has no reference and state 0, so it is detached from the database until made
		// persistent again.
		copy.ODIsetRef( null );
		copy.ODIsetState( (byte)0 );
		// The clone gets its own identity hash, since it would otherwise share the hash code of
		// the original.
		copy.recomputeHashCode();
		return copy;
	}

	private void recomputeHashCode() {
		ODITheHashCode = super.hashCode();
	}

}
