package com.zenvenix.imp.pro;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.Utilities;

import java.io.IOException;
import java.util.BitSet;
import java.util.Properties;

/**
 * Chunk bitmap of the freemap file: one bit per chunk, set when the chunk is allocated (the
 * first chunk of each byte in the high bit). The bitmap lies in the file at HEADER_SIZE, right
 * after the header; the free-space index, one entry per region, follows it. A region is 32768
 * chunks, that is one 4096-byte page of the bitmap, and its index entry counts its free chunks
 * (a value above REGION_CHUNKS, such as 0xFFFF from a zero-filled file, means unknown). Pages
 * are read from the cache when first used and written back only by flushBuffer, which the
 * header write calls first, so the bitmap on disk changes only together with its header.
 */
public class Freemap {
    static final int HEADER_SIZE = 512;
    static final int REGION_WIDTH = 15;
    static final int REGION_CHUNKS = 1 << REGION_WIDTH;
    /**
     * 32768 >> 3 = 4096 bytes: one bit per chunk of a region.
     */
    static final int PAGE_SIZE = REGION_CHUNKS >> 3;

    /** Number of chunks in the map */
    int nChunks;
    /** Number of allocated chunks */
    int nAllocatedChunks;
    /** Length of the bitmap in bytes */
    int freemapLength;
    /** Number of regions, the length of freespaceIndex */
    int freespaceIndexLength;
    /** Region where nextFreeInDatabase starts searching */
    int regionRover;
    /** Free chunks in each region */
    int[] freespaceIndex;

    /**
     * Null when the map is kept in memory only.
     */
    private ObjectTable.CachedFreemap cache;
    /** Bitmap pages, null until used */
    private byte[][] pages = new byte[0][];
    /**
     * Pages changed since the last flush.
     */
    private BitSet dirtyPages = new BitSet();
    private int savedRegionRover;

    private int countPageReads = 0;
    private int countPageWrites = 0;

    /** Constructor
        @param initialChunks number of chunks, all free
        @param perSegment not used: there is one map per database
        @param cache the freemap file holding the bitmap, or null for a map kept in memory only
    */
    Freemap(int initialChunks, boolean perSegment, ObjectTable.CachedFreemap cache) {
        this.cache = cache;
        // No page is built here: when readHeader then replaces these fields, the pages still
        // come from the file.
        freespaceIndex = new int[0];
        setSize(initialChunks);
        // Each region starts fully free. The last region may be partial: 40000 chunks give regions
        // of 32768 and 7232.
        for (int r = 0; r < freespaceIndexLength; r++) {
            freespaceIndex[r] = regionChunks(r);
        }
    }

    /** Begin transaction */
    void begin() {
        savedRegionRover = regionRover;
    }

    /** Abort transaction. The bits are not undone: the caller rebuilds them from the object
        table. */
    void abort() {
        // Only the rover is restored.
        regionRover = savedRegionRover;
    }

    /** Returns the first chunk of a free run of the given length, or -1 */
    int largeAlloc(int chunks) {
        return findRun(0, nChunks, chunks, 1);
    }

    /** Extends the map to newChunks chunks; the new chunks are free */
    void grow(int newChunks) {
        int oldChunks = nChunks;
        // The map never shrinks; a smaller or equal size returns unchanged.
        if (newChunks <= oldChunks) {
            return;
        }
        // Pages from the one holding the old end are made current before the length changes,
        // so the file is read only below the old length and the bytes after it, which may hold
        // the old index, are written over by the next flush.
        for (int p = oldChunks >> REGION_WIDTH; p <= (newChunks - 1) >> REGION_WIDTH; p++) {
            page(p);
            // The pages are marked dirty so the flush writes the new bytes.
            dirtyPages.set(p);
        }
        int oldRegions = freespaceIndexLength;
        setSize(newChunks);
        // This starts at the old last region, which may have been partial. From 40000 to 70000
        // chunks, region 1 gains 25536 and region 2 gets 4464.
        for (int r = Math.max(0, oldRegions - 1); r < freespaceIndexLength; r++) {
            int added = regionChunks(r) - (r < oldRegions ? regionChunks(r, oldChunks) : 0);
            if (r >= oldRegions) {
                freespaceIndex[r] = added;
            } else if (freespaceIndex[r] <= REGION_CHUNKS) {
                freespaceIndex[r] += added;
            }
        }
    }

    /** Counts the free chunks from chunk downwards */
    int countFreeBitsBackwards(int chunk) {
        int c = chunk;
        while (c >= 0) {
            // Chunks go high bit first, so when c & 7 is 7, c is the last chunk of its byte. A
            // zero byte frees all of c - 7 .. c at once.
            if ((c & 7) == 7 && byteAt(c) == 0) {
                c -= 8;
            } else if (!bit(c)) {
                c--;
            } else {
                break;
            }
        }
        // c never drops below -1, so a free run down to chunk 0 counts chunk + 1. An allocated
        // chunk gives 0.
        return chunk - c;
    }

    /** Returns the first aligned run of free chunks starting in rover's region, or -1 */
    int nextFreeInRegion(int rover, int chunks, int alignChunks) {
        // The search ends at the end of the rover's region or of the map, whichever comes first.
        int end = Math.min(nChunks, ((rover >> REGION_WIDTH) + 1) << REGION_WIDTH);
        return findRun(rover, end, chunks, alignChunks);
    }

    /** Searches every region with enough free chunks, from regionRover on; -1 if none */
    int nextFreeInDatabase(int chunks, int alignChunks) {
        for (int i = 0; i < freespaceIndexLength; i++) {
            // The search wraps around, from regionRover through every region once.
            int r = (regionRover + i) % freespaceIndexLength;
            // An unknown count, above REGION_CHUNKS, always passes, so that region is searched.
            if (freespaceIndex[r] >= chunks) {
                int start = r << REGION_WIDTH;
                int c = findRun(start, Math.min(nChunks, start + REGION_CHUNKS), chunks, alignChunks);
                if (c >= 0) {
                    // The next search starts in the region that last succeeded.
                    regionRover = r;
                    return c;
                }
            }
        }
        return -1;
    }

    /** Allocates or frees chunkCount chunks from chunkOffset, which must lie in the map
        @exception FatalInternalException if a chunk is already in the requested state
    */
    protected void allocOrFree(int chunkOffset, int chunkCount, boolean allocate) {
        if (chunkOffset < 0 || chunkCount < 0 || chunkOffset + chunkCount > nChunks) {
            throw new FatalInternalException("Invalid chunk range: " + chunkOffset + " " + chunkCount);
        }
        int end = chunkOffset + chunkCount;
        // Every chunk is checked before any change, so a failing call leaves the bitmap and counts
        // as they were.
        for (int c = chunkOffset; c < end; c++) {
            if (bit(c) == allocate) {
                throw new FatalInternalException(allocate ? "Attempt to allocate already allocated space."
                                                 : "Attempt to free already free space.");
            }
        }
        for (int c = chunkOffset; c < end; c++) {
            byte[] b = page(c >> REGION_WIDTH);
            int i = (c >> 3) & (PAGE_SIZE - 1);
            // XOR flips the bit; the check above ensures the flip goes to the requested state.
            b[i] = (byte) (b[i] ^ (0x80 >>> (c & 7)));
            dirtyPages.set(c >> REGION_WIDTH);
            int r = c >> REGION_WIDTH;
            // An unknown count stays unknown.
            if (freespaceIndex[r] <= REGION_CHUNKS) {
                freespaceIndex[r] += allocate ? -1 : 1;
            }
        }
        nAllocatedChunks += allocate ? chunkCount : -chunkCount;
    }

    /** Resizes the map to the given number of chunks, all allocated or all free */
    void allocOrFreeAll(int chunks, boolean allocate) {
        setSize(chunks);
        // All pages are rebuilt, none read from the file, and all marked dirty.
        pages = new byte[freespaceIndexLength][];
        dirtyPages.clear();
        for (int p = 0; p < freespaceIndexLength; p++) {
            pages[p] = new byte[PAGE_SIZE];
            dirtyPages.set(p);
            if (allocate) {
                // Whole bytes first, then the bits of a last partial byte.
                int n = regionChunks(p);
                java.util.Arrays.fill(pages[p], 0, n >> 3, (byte) 0xFF);
                if ((n & 7) != 0) {
                    // For n = 10, one 0xFF byte is followed by (byte) (0xFF00 >>> 2) = 0xC0, which
                    // marks chunks 8 and 9.
                    pages[p][n >> 3] = (byte) (0xFF00 >>> (n & 7));
                }
            }
            freespaceIndex[p] = allocate ? 0 : regionChunks(p);
        }
        nAllocatedChunks = allocate ? chunks : 0;
    }

    /** Returns true if the chunk is allocated */
    boolean getChunk(int chunk) {
        // Chunks outside the map report free instead of throwing.
        return chunk >= 0 && chunk < nChunks && bit(chunk);
    }

    void getCounters(Properties props, boolean reset) {
        StringBuffer key = new StringBuffer("com.zenvenix.imp.pro.Freemap.count");
        Utilities.putIntegerProperty(props, key, "PageReads", countPageReads);
        Utilities.putIntegerProperty(props, key, "PageWrites", countPageWrites);
        if (reset) {
            countPageReads = 0;
            countPageWrites = 0;
        }
    }

    /** Writes the changed pages of the bitmap to the file, up to freemapLength */
    void flushBuffer() {
        if (cache == null) {
            // Without a file there is nothing to write; only the dirty marks are cleared.
            dirtyPages.clear();
            return;
        }
        try {
            // Every seek and its write are done under the lock of the file object, so other users
            // cannot move the position in between.
            synchronized (cache.getSCRAF()) {
                for (int p = dirtyPages.nextSetBit(0); p >= 0; p = dirtyPages.nextSetBit(p + 1)) {
                    // The last page is written only up to freemapLength, so the index bytes after
                    // the bitmap are not overwritten. Pages past the end give n <= 0 and are
                    // skipped.
                    int n = Math.min(PAGE_SIZE, freemapLength - p * PAGE_SIZE);
                    if (n > 0) {
                        // The long arithmetic keeps large page offsets from overflowing int.
                        cache.seek(HEADER_SIZE + (long) p * PAGE_SIZE);
                        cache.write(pages[p], 0, n);
                        countPageWrites++;
                    }
                }
            }
        } catch (IOException e) {
            throw new FatalInternalException("IOException writing freemap: " + e);
        }
        // Dirty marks are cleared only after every write; after an exception they stay set.
        dirtyPages.clear();
    }

    /** Drops the pages; changes not yet flushed belong to no committed state. */
    void close() {
        // Pages are read again from the file when next used.
        pages = new byte[0][];
        dirtyPages.clear();
    }

    // Sets nChunks and the lengths derived from it, keeping the index entries that remain.
    private void setSize(int chunks) {
        nChunks = chunks;
        // 40000 chunks give 5000 bytes and 2 regions.
        freemapLength = (chunks + 7) >> 3;
        freespaceIndexLength = (chunks + REGION_CHUNKS - 1) >> REGION_WIDTH;
        // The index is replaced only when the region count changes. Kept entries keep their
        // values, and added ones start at 0.
        if (freespaceIndex == null || freespaceIndex.length != freespaceIndexLength) {
            int[] index = new int[freespaceIndexLength];
            if (freespaceIndex != null) {
                System.arraycopy(freespaceIndex, 0, index, 0, Math.min(freespaceIndex.length, index.length));
            }
            freespaceIndex = index;
        }
    }

    private int regionChunks(int r) {
        return regionChunks(r, nChunks);
    }

    // Chunks of region r inside a map of the given size.
    private static int regionChunks(int r, int chunks) {
        // With 40000 chunks, region 1 has 7232 and region 2 has 0.
        return Math.max(0, Math.min(REGION_CHUNKS, chunks - (r << REGION_WIDTH)));
    }

    // The page, read from the file below freemapLength when first used.
    private byte[] page(int p) {
        if (p >= pages.length) {
            // The array at least doubles, so growing page by page does not copy every time.
            byte[][] n = new byte[Math.max(p + 1, pages.length * 2)][];
            System.arraycopy(pages, 0, n, 0, pages.length);
            pages = n;
        }
        byte[] b = pages[p];
        if (b == null) {
            b = pages[p] = new byte[PAGE_SIZE];
            // A page at or past freemapLength is not read and stays zero, that is all free.
            int n = Math.min(PAGE_SIZE, freemapLength - p * PAGE_SIZE);
            if (cache != null && n > 0) {
                try {
                    synchronized (cache.getSCRAF()) {
                        cache.seek(HEADER_SIZE + (long) p * PAGE_SIZE);
                        cache.readFully(b, 0, n);
                    }
                    countPageReads++;
                } catch (java.io.EOFException e) {
                    // a new file: the map is still all free
                } catch (IOException e) {
                    throw new FatalInternalException("IOException reading freemap: " + e);
                }
            }
        }
        return b;
    }

    private int byteAt(int c) {
        // c >> 15 is the page and (c >> 3) & 4095 the byte within it.
        return page(c >> REGION_WIDTH)[(c >> 3) & (PAGE_SIZE - 1)] & 0xFF;
    }

    private boolean bit(int c) {
        // Chunk 0 of a byte is 0x80 and chunk 7 is 0x01.
        return (byteAt(c) & (0x80 >>> (c & 7))) != 0;
    }

    // First chunk in [c, end) whose bit equals set, or end; whole bytes are skipped at once.
    private int nextBit(int c, int end, boolean set) {
        // A byte equal to skip cannot hold a match: 0 when looking for a set bit, 0xFF for a clear
        // one.
        int skip = set ? 0 : 0xFF;
        while (c < end) {
            // Only whole aligned bytes that end inside the range are skipped.
            if ((c & 7) == 0 && c + 8 <= end && byteAt(c) == skip) {
                c += 8;
            } else if (bit(c) == set) {
                return c;
            } else {
                c++;
            }
        }
        return end;
    }

    // First aligned start in [from, end) of chunks free chunks inside the map, or -1.
    private int findRun(int from, int end, int chunks, int align) {
        int c = Math.max(from, 0);
        while (true) {
            // The start is rounded up to the alignment: with align 8, 13 becomes 16.
            c = (c + align - 1) / align * align;
            // The whole run must fit inside the map, not only its start inside the range.
            if (c >= end || c > nChunks - chunks) {
                return -1;
            }
            // This finds the first allocated chunk in the candidate run.
            int used = nextBit(c, c + chunks, true);
            if (used == c + chunks) {
                return c;
            }
            // The search resumes at the first free chunk after the allocated one.
            c = nextBit(used + 1, end, false);
        }
    }
}
