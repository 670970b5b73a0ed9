package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class implements an iterator that iterates over the objects of all
 * segments of a database, optionally restricted to a type.
 */
public class DatabaseObjectIterator implements Iterator {
	private Database database;
	private Class ofType;
	private com.zenvenix.DatabaseSegmentEnumeration segments;
	private Segment segment;
	private Iterator segmentObjects;
	private Object current;
    /**
     * Constructor for all objects.
     */
    public DatabaseObjectIterator(Database db) {
        this(db, null);
    }
    
    /**
     * Constructor for objects of a type.
     * If the type is null, all objects are returned.
     */
    public DatabaseObjectIterator(Database db, Class cls) {
		database = db;
		ofType = cls;
    }
    
    /**
     * Return true if there is another object.
     */
    public boolean hasNext() {
		// The segment walk starts on the first hasNext or next call, not in the constructor, so
		// building the iterator does not touch the database.
		if (segments == null)
			advance();
		return current != null;
    }
    
    /**
     * Returns the next object in the iterator.
     */
    public Object next() {
		if (hasNext())
		{
			Object c = current;
			// Advancing before returning keeps current one object ahead. A null current is what
			// marks the iterator as exhausted.
			advance();
			return c;
		}
	
		throw new NoSuchElementException("No more elements in the iterator");
    }

    /**
     * <b>Remove is not supported</b>
     */
    public void remove() {
		throw new UnsupportedOperationException("Iterator.remove() on a DatabaseObjectIterator is not supported");
    }
    
	/**
	 * Moves current to the next object, crossing into later segments as needed.
	 */
	private void advance() {
		if (segments == null)
			initialize();
	
		if (!segmentObjects.hasNext()) {
			if (!segments.hasMoreElements()) {
				current = null;
				return;
			}
	
			segment = (Segment)segments.nextElement();
			createObjectIterator();
			if (!segmentObjects.hasNext()) {
				// Each empty segment adds one recursive call, so a run of empty segments adds that
				// many stack frames.
				advance();
				return;
			}
		}
	
		current = segmentObjects.next();
	}

	/**
	 * A database with no segments throws here, so hasNext throws rather than returning false.
	 */
	private void initialize() {
		if (segments == null) {
			segments = database.getSegments();
			if (!segments.hasMoreElements())
				throw new FatalInternalException("No segments in database");
			segment = (Segment)segments.nextElement();
			createObjectIterator();
		}
	}
	
	private void createObjectIterator() {
		// A null type means every object in the segment is returned.
		if (ofType == null)
			segmentObjects = segment.getObjects();
		else
			segmentObjects = segment.getObjects(ofType);
	}
}
