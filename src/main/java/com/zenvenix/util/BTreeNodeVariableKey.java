package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.Field;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectAccess;

import java.util.NoSuchElementException;

public abstract class BTreeNodeVariableKey extends BTreeNode {
    private static final Field[] fields = new Field[]{};
    private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeNodeVariableKey", fields));

    public void clearContents() {
	super.clearContents();
	overflowKeys = null;
    }

    /* ---------------- Instance Variables -------------------- */

    private int[] overflowKeys; // lazy references to overflow key bytes, -1 if none

    /* ---------------- Object Accessors -------------------- */

    protected final int[] getOverflowKeysInternal() { return overflowKeys; }
    protected final void setOverflowKeysInternal(int[] o) { overflowKeys = o; }

    /* ---------------- Helper Operations -------------------- */

    protected static short computeMaxEntries(int keySize, int pageSize) {
	// account for header and array overhead and round down so that
	// min entries is EVEN
	int me = (pageSize - 12
		  ) / (keySize + 4 + 4);
	// The result is returned as a short, so it must not exceed 32767.
	BTree.odiAssert(me <= 32767, "Too many entries");
	return (short)(me / 2 * 2);
    }

    protected void copyEntries(BTreeImpl btree,
			       int firstIndex,
			       BTreeNode dst,
			       int dstIndex,
			       int numIndex) {
	super.copyEntries(btree, firstIndex, dst, dstIndex, numIndex);
	// Overflow references move with their keys so the two arrays stay aligned. dst must also be a
	// BTreeNodeVariableKey.
	System.arraycopy(overflowKeys, firstIndex,
			 ((BTreeNodeVariableKey)dst).overflowKeys, dstIndex,
			 numIndex);
    }

    /** Commpare the given key to the ith key. */
    protected int compareKey(BTreeImpl btree, byte[] key, int i) {
	if (i >= getNumEntries())
	    return super.compareKey(btree, key, i);
	int hasOverflow = overflowKeys[i];
	if (hasOverflow == -1)
	    return super.compareKey(btree, key, i);
	// ok, we are really special.  First try to compare the key as
	// much as we can.  If we are equal, then we have to go to the
	// overflow key.  Else, act like less.  This is to cover even
	// further compound keys, so that, in:
	//   aaaaaa ==> r
	//   aaaaaa/bbb ==> t
	//   aaaaaa/ccc ==> w
	// aaaaaa/b will hit just before aaaaaa/bbb
	int keySize = btree.getKeySize();
	int nk = BTree.keyLength(key);

	// this is a little trickier because if we match up to
	// keySize, and then the given key is LONGER than keySize, we
	// appear equal (since we only compare over keysize).  Fake out
	// BTree.compareKeys into stopping at keySize to FORCE this
	// comparison!
	boolean tooLong = nk > keySize;	// when done, let us know if we are TOO long
	int len = tooLong ? keySize : nk;
	int c = BTree.compareKeys(key, 0, len, getKeysInternal(), i*keySize, keySize);
	if (c != 0)
	    return c;
	// The given key matched the whole fixed slot but has no overflow bytes, so it sorts before the
	// overflowed entry.
	if (!tooLong)
	    return -1;	// we are SHORTER than them

	byte[] overflowKey = (byte[])btree.resolveLazyRef(hasOverflow);
	ObjectStore.fetch(overflowKey);
	// Only the bytes past the fixed slot are compared. With keySize 6 and an 8-byte key, bytes
	// 6..7 are compared with the overflow array.
	return BTree.compareKeys(key, keySize, nk - keySize,
				 overflowKey, 0, overflowKey.length);
    }

    /** Commpare the ith key in this node with the given key from another node. */
    protected int compareKey(BTreeImpl btree, int i, BTreeNode node, int j) {
	int cmp = super.compareKey(btree, i, node, j);
	if (cmp != 0)
	    return cmp;
	int overflowRef1 = overflowKeys[i];
	// The other node must be fetched before its overflow array is read.
	ObjectStore.fetch(node);
	int overflowRef2 = ((BTreeNodeVariableKey)node).getOverflowKeysInternal()[j];
	// Identical references, or both -1, mean equal. An entry without overflow sorts before one
	// with overflow.
	if (overflowRef1 == overflowRef2)
	    return 0;
	if (overflowRef1 == -1)
	    return -1;
	if (overflowRef2 == -1)
	    return 1;
	byte[] overflow1 = (byte[])btree.resolveLazyRef(overflowRef1);
	ObjectStore.fetch(overflow1);
	byte[] overflow2 = (byte[])btree.resolveLazyRef(overflowRef2);
	ObjectStore.fetch(overflow2);
	return BTree.compareKeys(overflow1, 0, overflow1.length, overflow2, 0, overflow2.length);
    }

    private byte toLowerASCII(byte b) {
        // Only 'A'..'Z' are mapped. For a case-insensitive match the pattern must already be
        // lowercase, since only the key bytes are lowered.
        if (b > 'A' - 1 && b < 'Z' + 1)
            return (byte)(b + 'a' - 'A');
        return b;
    }

    private boolean allASCII(int keysInternalIndex, byte[] overflowKey, int keyLen) {
        byte[] buf = getKeysInternal();
        int keySize = keyLen - (overflowKey == null ? 0 : overflowKey.length);
        for (int i = 0; i < keyLen; i++) {
            byte b = i < keySize ? buf[keysInternalIndex + i] : overflowKey[i - keySize];
            if (b < 0)
                return false;
        }
        return true;
    }

    boolean caseInsensitiveUTF8Substring(byte[] keysInternal, int keysInternalIndex, byte[] overflowKey, int keySize, int keyLen, byte[] pattern) {
        byte[] key = new byte[keyLen];
        char[] tmpCbuf = new char[keyLen];
        System.arraycopy(keysInternal, keysInternalIndex, key, 0, Math.min(keySize, keyLen));
        if (overflowKey != null)
            System.arraycopy(overflowKey, 0, key, keySize, overflowKey.length);
        String k = MapKeys.byteArrayToString(key, tmpCbuf);
        char[] patCbuf = new char[pattern.length];
        String pat = ObjectAccess.decodeString(pattern, 0, pattern.length, patCbuf);
        if (k.toLowerCase().indexOf(pat) >= 0)
            return true;
        return false;
    }

    /**
     * Returns the first entry at or after keyIndex whose key contains pattern, or numEntries if
     * none does. An empty pattern matches the first entry scanned.
     */
    int findSubstringMatch(BTreeImpl btree, int keyIndex, byte[] pattern, boolean ignoreCase) {
	int numEntries = getNumEntries();
	byte[] keysInternal = getKeysInternal();
	int keySize = btree.getKeySize();
        int patLen = pattern.length;
        int keysInternalIndex = keyIndex * keySize;
        
        int i = keyIndex;
        for (; i < numEntries; i++, keysInternalIndex += keySize) {
            byte[] overflowKey = null;
            int hasOverflow = overflowKeys[i];
            if (hasOverflow != -1) {
                overflowKey = (byte[]) btree.resolveLazyRef(hasOverflow);
                ObjectStore.fetch(overflowKey);
            }
            // Without overflow, the trailing zero padding of the slot is excluded from the length.
            int keyLen = (overflowKey == null ? keyLength(keysInternal, keysInternalIndex, keySize)
                          : keySize + overflowKey.length);
            if (!ignoreCase || allASCII(keysInternalIndex, overflowKey, keyLen)) {
                nextj:  
                for (int j = 0; j <= keyLen - patLen; j++) {
                    /**
                     * This can probably be sped up by first checking the first byte,
                     * and, if it then matches, maybe making a copy of the key.
                     */
                    for (int k = 0; k < patLen; k++) {
                        // Positions below keySize come from the fixed slot, the rest from the
                        // overflow array.
                        byte b = j + k < keySize ? keysInternal[keysInternalIndex + j + k] 
                        : overflowKey[j + k - keySize];
                        if (b != pattern[k]
                            && (!ignoreCase
                                || toLowerASCII(b) != pattern[k])) {
                            continue nextj;
                        }
                    }
                    // matches, done!
                    return i;
                }
            } else if (caseInsensitiveUTF8Substring(keysInternal, keysInternalIndex, overflowKey, keySize, keyLen, pattern)) {
                return i;
            }
        }
        return i;
    }

    /**
     * Trailing zero bytes count as padding: a 4-byte slot "ab\0\0" gives 2, and an all-zero slot
     * gives 0.
     */
    private static int keyLength(byte[] keysInternal, int keysInternalIndex, int keySize) {
        for (int i = keysInternalIndex + keySize - 1; i >= keysInternalIndex; i--) {
            if (keysInternal[i] != 0)
                return i - keysInternalIndex + 1;
        }
        return 0;
    }

    protected byte[] getKey(BTreeImpl btree, int i, byte[] tmp) {
	// The node must be fetched before overflowKeys is read.
	fetch();
	int hasOverflow = overflowKeys[i];
	if (hasOverflow == -1)
	    return super.getKey(btree, i, tmp);
	BTree.odiAssert(i < getNumEntries(), "Bad index");
	byte[] overflowKey = (byte[])btree.resolveLazyRef(hasOverflow);
	ObjectStore.fetch(overflowKey);
	int keySize = btree.getKeySize();
	// An overflowed key is rebuilt as a new array, the fixed slot followed by the overflow bytes.
	// tmp is not used on this path.
	byte[] key = new byte[keySize + overflowKey.length];
	System.arraycopy(getKeysInternal(), i*keySize, key, 0, keySize);
	System.arraycopy(overflowKey, 0, key, keySize, overflowKey.length);
	return key;
    }

    protected void updateKey(BTreeImpl btree, int to, BTreeNode fromNode) {
	super.updateKey(btree, to, fromNode);
	overflowKeys[to] = ((BTreeNodeVariableKey)fromNode).overflowKeys[0];
    }

    protected void setKey(BTreeImpl btree, int i, byte[] to) {
	dirty();
	int keySize = btree.getKeySize();
	int nk = BTree.keyLength(to);
	// Short keys are stored inline with no overflow. A 20-byte key with keySize 16 keeps 16 bytes
	// inline and puts 4 in a separate array in this node's cluster.
	if (nk <= keySize) { 
	    overflowKeys[i] = -1;
	    super.setKey(btree, i, to);
	} else {
	    // will not fit, need to overflow
	    BTree.copyKey(to, 0, keySize, getKeysInternal(), i*keySize, keySize);
	    byte[] overflowKey = BTree.dupKey(to, keySize, nk - keySize, null);
	    ObjectStore.migrate(overflowKey, Cluster.of(this), false);
	    overflowKeys[i] = btree.getLazyRef(overflowKey);
	    btree.incrKeyOverflows();
	}
    }

    protected short computeMaxEntries(BTreeImpl btree) {
	return computeMaxEntries(btree.getKeySize(), btree.getPageSize());
    }

    protected void remove(BTreeImpl btree, int i) {
	dirty();
	// The reference is read before super.remove shifts the entries.
	int hasOverflow = overflowKeys[i];
	super.remove(btree, i);
	// updateKey can make a non-leaf entry share an overflow array, so only leaf removal destroys
	// it.
	if (getIsLeaf()) {
	    ObjectStore.destroy(btree.resolveLazyRef(hasOverflow));
	}
    }

    protected BTreeNode.KeyByteIterator keyByteIterator(BTreeImpl btree, int i) {
	return new VariableKeyByteIterator(btree, this, i);
    }

    /**
     * Yields all keySize bytes of the fixed slot, padding included, then any overflow bytes.
     */
    static class VariableKeyByteIterator extends BTreeNode.KeyByteIterator {
	VariableKeyByteIterator(BTreeImpl btree, BTreeNode node, int index) 
	{
	    super(btree, node, index);
	    this.btree = btree;
	}

	public boolean hasNext() {
	    if (pos < keySize) return true;
	    int keyPos = pos - keySize;
	    return keyPos < getOverflowLength();
	}
	
	public byte next() {
	    if (pos < keySize)
		return node.getKeysInternal()[startOffset + pos++];
	    int keyPos = pos - keySize;
	    if (keyPos >= getOverflowLength())
		throw new NoSuchElementException();
	    ++pos;
	    return overflowKey[keyPos];
	}

	protected void reset(BTreeNode node, int index) {
	    super.reset(node,index);
	    overflowLength = -1;
	    overflowKey = null;
	}

	/**
	 * The overflow array is resolved on first need and cached until reset. startOffset/keySize
	 * gives the entry index.
	 */
	private int getOverflowLength() {
	    if (overflowLength == -1) {
		int overflowRef = ((BTreeNodeVariableKey)node).getOverflowKeysInternal()[startOffset/keySize];
		if (overflowRef == -1) {
		    overflowLength = 0;
		} else {
		    overflowKey = (byte[])btree.resolveLazyRef(overflowRef);
		    ObjectStore.fetch(overflowKey);
		    overflowLength = overflowKey.length;
		}
	    }
	    return overflowLength;
	}

	private BTreeImpl btree;
	private int overflowLength;
	private byte[] overflowKey;
    }

} // class BTreeNodeVariableKey
