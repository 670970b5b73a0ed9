package com.zenvenix.imp;

import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.StaleIteratorException;

import java.util.NoSuchElementException;

/**
 * This class implements an enumerator that returns the segments that exist
 * in this database.
 */
public class DatabaseSegmentEnumeration extends com.zenvenix.DatabaseSegmentEnumeration {
    private ObjectManager om;
    private Database database;
    private int[] segids; 
    /**
     * Index of the next candidate in segids. On success, seg holds the segment found at that
     * index.
     */
    private int current = 0;
    private Transaction txn;
    private com.zenvenix.Segment seg; // segment segid[current] 

    public DatabaseSegmentEnumeration(ObjectManager om, Database db,
									  int[] segids) {
	    txn = (Transaction) Transaction.current();	// Used only to validate this enumeration
	    this.om = om;
		this.database = db;
		this.segids = segids;
    }
	
    /**
     * Determines if there are more segments to yield.
	 * Segment ids whose segment is not found are skipped.
     * @return true if there are any segments to be yielded
     * @exception StaleIteratorException if the transaction has changed
     *            since this enumerator was obtained.
     */
    public boolean hasMoreElements() {
  	    synchronized(om.checkCurrent()) {  // Must own OM
			if (Transaction.current() != txn)
			    throw new StaleIteratorException("DatabaseSegmentEnumeration");
	    
			while (current < segids.length) {
		    	try {
					// On success the index is not advanced, so repeated hasMoreElements calls
					// fetch the same id again and yield nothing twice.
					seg = database.getSegment(segids[current]);
		    		return true;
				} catch (SegmentNotFoundException e) {
		    		// Ids with no segment are skipped. For example, with segids {1, 5, 7} and
		    		// segment 5 missing, the enumeration yields 1, then 7.
		    		current++;
				}
			}
	
			// Enumeration now exhausted
			return false;
  	    }
    }
	
    public Object nextElement() {
		return nextSegment();
    }

   /**
	* Get the next segment in the enumeration.
	* @return  the next segment.
	* @exception NoSuchElementException if there are no more segments.
	* @exception StaleIteratorException if the transaction has changed 
	*            since this enumerator was obtained.
	*/
    public com.zenvenix.Segment nextSegment() {
		// This call fills seg as a side effect, so it must run before the increment below.
		if (!hasMoreElements())
		    throw new NoSuchElementException("No more segments.");

		// Advancing past the id that seg was read from keeps the next hasMoreElements call from
		// returning it again.
		current++;
		return seg;
    }
}
