package com.zenvenix.imp;

/**
  <p>A ByteIterator returns sequential bytes.
  */
public abstract class ByteIterator {
    /** Does this iterator have another byte? */
    public abstract boolean hasNext();
    /**
     * Return the next byte.
     * @exception java.util.NoSuchElementException if there is none.
     */
    public abstract byte next();
}
