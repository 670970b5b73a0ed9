package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

/**
 * An object cache indexed by object identity: buckets are found through
 * the identity hash of their element.
 *
 */

public final class
WeakKeyCache extends WeakCache
{

    // Keys and elements aren't always distinct objects, so a reference to
    // the element is held in a local variable while the key is needed,
    // since the key may otherwise disappear.

    public WeakKeyCache(ObjectManager mgr, int size) {
        super(mgr, size);

        // size the table to a prime capacity
        table = new HashBucket[Primes.nextPrime(size)];
        // Grows at 75 percent load; a prime capacity of 101 gives a threshold of 75.
        reorgThreshold = (int) (0.75F*table.length);
    }

    /**
     * Key and element are swapped relative to the bucket because here the cached object itself is
     * the lookup key.
     */
    Object      getKey      (HashBucket chain) { return chain.getElement(); }
    Object      getElement  (HashBucket chain) { return chain.getKey(); }

    /**
     * Uses the second chain link, so a bucket can sit in this cache and in a value cache at once.
     */
    HashBucket  getNext     (HashBucket chain) { return chain.getNext2(); }
    HashBucket  getOtherNext(HashBucket chain) { return chain.getNext(); }
    void        setNext     (HashBucket chain, HashBucket n)
                                { chain.setNext2(n); }

    int         getHash     (HashBucket chain) {
                    // If this bucket's key is null, then I should always
                    // get a value of -1 from this method
                    Object e = chain.getElement();
                    // A collected key yields -1 so the bucket can still be hashed while it waits
                    // for removal.
                    return e == null
                            ? -1 : System.identityHashCode(e);
                }


    int         computeHashCode (Object k) { return System.identityHashCode(k); }
    boolean     compareKeys     (Object k, Object o)    { return k == o; }

    /**
     * Writable and readable moves are not supported for this cache; any call is an internal error.
     */
    HashBucket  makeWritable(Object k) {
        throw new FatalInternalException ( "WeakKeyCache.makeWritable called" );
    }

    HashBucket  makeReadable(Object k) {
        throw new FatalInternalException ( "WeakKeyCache.makeReadable called" );
    }

    HashBucket  findBucket(Object k) {
        lastFindBucketObject = null;
        int hash = System.identityHashCode(k);

        for ( HashBucket b = table[slotIndex(hash)]; b != null; b = b.getNext2() ) {
            Object e = b.getElement();

            // Checking e against null first skips buckets whose element was collected; comparison
            // is by identity.
            if ( e != null && b.getElement() == k ) {
                // Keeps the found object strongly reachable so it is not collected before the
                // caller uses the bucket.
                lastFindBucketObject = e; // lock this object down
                return b;
            }
        }

        return null;
    }

}
