package com.zenvenix;

/**
This exception is thrown when the server refuses or closes the client's connection.
*/

public final class ServerRefusedConnectionException extends AbortException {
 public ServerRefusedConnectionException(String msg) {
 	super(msg);
}
}
