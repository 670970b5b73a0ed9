package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.Segment;
import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.PrintStream;
import java.util.NoSuchElementException;

/**
 * BTreeNode is the abstract superclass of all types of nodes that go into a B+ tree.
 * 
 * Nodes are internally backed by byte arrays and converted to/from
 * their supported key type as needed in the get/set methods.
 * Derived classes must factor any differences in storage of their
 * implementation sub-types into the abstract node operations.
 * The following classes are candidates for actual use:
 *	BTreeNode4ByteKey
 *	BTreeNode8ByteKey
 *	BTreeNode28ByteVariableKey
 *	BTreeNode4ByteKeyFullReferences
 *	BTreeNode8ByteKeyFullReferences
 *	BTreeNode28ByteVariableKeyFullReferences
 * Only 4 byte and 8 byte fixed size keys are stored directly.  All
 * other keys go into instances of either BTreeNode28ByteVariableKey or
 * BTreeNode28ByteVariableKeyFullReferences depending on whether full
 * lazy references are supported by the session.
 */
public abstract class BTreeNode implements IPersistent {

    static final int HEADER_SIZE = 12;		// header size minus key length

    // Search modes for find():
    static final int FIND_LESS_THAN_EQUAL = 1;
    static final int FIND_EQUAL = 2;
    static final int FIND_GREATER_THAN_EQUAL = 3;
    static final int FIND_GREATER_THAN = 4;

    // Lazy references to the neighbouring leaves; -1 marks an unset link.
    private int nextLeaf = -1;
    private int prevLeaf = -1;

    // Number of entries held in this node, both leaves and branches:
    private short numEntries = 0;

    private static final int IS_LEAF = 0x0001;
    private static final int CHILDREN_ARE_LEAVES = 0x0002;
    private short flags;
    /**
     * Slot i occupies bytes i * keySize up to (i + 1) * keySize; with 8-byte keys, slot 3 is bytes
     * 24 to 31.
     */
    private byte[] keys;	// keys stored back to back in a byte array

    private transient ObjectReference ref;

    public transient byte objectState;

    // Persistent fields described to the database:
    private static final Field[] fields = {
	Field.createLocalLazyReference("nextLeaf"),
	Field.createLocalLazyReference("prevLeaf"),
	Field.createShort("numEntries"),
	Field.createShort("flags")

	// byte[] keys intentionally not described
    };

    // Registered dynamic class info for this class.
    private static final ClassInfo classInfo =
	ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeNode", fields));

    // new methods introduced for IPersistent
    public void initializeContents(GenericObject go) {
	// Field indices 1 to 4 must stay in step with flushContents and with the order of the fields
	// array.
	nextLeaf = go.getIntField(1, classInfo);
	prevLeaf = go.getIntField(2, classInfo);
	numEntries = go.getShortField(3, classInfo);
	flags = go.getShortField(4, classInfo);
    }

    public void flushContents(GenericObject go) {
	go.setIntField(1, nextLeaf, classInfo);
	go.setIntField(2, prevLeaf, classInfo);
	go.setShortField(3, numEntries, classInfo);
	go.setShortField(4, flags, classInfo);
    }

    public void clearContents() {
	nextLeaf = 0;
	prevLeaf = 0;
	numEntries = 0;
	flags = 0;
	keys = null;
    }

    // com.zenvenix.util Internal support
    public final ObjectReference ODIgetRef() { return ref; }
    public final void ODIsetRef(ObjectReference or) { ref = or; }

    public final byte ODIgetState() { return objectState; }

    public final void ODIsetState(byte newState) { objectState = newState; }

    protected final void fetch() {
		// A negative objectState triggers a fetch before any field is read; every accessor calls
		// this first.
		if (objectState < 0) {
			ObjectManager.fetch(this);
		}
    }

    protected final void dirty() {
	    // ObjectManager.dirty is only called when bit 0x2 of objectState is set.
	    if ((objectState & 2) != 0) {
		    ObjectManager.dirty(this);
		}
    }

    /**
     * Method that allocates a new node of the appropriate type
     */
    protected abstract BTreeNode newNode(BTreeImpl btree, boolean bLeaf, boolean bChildrenAreLeaves);

    /**
     * Method that returns the runtime class name of the node
     * which should correspond with the node returned by newNode()
     * and should be kept in synch with newNode.
     * Possible mismatches where two Node types have identical
     * serialized forms (but differ in runtime type) may not
     * be caught here.
     */
    protected abstract String newNodeClassName(BTreeImpl btree, boolean bLeaf);


    /**
     * Method returns true if the node is the same class as would be
     * allocated by newNode().
     */
    protected abstract boolean isCompatible(BTreeImpl btree, boolean bLeaf);

    /**
     * Method used to initialize node after construction by either allocateTopNode()
     * (if initializing top) or by the most sub-classed class's implementation
     * if allocated via newNode
     */
    protected BTreeNode init(BTreeImpl btree, boolean bLeaf, boolean bChildrenAreLeaves) {
	flags = 0;
	if (bLeaf) {
	    flags |= IS_LEAF;
	}

	// The flag is only set when full lazy references are used; otherwise it stays clear and
	// getChildNode passes false.
	if (bChildrenAreLeaves && btree.usesFullLazyReferences()) {
	    flags |= CHILDREN_ARE_LEAVES;
	}

	return this;
    }

    /**
     * Method to copy entries from one node to another.  This should
     * generally call copyValues() after copying keys (possibly involving
     * key conversion for fixed sized keys).
     */
    protected void copyEntries(BTreeImpl btree,
			       int startIndex,
			       BTreeNode dst, int dstIndex,
			       int nCount) {
	fetch();
	// dst may be another node, so it is dirtied through ObjectStore rather than through its own
	// dirty().
	ObjectStore.dirty(dst);

	BTree.odiAssert(startIndex + nCount <= numEntries, "Bad index");

	int keySize = btree.getKeySizeInternal();
	// System.arraycopy copies overlapping ranges as if through a temporary buffer, so insert and
	// remove can shift entries within one node's own array.
	System.arraycopy(keys, startIndex * keySize,
			 dst.keys, dstIndex * keySize,
			 nCount * keySize);

	copyValues(btree, startIndex, dst, dstIndex, nCount);
    }

    /**
     * Copy values is overridden to copy the values
     */
    protected abstract void copyValues(BTreeImpl btree,
				       int startIndex, BTreeNode dst, int dstIndex, int nCount);

    /**
     * Override to null the values in an empty range
     */
    protected abstract void nullValues(BTreeImpl btree,
				       int index, int nCount);

    /**
     * Compares a byte array to a key at the specified offset in this node
     */
    protected int compareKey(BTreeImpl btree, byte[] keyBytes, int keyNum) {
	fetch();
	int nEntries = numEntries;

	if (keyNum < nEntries) {
	    int keySize = btree.getKeySizeInternal();

	    // The probe key is compared over its own length against the full keySize slot.
	    return BTree.compareKeys(keyBytes, 0, keyBytes.length,
				     keys, keyNum * keySize, keySize);

	} else if (keyNum == nEntries) {
	    // The slot just past the last entry compares as greater instead of failing; any higher
	    // index is fatal.
	    return 1; // past the end of branch node keys

	} else {
	    throw new FatalInternalException("Bad index");
	}
    }


    /**
     * Compares two keys in the this node and another (and possibly the same) node.
     */
    protected int compareKey(BTreeImpl btree,
			     int ourKeyNum,
			     BTreeNode otherNode, int otherKeyNum) {
	fetch();
	if (ourKeyNum < numEntries && otherKeyNum < otherNode.getNumEntries()) {
	    int keySize = btree.getKeySizeInternal();
	    ObjectStore.fetch(otherNode);

	    return BTree.compareKeys(keys, ourKeyNum * keySize, keySize,
				     otherNode.getKeysInternal(), otherKeyNum * keySize, keySize);
	} else {
	    throw new FatalInternalException("Bad index");
	}
    }

    int findSubstringMatch(BTreeImpl btree,
			   int index,
			   byte[] substring,
			   boolean ignoreCase) {
	// This version throws: substring matching is not available on fixed sized keys.
	throw new FatalInternalException("findSubstringMatch called on BTree with fixed sized keys");
    }

    /**
     * Compare an entry's value to a given target value
     */
    protected abstract boolean compareValue(BTreeImpl btree, int index, ObjectReference targetValue);

    /**
     * Method to fetch a copy of a key in a node
     */
    protected byte[] getKey(BTreeImpl btree, int keyNum, byte[] result) {
	fetch();

	BTree.odiAssert(keyNum < numEntries, "Bad index");

	int keySize = btree.getKeySizeInternal();
	// result may be null, as in checkValid, or a reusable buffer of keySize bytes, as in
	// printContents.
	return BTree.dupKey(keys, keyNum * keySize, keySize, result);
    }

    /**
     * Method to overwrite a key in a node from the first key in the src node
     */
    protected void updateKey(BTreeImpl btree, int keyNum, BTreeNode srcNode) {
	dirty();
	int keySize = btree.getKeySizeInternal();
	// Copies only key 0 of srcNode, the first key of that child.
	System.arraycopy(srcNode.keys, 0, keys, keyNum * keySize, keySize);
    }


    /**
     * Method to set a key in a node.
     */
    protected void setKey(BTreeImpl btree, int keyNum, byte[] key) {
	dirty();

	int keySize = btree.getKeySizeInternal();
	// The source key may be shorter than keySize; only keyLength(key) bytes are taken from it.
	BTree.copyKey(key, 0, BTree.keyLength(key), keys, keyNum * keySize, keySize);
    }

    /**
     * Compute the maximum number of entries in a node
     */
    protected short computeMaxEntries(BTreeImpl btree) {
	return computeMaxEntries(btree.getKeySizeInternal(), btree.getPageSize());
    }

    /**
     * Remove the entry at keyNum, rearranging and deleting child if any
     */
    protected void remove(BTreeImpl btree, int keyNum) {
	dirty();

	// Delete the child if we're a branch node:
	if (!getIsLeaf()) {
	    // Resolve the child before shifting, because the shift overwrites slot keyNum.
	    BTreeNode child = getChildNode(btree, keyNum);

	    // A leaf child is unlinked from the doubly linked leaf chain before it is freed; -1 means
	    // no neighbour on that side.
	    if (child.getIsLeaf()) {
		if (child.getPrevLeafRef() != -1) {
		    BTreeNode oldLeaf = child.getPrevLeaf(btree);

		    oldLeaf.setNextLeafRef(child.getNextLeafRef());
		}

		if (child.getNextLeafRef() != -1) {
		    BTreeNode oldLeaf = child.getNextLeaf(btree);

		    oldLeaf.setPrevLeafRef(child.getPrevLeafRef());
		}
	    }

	    btree.deallocateNode(child);
	}

	// Shift left over the removed slot while numEntries still counts it, which keeps the bound
	// assertion in copyEntries true.
	if (numEntries > keyNum + 1) {
	    copyEntries(btree, keyNum + 1, this, keyNum, numEntries - keyNum - 1);
	}

	// The vacated last slot is cleared; checkValid requires every slot past numEntries to hold a
	// null value.
	clearEntries(btree, numEntries - 1, 1);
	numEntries--;
    }

    /**
     * Return an iterator over the bytes of a key in this node.
     */
    protected KeyByteIterator keyByteIterator(BTreeImpl btree, int keyNum) {
	return new KeyByteIterator(btree, this, keyNum);
    }

    protected final byte[] getKeysInternal() {
	return keys;
    }

    protected final void setKeysInternal(byte[] allKeys) {
	keys = allKeys;
    }

    /**
     * Subclass of ByteIterator used to return BTree keys
     * as required by KeyDesc method signatures.
     */
    static class KeyByteIterator extends ByteIterator {
	protected int keySize;
	protected BTreeNode node;
	protected int startOffset;
	protected int pos;

	protected KeyByteIterator(BTreeImpl btree, BTreeNode node, int keyNum) {
	    super();

	    keySize = btree.getKeySizeInternal();
	    reset(node, keyNum);
	}

	public boolean hasNext() {
	    return pos < keySize;
	}

	public byte next() {
	    if (pos < keySize) {
		return node.getKeysInternal()[startOffset + pos++];
	    } else {
		throw new NoSuchElementException();
	    }
	}

	protected void reset(BTreeNode node, int keyNum) {
	    this.node = node;
	    // With 8-byte keys and keyNum 3 the iterator starts at byte 24 of the node's key array.
	    this.startOffset = keyNum * keySize;
	    this.pos = 0;
	    // The node is fetched here so that next() can read its key array directly; reset also lets
	    // the iterator move to another node.
	    ObjectStore.fetch(node);
	}
    }


    /**
     * Allocate and initialize the top node of a new BTree.
     */
    static void initTopNode(BTreeImpl btree) {
	ObjectManager om = (ObjectManager) Segment.of(btree).getSession();
	BTreeNode node;
	boolean bFixedSizeKeys = btree.getFixedSizeKeys();
	int keySize = btree.getKeySizeInternal();
	boolean bFullLazyReferences = om.supportsFullLazyReferences();

	if (bFixedSizeKeys && keySize == 4) {
	    if (bFullLazyReferences) {
		node = new BTreeNode4ByteKeyFullReferences();
	    } else {
		node = new BTreeNode4ByteKey();
	    }

	} else if (bFixedSizeKeys && keySize == 8) {
	    if (bFullLazyReferences) {
		node = new BTreeNode8ByteKeyFullReferences();
	    } else {
		node = new BTreeNode8ByteKey();
	    }

	} else {
	    // Any other key size, even a fixed one such as 16 bytes, is stored as a 28-byte variable
	    // key node, and the tree is told its keys are not fixed.
	    bFixedSizeKeys = false;
	    keySize = 28;	// internal size of variable length keys
	    if (bFullLazyReferences) {
		node = new BTreeNode28ByteVariableKeyFullReferences();
	    } else {
		node = new BTreeNode28ByteVariableKey();
	    }
	}
	btree.init(node, bFixedSizeKeys, keySize);
    }

    /*************************************************************************
     *
     *
     *
     *  Direct support of BTree operations.
     *
     *
     *
     *************************************************************************/


    /**
     * Find the index of the given key/value combination, or some related key, if not found
     * in this node or its children.  Returns -9999 when no index qualifies.
     *
     * @param keyBytes			The byte array representation of the key
     * @param bMatchValue		true to match on both key and value
     * @param valueRef			The value to match if bMatchValue == true, otherwise ignored
     * @param retVal			Which index to return (equal, less than, etc)
     */
    final int find(BTreeImpl btree,
		   byte[] keyBytes, boolean bMatchValue, ObjectReference valueRef,
		   int retVal) {
	fetch();

	int low = 0;
	// An empty node skips the loop with low at 0, so the fallback code below picks the result.
	int high = numEntries - 1;
	int mid;
	boolean bLeaf;

	/*
	 * Perform a log N search for the child
	 */
	while (low <= high) {
	    mid = (low + high) / 2;

	    int comp = compareKey(btree, keyBytes, mid);
	    if (comp < 0) {
		high = mid - 1;

	    } else if (comp > 0) {
		low = mid + 1;

	    } else {
		/*
		 * If we don't have to match all of the keys
		 * return the match, otherwise we have to dig
		 * down through our duplicates and try to
		 * match a value.
		 */
		if (!bMatchValue) {
		    // A plain key match in FIND_GREATER_THAN mode yields -9999, not an index.
		    return retVal == FIND_GREATER_THAN ? -9999 : mid;
		}

		int foundIndex = -1;

		bLeaf = getIsLeaf();    // cache loop value

		/*
		 * Look for matches at higher indices
		 */
		high = mid;
		for (;;) {
		    /*
		     * Branch node, recurse into subindexes
		     * Leaf node, look for value match
		     */
		    if (!bLeaf) {
			BTreeNode childNode = getChildNode(btree, high);

			if (childNode.find(btree, keyBytes, true, valueRef, FIND_EQUAL) >= 0) {
			    foundIndex = high;
			    break;
			}

		    } else if (compareValue(btree, high, valueRef)) {
			foundIndex = high;
			break;
		    }

		    // Stop at the last entry or at the first key that differs. high is then the last index
		    // of the equal run that was searched.
		    if (high + 1 >= numEntries ||
			compareKey(btree, keyBytes, high + 1) != 0) {
			break;
		    }

		    high++;
		}

		/*
		 * Look for matches at lower indices
		 */
		if (foundIndex < 0) {
		    for (low = mid - 1; low >= 0; low--) {
			int comp1 = compareKey(btree, keyBytes, low);

			/*
			 * Branch nodes are searched through their child first;
			 * the scan stops once the keys no longer match.
			 */
			if (!bLeaf) {
			    BTreeNode childNode = getChildNode(btree, low);

			    if (childNode.find(btree, keyBytes, true, valueRef, FIND_EQUAL) >= 0) {
				foundIndex = low;
				break;
			    }
			}

			if (comp1 != 0) {
			    break;
			}

			if (compareValue(btree, low, valueRef)) {
			    foundIndex = low;
			    break;
			}
		    }
		}

		if (foundIndex >= 0) {
		    return retVal == FIND_GREATER_THAN ? -9999 : foundIndex;
		}

		/*
		 * We didn't find the match, depending on the search
		 * mode we need to return a particular index:
		 */
		switch (retVal) {
		case FIND_LESS_THAN_EQUAL:
		    return low;

		case FIND_EQUAL:
		    return -9999;

		case FIND_GREATER_THAN_EQUAL:
		case FIND_GREATER_THAN:
		    return high;
		}
	    }
	}

	/*
	 * We didn't exactly match, so compare the key against the entry
	 * at low to decide which neighbouring index to return:
	 */
	if (retVal == FIND_EQUAL) {
	    return -9999;
	}

	// After an unmatched search low is the insertion point, with keys at low - 1 and low on either
	// side of the key. With keys 10, 20, 30 and key 25, low is 2: FIND_LESS_THAN_EQUAL returns 1
	// and the greater modes return 2. Key 5 gives -1, and key 35 gives 3, which equals numEntries.
	boolean bKeyBelow = !(low < numEntries && compareKey(btree, keyBytes, low) >= 0);

	if (retVal == FIND_LESS_THAN_EQUAL) {
	    return bKeyBelow ? low - 1 : low;
	}

	return bKeyBelow ? low : low + 1;
    }



    //
    // insert:
    //
    // Adds a new entry to a branch or leaf level at the index.
    // Returns false if the node is already full.
    // For branch nodes, a new leaf child is linked into the leaf chain.
    //
    final boolean insert(BTreeImpl btree, byte[] key, ObjectReference value, int index) {
	fetch();

	// Return false if this is immediately done.
	if (numEntries == btree.getMaxNodeEntries()) {
	    return false;
	}

	BTree.odiAssert(index <= numEntries, "Bad index");

	dirty();

	// Make room for the new entry
	if (index < numEntries) {
	    // Shift right by one. The full check above guarantees that slot numEntries exists.
	    copyEntries(btree, index, this, index + 1, numEntries - index);
	}

	setValue(btree, index, value);

	numEntries++;

	if (getIsLeaf()) {
	    setKey(btree, index, key);

	} else {
	    BTreeNode child = (BTreeNode) btree.om.findObject(value);
	    int childRef = btree.getLazyRef(child);

	    // A branch key is always a copy of key 0 of its child, so the key argument is ignored
	    // here.
	    updateKey(btree, index, child);

	    // Link up the leaf if any - check if we're linking two internal nodes or at the end:
	    if (child.getIsLeaf()) {
		BTree.odiAssert(numEntries > 1 || this == btree.getTop(), "No other leaves");

		// The new child was appended as the last entry, so it is linked after the leaf of entry
		// index - 1. A lone first entry has no neighbour to link.
		if (index == numEntries - 1) {
		    // Insert new leaf child after the previous one
		    if (index != 0) {
			int oldLazyRef = getNonLeafLazyValue(btree, index - 1);
			BTreeNode oldNode = btree.resolveBTreeNodeLazyRef(oldLazyRef, true);

			child.setPrevLeafRef(oldLazyRef);
			// Read oldNode's old next link before it is overwritten with childRef below; reversing
			// these steps would lose the chain.
			child.setNextLeafRef(oldNode.getNextLeafRef());

			if (oldNode.getNextLeafRef() != -1) {
			    oldNode.getNextLeaf(btree).setPrevLeafRef(childRef);
			}

			oldNode.setNextLeafRef(childRef);
		    }

		} else {
		    // Insert new leaf child before the following one
		    int oldChildRef = getNonLeafLazyValue(btree, index + 1);
		    BTreeNode oldChild = btree.resolveBTreeNodeLazyRef(oldChildRef, true);

		    child.setPrevLeafRef(oldChild.getPrevLeafRef());
		    child.setNextLeafRef(oldChildRef);

		    if (oldChild.getPrevLeafRef() != -1) {
			oldChild.getPrevLeaf(btree).setNextLeafRef(childRef);
		    }

		    oldChild.setPrevLeafRef(childRef);
		}
	    }
	}
	return true;
    }

    /**
     * moveEntries
     *
     * Move the entries in this node starting at src offset for len
     * entries to the tgt node starting at tgtOffset ending at tgtOffset + len
     *
     */
    final void moveEntries(BTreeImpl btree,
			   int srcOffset, BTreeNode tgt, int	tgtOffset, int len) {
	fetch();
	ObjectStore.dirty(tgt);

	// Source and target must differ; the shifts and count updates assume separate arrays.
	BTree.odiAssert(this != tgt, "Move to this");

	// Create space for new entries in target
	if (tgt.numEntries > tgtOffset) {
	    tgt.copyEntries(btree, tgtOffset, tgt, tgtOffset + len, tgt.numEntries - tgtOffset);
	}

	// Copy entries out of this to target
	copyEntries(btree, srcOffset, tgt, tgtOffset, len);

	// Collapse split point
	if (srcOffset + len < numEntries) {
	    copyEntries(btree, srcOffset + len, this, srcOffset, numEntries - srcOffset - len);
	}

	clearEntries(btree, numEntries - len, len); // zero out removed range
	numEntries -= len;

	tgt.numEntries += len;
    }



    /*************************************************************************
     *
     *
     *
     *  Leaf level operations
     *
     *
     *
     *************************************************************************/


    /**
     * Compare this leaf entry to the given key and value
     */
    final boolean compareLeafEntry(BTreeImpl btree, byte[] key, boolean bMatchValue, ObjectReference value, int currentIndex) {
	fetch();

	BTree.odiAssert(getIsLeaf(), "Not leaf");
	if (compareKey(btree, key, currentIndex) != 0) {
	    return false;
	}

	return (bMatchValue) ? compareValue(btree, currentIndex, value) : true;
    }

    /*************************************************************************
     *
     *
     *  Value storage strategy and accessors (overridden by leaves)
     *
     *
     *************************************************************************/


    /**
     * Get/setNonLeafLazyValue
     *
     * Get/set the given non-leaf element as a lazy reference value.
     *
     * Leaf nodes use getValue and setValue to directly set
     * the forms stored in the subclasses
     */
    protected abstract int getNonLeafLazyValue(BTreeImpl btree, int keyNum);

    protected abstract void setNonLeafLazyValue(BTreeImpl btree, int keyNum, int value);

    protected abstract Object getValue(BTreeImpl btree, int index);

    protected abstract void setValue(BTreeImpl btree, int index, ObjectReference value);

    //
    // Only branch nodes have children; the get forces resolution.
    //
    public final BTreeNode getChildNode(BTreeImpl btree, int keyNum) {
	fetch();

	// Pass if child is a leaf to avoid fetching the child for this check:
	return btree.resolveBTreeNodeLazyRef(
	    getNonLeafLazyValue(btree, keyNum),
	    getChildrenAreLeaves());
    }

    /************************************************************************
     *
     *
     *  Standard print functions:
     *
     *
     *
     *************************************************************************/

    /**
     * Print the contents of the node.
     */
    final void printContents(BTreeImpl btree, PrintStream ps, int level) {
	boolean bLeaf;
	int i, j;
	String ref;

	fetch();

	byte[] keyBuf = new byte[btree.getKeySizeInternal()];

	bLeaf = getIsLeaf();


	if (bLeaf) {
	    // Each level of depth adds two spaces of indentation.
	    for (j = 0; j < level; j++) {
		ps.print("  ");
	    }

	    ref = (prevLeaf == -1) ? "null" : String.valueOf(prevLeaf);
	    ps.println("Prev: (" + ref + ")");
	}

	for (i = 0; i < numEntries; i++) {
	    for (j = 0; j < level; j++) {
		ps.print("  ");
	    }

	    ps.print(i + ": " + keyToString(getKey(btree, i, keyBuf)));

	    if (bLeaf) {
		ps.println(" => " + getValue(btree, i));
	    } else {
		int ref1 = getNonLeafLazyValue(btree, i);
		ps.println(" => (" + ref1 + ")");

		BTreeNode child = btree.resolveBTreeNodeLazyRef(ref1, getChildrenAreLeaves());
		child.printContents(btree, ps, level + 1);
	    }
	}

	if (bLeaf) {
	    for (j = 0; j < level; j++) {
		ps.print("  ");
	    }

	    ref = (nextLeaf == -1) ? "null" : String.valueOf(nextLeaf);
	    ps.println("Next: (" + ref + ")");
	}
    }

    final boolean checkValid(BTreeImpl btree, PrintStream ps, BTreeCheckValidInfo validInfo) {
	fetch();

	// Top-level call:
	if (validInfo == null) {
	    validInfo = new BTreeCheckValidInfo(ps);
	    validInfo.prevLeaf = btree.getTop();
	}

	// Check number of entries in node.
	int maxEntries = btree.getMaxNodeEntries();
	// The top node is exempt from the minimum fill.
	int minEntries = (this == btree.getTop()) ? 0 : (maxEntries / 2);

	if (numEntries < minEntries ||
	    numEntries > maxEntries) {
	    validInfo.assertFailure("Node has " + numEntries + " entries");
	}

	// if this is only node big enough to hold everything, verify that we are a leaf:
	if (this == btree.getTop() &&
	    btree.size() < btree.getMaxNodeEntries()) {
	    validInfo.odiAssert(getIsLeaf(), "Single node is not leaf");
	}

	// The runtime class should match the one newNode() would allocate
	if (!getClass().getName().equals(newNodeClassName(btree, getIsLeaf()))) {
	    validInfo.assertFailure("Node class is " + getClass().getName() +
				    " but should be " +
				    newNodeClassName(btree, getIsLeaf()));
	}

	// Assert nexLeaf/prevLeaf values are correct and set prevLeaf:
	if (!getIsLeaf()) {
	    validInfo.odiAssert(nextLeaf == -1, "Non-null nextLeaf field in branch");
	    validInfo.odiAssert(prevLeaf == -1, "Non-null prevLeaf field in branch");

	} else {
	    // nItems is still 0 at the first leaf, so there is no previous leaf to check against yet.
	    validInfo.odiAssert(validInfo.nItems == 0 ||
				validInfo.prevLeaf.getNextLeaf(btree) == this, "Incorrect next leaf link");
	    validInfo.odiAssert(validInfo.nItems == 0 ||
				validInfo.prevLeaf == getPrevLeaf(btree), "Incorrect last leaf link");
	    validInfo.prevLeaf = this;
	}


	boolean childrenAreLeaves = getChildrenAreLeaves();
	// Overflow keys are only checked on branches with variable keys; this cast needs a
	// BTreeNodeVariableKey there.
	int[] ourOverflowKeys = (btree.getFixedSizeKeys() || getIsLeaf()) ?
					null : ((BTreeNodeVariableKey) this).getOverflowKeysInternal();

	// Check the keys and values for correct ordering
	for (int i = 0; i < numEntries; i++) {
	    // lastKey carries over from the previous node, so ordering is checked across node
	    // boundaries and each child's first key is compared with its parent key.
	    int comparison = compareKey(btree, validInfo.lastKey, i);

	    if (comparison > 0) {
		validInfo.assertFailure("Key " + keyToString(validInfo.lastKey) +
					" appears before key " + keyToString(getKey(btree, i, null)));

	    } else if (comparison < 0) {
		// Note that we only match the first key in an index block to
		// the key in its parent node
		if (validInfo.checkValue && (i == 0)) {
		    validInfo.assertFailure("Parent key " + keyToString(validInfo.lastKey) +
					    " does not match first child key " + keyToString(getKey(btree, i, null)));
		}

	    } else if (comparison == 0) {
		if (!btree.getDuplicateKeys()) {
		    if (i != 0) {
			validInfo.assertFailure("Key " + keyToString(validInfo.lastKey) + " is duplicated");
		    }
		} else {
		    // Check for dup on leaf here (value in valueSet, and
		    // not the special case of comparing to first value in parent)
		    if (getIsLeaf() && validInfo.checkValue &&
			validInfo.lastKeyValues.contains(getValue(btree, i))) {
			validInfo.assertFailure("Duplicate entry for key " + keyToString(getKey(btree, i, null)) +
						", value " + getValue(btree, i));
		    }
		}
	    }

	    validInfo.lastKey = getKey(btree, i, null);

	    // A new key starts a new set of values
	    if (comparison != 0) {
		// A new key restarts the set used to detect duplicate key and value pairs.
		validInfo.lastKeyValues.clear();
	    }

	    // Verify linking of the child nodes (leaves) and entries
	    if (getIsLeaf()) {
		validInfo.lastKeyValues.add(getValue(btree, i));
		validInfo.checkValue = true;
		validInfo.nItems++;

	    } else {
		BTreeNode child = getChildNode(btree, i);

		if (btree.usesFullLazyReferences()) {
		    // The flag is only maintained with full references
		    validInfo.odiAssert(child.getIsLeaf() == childrenAreLeaves,
					"The childrenAreLeaves flag is " + childrenAreLeaves +
					" but child.getIsLeaf() is " + child.getIsLeaf());
		}

		child.checkValid(btree, ps, validInfo);

		// Verify that overflow key i in this node equals overflowKey[0] in the child
		if (ourOverflowKeys != null) {
		    validInfo.odiAssert(
			((BTreeNodeVariableKey) child).getOverflowKeysInternal()[0] == ourOverflowKeys[i],
			"Different key 0 overflow in child");
		}
	    }
	}

	// Verify that all unused entries are null.
	for (int i = numEntries; i < maxEntries; i++) {
	    // Slots past numEntries must hold null values, which clearEntries maintains.
	    validInfo.odiAssert(getValue(btree, i) == null, "Value beyond node length was not null.");

	    if (ourOverflowKeys != null) {
		validInfo.odiAssert(ourOverflowKeys[i] == -1, "Overflow key beyond node length was not null.");
	    }
	}

	// Only verify the number of items at the tree root:
	if (this == btree.getTop() &&
	    btree.size() != validInfo.nItems) {
	    validInfo.assertFailure("Found " + validInfo.nItems + " items but size is " + btree.size());
	}

	return validInfo.ok;
    }

    //
    // compute max entries (each entry is a key plus a 4 byte value),
    // rounded down to an even number
    //
    static short computeMaxEntries(int keySize, int pageSize) {
	// Each entry takes keySize bytes plus a 4 byte value. For pageSize 4096 and 28-byte keys:
	// (4096 - 12) / 32 = 127.
	int m = (pageSize - HEADER_SIZE) / (keySize + 4);

	BTree.odiAssert(m <= Short.MAX_VALUE, "Too many entries");

	// Rounds down to even, so 127 becomes 126 and 510 stays 510. checkValid uses maxEntries / 2 as
	// the minimum fill for nodes other than the top.
	return (short) ((m / 2) * 2);
    }

    // clear all entries of this node
    final void clear(BTreeImpl btree) {
	dirty();
	clearEntries(btree, 0, numEntries);
	// Every slot is cleared before the count drops, so no stale keys or values stay behind.
	numEntries = 0;
    }


    /**********************************************************************************
     *
     *
     *
     *  Flag meta-property definitions
     *
     *
     *
     **********************************************************************************/

    /**
     * getIsLeaf() - whether this node is a leaf or a branch node
     */
    public final boolean getIsLeaf() {
	fetch();
	return (flags & IS_LEAF) != 0;
    }

    /**
     * getChildrenAreLeaves to eliminate full ref class loads
     */
    final boolean getChildrenAreLeaves() {
	fetch();
	return (flags & CHILDREN_ARE_LEAVES) != 0;
    }

    final void setChildrenAreLeaves(BTreeImpl btree, boolean bValue) {
	fetch();

	// A no-op without full lazy references, so the flag stays clear; checkValid only verifies it
	// in that mode.
	if (!btree.usesFullLazyReferences()) {
	    return; // Only used for enabling full lazy references stategy
	}

	dirty();

	if (bValue) {
	    flags |= CHILDREN_ARE_LEAVES;
	} else {
	    flags &= ~CHILDREN_ARE_LEAVES;
	}
    }



    /**********************************************************************************
     *
     *
     *
     *  Leaf and branch specific access routines
     *
     *
     *
     **********************************************************************************/

    /**
     * Get/set nextLeaf, used only on leaf nodes
     */
    public final BTreeNode getNextLeaf(BTreeImpl btree) {
	fetch();
	// Neighbour links always point to leaves, hence true.
	return btree.resolveBTreeNodeLazyRef(nextLeaf, true);
    }

    final int getNextLeafRef() {
	fetch();
	return nextLeaf;
    }

    final void setNextLeaf(BTreeImpl btree, BTreeNode newNode) {
	dirty();
	nextLeaf = btree.getLazyRef(newNode);
    }

    final void setNextLeafRef(int nextLeafRef) {
	dirty();
	nextLeaf = nextLeafRef;
    }

    //
    // Get/set prevLeaf, used only on leaf nodes
    //
    final BTreeNode getPrevLeaf(BTreeImpl btree) {
	fetch();
	return btree.resolveBTreeNodeLazyRef(prevLeaf, true);
    }

    final int getPrevLeafRef() {
	fetch();
	return prevLeaf;
    }

    final void setPrevLeaf(BTreeImpl btree, BTreeNode newNode) {
	dirty();
	prevLeaf = btree.getLazyRef(newNode);
    }

    final void setPrevLeafRef(int prevLeafRef) {
	dirty();
	prevLeaf = prevLeafRef;
    }

    //
    // get/set numEntries
    //
    public final int getNumEntries() {
	fetch();
	return numEntries;
    }

    final void setNumEntries(short numEntriesArg) {
	dirty();
	numEntries = numEntriesArg;
    }

    /**********************************************************************************
     *
     *
     *
     *  Internal utility routiness
     *
     *
     *
     **********************************************************************************/

    /**
     * clear range of entries
     *
     * Called from remove, moveEntries, clear
     *
     * Calls subclasses overrides of setKey and nullValues
     *
     */
    private void clearEntries(BTreeImpl btree, int index, int len) {
	dirty();

	for (int i = index, max = index + len; i < max; i++) {
	    // Each vacated key slot is overwritten with BTreeImpl.nullKey; subclasses then null the
	    // values.
	    setKey(btree, i, BTreeImpl.nullKey);
	}

	nullValues(btree, index, len);
    }

    private static String keyToString(byte[] keyBytes) {
	// Two lowercase hex digits per byte after "0x"; the bytes 0x0A, 0xFF print as "0x0aff".
	StringBuffer buffer = new StringBuffer(2 + (keyBytes.length * 2));

	buffer.append("0x");

	for (int i = 0; i < keyBytes.length; i++) {
	    int val = keyBytes[i] & 0xff;

	    buffer.append(Character.forDigit(val >>> 4, 16));
	    buffer.append(Character.forDigit(val & 0x0f, 16));
	}

	return buffer.toString();
    }
}
