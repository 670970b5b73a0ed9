package com.zenvenix;

import com.zenvenix.odmg.TransactionNotInProgressException;

/**
 *
 * Signals that there is no transaction associated with the current thread,
 * and that a transaction is required.
 *
 * @see Transaction
 */
public final class NoTransactionInProgressException extends TransactionNotInProgressException
{
   /**
    * Default message, used when no transaction object is given at all.
    */
   private static final String msg = "There is no transaction associated with this thread.";
   /**
    * A non-null t means a transaction exists but is closed; a null t falls back to the default
    * message.
    */
   public NoTransactionInProgressException(Transaction t)
   {
      super(t != null ?
              ("The transaction has been closed.") : msg);
   }

   /**
    * Same message as a null transaction.
    */
   public NoTransactionInProgressException()
   {
      super(msg);
   }

   /**
    * Uses the caller's own message.
    */
   public NoTransactionInProgressException(String s)
   {
      super(s);
   }
}
