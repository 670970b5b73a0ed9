package com.zenvenix.util;

/**
  <p>This exception is signalled when attempting to create or manipulate
  an index which already exists in the database.
  */
public class DuplicateIndexException extends IndexException
{
    /** Constructs a DuplicateIndexException with the specified
      detail message. */
    public DuplicateIndexException(String message) { super(message); }
}
