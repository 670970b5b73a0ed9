package com.zenvenix.odmg;

import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectStore;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The ODMG equivalent of <code>ObjectStore</code>. This is a wrapper for
 * the ODMG Transaction constructs.
 *
 * One thing to notice is the extensive use of mapping the <code>Transaction</code> and <code>Thread</code> objects.
 * Each thread is mapped to the one transaction object it has joined.
 *
 *
 * @see com.zenvenix.ObjectStore
 * @see com.zenvenix.odmg.Database
 */
public final class Transaction
{
        /** the underlying ObjectStore transaction, or null if none is open */
        com.zenvenix.Transaction trans = null;
        /** the hashtable mapping <code>java.lang.Thread</code>s to <code>com.zenvenix.odmg.Transaction</code>s */
        private static Hashtable table = new Hashtable(5);
        /** the vector identifying threads entering this transaction */
        private Vector threads;

        /**
         * These are lock modes for lock(). READ and UPGRADE both just fetch, and only WRITE
         * dirties the object.
         */
        public static final int READ   = 0x00000001;
	    public static final int UPGRADE = 0x00000002;
	    public static final int WRITE  = 0x00000003;

        /**
         * Initialize ObjectStore and join the current thread to this transaction.
         */
        public Transaction()
        {
                // The creating thread is joined at once, so threads is never empty right after
                // construction.
                ObjectStore.initialize(null, null);
                Thread t = Thread.currentThread();
                // The static table maps each thread to one Transaction. Putting this entry
                // replaces any earlier mapping for the thread.
                table.put(t, this);
                threads = new Vector();
                threads.addElement(t);
        }

        /**
         * Join a thread to the transaction. If this thread is already joined ignore.
         */
        public void join()
        {
                Thread t = Thread.currentThread();
                // Joining twice from the same thread does nothing.
                if (threads.contains(t)) return;
                Transaction odmgt = current();
                // A thread that belongs to another transaction first shuts down its ObjectStore
                // session and is removed from that transaction.
                if (odmgt != null && odmgt != this) {
                        ObjectStore.shutdown(false);
                        table.remove(t);
                        odmgt.threads.removeElement(t);
                }
                // The thread attaches to the session of the first joined thread. If
                // threads is empty, elementAt(0) throws ArrayIndexOutOfBoundsException.
                ObjectStore.initialize((Thread)threads.elementAt(0));
                table.put(t, this);
                threads.addElement(t);
        }

        /**
         * Remove the thread from the transaction vector.
         */
        public void leave()
        {
                // A thread that never joined is ignored. Leaving does not end an open transaction.
                Thread t = Thread.currentThread();
                if (!threads.contains(t)) return;
                ObjectStore.shutdown(false);
                table.remove(t);
                threads.removeElement(t);
        }

        /**
         * Get the current thread and return the associated <code>Transaction</code> object.
         * @return the current transaction
         */
        public static Transaction current()
        {
                // This returns null for a thread that has not joined any transaction.
                return (Transaction)table.get(Thread.currentThread());
        }

        /**
         * Begin the underlying ObjectStore transaction, joining the current thread if needed.
         */
        public void begin()
        {
        // Beginning twice without a commit or abort throws TransactionInProgressException.
        if (trans != null)
          throw new com.zenvenix.TransactionInProgressException( trans );
        // Once every thread has left, begin does nothing and trans stays null.
        if ( emptyTransaction() ) return;
        Thread t = Thread.currentThread();
        // A thread that has not joined is joined before the underlying transaction starts.
        if (!threads.contains(t)) join();
        // UPDATE is the ObjectStore transaction type used for every ODMG transaction
        trans = com.zenvenix.Transaction.begin(ObjectStore.UPDATE);
        }

        /**
         * Return <code>true</code> if there is a transaction is open.
         * @return true if the transaction is open, else it will return false
         */
        public boolean isOpen()
        {
                return (trans != null);
        }

        /**
         * Commit the current transaction.
         */
        public void commit()
        {
                // Committing with no open transaction throws.
                if ( trans == null )
                         throw new NoTransactionInProgressException( trans );
                // When no threads remain, trans is not committed and not cleared, so isOpen still
                // returns true.
                if ( emptyTransaction() ) return;
                trans.commit();
                // Clearing trans allows the next begin.
                trans = null;
        }

        /**
         * Abort the current transaction.
         */
        public void abort()
        {
                if ( trans == null )
                         throw new NoTransactionInProgressException( trans );
                // When no threads remain, trans is not aborted and not cleared.
                if ( emptyTransaction() ) return;
                trans.abort();
                trans = null;
        }

        /**
         * Commit the current transaction and immediately start a new one.
         */
      public void checkpoint()
        {
                // commit runs first and clears trans, so begin does not throw
                // TransactionInProgressException.
                commit();
                begin();
        }

        /**
         * Lock an object for this transaction.
         * @param obj the object to be locked
         * @param mode the mode defining the way the object will be locked
         */
                public void lock(Object obj, int mode)
        {
                // Any mode other than READ, UPGRADE or WRITE does nothing.
                if ( mode == READ  ||   mode == UPGRADE   )
                {
                        ObjectStore.fetch( obj );
                } else if ( mode == WRITE) {
                        // Dirtying the object marks it for update and locks it for writing.
                        ObjectStore.dirty( obj );
                }
        }

        /**
         * Determine if this is an empty transaction or not.
         * @return true if it is an empty transaction
         */
        private boolean emptyTransaction()
        {
                // The transaction counts as empty when no threads are joined.
                return threads.isEmpty();
        }
}
