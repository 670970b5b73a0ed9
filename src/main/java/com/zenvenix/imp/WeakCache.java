package com.zenvenix.imp;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

/**
 * A hash cache of HashBuckets chained through one of their two next links. A bucket whose key or
 * element has been collected is dead: lookups and enumerations skip it and a scavenge drops it.
 * Buckets may also sit on one of three state lists (readable, writable, cached), doubly linked
 * through nextInChain/prevInChain around a circular sentinel head.
 *
 */

abstract class
WeakCache
{
    /**
     * hash chains, allocated by the subclass
     */
    HashBucket[] table;

    /**
     * Past this many entries a put scavenges dead buckets and grows the table if that is not
     * enough.
     */
    int reorgThreshold;

    /**
     * The element found by the last findBucket, held so it is not collected before use.
     */
    Object lastFindBucketObject;

    /**
     * Number of dead buckets dropped so far; ExportMap rescans itself when it changes.
     */
    int bucketScavenges;

    /**
     * Buckets in the hash chains, dead ones included until a scavenge drops them.
     */
    private int count;
    private int reorganizations;
    /**
     * bucketScavenges at the last counter reset; the reported value is the difference.
     */
    private int scavengesAtReset;

    /**
     * Set once a bucket has been put on a state list: only then does remove take buckets off
     * them (a WeakKeyCache shares its buckets with a WeakValueCache that owns the lists).
     */
    private boolean listed;

    /**
     * Heads of the state lists: the writable and readable lists put the newest first, the cached
     * list keeps the oldest first.
     */
    private final Link readable = new Link(true), writable = new Link(true),
                       cached = new Link(true);

    /**
     * The arguments are ignored. The subclass must allocate table and set reorgThreshold before
     * any use, since slotIndex divides by table.length.
     */
    WeakCache(ObjectManager mgr, int size) { }

    abstract Object      getKey      (HashBucket chain);
    abstract Object      getElement  (HashBucket chain);
    abstract HashBucket  getNext     (HashBucket chain);
    abstract HashBucket  getOtherNext(HashBucket chain);
    abstract void        setNext     (HashBucket chain, HashBucket n);
    abstract int         getHash     (HashBucket chain);
    abstract int         computeHashCode (Object k);
    abstract boolean     compareKeys     (Object k, Object o);
    abstract HashBucket  findBucket  (Object k);

    /**
     * The sign bit is masked so a negative hash still gives a valid slot.
     */
    final int slotIndex(int hash) { return (hash & 0x7FFFFFFF) % table.length; }

    /**
     * A bucket is live only while both its key and its element are reachable.
     */
    private boolean isLive(HashBucket b) { return getKey(b) != null && getElement(b) != null; }

    /**
     * Adds the bucket, replacing any other bucket with an equal key; putting a bucket that is
     * already present does nothing.
     */
    void put(HashBucket b) {
        // The key is kept in a local so it cannot be collected between hashing and the
        // comparisons.
        Object k = getKey(b);       // held while the bucket is hashed
        int i = slotIndex(getHash(b));
        for ( HashBucket c = table[i], n; c != null; c = n ) {
            // n is read first because remove(c) clears c's link.
            n = getNext(c);
            // Returning here keeps a bucket from being linked or counted twice.
            if ( c == b ) return;
            Object ck = getKey(c);
            // Only live buckets with an equal key are replaced; dead ones are left for reorganize.
            if ( k != null && ck != null && compareKeys(k, ck) ) remove(c);
        }
        setNext(b, table[i]);
        table[i] = b;
        // count includes b here, so the first put past the threshold reorganizes.
        if ( ++count > reorgThreshold ) reorganize();
    }

    /**
     * Unlinks the bucket from its hash chain; in the cache that owns the state lists it also
     * leaves its list and loses its strong hold.
     */
    void remove(HashBucket b) {
        // A live bucket missing from its slot is not in the table, so only a dead one causes a
        // scan of every slot.
        if ( !unlink(b, slotIndex(getHash(b))) && !isLive(b) ) {
            // a collected key no longer hashes to the slot the bucket was put in
            for ( int i = 0; i < table.length && !unlink(b, i); i++ ) ;
        }
        // Without this guard, a key cache sharing buckets would disturb the lists of the cache
        // that owns them.
        if ( listed ) b.makeHollow();
    }

    private boolean unlink(HashBucket b, int i) {
        // p trails c so the predecessor can be relinked around c.
        for ( HashBucket c = table[i], p = null; c != null; p = c, c = getNext(c) ) {
            if ( c == b ) {
                if ( p == null ) table[i] = getNext(c); else setNext(p, getNext(c));
                // The link is cleared so the removed bucket no longer points into the chain.
                setNext(c, null);
                count--;
                return true;
            }
        }
        return false;
    }

    private boolean contains(HashBucket b) {
        for ( HashBucket c = table[slotIndex(getHash(b))]; c != null; c = getNext(c) )
            if ( c == b ) return true;
        return false;
    }

    /**
     * Drops dead buckets, then grows the table if it is still more than half way to the
     * threshold.
     */
    private void reorganize() {
        for ( int i = 0; i < table.length; i++ ) {
            for ( HashBucket c = table[i], p = null, n; c != null; c = n ) {
                n = getNext(c);
                // A live bucket becomes the predecessor. After a dead bucket is unlinked, p stays
                // where it was.
                if ( isLive(c) ) { p = c; continue; }
                if ( p == null ) table[i] = n; else setNext(p, n);
                setNext(c, null);
                // Dead buckets also leave their state list, so the lists hold none that were
                // scavenged.
                if ( listed ) c.unchain();
                count--;
                bucketScavenges++;
            }
        }
        // If scavenging brings count down to half the threshold, the table is kept. With threshold
        // 100, 50 entries keep the size and 51 grow it.
        if ( count <= reorgThreshold/2 ) return;

        HashBucket[] old = table;
        // The size comes from Primes.nextPrime(2n + 1), and the threshold is 3/4 of it; a size of
        // 211 gives 158.
        table = new HashBucket[Primes.nextPrime(2*old.length + 1)];
        reorgThreshold = (int) (0.75F*table.length);
        reorganizations++;
        for ( int i = 0; i < old.length; i++ ) {
            for ( HashBucket c = old[i], n; c != null; c = n ) {
                // n is read before setNext relinks c into the new table.
                n = getNext(c);
                // The slot is recomputed for the new length.
                int j = slotIndex(getHash(c));
                setNext(c, table[j]);
                table[j] = c;
            }
        }
    }

    Object get(Object key) {
        HashBucket b = findBucket(key);
        return b == null ? null : getElement(b);
    }

    /**
     * Puts the bucket of the key first on the writable list; returns it, or null if the key is
     * not in the cache.
     */
    HashBucket makeWritable(Object k) {
        HashBucket b = findBucket(k);
        // listed is set before the bucket joins a list, so later removes also take it off the
        // lists.
        if ( b != null ) { listed = true; b.makeWritable(writable); }
        return b;
    }

    HashBucket makeReadable(Object k) {
        HashBucket b = findBucket(k);
        if ( b != null ) { listed = true; b.makeReadable(readable); }
        return b;
    }

    /**
     * Puts the bucket last on the cached list, so the list runs from oldest to newest.
     */
    void makeCached(HashBucket b) { listed = true; b.makeCached(cached); }

    void makeHollow(HashBucket b) { b.makeHollow(); }

    /**
     * With release, every bucket left on the list is taken off and loses its strong hold;
     * without it (a failed commit, or an abort during commit) the list is kept as it is.
     */
    void resetReadableList(boolean release) { if ( release ) releaseList(readable); }

    void resetWritableList(boolean release) { if ( release ) releaseList(writable); }

    private void releaseList(Link head) {
        // n is read before makeHollow unlinks b. Link nodes are skipped, so an open
        // ChainedBucketEnumeration keeps its marker and place.
        for ( HashBucket b = head.getNextInChain(), n; b != head; b = n ) {
            n = b.getNextInChain();
            if ( !(b instanceof Link) ) b.makeHollow();
        }
    }

    /**
     * The first live bucket of a list, or null.
     */
    private HashBucket first(Link head) {
        // Markers and dead buckets are passed over.
        for ( HashBucket b = head.getNextInChain(); b != head; b = b.getNextInChain() )
            if ( !(b instanceof Link) && isLive(b) ) return b;
        return null;
    }

    /**
     * The most recently dirtied bucket, or null when none is writable.
     */
    HashBucket pickWritableList() { return first(writable); }

    Object oldestCachedObject() {
        HashBucket b = first(cached);
        return b == null ? null : getElement(b);
    }

    ObjectReference oldestCachedObjectReference() {
        HashBucket b = first(cached);
        return b == null ? null : (ObjectReference) getKey(b);
    }

    /**
     * All live elements, from a snapshot of the table taken now.
     */
    WeakCacheEnumeration elements()             { return new WeakCacheEnumeration(snapshot()); }
    WeakCacheEnumeration writableElements()     { return new WeakCacheEnumeration(writable); }
    WeakCacheEnumeration readableElements()     { return new WeakCacheEnumeration(readable); }
    WeakCacheEnumeration oldestCachedElements() { return new WeakCacheEnumeration(cached); }

    ChainedBucketEnumeration oldestCachedElementBuckets() {
        return new ChainedBucketEnumeration();
    }

    /**
     * Every bucket in the table, dead ones included.
     */
    Enumeration buckets() { return snapshot().elements(); }

    private Vector snapshot() {
        // The snapshot is sized by count and includes dead buckets.
        Vector v = new Vector(count);
        for ( int i = 0; i < table.length; i++ )
            for ( HashBucket c = table[i]; c != null; c = getNext(c) )
                v.addElement(c);
        return v;
    }

    void updateCounters(Properties props, boolean reset) {
        StringBuffer prefix = new StringBuffer(getClass().getName()).append('.');
        Utilities.putIntegerProperty(props, prefix, "entries", count);
        Utilities.putIntegerProperty(props, prefix, "tableSize", table.length);
        // "count" is appended only after entries and tableSize, so only the last two properties
        // get it in their prefix.
        prefix.append("count");
        Utilities.putIntegerProperty(props, prefix, "BucketScavenges",
                                     bucketScavenges - scavengesAtReset);
        Utilities.putIntegerProperty(props, prefix, "Reorganizations", reorganizations);
        if ( reset ) {
            // bucketScavenges itself keeps counting, since ExportMap compares it
            scavengesAtReset = bucketScavenges;
            reorganizations = 0;
        }
    }

    /**
     * Enumerates the live elements of a table snapshot or of one state list. On a list the next
     * element is found (and held) before the current one is returned, so the caller may remove
     * the current entry or move it to another list.
     */
    final class WeakCacheEnumeration implements Enumeration {
        /**
         * Null for an enumeration over a state list.
         */
        private final Vector buckets;
        private int pos;
        private HashBucket next, current;
        private Object nextElt;

        WeakCacheEnumeration(Vector buckets) { this.buckets = buckets; }

        /**
         * A list enumeration finds and holds its first element here.
         */
        WeakCacheEnumeration(Link head) { buckets = null; advance(head.getNextInChain()); }

        private void advance(HashBucket b) {
            next = null;
            nextElt = null;
            if ( buckets != null ) {
                // pos keeps the place in the snapshot across calls.
                while ( pos < buckets.size() ) {
                    b = (HashBucket) buckets.elementAt(pos++);
                    Object k = getKey(b), e = getElement(b);
                    // entries removed since the snapshot are passed over
                    if ( k != null && e != null && contains(b) ) {
                        next = b;
                        nextElt = e;
                        return;
                    }
                }
            } else {
                // ends at any list head, in case the next bucket was moved to another list
                for ( ; !(b instanceof Link && ((Link) b).head); b = b.getNextInChain() ) {
                    Object e;
                    if ( !(b instanceof Link) && getKey(b) != null
                            && (e = getElement(b)) != null ) {
                        next = b;
                        nextElt = e;
                        return;
                    }
                }
            }
        }

        public boolean hasMoreElements() {
            // A table enumeration advances only when asked; a list enumeration has already found
            // next.
            if ( next == null && buckets != null ) advance(null);
            return next != null;
        }

        public Object nextElement() {
            if ( !hasMoreElements() ) throw new NoSuchElementException();
            Object e = nextElt;
            // current is kept for currentKey.
            current = next;
            // a table enumeration looks for the next entry only when asked, so it also skips
            // entries removed while the current one was handled
            next = null;
            nextElt = null;
            // A list enumeration moves on now and keeps the next element strongly reachable until
            // it is returned.
            if ( buckets == null ) advance(current.getNextInChain());
            return e;
        }

        /**
         * The key of the element last returned.
         */
        Object currentKey() { return current == null ? null : getKey(current); }
    }

    /**
     * Enumerates the buckets of the cached list from the oldest. A marker kept on the list just
     * after the last bucket returned holds the position, so the list may change between calls;
     * terminate takes the marker off.
     */
    final class ChainedBucketEnumeration implements Enumeration {
        /**
         * A marker, not a head, so list walks and releaseList pass over it.
         */
        private Link mark = new Link(false);

        /**
         * The marker starts right after the cached head, so the first bucket returned is the
         * oldest.
         */
        ChainedBucketEnumeration() { mark.linkAfter(cached); }

        private HashBucket peek() {
            if ( mark == null ) return null;
            HashBucket b = mark.getNextInChain();
            // Other markers are skipped; reaching a head means the end of the list.
            for ( ; b instanceof Link; b = b.getNextInChain() )
                if ( ((Link) b).head ) return null;
            return b;
        }

        public boolean hasMoreElements() { return peek() != null; }

        public Object nextElement() {
            HashBucket b = peek();
            if ( b == null ) throw new NoSuchElementException();
            // Moving the marker past b lets the next call continue after b even if b is removed
            // meanwhile.
            mark.linkAfter(b);
            return b;
        }

        void terminate() {
            // With mark null, peek returns null and the enumeration is empty.
            if ( mark != null ) { mark.unchain(); mark = null; }
        }
    }

    /**
     * A list head or an enumeration marker: it has only the list links and is never in a hash
     * chain.
     */
    private static final class Link implements HashBucket {
        /**
         * True for list heads, which mark where enumerations stop.
         */
        final boolean head;
        /**
         * A new link is a circle of one, so a first unchain changes nothing.
         */
        private HashBucket nextInChain = this, prevInChain = this;

        Link(boolean head) { this.head = head; }

        void linkAfter(HashBucket p) {
            // Unchaining first keeps a marker moved along the list from being on it twice.
            unchain();
            prevInChain = p;
            // p's old successor is read before p is pointed at this link.
            nextInChain = p.getNextInChain();
            p.setNextInChain(this);
            nextInChain.setPrevInChain(this);
        }

        public void unchain() {
            prevInChain.setNextInChain(nextInChain);
            nextInChain.setPrevInChain(prevInChain);
            // The link points at itself again, so a second unchain changes nothing.
            nextInChain = prevInChain = this;
        }

        public HashBucket getNextInChain()              { return nextInChain; }
        public void setNextInChain(HashBucket b)        { nextInChain = b; }
        public HashBucket getPrevInChain()              { return prevInChain; }
        public void setPrevInChain(HashBucket b)        { prevInChain = b; }
        public void makeWritable(HashBucket h)          { linkAfter(h); }
        public void makeReadable(HashBucket h)          { linkAfter(h); }
        /**
         * Linking after the head's predecessor puts the bucket at the tail.
         */
        public void makeCached(HashBucket h)            { linkAfter(h.getPrevInChain()); }
        public void makeHollow()                        { unchain(); }
        public Object getKey()                          { return null; }
        public Object getElement()                      { return null; }
        public HashBucket getNext()                     { return null; }
        public void setNext(HashBucket b)               { }
        public HashBucket getNext2()                    { return null; }
        public void setNext2(HashBucket b)              { }
        public void clearWeakReference()                { }
    }
}
