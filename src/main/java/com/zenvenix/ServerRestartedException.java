package com.zenvenix;

/**
This exception is thrown by any attempts to access a database that occur after the server has restarted. Since it is a RestartableAbortException, retrying the transaction might succeed.
*/

public final class ServerRestartedException extends RestartableAbortException {
 public ServerRestartedException(String msg) {
 	super(msg);
}
}
