package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectReference;

import java.io.PrintStream;

/** 
 * A BTree is a balanced tree containing key/value pairs,
 * with the keys stored as byte arrays.
 * It declares the methods common to all BTrees and
 * provides static key utilities for the implementations.
 */
public abstract class BTree implements IPersistent {
    static {
        // Registering at class load makes the dynamic class info available before any BTree is
        // read or created.
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTree"));
    }

    /**
     * For <code>create</code>.  If this flag is set, then
     * all keys in the BTree must be exactly the same length
     * as the key size of the BTree.
     */
    public static final int FIXED_SIZE_KEYS = 0x0001;

    /**
     * For <code>create</code>.  If this flag is set then
     * the BTree will allow duplicate keys to be inserted.
     */
    public static final int DUPLICATE_KEYS = 0x0002;

    /**
     * Create an empty BTree container. 
     *
     * @param placement Controls where the BTree
     *   is stored.
     * @param keySize Sets the max length for keys stored in the BTree.
     * @param flags Controls the BTree behavior.  Bitwise OR together
     *   the appropriate flags:
     *   <ul>
     *   <li> FIXED_SIZE_KEYS - All keys must be exactly key
     *        size bytes long.
     *   <li> DUPLICATE_KEYS - Allow keys to be inserted multiple
     *        times with different values.
     *   </ul>
     * @return the new BTree.
     */
    public static BTree create(Placement placement,
			       int keySize, int flags) {
	// BTreeImpl is the only implementation this factory ever returns; flags are passed through
	// unchanged.
	return new BTreeImpl(placement, keySize, flags);
    }

    /**
     * Get the value for a key in this BTree.
     * @param key a byte array containing the key.
     * @return the value for this key.
     * @exception BTreeEntryNotFoundException The key is not in the BTree.
     */
    public abstract Object get(byte[] key)
	throws BTreeEntryNotFoundException;

    /**
     * Test key membership in this BTree.
     * Returns true if this BTree
     * contains an entry for the specified key.
     * @param key a byte array containing the key.
     * @return true or false.  If the key
     *    exists in this BTree, then return <code>true</code>, otherwise
     *    return <code>false</code>.
     */
    public abstract boolean containsKey(byte[] key);

    /**
     * Check that this BTree contains a particular
     * value for a particular key.
     * @param key a byte array containing the key.
     * @param value an Object which is the value paired with the key.
     * @return boolean.  If the specified key/value pair is in this BTree, then
     *   return true.  Otherwise return false.
     */
    public abstract boolean contains(byte[] key, Object value);

    /**
     * This method replaces the original key/value pair
     * with the new value.  
     * @param key a byte array containing the key.
     * @param newValue the new value to be paired with the specified key.
     * @return the old value for the key or null.
     */
    public abstract Object put(byte[] key, Object newValue);

    /**
     * This method inserts an entry
     * into this BTree, assuming that
     * there is no key that matches the new key in the BTree.
     * @param key a byte array containing the key.
     * @param value the new value to be paired with the new key.
     */
    public abstract void insertKnownNewValue(byte[] key, Object value);

    /**
     * This method inserts an entry
     * into this BTree,
     * but only if there is no key that matches the new key in the BTree.
     * If no matching key already exists then this method
     * returns null and <code>value</code> is inserted into
     * this BTree for <code>key</code>.
     * If a matching key already exists in this BTree,
     * then the existing value is returned and no insertion is performed.
     * @param key a byte array containing the key.
     * @param value the new value to be paired with the new key.
     */
    public abstract Object insertUniqueKey(byte[] key, Object value);

    /** 
     * This method returns the count of entries in this BTree.
     * @return current number of entries.
     */
    abstract public int size();

    /**
     * This method returns an estimate of the count of entries in this BTree.
     * @return the estimated number of entries.
     */
    abstract public int sizeEstimate();

    /**
     * This method returns true if the BTree
     * maintains its size as
     * each insertion and deletion is performed.
     * @return true or false.
     */
    abstract public boolean isSizeMaintained();

    /**
     * This method sets the size-maintained
     * state.
     */
    abstract public void maintainSize(boolean flag);

    /**
     * Remove an entry with the
     * specified key from this
     * BTree.  The value removed is
     * returned.
     * @param key a byte array containing the key.
     */
    public abstract Object remove(byte[] key);

    /**
     * Remove a specified
     * key/value pair from this
     * BTree.
     */
    public abstract void remove(byte[] key, Object value);

    /** 
     * This clears all entries from the BTree, making it
     * empty.
     */
    public abstract void clear();

    /**
     * Returns a new BTreeIterator for this BTree. The
     * new iterator is positioned before its first entry. 
     * @return new BTreeIterator for this BTree.
     */
    public abstract BTreeIterator iterator();

    /**
     * Returns a new BTreeIterator for this BTree. The
     * new iterator is positioned at the specified
     * key.
     * @return new BTreeIterator for this BTree.
     */
    public abstract BTreeIterator iterator(byte[] key);

    /**
     * Returns the key length for this BTree.
     * If the BTree does not have fixed size keys then
     * this number is the maximum key length for 
     * entries in the BTree.
     * @return int.
     */
    public abstract int getKeySize();

    /**
     * Returns true if the BTree only allows
     * keys of fixed size.
     * @return boolean.
     */
    public abstract boolean hasFixedSizeKeys();

    /**
     * This indicates whether peer keys are stored in the BTree.
     * @return boolean.
     */
    abstract public boolean getContainsPeers();

    /**
     * Print information about the BTree to the 
     * specified stream.
     */
    abstract public void printStats(PrintStream out);

    /**
     * Print contents of the BTree to the 
     * specified stream.  
     * You probably only want to do this for debugging.
     */
    abstract public void printContents(PrintStream out);

    /**
     * Check that the BTree structure is consistent.
     * Result is printed to the specified PrintStream.
     * @return boolean Return true if there were no errors.
     */
    abstract public boolean checkValid(PrintStream out);

    // Interface for debugging of concurrent modifications
    int getModifications() {
        // The base class reports no modifications, so iterators that compare this count never see
        // a change unless a subclass overrides it.
        return 0;
    }

    //----- Static utilities for all BTree implementations -----

    /** 
     * Raise an exception if condition is false.
     */
    static void odiAssert(boolean condition,
			  String message) {
	// A false condition means a broken internal rule, so it is raised as a fatal error, not as a
	// recoverable exception.
	if (!condition)
	    throw new FatalInternalException(message);
    }
    
    /**
     * Compare keys using an unsigned byte comparison.
     * The shorter key is treated as if padded with zeros.
     */
    static int compareKeys(byte[] key1, int start1, int len1,
			   byte[] key2, int start2, int len2) {
	// The loop runs to the longer of the two lengths, so the shorter key is read as if zero
	// padded; {1} and {1,0} compare equal.
	int minLen = len1;

	if (len2 > minLen)
	    minLen = len2;

	int x=0;
	while (x<minLen) {
	    byte b1;
	    byte b2;
	    // Bytes past a key's length read as zero, which never indexes past len1 or len2.
	    if (x<len1)
		b1 = key1[start1+x];
	    else
		b1 = 0;
	    if (x<len2)
		b2 = key2[start2+x];
	    else
		b2 = 0;

	    // Bytes are masked to unsigned before subtracting, so 0x80 sorts after 0x7F: 128-127 gives
	    // 1, not a negative result.
	    if (b1 != b2)
		return (b1&0xFF)-(b2&0xFF);

	    x++;
	}

	return 0;
    }

    /** 
     * Copy keyLength bytes into a zero
     * padded destination array.
     * The entire destination
     * array gets overwritten.
     * Copy to front of array.
     * If dest is null or too small, then
     * a new array of keyLength bytes is used.
     * @return byte[] the destination array.
     */
    static byte[] dupKey(byte[] key,
			 int startPos, int keyLength,
			 byte[] dest) {
	// A supplied dest is reused when it is at least keyLength long, keeping its full length; any
	// bytes past keyLength are zeroed by copyKey.
	if (dest == null || keyLength > dest.length) {
	    dest = new byte[keyLength];
	}

	// The whole of dest is passed as the destination length, so stale bytes from an earlier key
	// are cleared.
	copyKey(key, startPos, keyLength,
		dest, 0, dest.length);

	return dest;
    }
    
    /**
     * Copy between zero padded arrays.
     * Copy 'len' bytes into the front of the padded array,
     * then set the rest of the destination up until destLength
     * to zero.
     */
    static void copyKey(byte[] src, int startPos, int len,
			byte[] dest, int destStartPos,
			int destLength) {
	// A source longer than the destination area is a fatal internal error, not a truncation.
	odiAssert(len <= destLength,
		  "Source too long");

	System.arraycopy(src, startPos, 
			 dest, destStartPos, len);

	// Pad it out with zeros at the end to flush any pre-existing
	// contents of dest
	int x=len;

	// Zeroing the tail makes the padded key compare equal to the unpadded one under compareKeys.
	if (x<destLength) {
	    while (x<destLength) {
		dest[destStartPos+x] = 0;
		x++;
	    }
	}
    }

    /** 
     * Return the length of a
     * key, not counting trailing
     * zeros.
     */
    static int keyLength(byte[] key) {
	// Trailing zeros are treated as padding: {5,0,0} gives 1, and an all-zero or empty key gives
	// 0.
	int i=key.length-1;

	// Search down from highest element until
	// you find a non-zero byte.  Return
	// that position+1
	while (i>=0) {
	    if (key[i] != 0)
		return i+1;
	    i--;
	}

	return 0;
    }
    
    // The following methods are here because the BTree
    // uses them for its own internal management.
    // Good programmers should not use.
    public abstract void ODIsetState(byte b);
    public abstract byte ODIgetState();
    public abstract void ODIsetRef(ObjectReference ref);
    public abstract ObjectReference ODIgetRef();
    public abstract void flushContents(GenericObject out);
    public abstract void clearContents();
    public abstract void initializeContents(GenericObject in);
}
