package com.zenvenix;

import java.util.Enumeration;

/**
    An enumeration of all the segments in a database.
   *
   */
  public abstract class DatabaseSegmentEnumeration implements Enumeration {

/** 
    FOR INTERNAL USE ONLY.
   */
protected DatabaseSegmentEnumeration() {
    }

/** Tests to see if there are more elements to enumerate. */
    public abstract boolean hasMoreElements();
    
    /** Returns the next element. */
    public abstract Object nextElement();
    
    /** Returns the next segment. */
    public abstract Segment nextSegment();
}
