package com.zenvenix;

/**
 * This class is a subclass of {@link com.zenvenix.odmg.TransactionInProgressException}. It is the thrown 
 * when a transaction is in progress and an operation that cannot be performed while a transaction is in 
 * progress is attempted.
 */

public final class TransactionInProgressException extends com.zenvenix.odmg.TransactionInProgressException {

/**
 * Create a TransactionInProgressException.
 * @param tx The transaction that is in progress.
 */
public TransactionInProgressException(Transaction tx) {
    // The tx argument is ignored, so the message is always the same.
    super("There is a transaction in progress.");
}

/**
 * Create a TransactionInProgressException.
 * @param msg The detail message.
 */
public TransactionInProgressException(String msg) {
    super(msg);
}

}
