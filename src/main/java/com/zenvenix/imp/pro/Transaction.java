package com.zenvenix.imp.pro;

import com.zenvenix.FatalInternalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.TransactionInProgressException;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.imp.ObjectManager;

import java.io.IOException;

/*
  This class is the PSE Pro implementation of a transaction.
   */

public final class Transaction extends com.zenvenix.imp.Transaction {
  // no public constructor
  Server sv;
  long currentTransactionId;

  public void serverBegin() {
    sv.objectTable.begin(type);
    // A fresh id is taken only after the object table has begun, so a failed begin consumes no id.
    currentTransactionId = sv.allocateTransactionId();
  }

  public void serverAfterBegin() {
    if (sv.currentDatabase!= null)
      sv.currentDatabase.makeInUse();
  }

  public boolean serverPrepare() {
    throw new ObjectStoreException("two phase commit is not implemented");
  }

  public void serverCommit(boolean deliverAnyEvents) {
    // serverPrepare always throws, so a commit with deliverAnyEvents false never reaches the
    // object table.
    if (!deliverAnyEvents) serverPrepare();
    try {sv.objectTable.commit();}
    catch (IOException e) {sv.IOFailure(e);}
  }

  public void serverAbort() {
    // Here an IOException becomes a FatalInternalException, not the AbortException that commit
    // raises through IOFailure.
    try {
      sv.objectTable.abort();
    } catch (IOException e) {throw new FatalInternalException("IOException inside abort");}
  }

  public void serverCheckpoint() {
    // A checkpoint commits with events delivered; serverAfterCheckpoint then starts the next
    // transaction.
    serverCommit(true);
  }
  
  public void serverAfterCheckpoint() {
    serverBegin();
    serverAfterBegin();
  }
  public boolean serverHasLockContention()
  {
      return false;
  }

  public long getCurrentTransactionId() {
    return currentTransactionId;  
  }

  Transaction(Server sv, int tType, ObjectManager om) {
    super(tType, om);
    this.sv = sv;
  }

  /* BEGIN CLASS UTILITIES */

  static void assureNone(String actionName) {
    if (com.zenvenix.imp.Transaction.inTransaction())
      throw new TransactionInProgressException("Attempt to "+actionName+" with a transaction in progress.");
  }

  /** Checks whether a transaction is in progress,
      and throws a NoTransactionInProgressException if not.
      */

  static void assure(String actionName) {
    // This checks the thread-independent static state of the base Transaction class, not this
    // instance.
    if (!com.zenvenix.imp.Transaction.inTransaction())
      throw new NoTransactionInProgressException("Attempt to "+actionName+" without a transaction in progress.");
  }

  /* Checks whether a transaction is in progress and that the
   * transaction is an update transaction, and throws the appropriate
   * exception if not.
   */
  static void assureUpdate(String actionName) {
    assure(actionName);
    int transactionType = com.zenvenix.Transaction.current().getType();
    // Only types UPDATE and UPDATE_NON_BLOCKING count as update transactions; any other type throws
    // UpdateReadOnlyException.
    if (transactionType!=ObjectStore.UPDATE &&
   transactionType!=ObjectStore.UPDATE_NON_BLOCKING)
      throw new UpdateReadOnlyException("Attempt to "+actionName+" without an update transaction in progress.");
  }

}
