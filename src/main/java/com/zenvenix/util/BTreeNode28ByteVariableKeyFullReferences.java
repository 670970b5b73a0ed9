/*
 * Implements the leaf form of the 28-byte variable-key node, whose values are full lazy references
 * reached through impl.om at byte offsets rather than through a Java array. Only keys and
 * overflowKeys are loaded and flushed here. Slot i sits at getValuesOffset() + i * 4, and new
 * non-leaf nodes are created as BTreeNode28ByteVariableKey.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

public final class BTreeNode28ByteVariableKeyFullReferences extends BTreeNodeVariableKey {
   static final int KEY_SIZE = 28;
   static final int MAX_ENTRIES = computeMaxEntries(KEY_SIZE, 4096);
   /**
    * Shared by all instances; -1 means the offset has not been computed yet.
    */
   private static int valuesOffset = -1;

   /**
    * The values field at index 2 is declared but never copied into a Java field, because
    * initializeContents and flushContents skip it.
    */
   private static Field fields[] = {
      Field.createByteArray("keys", 1).makeEmbedded(MAX_ENTRIES * KEY_SIZE),
      Field.createFullLazyRefArray("values", 1).makeEmbedded(MAX_ENTRIES),
      Field.createLocalLazyRefArray("overflowKeys", 1).makeEmbedded(MAX_ENTRIES)
   };
   
   private static final ClassInfo classInfo = 
      ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeNode28ByteVariableKeyFullReferences", fields));

   public BTreeNode28ByteVariableKeyFullReferences(ClassInfo ci) {
   }

   BTreeNode28ByteVariableKeyFullReferences() {
   }

   public void initializeContents(GenericObject os) {
      super.initializeContents(os);

      // set embedded fields
      setKeysInternal((byte [])os.getEmbeddedArrayField(1, classInfo, new byte[MAX_ENTRIES * KEY_SIZE]));
      setOverflowKeysInternal((int [])os.getEmbeddedArrayField(3, classInfo, new int[MAX_ENTRIES]));
   }

   public void flushContents(GenericObject os) {
      super.flushContents(os);

      // set embedded fields
      os.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
      os.setEmbeddedArrayField(3, getOverflowKeysInternal(), classInfo);
   }

   /**
    * Allocate a new node that is compatible with the btree
    */
   protected BTreeNode newNode(BTreeImpl impl, boolean isLeaf, boolean touch) {
      BTreeNode node;

      // Unlike the local variant, the choice depends only on isLeaf, not on the tree's reference
      // setting.
      if (!isLeaf) {
         node = new BTreeNode28ByteVariableKey();
      } else {
         node = new BTreeNode28ByteVariableKeyFullReferences();
      }

      node.init(impl, isLeaf, touch);
      return node;
   }

   /**
    * New node class name that is compatible with the btree
    */
   protected String newNodeClassName(BTreeImpl impl, boolean isLeaf) {
      if (!isLeaf) {
         return "com.zenvenix.util.BTreeNode28ByteVariableKey";
      } else {
         return "com.zenvenix.util.BTreeNode28ByteVariableKeyFullReferences";
      }
   }

   protected boolean isCompatible(BTreeImpl impl, boolean isLeaf) {
      return isLeaf;
   }

   protected BTreeNode init(BTreeImpl impl, boolean isLeaf, boolean touch) {
      super.init(impl, isLeaf, touch);

      // set up the key arrays
      setKeysInternal(new byte[MAX_ENTRIES * KEY_SIZE]);
      int overflowKeys[] = new int[MAX_ENTRIES];
      for (int i=0; i<MAX_ENTRIES; i++) {
         overflowKeys[i] = -1;
      }
      setOverflowKeysInternal(overflowKeys);

      // No value array is built here, since every value access goes through impl.om.
      return this;
   }

   protected void copyValues(BTreeImpl impl, int srcOffset, BTreeNode dst, int dstOffset, int count) {
      // The same base offset is used for source and destination, so dst must share this layout.
      // For example, srcOffset 3 starts at byte valuesOffset + 12.
      impl.om.copyFullLazyReferences(this, getValuesOffset() + (srcOffset * 4), dst, getValuesOffset() + (dstOffset * 4), count);
   }

   protected void nullValues(BTreeImpl impl, int offset, int count) {
      impl.om.nullFullLazyReferences(this, getValuesOffset() + (offset * 4), count);
   }

   protected boolean compareValue(BTreeImpl impl, int index, ObjectReference objRef) {
      return impl.om.compareFullLazyReference(this, getValuesOffset() + (index * 4), objRef);
   }

   protected int getNonLeafLazyValue(BTreeImpl impl, int index) {
      // Only leaves use this class, so inner-node lazy values are never expected here.
      throw new FatalInternalException("Leaf node");
   }

   protected void setNonLeafLazyValue(BTreeImpl impl, int index, int lazyRef) {
      throw new FatalInternalException("Leaf node");
   }

   protected Object getValue(BTreeImpl impl, int index) {
      // Loads the node before reading. The third argument is true only when the tree does not
      // contain peers.
      fetch();

      return impl.om.getFullLazyRef(this, getValuesOffset() + (index * 4), !impl.getContainsPeers());
   }

   protected void setValue(BTreeImpl impl, int index, ObjectReference objRef) {
      dirty();
      impl.om.setFullLazyRef(this, getValuesOffset() + (index * 4), objRef);
   }

   private int getValuesOffset() {
      if (valuesOffset < 0) {
         // Computed from whichever instance calls first, then reused for every node of this class.
         valuesOffset = ObjectManager.getFullLazyReferenceOffset(this, 0);
      }
      return valuesOffset;
   }

}
