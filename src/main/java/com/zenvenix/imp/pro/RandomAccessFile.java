package com.zenvenix.imp.pro;

import com.zenvenix.DatabaseLockedException;
import com.zenvenix.LockWaitInterruptedException;
import com.zenvenix.Session;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * A file with forced output and database locks. There is one instance per file in the JVM, so
 * the session locks it holds are shared by every session: any number of sessions may hold a read
 * lock, or one session the write lock. Across processes, the whole database is held by the
 * "<db>.odx" directory of getExclusiveLock, created by the first opener in a JVM.
 */
public class RandomAccessFile extends java.io.RandomAccessFile {
    private String path;
    /** Sessions holding a read lock */
    private Vector readers = new Vector();
    /** Session holding the write lock, or null */
    private Session writer;
    /**
     * This monitor guards readers and writer and is the object waited on and notified.
     */
    private Object locks = new Object();

    /** Opens the file.
        @param lockUsingMasterLock whether the database is locked across processes; the opener
               takes that lock itself with getExclusiveLock
    */
    public RandomAccessFile(String path, String mode, boolean lockUsingMasterLock) throws IOException {
        super(path, mode);
        this.path = path;
    }

    /** Forces all written data to the device */
    public void forceOutput() throws IOException {
        // Returns only once the operating system has written the file's data to the device.
        getFD().sync();
    }

    /** Releases the session's lock and closes the file */
    public void close(Session session) throws IOException {
        unlock(session);
        close();
    }

    /**
     * Locks the database for the current session, waiting while another session holds a
     * conflicting lock: the write lock conflicts with any other lock, a read lock only with
     * another session's write lock. A session keeps a write lock it already holds.
     * @param writeLock true for the write lock, false for a read lock
     * @param nonBlocking true to throw DatabaseLockedException instead of waiting
     */
    public void lock(boolean writeLock, boolean nonBlocking) {
        Session s = Session.getCurrent();
        synchronized (locks) {
            // The condition is rechecked after every wake, since notifyAll wakes all waiters. A
            // write lock waits only for readers other than s: s alone as reader may upgrade, while
            // s plus one other reader waits.
            while ((writer != null && writer != s)
                   || (writeLock && readers.size() > (readers.contains(s) ? 1 : 0))) {
                if (nonBlocking) {
                    throw new DatabaseLockedException(getDatabaseName());
                }
                try {
                    // wait releases the monitor, so unlock can run meanwhile.
                    locks.wait();
                } catch (InterruptedException e) {
                    throw new LockWaitInterruptedException("Interrupted while waiting for the lock on database " + getDatabaseName());
                }
            }
            if (writeLock) {
                // On upgrade s leaves readers, so a session is never both reader and writer.
                readers.removeElement(s);
                writer = s;
            } else if (writer != s && !readers.contains(s)) {
                readers.addElement(s);
            }
        }
    }

    /** Returns true if the session holds a read or write lock */
    public boolean hasLock(Session session) {
        synchronized (locks) {
            return writer == session || readers.contains(session);
        }
    }

    /** Releases the session's lock, if any */
    public void unlock(Session session) {
        synchronized (locks) {
            if (writer == session) {
                writer = null;
            }
            readers.removeElement(session);
            // All waiters are woken because they may want either kind of lock. This runs even when
            // the session held nothing.
            locks.notifyAll();
        }
    }

    /**
     * Takes the cross-process lock of a database by creating the directory "<db>.odx", where
     * <db> is the path without its extension; directory creation is atomic.
     * @param canonicalPath canonical path of one of the database's files
     * @return the lock directory, for clearExclusiveLock
     * @exception DatabaseLockedException if the directory exists or cannot be created
     */
    public static File getExclusiveLock(String canonicalPath) throws IOException {
        String base = stripExtension(canonicalPath);
        File lock = new File(base + ".odx");
        // mkdir returns false both when the directory exists and when it cannot be made. The
        // directory stays until clearExclusiveLock deletes it.
        if (!lock.mkdir()) {
            throw new DatabaseLockedException(base, true);
        }
        return lock;
    }

    /** Releases a lock taken by getExclusiveLock */
    public static void clearExclusiveLock(File lock) {
        lock.delete();
    }

    private String getDatabaseName() {
        // The name reported is the .odb path, whichever of the database's files this is.
        return stripExtension(path) + ".odb";
    }

    private static String stripExtension(String path) {
        int dot = path.lastIndexOf('.');
        // Only a dot after the last separator starts an extension: "/a.b/db" is kept whole, and
        // "/a/db.odb" becomes "/a/db".
        return dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path;
    }
}
