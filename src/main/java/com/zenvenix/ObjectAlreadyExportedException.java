package com.zenvenix;

/**
 * Signals that an attempt was made to export a persistent object
 * using an exportId which has already been used.
 *
 * @see ObjectStore#export(Object, int)
 */
public final class ObjectAlreadyExportedException extends ObjectException {
    /**
     * Thrown with the caller's message text unchanged.
     */
    public ObjectAlreadyExportedException(String s) {
	// The message text goes unchanged to ObjectException.
	super(s);
    }
}
