package com.zenvenix.imp.pro;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.Utilities;

import java.util.Properties;

/** Freemap allocator */
public class Allocator extends Freemap {

    /** Number of bytes in a chunk */
    public int chunkSize;
    /** Base 2 log of chunk size */
    public int chunkWidth;
    /** Chunk size minus 1 */
    public int chunkMask;

    /** The rover */
    public int rover;
    /** Old rover */
    private int oldRover;

    /** Maximum file size in chunks */
    private int maxFileSizeChunks;

    /** Number of frees */
    private int countFrees = 0;
    /** Number of allocations */
    private int countAllocations = 0;
    /** Number of allocations inside region */
    private int countAllocationsInsideRegion = 0;
    /** Number of allocations outside region */
    private int countAllocationsOutsideRegion = 0;
    /** Number of allocations with growth */
    private int countAllocationsWithGrowth = 0;
    /** Number of large allocations */
    private int countLargeAllocations = 0;
    /** Number of large allocations with growth */
    private int countLargeAllocationsWithGrowth = 0;
    /** Number of bytes allocated */
    private int countBytesAllocated = 0;

    /** Constructor
        @param initialSize initial database size in bytes
        @param chunkSize database chunk size in bytes
        @param perSegment passed through to the freemap
        @param cache optional cache for the freemap
        @exception FatalInternalException
    */
    public Allocator(int initialSize, int chunkSize,
		     boolean perSegment, ObjectTable.CachedFreemap cache) {
	// checkSizes runs before the superclass constructor, so an invalid initial size or chunk size
	// throws before any freemap is built.
	super(checkSizes(initialSize, chunkSize), perSegment, cache);
	this.chunkSize = chunkSize;
	chunkWidth = 0;
	// chunkWidth is log2 of chunkSize, exact because checkSizes admits only powers of two; e.g.
	// 4096 gives width 12 and mask 4095.
	for (int size = chunkSize; size > 1; size >>= 1) {
	    ++chunkWidth;
	}
	chunkMask = (1 << chunkWidth) - 1;
	// Per instance, so each Allocator's own chunk width sets its limit. It keeps
	// any chunk count shifted back to bytes within an int; e.g. width 12 gives 524287 chunks.
	maxFileSizeChunks = Integer.MAX_VALUE >> chunkWidth;
    }

    /** Begin transaction */
    void begin() {
	// Saved so abort can put the rover back to where it was when the transaction began.
	oldRover = rover;
	super.begin();
    }

    /** Abort transaction */
    void abort() {
	rover = oldRover;
	super.abort();
    }

    /** Allocate space for an object
        @param size number of bytes to allocate
        @return byte offset of the allocated space 
        @exception FatalInternalException Internal error in database
    */
    public int alloc(int size) {
	// Passing chunkSize as the alignment has no effect, since alloc(int, int) replaces align with
	// 1.
	return alloc(size, chunkSize);
    }

    /** Allocate space for an object
        @param size number of bytes to allocate
        @param align requested alignment; every allocation currently
               uses an alignment of one
        @return byte offset of the allocated space 
        @exception FatalInternalException Internal error in database
    */
    public int alloc(int size, int align) {
	// Verify size and alignment parameters
	if (size <= 0) {
	    throw new FatalInternalException("Invalid size: " + size);
	}
	// With align 1, alignMask is 0, alignChunks is 1 and alignChunkMask is 0, so the alignment
	// checks and rounding below never change or reject anything.
	align = 1;
	countAllocations++;
	countBytesAllocated += size;
	int alignMask = align - 1;
	if (align < 0 || (align & alignMask) != 0) {
	    throw new FatalInternalException("Invalid alignment: " +
					     chunkSize);
	}
	// Round up to whole chunks; e.g. chunk size 512 (width 9, mask 511) and size 1000 give (1000 +
	// 511) >> 9 = 2 chunks.
	int chunks = (size + chunkMask) >> chunkWidth;
	int alignChunks = (align + chunkMask) >> chunkWidth;
	int alignChunkMask = alignMask >> chunkWidth;

	// Do the allocation search
	// If the freemap is large, we must use segment summaries to
	// search for a free region
	boolean freemapIsLarge = (freemapLength * 8 > (1 << 15));

	int allocChunks;

	// For simplicity and efficiency, large allocations use a
	// separate algorithm
	if (chunks >= (1 << 15)) {
	    // Requests of 32768 chunks or more skip the rover search; a negative result means no place
	    // was found inside the current file.
	    allocChunks = largeAlloc(chunks);
	    if (allocChunks < 0) {
		countLargeAllocationsWithGrowth++;
		// Alloc crosses end of file? Just grow the file
		allocChunks = nChunks;
		// The file is grown for the whole request starting at the old end, so backing up into
		// trailing free chunks below only lowers the end and the region still fits.
		grow(nChunks, chunks);
		// Backup up by trailing free
		int countFreeChunks = countFreeBitsBackwards(allocChunks - 1);
		// Start the region on free chunks just before the old end, so no gap is left behind.
		if (countFreeChunks >= alignChunks) {
		    allocChunks -= countFreeChunks;
		}
	    } else {
		countLargeAllocations++;
	    }
	} else {
	    // Search for a hole beyond the rover which is big enough
	    allocChunks = nextFreeInRegion(rover, chunks, alignChunks);

	    // If failed, and the freemap is large, we have to search the
	    // whole freemap guided by the segment summaries
	    // prior to making the database bigger
	    if (allocChunks < 0) {
		// Without a large freemap there is no database-wide search; a miss beyond the rover goes
		// straight to growth.
		if (freemapIsLarge) {
		    // Search the entire freemap
		    allocChunks = nextFreeInDatabase(chunks, alignChunks);
		}
		// If database must be grown do so
		if (allocChunks < 0) {
		    // Round up to next alignment boundary
		    allocChunks = (nChunks + alignChunkMask)/alignChunks
			* alignChunks;
		    grow(allocChunks, chunks);
		    ++countAllocationsWithGrowth;
		    // Backup up by trailing free
		    int countFreeChunks = countFreeBitsBackwards(allocChunks - 1);
		    if (countFreeChunks >= alignChunks) {
			// Back up into trailing free chunks, rounding the start up to alignment; e.g. 100
			// chunks with the last 3 free gives a start of 97.
			allocChunks = (allocChunks - countFreeChunks + alignChunkMask)
			    /alignChunks*alignChunks;
		    }
		} else {
		    ++countAllocationsOutsideRegion;
		}
	    } else {
		++countAllocationsInsideRegion;
	    }
	}
	// Allocate the selected region in the freemap
        super.allocOrFree(allocChunks, chunks, true);
        // The next search starts just past this region, wrapping to 0 at the end of the file.
        rover = allocChunks + chunks;
        if (rover >= nChunks) {
            rover = 0;
        }
	if ((allocChunks & alignChunkMask) != 0) {
	    throw new FatalInternalException(
	     "improper alignment: " + allocChunks + " " + alignChunks);
	}
	// Convert chunks to bytes
	return allocChunks << chunkWidth;
    }

    /** Allocates a specific range
     * @param offset byte offset in database
     * @param size Size in bytes at offset
     */
    public void allocAt(int offset, int size) {
        // The offset must be chunk aligned; the rover is left unchanged.
        allocOrFree(offset, size, true);
    }

    /** Allocates entire database
     * @param newSize database size in bytes
     */
    public void allocAll(int newSize) {
	if (newSize < 0) {
	    throw new FatalInternalException("Invalid newSize: " + newSize);
	}
	// Size is rounded up to whole chunks and is not passed through goodSize.
	allocOrFreeAll((newSize + chunkMask) >> chunkWidth, true);
	rover = 0;
    }

    /** Free a chunk of previously allocated space
        @param offset byte offset of the freed space
        @param size number of bytes to free at the offset 
        @exception FatalInternalException Internal error in database
    */
    public void free(int offset, int size) {
	++countFrees;
	// Throws if the range reaches past the end of the file.
	allocOrFree(offset, size, false);
	// The rover is kept in chunks
	int chunkOffset = offset >> chunkWidth;
        if (chunkOffset < rover) {
            // Move the rover back so the next search can reuse the space just freed.
            rover = chunkOffset;
        }
    }

    /** Frees entire database
     * @param newSize database size in bytes
     */
    public void freeAll(int newSize) {
	// goodSize never returns less than the current chunk count, so this never shrinks the map.
	allocOrFreeAll(goodSize(0, ((newSize + chunkMask)
				    >> chunkWidth)), false);
	rover = 0;
    }

    /** Returns total number of bytes in database
     * @return Total number of bytes in database
     */
    public int getSize() {
        return nChunks << chunkWidth;
    }

    /** Returns total number of allocated bytes in database
     * @return Total number of allocated bytes in database
     */
    public int getAllocated() {
        return nAllocatedChunks << chunkWidth;
    }

    /** Returns total number of free bytes in database
     * @return Total number of free bytes in database
     */
    public int getFree() {
        return (nChunks - nAllocatedChunks) << chunkWidth;
    }

    /** Allocates and free specific range
     * @param offset offset of space to allocate or free
     * @param size size in bytes allocate or free
     * @param allocate if true allocate otherwise free
     */
    protected void allocOrFree(int offset, int size, boolean allocate) {
        int chunkOffset = offset >> chunkWidth;
	// The offset must be non-negative and a whole number of chunks; e.g. width 9 and offset 1000
	// map back to 512 and throw.
	if (offset < 0 || offset != (chunkOffset << chunkWidth)) {
	    throw new FatalInternalException("Invalid offset: " + offset);
	}
	if (size <= 0) {
	    throw new FatalInternalException("Invalid size: " + size);
	}
	// Local chunkSize shadows the field and holds a count of chunks.
	int chunkSize = (size + chunkMask) >> chunkWidth;
	// Be sure to grow the space
	if (chunkOffset + chunkSize > nChunks) {
	    // Chunks past the end cannot be allocated, so freeing them is an error; allocation grows
	    // the file instead.
	    if (!allocate) {
		throw new FatalInternalException(
			      "Attempt to free already free space.");
	    }
	    grow(chunkOffset, chunkSize);
	}
        super.allocOrFree(chunkOffset, chunkSize, allocate);
    }

    /** Returns true if chunk at given offset is allocated
     * @param offset offset of the freed space
     * @return True if chunk at offset is allocated false otherwise
     */
    public boolean getChunk(int offset) {
        // Any byte offset within a chunk reports that chunk.
        return super.getChunk(offset >> chunkWidth);
    }

    /** Verify sizes prior to super constructor invocation */
    private static int checkSizes(int initialSize, int chunkSize) {
	if (initialSize <= 0) {
	    throw new FatalInternalException("Invalid initial size: " + initialSize);
	}
	// A power of two has exactly one bit set, so x & (x - 1) is zero.
	if (chunkSize <= 0 || ((chunkSize & (chunkSize - 1)) != 0)) {
	    throw new FatalInternalException("Invalid chunk size: " + chunkSize);
	}
	return (initialSize + chunkSize - 1) / chunkSize;
    }

    /** Grow the freemap
     * @param offset offset of the space to allocate
     * @param size number of bytes to allocate
     */
    protected void grow(int offset, int size) {
	// Don't allow more than max size database
	super.grow(goodSize(offset, size));
    }

    /** Return good size to grow given maximum database size
     */
    private int goodSize(int offset, int size) {
	// Don't allow more than max size database
	long total = (long) offset + (long) size;
	// Summed as long so offset + size cannot overflow before the limit check.
	if (total > (long) maxFileSizeChunks) {
	    throw new FatalInternalException("Attempt to grow past the maximum database size of " + (maxFileSizeChunks << chunkWidth));
	}
	int intTotal = (int) total;
	// Database could be too big, limit by max
	// we test for size this way to avoid overflows
	if (intTotal <= nChunks) {
	    // Never shrink.
	    intTotal = nChunks;
	} else {
	    // Grow by at least half again to limit repeated growth; e.g. 1000 chunks and a request
	    // ending at 1010 give 1500.
	    long growthChunks = (long) nChunks + nChunks/2;
	    // Too much growth, limit it to the maximum size
	    if (growthChunks > (long) maxFileSizeChunks) {
		// intTotal already passed the limit check, so capping here cannot fall below the request.
		intTotal = maxFileSizeChunks;
	    } else {
		intTotal = Math.max(intTotal, (int) growthChunks);
	    }
	}
	return intTotal;
    }

    /** Verify that all chunks from offset to offset + size are unallocated.
     * @param offset offset in database
     * @param size size in byte of chunk
     * @return True if all chunks from offset to offset + size are unallocated, otherwise false
     */
    public boolean checkFree(int offset, int size) {
        int chunk = offset >> chunkWidth;
        size = (size + chunkSize - 1) >> chunkWidth;
        while (size-- > 0) {
            if (super.getChunk(chunk++)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Values are reported before the reset, so a reset read still returns the totals counted so
     * far.
     */
    public void getCounters(Properties props, boolean reset) {
	super.getCounters(props, reset);	
	StringBuffer key = new StringBuffer("com.zenvenix.imp.pro.Allocator.count");
	Utilities.putIntegerProperty(props, key,
				     "Allocations", countAllocations);
	Utilities.putIntegerProperty(props, key,
				     "Frees", countFrees);
	Utilities.putIntegerProperty(props, key,
		    "AllocationsInsideRegion", countAllocationsInsideRegion);
	Utilities.putIntegerProperty(props, key,
		    "AllocationsOutsideRegion", countAllocationsOutsideRegion);
	Utilities.putIntegerProperty(props, key,
		    "AllocationsWithGrowth", countAllocationsWithGrowth);
	Utilities.putIntegerProperty(props, key,
		    "LargeAllocations", countLargeAllocations);
	Utilities.putIntegerProperty(props, key,
		    "LargeAllocationsWithGrowth", countLargeAllocationsWithGrowth);
	Utilities.putIntegerProperty(props, key,
		    "BytesAllocated", countBytesAllocated);
	if (reset) {
	    countAllocations = 0;
	    countFrees = 0;
	    countAllocationsInsideRegion = 0;
	    countAllocationsOutsideRegion = 0;
	    countAllocationsWithGrowth = 0;
	    countLargeAllocations = 0;
	    countLargeAllocationsWithGrowth = 0;
	    countBytesAllocated = 0;
	}
    }
}
