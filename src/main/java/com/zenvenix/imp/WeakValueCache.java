/*
 * Weak cache that finds buckets with the key's hashCode and equals. It chains each table slot
 * through the buckets' next link, leaving next2 to WeakKeyCache.
 */
package com.zenvenix.imp;

/**
 * An object cache keyed by the hash code and equality of its keys.
 *
 */
final
public class WeakValueCache extends WeakCache
{

    public WeakValueCache ( ObjectManager mgr, int size ) {
        super(mgr, size);

        // size the table to a prime capacity
        table = new HashBucket[Primes.nextPrime(size)];
        // Set to three quarters of the prime table length, truncated toward zero.
        reorgThreshold = (int) (0.75F*table.length);
    }

    Object getKey       (HashBucket chain) { return chain.getKey(); }
    Object getElement   (HashBucket chain) { return chain.getElement(); }

    HashBucket  getNext (HashBucket chain) { return chain.getNext(); }
    HashBucket  getOtherNext(HashBucket chain) { return chain.getNext2(); }
    void        setNext (HashBucket chain, HashBucket n)
                                            { chain.setNext(n); }
    int         getHash (HashBucket chain)
                        { return getKey(chain).hashCode(); }

    int         computeHashCode (Object k) { return k.hashCode(); }
    boolean     compareKeys     (Object k, Object o)    { return k.equals(o); }

    /**
     * Buckets whose element has been collected are passed over even when their key matches. A hit
     * stores the element in lastFindBucketObject, which keeps it strongly reachable after the
     * return.
     */
    HashBucket  findBucket(Object k) {
        lastFindBucketObject = null;
        int hash = k.hashCode();

        for ( HashBucket b = table[slotIndex(hash)]; b != null; b = b.getNext() ) {
            Object e = b.getElement();

            if ( e != null && b.getKey().equals(k) ) {
                lastFindBucketObject = e; // lock this object down
                return b;
            }
        }

        return null;
    }

}
