package com.zenvenix.odmg;

import com.zenvenix.TransactionException;

/**
 * An attempt was made to do something outside of a transaction.
 *
 * @see com.zenvenix.TransactionException
 */
public class TransactionNotInProgressException extends TransactionException
{
        /**
         * Constructor which takes the transaction as an argument.
         */
        public TransactionNotInProgressException(com.zenvenix.Transaction trans)
        {
                // The transaction argument does not appear in the message, so null is accepted.
                super("There is no transaction in progress.");
        }
        /**
         * Constructor specifying a message.
         * @param message error message to explain this exception
         */
        public TransactionNotInProgressException(String message)
        {
                // The message is passed to TransactionException unchanged.
                super(message);
        }
}
