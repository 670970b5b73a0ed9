package com.zenvenix;

/**
 * This exception is thrown by operations that attempt to use
 * a segment that doesn't exist.
 */
public final class SegmentNotFoundException
extends SegmentException {

  /**
   * Creates a SegmentNotFoundException.
   * @param db The database in which the segment should have been located.
   * @param seg_id The segment number that was not found.
   */
public SegmentNotFoundException(Database db, int seg_id) {
  // The message reads the database path, so db must not be null.
  super(
    "Segment "
    + seg_id
    + " was not found in the database \""
    + db.getPath()
    + "\".");
}

/**
 * Creates a SegmentNotFoundException.
 * @param msg The detail message.
 */
public SegmentNotFoundException(String msg) {
  super(msg);
}

};
