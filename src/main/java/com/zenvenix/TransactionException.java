package com.zenvenix;

/**
 * This class is the superclass of all transaction related exceptions.
 */

public abstract class TransactionException extends com.zenvenix.odmg.ODMGRuntimeException {

/**
 * Creates a TransactionException.
 * @param msg The detail message.
 */
public TransactionException(String msg) {
    super(msg);
}

}
