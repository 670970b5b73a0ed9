package com.zenvenix;

/**
 * This class is a subclass of ObjectException.  It is thrown
 * when the unexported objects in a segment have been made stale.
 */

public class UnexportedObjectsBecameStaleException extends ObjectException {
    private Segment segment;

    /**
     * Creates a UnexportedObjectsBecameStaleException.
     * @param s The Segment where objects have been made stale.
     * @param reason The reason why the objects were made stale.
     */
public UnexportedObjectsBecameStaleException(Segment s, String reason) {
    // The message reads the segment's database path and ID, so s must not be null.
    super("The unexported objects in database \"" + s.getDatabase().getPath()  + "\", segment "
	  + s.getSegmentId()
	  + " have been made stale because "
	  + reason
	  + ".");
    segment = s;
}

/**
 * Returns the segment object corresponding to the database's segment in which the objects being made stale are located.
 * The Segment.getDatabase().getPath() method can be used to obtain the database path.
 * Segment.getSegmentId() can be used to obtain the segment id.
 */
public Segment getSegment() {
    return segment;
}


}
