package com.zenvenix.util;

/**
  <p>A CharIterator returns sequential characters.
  */
public abstract class CharIterator {

    /** Does this iterator have another character? */
    public abstract boolean hasNext();

    /** Return the next character. */
    public abstract char next();

    /** Return true if the next character is a null character. */
    public abstract boolean isNull();
}
