package com.zenvenix.util;

/**
  <p>This exception is signalled when attempting to add an entry to an indexed
  set with a key that already exists in the set.
  */
public class DuplicateKeyException extends IllegalArgumentException {
    /** Constructs a DuplicateKeyException
      with the specified detail message. */
    public DuplicateKeyException(String msg) { super(msg); }
}
