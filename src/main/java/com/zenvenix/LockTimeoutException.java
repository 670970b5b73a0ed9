package com.zenvenix;

/**
 * Signals that an ObjectStore session has timed out waiting for
 * a lock on a resource in the database.
 *
 * @see ObjectStore#setLockTimeout
 */
public final class LockTimeoutException extends ObjectStoreException
{
    /**
     * This is the caller's array itself, not a copy; getBlockers hands the same array back.
     */
    private LockTimeoutBlocker[] blockers;
    /**
     * Lock type code as given by the thrower; this class does not interpret it.
     */
    private int lockType;

    /**
     * blockers may be null, and getBlockers then returns null.
     */
    public LockTimeoutException(String msg, LockTimeoutBlocker[] blockers, int lockType)
    {
        super(msg);
        this.blockers = blockers;
        this.lockType = lockType;
    }

    /**
     * Returns information about the sessions
     * that were holding locks which conflicted with the
     * one requested.
     */
    public LockTimeoutBlocker[] getBlockers() {
	// Returns the stored array, so changes made by a caller show up in later calls.
	return blockers;
    }
    
    /**
     * The type of lock attempted.
     */
    public int getLockType() {
        return lockType;
    }
}
