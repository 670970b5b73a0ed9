package com.zenvenix.imp;

import com.zenvenix.AbortException;
import com.zenvenix.FatalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.TransactionInProgressException;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public abstract class Transaction extends com.zenvenix.Transaction {
    // older transaction type values, mapped to current ones in begin
    private static final int OLD_READONLY = 1;
    private static final int OLD_UPDATE = 2;

    /**
     * The phase argument values to commitOrCheckpoint.
     */
    protected static final int ONEPHASE=0;
    protected static final int PREPAREPHASE=1;
    protected static final int FINALPHASE=2;

    /**
     * Type of the transaction.
     */
    public int type;
 
    /**
     * True if aborted.
     */
    boolean aborted = false;

    /**
     * True if currently in the midst of an abort
     */
    private boolean abortInProgress = false;

    /**
     * True if currently in the midst of a commit or checkpoint
     */
    boolean commitOrCheckpointInProgress = false;

    /**
     * True if a prepare has been called, but not a commit or abort
     */
    protected boolean prepared = false;

    /**
     * Pointer to the ObjectManager.
     */
    protected ObjectManager om;

    int foo;
    /**
     * Begin a new transaction of the specified type in the current session.
     * The older types 1 and 2 are mapped to READONLY and UPDATE.
     *
     * @param type the transaction type.
     *
     * @return a transaction object
     *
     * @exception TransactionInProgressException if a transaction is
     *   already in progress in this session.
     * @exception IllegalArgumentException  if the specified value is
     *   invalid.
     */
    public static com.zenvenix.Transaction begin(int type) {
        // Convert the backwards compatible transaction types to new ones...
        if (type == OLD_READONLY) type = ObjectStore.READONLY;
        else  if (type == OLD_UPDATE) type = ObjectStore.UPDATE;
 
        ObjectManager om = ObjectManager.assureCurrent();
        // Checking for an existing transaction and creating the new one happen under the session
        // lock, so two threads cannot both begin.
        synchronized(om) {
            if (om.tx != null)
                throw new TransactionInProgressException(om.tx);
            // Types UPDATE_NON_BLOCKING, READONLY_NON_BLOCKING, READONLY and UPDATE are accepted,
            // after 1 and 2 have been mapped to READONLY and UPDATE.
            Transaction.checkTransactionType(type);
            // We create the new transaction
            Transaction tx = om.sv.makeTransaction(type);
            tx.beginInternal();
            return tx;
        }
    }
 
    private static void checkTransactionType(int type) {
        switch (type) {
        case ObjectStore.UPDATE_NON_BLOCKING:
        case ObjectStore.READONLY_NON_BLOCKING:
        case ObjectStore.READONLY:
        case ObjectStore.UPDATE:
            break;
 
        default:
            throw new IllegalArgumentException("Invalid transaction type: "+type);
        }
    }
 
    /**
     * Begins this transaction on the server and in the ObjectManager.
     */
    public void beginInternal() {
	try {
            serverBegin();
	    // Barriers are reset at begin unless the server asks for them to stay down across
	    // transactions.
	    om.begin(this, !om.sv.leaveBarriersDownAcrossTransactions());
	    serverAfterBegin();
     	} catch(ObjectStoreException e) {
 	    // If the transaction was already registered, abort it on the server.
	    if (om.tx != null) {
				serverAbort();
				om.tx = null;
			}
	    throw e;
	}
    }
 
    /**
     * Returns the current transaction for the current session,
     * or throws NoTransactionInProgressException if there is
     * no transaction in progress.
     * @exception NoTransactionInProgressException
     *	if there is no transaction in progress.
     */
    public static com.zenvenix.Transaction current() {
        ObjectManager om = ObjectManager.assureCurrent();
        if (om.tx == null) throw new NoTransactionInProgressException();
        return om.tx;
    }
 
    /**
     * Returns true if a transaction is currently in progress in this session.
     * @return true if a transaction is currently in progress, or
     * 			false otherwise.
     */
    public static boolean inTransaction() {
        if (ObjectManager.isInitialized() &&
            ObjectManager.assureCurrent().tx != null) return true;
        else return false;
    }
 
    /**
     * Commit the current transaction, retaining objects according
     * to the default commit retain value.
     * The transaction must be the current transaction when
     * <code>commit</code> is called.
     *
     *	@exception FatalException if a fatal error occurs.
     *	@exception AbortException if the transaction aborted.
     */
    public void commit() {
        commitInternal(om.defaultCommitRetain);
    }
 
    /**
     * Commit the current transaction, retaining objects according
     * to <code>retain</code>.
     * The transaction must be the current transaction when
     * <code>commit</code> is called.
     *
     * @param retain	Retain mode on commit.
     *
     *	@exception FatalException if a fatal error occurs.
     *	@exception AbortException if the transaction aborted.
     */
    public void commit(int retain) {
 	    ObjectManager.checkRetain(retain, true, true);
        commitInternal(retain);
    }
 
    void commitInternal(int retain) {
        doCommitOrCheckpoint(retain, false, ONEPHASE);
    }
 
    
    /**
     * doCommitOrCheckpoint will put the retainObjects behavior together with
     * common commit/checkpoint code.
     */
    protected void doCommitOrCheckpoint(int retain, boolean isCheckpoint, int phase) {
        synchronized(om.checkCurrent()) {
            assureThisTransaction();
     
            foo = 0;
            try {
                commitOrCheckpointInProgress = true;
                
                if (isCheckpoint) {
                    // Order matters: the ObjectManager writes changes before the server
                    // checkpoint, and finalizeCommit runs only after the server has succeeded.
                    om.commit(retain);
                    serverCheckpoint();
                    om.finalizeCommit(retain);
                    om.callAfterCompletionHandlers(true);
                    // A checkpoint with RETAIN_READONLY never resets barriers; every other case
                    // follows the server policy, as a normal begin would.
                    om.begin(this, isCheckpoint && retain == ObjectStore.RETAIN_READONLY ? false : !om.sv.leaveBarriersDownAcrossTransactions());
                    serverAfterCheckpoint();
                } else {
                    doPhasedCommit(retain, phase);
                    om.callAfterCompletionHandlers(true);
                }
            } catch (FatalException ex) {
                throw ex;
            } catch (AbortException ex) {
                throw ex;
            } catch (Exception ex) {
                // The class is compared by name so this package does not need the XA classes in
                // order to let that exception pass through unwrapped.
                if (ex.getClass().getName().equalsIgnoreCase(
                                                             "com.zenvenix.xa.imp.InternalXAException")) throw (RuntimeException)ex;
                // We dump the exception to a string and then keep it.
                ByteArrayOutputStream stdoutstream = new ByteArrayOutputStream();
                PrintWriter stdout = new PrintWriter(stdoutstream);
                ex.printStackTrace(stdout);
                stdout.flush();
                throw new AbortException("An exception occurred during a "+
                                         (isCheckpoint ? "checkpoint.\n" : "commit.\n")+
                                         "Stack trace at point of original failure:\n"+
                                         "*****************************************\n"+
                                         stdoutstream+
                                         "*****************************************\n", ex);
            } finally {
                // After a prepare, the commit-in-progress flag stays set and prepared becomes true
                // until the final phase clears both.
                if (phase == PREPAREPHASE) {
                    prepared = true;
 
                } else {
                    prepared = false;
					commitOrCheckpointInProgress = false;
                }
            }
        }
    }

    private void doPhasedCommit(int retain, int phase) {
        // RETAIN_TRANSIENT commits like RETAIN_UPDATE, then forgets the objects
        boolean forget = (retain == ObjectStore.RETAIN_TRANSIENT);
        if (forget) 
            retain = ObjectStore.RETAIN_UPDATE;
            
        // During the final phase the ObjectManager has already done its commit work in the prepare
        // phase, so only the server step remains.
        if (phase != FINALPHASE)
            om.commit(retain);
            
        boolean success = false; // inited for real only for prepare...
        if (phase == PREPAREPHASE) success=serverPrepare();
        else serverCommit(phase == ONEPHASE);
            
        // A failed prepare skips finalizeCommit, so objects are not finalized for a commit that
        // may not happen.
        if (phase != PREPAREPHASE || success) {
            om.finalizeCommit(retain);
        
            if (forget) {
                om.forgetObjectsInDatabase(null, false, true);
            }
        }
    }

    /**
     * Abort the current transaction, retaining objects according
     * to the default abort retain value.
     * The transaction must be the current transaction when <code>abort</code>
     * is called.
     */
    public void abort() {
        abort(om.defaultAbortRetain);
    }
    
    /**
     * Abort the current transaction, retaining objects according
     * to <code>retain</code>.
     * The transaction must be the current transaction when
     * <code>abort</code> is called.
     *
     * @param retain	Retain mode on abort.
     */
    public void abort(int retain) {
        // guard against a recursive abort
        if (abortInProgress) return;
        
 	    ObjectManager.checkRetain(retain, true, true);
        synchronized(om.checkCurrent()) {
            assureThisTransaction();
            try {
                abortInProgress = true;
                // The server aborts first; ObjectManager cleanup and after-completion handlers run
                // even if this throws.
                serverAbort();
 
                // RETAIN_TRANSIENT aborts like RETAIN_UPDATE, then forgets the objects
                boolean forget = (retain == ObjectStore.RETAIN_TRANSIENT);
                if (forget) 
                    retain = ObjectStore.RETAIN_UPDATE;
 
                om.abort(retain);
 
                if (forget) {
                    om.forgetObjectsInDatabase(null, false, true);
                }
            } finally {
                om.callAfterCompletionHandlers(false);
                abortInProgress = false;
                // Set in finally, so the transaction counts as aborted even when cleanup fails.
                aborted = true;
            }
        }
    }
 
    /**
      * Commit, retaining objects according to the default commit
      * retain value, then begin again within this transaction.
      * @exception FatalException if a fatal error occurs.
      * @exception AbortException if the transaction aborted.
      */
    public void checkpoint() {
        checkpoint(om.defaultCommitRetain);
    }

    /**
      * Commit, retaining objects according to <code>retain</code>,
      * then begin again within this transaction.
      *
      * @param retain the retain value for the commit.
      *
      * @exception FatalException if a fatal error occurs.
      * @exception AbortException if the transaction aborted.
      */
    public void checkpoint(int retain) {

        switch (retain) {
            case ObjectStore.RETAIN_STALE:
            case ObjectStore.RETAIN_HOLLOW:
                break;
            case ObjectStore.RETAIN_READONLY:
                // On ObjectStore, RETAIN_READONLY becomes RETAIN_HOLLOW for a checkpoint unless the
                // com.zenvenix.checkpointREADONLY property is "true".
                if (ObjectManager.whichProduct() == 3) {
                    String cp = om.getProperty("com.zenvenix.checkpointREADONLY", "false");
                    if (!java.lang.Boolean.valueOf(cp).booleanValue())
                        retain = ObjectStore.RETAIN_HOLLOW;
                }
                break;
            case ObjectStore.RETAIN_UPDATE:
            case ObjectStore.RETAIN_TRANSIENT:
                // RETAIN_UPDATE and RETAIN_TRANSIENT cannot be used across a checkpoint, because
                // the transaction continues; they are downgraded to RETAIN_HOLLOW.
                retain = ObjectStore.RETAIN_HOLLOW;
                break;
            default:
                throw new IllegalArgumentException("Invalid retain argument to Transaction.checkpoint(): "+ObjectManager.retainTypeName(retain));

        }
        doCommitOrCheckpoint(retain, true, ONEPHASE);
    }

    /**
     * Sets the default retain value applied to both commits and 
     * aborts which do not explicitly pass in an retain value.
     *
     * @param defaultRetain	Retain object value.
     */
    public static void setDefaultRetain(int defaultRetain) {
        synchronized(ObjectManager.assureCurrent()) {
 		    ObjectManager.checkRetain(defaultRetain, true, true);
            ObjectManager om = ObjectManager.assureCurrent();
            om.defaultAbortRetain = defaultRetain;
            om.defaultCommitRetain = defaultRetain;
        }
    }

    /**
     * Sets the default commit retain value applied to commits
     * which do not explicitly pass in an retain value.
     *
     * @param defaultCommitRetain	Commit retain object value.
     */
    public static void setDefaultCommitRetain(int defaultCommitRetain) {
        synchronized(ObjectManager.assureCurrent()) {
 		    ObjectManager.checkRetain(defaultCommitRetain, true, true);
            ObjectManager.assureCurrent().defaultCommitRetain = defaultCommitRetain;
        }
    }
 
    /**
     * Sets the default abort retain value applied to aborts
     * which do not explicitly pass in an retain value.
     *
     * @param defaultAbortRetain	Abort retain object value.
     */
    public static void setDefaultAbortRetain(int defaultAbortRetain) {
        synchronized(ObjectManager.assureCurrent()) {
 		    ObjectManager.checkRetain(defaultAbortRetain, true, true);
            ObjectManager.assureCurrent().defaultAbortRetain = defaultAbortRetain;
        }
    }
 
    /**
     * Gets the type of the current transaction.
     * @return the transaction type.
     */ 
    public int getType() {
        synchronized(om.checkCurrent()) {
            assureThisTransaction();
            return type;
        }
    }
 
    /**
     * Gets the internal type of the current transaction.
     * @return the internal transaction type.
     */ 
    protected int getTypeInternal() {
        return type;
    }
 
    /**
     * Whether there is contention for a lock being held by the current transaction.
     */
    public static boolean hasLockContention() {
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized(om) {
            assureTransaction();
            // The priority methods do not need a transaction, but contention does, because it is
            // asked of the current transaction.
            return om.tx.serverHasLockContention();
        }
    }
 
    /**
     * Gets the priority of transactions in this session.
     */
    public static int getPriority() {
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized(om) {
            return om.sv.serverGetTransactionPriority();
        }
    }
 
    /**
     * Sets the priority of subsequent transactions in this session.
     */
    public static void setPriority(int value) {
        // Priority must fit in 16 unsigned bits, from 0 to 65535.
        if (value < 0 || value > 65535) throw new IllegalArgumentException("Illegal priority argument to Transaction.setPriority: "+value);
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized(om) {
            om.sv.serverSetTransactionPriority(value);
        }
    }
 
    /**
     * Returns the session associated with this
     * transaction, or null if the session is currently not active.
     * Use <code>Session.getCurrent()</code> to get
     * the current session.
     *
     * @return the session (context) for the transaction.
     *
     * @see com.zenvenix.Session#getCurrent()
     * @see com.zenvenix.Session#isActive()
     */
    public Session getSession() {
        synchronized(om) {
            if (om.isActive()) return om;
            else return null;
        }
    }
    
    /**
     * Get an id for the current transaction.
     *
     * @return the transaction id.
     */
    public abstract long getCurrentTransactionId();


    static void assureNoTransaction() {
        ObjectManager om = ObjectManager.assureCurrent();
        if (om.tx != null)
            throw new TransactionInProgressException(om.tx);
    }
 
    static void assureTransaction() {
        if (ObjectManager.assureCurrent().tx == null)
            throw new NoTransactionInProgressException();
    }
 
    void assureThisTransaction() {
        // Passes only when this object is the session's current transaction; a finished or other
        // transaction is rejected.
        if (ObjectManager.assureCurrent().tx != this)
            throw new NoTransactionInProgressException();
    }

    public Transaction(int type, ObjectManager om) {
        this.type = type;
        this.om = om;
    }
 
	/**
	 * Has the transaction aborted?
	 * @return TRUE if the transaction aborted, FALSE if it has not.
	 */
	public boolean isAborted() { return aborted; }

    /**
     * Is this transaction active?
     * 
     * @return TRUE - if this is the current transaction of its session,
     *         FALSE - otherwise
     */
    public boolean isActive() {
        return (om.tx == this); 
    }

    /**
     * Has this transaction been prepared but not yet committed or aborted?
     *
     * @return TRUE if this transaction has been prepared but not
     *         committed otherwise FALSE.
     */
    public boolean isPreparedButNotCommitted() {
        return prepared;
    }
    
    /**
     * Server-side hooks for the transaction's life cycle.
     */
    public abstract void serverBegin();
    public void serverAfterBegin() {}

    public abstract boolean serverPrepare();
    public abstract void serverCommit(boolean onePhase);
    public abstract void serverAbort();
    public abstract void serverCheckpoint();
    public void serverAfterCheckpoint () {}

    /**
     * Returns true if there is lock contention; false otherwise.
     */
    public abstract boolean serverHasLockContention();
}
