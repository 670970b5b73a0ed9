package com.zenvenix.odmg;

import com.zenvenix.TransactionException;

/**
 *  A transaction was aborted.
 *
 * @see com.zenvenix.TransactionException
 */
public class TransactionAbortedException extends TransactionException
{
        /**
         * Constructor which takes the transaction as an argument and aborts it.
         */
        public TransactionAbortedException(com.zenvenix.Transaction trans)
        {
                // Building this exception aborts the transaction passed in as a side effect, so
                // trans must not be null.
                super("The current transaction was aborted.");
                trans.abort();
        }

        /**
         * Constructor specifying a message.
         * @param message error message to explain this exception
         */
        public TransactionAbortedException(String message)
        {
                // Only this message constructor leaves the transaction untouched.
                super(message);
        }
}
