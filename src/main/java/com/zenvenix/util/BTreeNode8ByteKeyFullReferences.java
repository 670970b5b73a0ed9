/*
 * Defines a B-tree node whose keys sit in fixed 8-byte slots of one embedded byte array and whose
 * values are full lazy references in an embedded reference array, both sized by MAX_ENTRIES for a
 * 4096-byte page. The key buffer is loaded from and saved to the persistent object through
 * initializeContents and flushContents. Value slots are read and written in place through the
 * object manager, at a byte offset built from the shared values offset. newNode picks the class
 * for a new node from the full flag: BTreeNode8ByteKey when it is false, this class when it is
 * true.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

/** Optimized BTree node for 8-byte keys with
 *  FullReferences for the values. */

public final class BTreeNode8ByteKeyFullReferences extends BTreeNode {
    static final int MAX_ENTRIES = BTreeNode.computeMaxEntries(8, 4096);

    private static Field[] fields = new Field[]{
        Field.createByteArray("keys", (byte)1).makeEmbedded(BTreeNode8ByteKeyFullReferences.MAX_ENTRIES*8),
        Field.createFullLazyRefArray("values", (byte)1).makeEmbedded(BTreeNode8ByteKeyFullReferences.MAX_ENTRIES),
    };
    private static final ClassInfo classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeNode8ByteKeyFullReferences", fields));

    public BTreeNode8ByteKeyFullReferences(ClassInfo c) {}
    BTreeNode8ByteKeyFullReferences() {}

    public void initializeContents(GenericObject g) {
	super.initializeContents(g);
	// The key buffer holds MAX_ENTRIES slots of 8 bytes each, and a buffer of that size is passed
	// to the embedded-field read.
	setKeysInternal((byte[])g.getEmbeddedArrayField(1, classInfo, new byte[MAX_ENTRIES*8]));
    }

    public void flushContents(GenericObject g) {
	super.flushContents(g);
	g.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
    }

    private static int valuesOffset = -1;

    protected BTreeNode newNode(BTreeImpl btree, boolean full, boolean leaf) {
	BTreeNode node = (!full
			  ? (BTreeNode) new BTreeNode8ByteKey()
			  : (BTreeNode) new BTreeNode8ByteKeyFullReferences());
	return node.init(btree, full, leaf);
    }

    protected String newNodeClassName(BTreeImpl btree, boolean full) {
	return !full ? "com.zenvenix.util.BTreeNode8ByteKey"
	  : "com.zenvenix.util.BTreeNode8ByteKeyFullReferences";
    }

    /**
     * Only full nodes match this class, the same choice newNode makes.
     */
    protected boolean isCompatible(BTreeImpl btree, boolean full) {
	return full;
    }

    protected BTreeNode init(BTreeImpl b, boolean full, boolean leaf) {
	super.init(b, full, leaf);
	setKeysInternal(new byte[MAX_ENTRIES*8]);
        return this;
    }

    protected void copyValues(BTreeImpl btree,
			      int firstIndex,
			      BTreeNode dst,
			      int dstIndex,
			      int numIndex) {
	int offset = getValuesOffset();
	// Each value slot is 4 bytes, so entry 3 starts at the values offset plus 12; source and
	// destination use the same base offset.
	btree.om.copyFullLazyReferences(this, offset + firstIndex*4,
				      dst, offset + dstIndex*4,
				      numIndex);
    }

    protected void nullValues(BTreeImpl btree, int startIndex, int numIndex) {
	btree.om.nullFullLazyReferences(this, getValuesOffset() + startIndex*4, numIndex);
    }

    protected boolean compareValue(BTreeImpl btree, int index, ObjectReference ref) {
	int offset = getValuesOffset() + index*4;
	return btree.om.compareFullLazyReference(this, offset, ref);
    }

    protected int getNonLeafLazyValue(BTreeImpl btree, int index) {
	// This node stores full references rather than non-leaf lazy values, so both lazy-value
	// accessors fail with a fatal internal error.
	throw new FatalInternalException("Leaf node");
    }

    protected void setNonLeafLazyValue(BTreeImpl btree, int index, int value) {
	throw new FatalInternalException("Leaf node");
    }

    protected Object getValue(BTreeImpl btree, int index) {
	// fetch loads the node before the slot is read; setValue calls dirty instead, so its change is
	// marked for writing back.
	fetch();
	int offset = getValuesOffset() + index*4;
	return btree.om.getFullLazyRef(this, offset, !btree.getContainsPeers());
    }

    protected void setValue(BTreeImpl btree, int index, ObjectReference ref) {
	dirty();
	int offset = getValuesOffset() + index*4;
	btree.om.setFullLazyRef(this, offset, ref);
    }

    private int getValuesOffset() {
	// The offset lives in a static field, so it is computed once from the first node that asks and
	// reused by every instance; -1 marks it as not yet known.
	if (valuesOffset < 0)
	    valuesOffset = ObjectManager.getFullLazyReferenceOffset(this, 0);
	return valuesOffset;
    }

} // class BTreeNode8ByteKeyFullReferences
