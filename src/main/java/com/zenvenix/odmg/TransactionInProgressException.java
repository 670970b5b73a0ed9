package com.zenvenix.odmg;

import com.zenvenix.TransactionException;

/**
 * A transaction was already in progress.
 *
 * @see com.zenvenix.TransactionException
 */
public class TransactionInProgressException extends TransactionException
{
        /**
         * Constructor which takes the transaction as an argument.
         */
        public TransactionInProgressException(com.zenvenix.Transaction trans)
        {
                // The transaction argument does not appear in the message.
                super("There is a transaction in progress.");
        }

        /**
         * Constructor specifying a message.
         * @param message error message to explain this exception
         */
        public TransactionInProgressException(String message)
        {
                // The message is passed to TransactionException unchanged.
                super(message);
        }
}
