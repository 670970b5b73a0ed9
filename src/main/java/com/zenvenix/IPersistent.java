package com.zenvenix;

import com.zenvenix.imp.ObjectReference;

/**
 *
 * Interface to support internal operations on persistent objects.
 *
 * @see Persistent
 * @see Session
 *
 */

public interface IPersistent
{
	/**
	 * Fully qualified name of this interface, kept as a constant so it can be compared as a
	 * string.
	 */
	public static final String className =
		  "com.zenvenix.IPersistent";

	/**
	 * State bytes: 0x80 marks a read barrier, which makes the byte negative, so ObjectStore.fetch
	 * treats any negative state as hollow.
	 */
	public static final byte readBarrierSet                      = (byte) 0x82;
	public static final byte readBarrierSetAndCached             = (byte) 0x86;
	/**
	 * Bit 0x02 is the write barrier that ObjectStore.dirty(IPersistent) tests for; bit 0x01 marks
	 * lazy and bit 0x04 marks cached.
	 */
	public static final byte writeBarrierSet                     = (byte) 0x02;
	public static final byte writeBarrierSetAndLazy              = (byte) 0x03;
	public static final byte barriersDown                        = (byte) 0x00;
	public static final byte barriersDownAndLazy                 = (byte) 0x01;
	public static final byte cachedBit                           = (byte) 0x04;
	/**
	 * New objects start with every barrier down, so neither fetch nor dirty calls the
	 * ObjectManager for them.
	 */
	public static final byte objectStateInitialValue             = barriersDown;

	/**
	 * Initializes the contents of this object from the stored contents.
	 */
	void initializeContents(GenericObject gobj);

	/**
	 * Clears the contents of this object to initial values.
	 */
	void clearContents();

	/**
	 * Flushes the contents of this object to the stored contents.
	 */
	void flushContents(GenericObject gobj);

	/**
	 * Returns the ObjectReference of this object.
	 */
	ObjectReference ODIgetRef();

	/**
	 * Stores the reference that ODIgetRef later returns.
	 */
	void ODIsetRef(ObjectReference ref);

  	/**
	 * Returns the state of this object.
	 */
	byte ODIgetState();

	/**
	 * Sets the state of this object.
	 */
	void ODIsetState(byte state);
} // IPersistent
