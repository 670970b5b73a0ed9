/*
 * Implements the leaf form of the 4-byte key node, whose values are full lazy references handled
 * through impl.om instead of a Java array. Only the keys array is loaded and flushed, and value
 * slot i lies at getValuesOffset() + i * 4. Inner nodes it creates are BTreeNode4ByteKey, and the
 * inner-node lazy accessors throw.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

public final class BTreeNode4ByteKeyFullReferences extends BTreeNode {
   static final int KEY_SIZE = 4;
   static final int MAX_ENTRIES = BTreeNode.computeMaxEntries(KEY_SIZE, 4096);
   /**
    * Cached byte offset of the first value slot, shared across instances; a negative value means
    * it is not yet computed.
    */
   private static int valuesOffset = -1;

   private static Field fields[] = {
      Field.createByteArray("keys", 1).makeEmbedded(MAX_ENTRIES * KEY_SIZE),
      Field.createFullLazyRefArray("values", 1).makeEmbedded(MAX_ENTRIES)
   };
   
   private static final ClassInfo classInfo = 
      ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeNode4ByteKeyFullReferences", fields));

   public BTreeNode4ByteKeyFullReferences(ClassInfo ci) {
   }

   BTreeNode4ByteKeyFullReferences() {
   }

   public void initializeContents(GenericObject os) {
      super.initializeContents(os);

      // set embedded fields
      setKeysInternal((byte [])os.getEmbeddedArrayField(1, classInfo, new byte[MAX_ENTRIES * KEY_SIZE]));
   }

   public void flushContents(GenericObject os) {
      super.flushContents(os);

      // set embedded fields
      os.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
   }

   /**
    * Allocate a new node that is compatible with the btree
    */
   protected BTreeNode newNode(BTreeImpl impl, boolean isLeaf, boolean touch) {
      BTreeNode node;

      // Inner nodes always get the local-array class, and leaves always get this one.
      if (!isLeaf) {
         node = new BTreeNode4ByteKey();
      } else {
         node = new BTreeNode4ByteKeyFullReferences();
      }

      node.init(impl, isLeaf, touch);
      return node;
   }

   /**
    * New node class name that is compatible with the btree
    */
   protected String newNodeClassName(BTreeImpl impl, boolean isLeaf) {
      if (!isLeaf) {
         return "com.zenvenix.util.BTreeNode4ByteKey";
      } else {
         return "com.zenvenix.util.BTreeNode4ByteKeyFullReferences";
      }
   }

   protected boolean isCompatible(BTreeImpl impl, boolean isLeaf) {
      return isLeaf;
   }

   protected BTreeNode init(BTreeImpl impl, boolean isLeaf, boolean touch) {
      // Only keys get a fresh array here; the value slots are reached through impl.om.
      super.init(impl, isLeaf, touch);

      // set up the key arrays
      setKeysInternal(new byte[MAX_ENTRIES * KEY_SIZE]);

      return this;
   }

   protected void copyValues(BTreeImpl impl, int srcOffset, BTreeNode dst, int dstOffset, int count) {
      impl.om.copyFullLazyReferences(this, getValuesOffset() + (srcOffset * 4), dst, getValuesOffset() + (dstOffset * 4), count);
   }

   protected void nullValues(BTreeImpl impl, int offset, int count) {
      // The count slots starting at offset are nulled through impl.om. For example, offset 2 with
      // count 3 starts at valuesOffset + 8.
      impl.om.nullFullLazyReferences(this, getValuesOffset() + (offset * 4), count);
   }

   protected boolean compareValue(BTreeImpl impl, int index, ObjectReference objRef) {
      // The comparison is done through impl.om on the slot at valuesOffset + index * 4.
      return impl.om.compareFullLazyReference(this, getValuesOffset() + (index * 4), objRef);
   }

   protected int getNonLeafLazyValue(BTreeImpl impl, int index) {
      throw new FatalInternalException("Leaf node");
   }

   protected void setNonLeafLazyValue(BTreeImpl impl, int index, int lazyRef) {
      throw new FatalInternalException("Leaf node");
   }

   protected Object getValue(BTreeImpl impl, int index) {
      // fetch is called before the slot is read through impl.om. The last argument is true only
      // when the tree has no peers.
      fetch();

      return impl.om.getFullLazyRef(this, getValuesOffset() + (index * 4), !impl.getContainsPeers());
   }

   protected void setValue(BTreeImpl impl, int index, ObjectReference objRef) {
      // Marks the node dirty first, then passes the reference to impl.om, which stores it at
      // valuesOffset + index * 4.
      dirty();
      impl.om.setFullLazyRef(this, getValuesOffset() + (index * 4), objRef);
   }

   private int getValuesOffset() {
      if (valuesOffset < 0) {
         valuesOffset = ObjectManager.getFullLazyReferenceOffset(this, 0);
      }
      return valuesOffset;
   }

}
