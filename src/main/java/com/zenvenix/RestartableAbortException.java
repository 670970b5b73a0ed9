package com.zenvenix;

/**
 * This is the super class for all objectstore exceptions thrown that indicate that rerunning the transaction might succeed.
 * When a RestartableAbortException is caught, the transaction should be aborted and the work in the transaction should be
 * attempted again.
 */

public abstract class RestartableAbortException extends AbortException {

/**
 * Create a RestartableAbortException.
 * @param msg The detail message.
 */
public RestartableAbortException(String msg) {
    super(msg);
}

}
