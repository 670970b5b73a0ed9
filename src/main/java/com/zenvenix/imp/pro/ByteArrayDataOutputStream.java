package com.zenvenix.imp.pro;

import java.io.DataOutputStream;

/** Output stream that provides direct access to the underlying byte
    array saving us an intermediate copy */
public class ByteArrayDataOutputStream extends DataOutputStream {

    /** Subclass of java.io.ByteArrayOutputStream to provide access to
        the stream buffer */
    static class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
	/** Constructor
	    @param size initial buffer size
	*/
	ByteArrayOutputStream(int size) {
	    super(size);
	}
	/** Return the internal byte array */
	final byte[] getBytes() {
	    // Returns the live buffer, not a copy. Only the first size() bytes are valid, and a later
	    // write that grows the stream replaces the array.
	    return buf;
	}
    }
    
    /* Typed reference to the underlying byte stream */
    private ByteArrayOutputStream byteStream;

    /** Constructor
	@param size initial buffer size
    */
    public ByteArrayDataOutputStream(int size) {
	super(new ByteArrayOutputStream(size));
	// out holds the stream passed to super, so the cast always succeeds.
	byteStream = (ByteArrayOutputStream) out;
    }

    /** Reset the stream so that it can be reused */
    public void reset() {
	byteStream.reset();
	// written is DataOutputStream's byte count; clearing it restarts size() at zero along with the
	// buffer.
	written = 0;
    }

    /** Return the internal byte array buffer */
    public byte[] getBytes() {
	return byteStream.getBytes();
    }
}
