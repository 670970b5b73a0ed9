package com.zenvenix;

import java.io.Serializable;

/**
 * Contains information about a lock blocker for the current ObjectStore
 * session.
 *
 * @see LockTimeoutException#getBlockers
 */
public final class LockTimeoutBlocker implements Serializable {
    /**
     * The values are set once in the constructor and have no setters, so a blocker is fixed after
     * it is built.
     */
    private String applicationName;
    private String hostName;
    /**
     * Process id of the blocking application, kept exactly as given.
     */
    private int PID;

    /**
     * No argument is checked; null names are kept and returned as they are.
     */
    public LockTimeoutBlocker(String applicationName, String hostName, int PID) {
        this.applicationName = applicationName;
        this.hostName = hostName;
        this.PID = PID;
    }

    /**
     * Returns the name of the application containing the session holding a
     * conflicting lock.
     *
     * @see LockTimeoutException#getBlockers
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Returns the name of the host on which the application containing the
     * session holding a conflicting lock is running.
     *
     * @see LockTimeoutException#getBlockers
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Returns the PID of the application containing the session holding a
     * conflicting lock.
     *
     * @see LockTimeoutException#getBlockers
     */
    public int getPID() {
        return PID;
    }
}
