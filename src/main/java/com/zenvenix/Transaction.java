package com.zenvenix;

/**
 * A transaction of the current session. Start one with <code>begin</code> and
 * end it with <code>commit</code> or <code>abort</code>; the retain arguments
 * are the <code>ObjectStore.RETAIN_*</code> constants.
 */
public abstract class Transaction
{
  /**
   * Instances come from begin, implemented in com.zenvenix.imp.Transaction.
   */
  protected Transaction() {}

  /**
   * Begins a transaction of the given type (<code>ObjectStore.UPDATE</code>,
   * <code>READONLY</code>, <code>UPDATE_NON_BLOCKING</code> or
   * <code>READONLY_NON_BLOCKING</code>) in the current session.
   */
  public static Transaction begin(int type)
  {
    // The current session and its state are handled by com.zenvenix.imp.Transaction; this class
    // only exposes them.
    return com.zenvenix.imp.Transaction.begin(type);
  }

  /**
   * The transaction in progress in the current session.
   *
   * @exception NoTransactionInProgressException if there is none.
   */
  public static Transaction current()
  {
    // Throws NoTransactionInProgressException instead of returning null; use inTransaction to test
    // first.
    return com.zenvenix.imp.Transaction.current();
  }

  /**
   * Whether the current session has a transaction in progress.
   */
  public static boolean inTransaction()
  {
    return com.zenvenix.imp.Transaction.inTransaction();
  }

  /** Commits with the session's default commit retain mode. */
  public abstract void commit();

  /** Commits, leaving the objects as <code>retain</code> says. */
  public abstract void commit(int retain);

  /** Aborts with the session's default abort retain mode. */
  public abstract void abort();

  /** Aborts, leaving the objects as <code>retain</code> says. */
  public abstract void abort(int retain);

  /** Commits and goes on in this same transaction. */
  public abstract void checkpoint();

  /** Commits, leaving the objects as <code>retain</code> says, and goes on in this same transaction. */
  public abstract void checkpoint(int retain);

  /** The type this transaction was begun with. */
  public abstract int getType();

  /** Whether this transaction has been aborted. */
  public abstract boolean isAborted();

  /** Whether this transaction is still in progress. */
  public abstract boolean isActive();
}
