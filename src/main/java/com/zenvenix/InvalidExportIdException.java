package com.zenvenix;

/**
 * Signals that an invalid exportId was provided.
 *
 * @see ObjectStore#export(Object, int)
 */
public class InvalidExportIdException extends ObjectException {
    /**
     * ObjectStore.export(Object, int) itself rejects ids of zero or below with a null-argument
     * error, not with this exception.
     */
    public InvalidExportIdException(String s) {
	// The message text goes unchanged to ObjectException.
	super(s);
    }
}
