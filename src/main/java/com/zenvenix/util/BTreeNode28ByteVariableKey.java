/*
 * Implements a B-tree node with 28-byte keys whose values are int lazy references held in a local
 * array, with -1 marking a null value. initializeContents loads the keys, values and overflowKeys
 * arrays from a GenericObject, and flushContents writes them back by the same field indices.
 * newNode and newNodeClassName both follow isCompatible, so a leaf switches to the full-references
 * class when the tree uses full lazy references.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;

public final class BTreeNode28ByteVariableKey extends BTreeNodeVariableKey {
   static final int KEY_SIZE = 28;
   /**
    * Capacity comes from computeMaxEntries for a 28-byte key and 4096. All three embedded arrays
    * are sized from it, so keys take MAX_ENTRIES * 28 bytes.
    */
   static final int MAX_ENTRIES = computeMaxEntries(KEY_SIZE, 4096);

   // lazy values
   private int[] values;

   /**
    * The indices 1, 2 and 3 passed to getEmbeddedArrayField and setEmbeddedArrayField match this
    * order of keys, values and overflowKeys.
    */
   private static Field fields[] = {
      Field.createByteArray("keys", 1).makeEmbedded(MAX_ENTRIES * KEY_SIZE),
      Field.createLocalLazyRefArray("values", 1).makeEmbedded(MAX_ENTRIES),
      Field.createLocalLazyRefArray("overflowKeys", 1).makeEmbedded(MAX_ENTRIES)
   };
   
   private static final ClassInfo classInfo = 
      ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeNode28ByteVariableKey", fields));

   public BTreeNode28ByteVariableKey(ClassInfo ci) {
   }

   BTreeNode28ByteVariableKey() {
   }

   public void initializeContents(GenericObject os) {
      super.initializeContents(os);

      // set embedded fields
      setKeysInternal((byte [])os.getEmbeddedArrayField(1, classInfo, new byte[MAX_ENTRIES * KEY_SIZE]));
      values = (int [])os.getEmbeddedArrayField(2, classInfo, new int[MAX_ENTRIES]);
      setOverflowKeysInternal((int [])os.getEmbeddedArrayField(3, classInfo, new int[MAX_ENTRIES]));
   }

   public void flushContents(GenericObject os) {
      super.flushContents(os);

      // set embedded fields
      os.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
      os.setEmbeddedArrayField(2, values, classInfo);
      os.setEmbeddedArrayField(3, getOverflowKeysInternal(), classInfo);
   }

   public void clearContents() {
      super.clearContents();
      // Until initializeContents or init assigns a new array, the value methods below cannot be
      // used on this node.
      values = null;
   }

   /**
    * Allocate a new node that is compatible with the btree
    */
   protected BTreeNode newNode(BTreeImpl impl, boolean isLeaf, boolean touch) {
      BTreeNode node;

      if (isCompatible(impl, isLeaf)) {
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
      if (isCompatible(impl, isLeaf)) {
         return "com.zenvenix.util.BTreeNode28ByteVariableKey";
      } else {
         return "com.zenvenix.util.BTreeNode28ByteVariableKeyFullReferences";
      }
   }

   /**
    * Example: a leaf in a tree where usesFullLazyReferences() is true gives false. Any non-leaf
    * gives true, whatever the tree setting.
    */
   protected boolean isCompatible(BTreeImpl impl, boolean isLeaf) {
      // leaf nodes should be full lazy refs only if requested
      return (!isLeaf || !impl.usesFullLazyReferences());
   }

   protected BTreeNode init(BTreeImpl impl, boolean isLeaf, boolean touch) {
      super.init(impl, isLeaf, touch);

      // set up the key arrays
      setKeysInternal(new byte[MAX_ENTRIES * KEY_SIZE]);
      int overflowKeys[] = new int[MAX_ENTRIES];
      // New Java int arrays start at 0, so every overflow slot is set to -1 explicitly.
      for (int i=0; i<MAX_ENTRIES; i++) {
         overflowKeys[i] = -1;
      }
      setOverflowKeysInternal(overflowKeys);

      // set up the value arrays
      values = new int[MAX_ENTRIES];
      for (int i=0; i<MAX_ENTRIES; i++) {
         values[i] = -1;
      }
      return this;
   }

   protected void copyValues(BTreeImpl impl, int srcOffset, BTreeNode dst, int dstOffset, int count) {
      BTreeNode28ByteVariableKey dstNode = (BTreeNode28ByteVariableKey)dst;
      // The cast requires dst to be this same class. The raw int references are copied without
      // being resolved.
      System.arraycopy(values, srcOffset, dstNode.values, dstOffset, count);
   }

   protected void nullValues(BTreeImpl impl, int offset, int count) {
      for (int index=offset, limit=offset + count; index<limit; index++) {
         values[index] = -1;
      }
   }

   protected boolean compareValue(BTreeImpl impl, int index, ObjectReference objRef) {
      if (ObjRefUtils.isNull(objRef)) {
         // A null reference matches only an empty slot. Otherwise the stored int must equal the
         // reference's location.
         return (values[index] == -1);
      }
      return (values[index] == objRef.getLocation());
   }

   protected int getNonLeafLazyValue(BTreeImpl impl, int index) {
      return values[index];
   }

   protected void setNonLeafLazyValue(BTreeImpl impl, int index, int lazyRef) {
      values[index] = lazyRef;
   }

   protected Object getValue(BTreeImpl impl, int index) {
      // Leaves resolve the stored int through impl, while inner nodes treat the slot as a child
      // pointer via getChildNode.
      if (getIsLeaf()) {
         return impl.resolveLazyRef(values[index]);
      }
      return getChildNode(impl, index);
   }

   protected void setValue(BTreeImpl impl, int index, ObjectReference objRef) {
      dirty();
      // Marks the node dirty before the write. A null reference stores -1, and any other reference
      // stores its location.
      values[index] = ObjRefUtils.isNull(objRef) ? -1 : objRef.getLocation();
   }
}
