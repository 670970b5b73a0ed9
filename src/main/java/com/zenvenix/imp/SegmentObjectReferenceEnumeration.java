package com.zenvenix.imp;

import com.zenvenix.util.BitSet;

import java.util.NoSuchElementException;

/**
 * Walks the object references of a segment in batches from the server, optionally only those of a
 * given type and its subclasses. The buffer is set to null once it is used up.
 */
public class SegmentObjectReferenceEnumeration
{
    // Constructor

    public SegmentObjectReferenceEnumeration(Segment segment)
    {
	this(segment, null);
    }

    public SegmentObjectReferenceEnumeration(Segment segment, java.lang.Class ofType)
    {
        // getDatabase() throws if the database is not open, so an enumeration cannot be built on a
        // closed database.
        Database database =(Database) segment.getDatabase();

        this.segment = segment;
        if (ofType != null) {
            this.ofType = ofType;
            this.isUserDefinedType = Utilities.isUserDefinedType(ofType);
            this.AFTs = segment.om.schemaManager.getAFTSubClasses(ofType, database);
            this.schemaClassCount = database.serverGetSchemaClassCount();


            // Sizes are looked up only for types stored with a schema, so they stay null for
            // arrays and String.
            if (ofType.isArray() ||
                ofType == String.class) {
                // We _NEVER_ get sizes for non stored classes
            } else {
                this.sizes = segment.om.schemaManager.getAFTSizes(this.AFTs);
            }

        }
        this.refSize = segment.om.objectAccess.referenceSize;
        this.buffer = new byte[segment.serverGetObjectsBufferSize() * this.refSize];
        // Starts one reference before the buffer so the first advance() lands on position 0, or
        // fetches data when length is still 0.
        this.position = -this.refSize;
	this.hasAdvanced = false;
	// Advancing is purposely not done because classes may not be up to
	// date at construction.

        
    }

    // Enumeration-style access

    public boolean hasMoreElements()
    {
	// The first advance is put off until first use so the subclass set reflects schema changes
	// made after construction.
	if (!hasAdvanced) {
	    advance();
	    hasAdvanced = true;
	}
        return this.buffer != null;
    }

    public ObjectReference nextElement()
    {
        if (!hasMoreElements()) {
            throw new NoSuchElementException("No more objects.");
        }

        // The reference reads from the buffer at the current position. It is passed back to the
        // server as the resume point for the next batch.
        this.last =
	    this.segment.om.objRefFactory.createMutating(this.buffer,
							this.position);
        // WARNING: Advance after creating last, because advance can
        // replace the buffer with a new buffer if it needs to replenish it.
        advance();

        return this.last;
    }

    // Private Behavior

    private void advance()
    {
        // If we are doing a user-defined type, check for new subclasses
        if (this.ofType != null && this.isUserDefinedType) {
            // Once the schema class count has changed, new classes may be subclasses of ofType, so
            // the subclass set and sizes are extended before fetching more.
            Database database =(Database) this.segment.getDatabase();
            int newvalue = database.serverGetSchemaClassCount();
            if (this.schemaClassCount != newvalue) {
                this.segment.om.schemaManager.extendAFTSubClasses(this.ofType, this.AFTs, database);
                this.schemaClassCount = newvalue;

                if (ofType.isArray() ||
                    ofType == String.class) {
                    // We _NEVER_ get sizes for non stored classes
                } else {
                    this.sizes = this.segment.om.schemaManager.getAFTSizes(this.AFTs);
                }

            }
        }

        this.position += this.refSize;

        // Check to see if we are in the range of the existing data
        if (this.position < this.length) {
            return;
        }

        // We need to get the next tranche of objects.
        int objectsRetrieved;
        if (this.ofType == null) {
	    // last is null on the first call, which starts from the beginning of the segment;
	    // afterwards it marks where the previous batch ended.
	    objectsRetrieved = this.segment.serverGetObjects(this.buffer, this.last);
	} else {
            objectsRetrieved = this.segment.serverGetObjects(this.buffer, this.last,
                                                    this.AFTs, this.sizes,
                                                    this.ofType.isArray());
        }
        // A batch of zero objects is the only signal that the enumeration is finished;
        // hasMoreElements() then returns false.
        if (objectsRetrieved == 0) {
	    // We've reached the end.
	    this.buffer = null;
            return;
        }

        // For example, 3 objects with a 4-byte reference size give length 12, so positions 0, 4
        // and 8 are read before the next fetch.
        this.length = objectsRetrieved * this.refSize;
        this.position = 0;
    }

    // INSTANCE VARIABLES

    private Segment segment;
    private int refSize;
    private byte[] buffer;
    private int position;
    private int length;
    private MutatingObjRef last = null;
    private BitSet AFTs = null;
    private int[] sizes = null;
    private java.lang.Class ofType = null;
    private boolean isUserDefinedType;

    // advance values
    private boolean hasAdvanced;
    private int schemaClassCount;

}
