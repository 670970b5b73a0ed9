package com.zenvenix;

/**
 * Hooks that are called during life cycle events in Persistents.
 *
 * @see Persistent
 *
 */

public interface IPersistentHooks
{
	/**
	 * Fully qualified name of this interface, kept as a string constant.
	 */
	public static final String className =
		  "com.zenvenix.IPersistentHooks";
	/**
	 * Called after the contents of the object are read from the database and
	 * initialized.
	 */
	void postInitializeContents();

	/**
	 * Called before the contents of the object are flushed.
	 */
	void preFlushContents();

	/**
	 * Called just prior to the Persistent being cleared in
	 * memory.
	 */
	void preClearContents();

	/**
	 * Called just prior to the Persistent being destroyed.
	 */
	void preDestroyPersistent();
} // IPersistentHooks
