/*
 * Implements a B-tree node with fixed 8-byte keys and int lazy-reference values in a local array,
 * where -1 means no value. initializeContents and flushContents move the keys and values arrays to
 * and from a GenericObject at field indices 1 and 2. newNode keeps inner nodes in this class and
 * uses BTreeNode8ByteKeyFullReferences for leaves of trees with full lazy references, then calls
 * init to fill values with -1.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;

public final class BTreeNode8ByteKey extends BTreeNode {
   static final int KEY_SIZE = 8;
   /**
    * Keys take MAX_ENTRIES * 8 bytes, and the values array holds one int per entry.
    */
   static final int MAX_ENTRIES = BTreeNode.computeMaxEntries(KEY_SIZE, 4096);

   // lazy values
   private int[] values;

   private static Field fields[] = {
      Field.createByteArray("keys", 1).makeEmbedded(MAX_ENTRIES * KEY_SIZE),
      Field.createLocalLazyRefArray("values", 1).makeEmbedded(MAX_ENTRIES)
   };
   
   private static final ClassInfo classInfo = 
      ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeNode8ByteKey", fields));

   public BTreeNode8ByteKey(ClassInfo ci) {
   }

   BTreeNode8ByteKey() {
   }

   public void initializeContents(GenericObject os) {
      // The superclass state is loaded first, then the embedded arrays.
      super.initializeContents(os);

      // set embedded fields
      setKeysInternal((byte [])os.getEmbeddedArrayField(1, classInfo, new byte[MAX_ENTRIES * KEY_SIZE]));
      values = (int [])os.getEmbeddedArrayField(2, classInfo, new int[MAX_ENTRIES]);
   }

   public void flushContents(GenericObject os) {
      super.flushContents(os);

      // set embedded fields
      os.setEmbeddedArrayField(1, getKeysInternal(), classInfo);
      os.setEmbeddedArrayField(2, values, classInfo);
   }

   public void clearContents() {
      super.clearContents();
      values = null;
   }

   /**
    * Allocate a new node that is compatible with the btree
    */
   protected BTreeNode newNode(BTreeImpl impl, boolean isLeaf, boolean touch) {
      BTreeNode node;

      if (isCompatible(impl, isLeaf)) {
         node = new BTreeNode8ByteKey();
      } else {
         node = new BTreeNode8ByteKeyFullReferences();
      }

      // init runs on the chosen class, so each variant builds its own arrays.
      node.init(impl, isLeaf, touch);
      return node;
   }

   /**
    * New node class name that is compatible with the btree
    */
   protected String newNodeClassName(BTreeImpl impl, boolean isLeaf) {
      if (isCompatible(impl, isLeaf)) {
         return "com.zenvenix.util.BTreeNode8ByteKey";
      } else {
         return "com.zenvenix.util.BTreeNode8ByteKeyFullReferences";
      }
   }

   protected boolean isCompatible(BTreeImpl impl, boolean isLeaf) {
      // leaf nodes should be full lazy refs only if requested
      return (!isLeaf || !impl.usesFullLazyReferences());
   }

   protected BTreeNode init(BTreeImpl impl, boolean isLeaf, boolean touch) {
      super.init(impl, isLeaf, touch);

      // set up the key arrays
      setKeysInternal(new byte[MAX_ENTRIES * KEY_SIZE]);

      // set up the value arrays
      values = new int[MAX_ENTRIES];
      for (int i=0; i<MAX_ENTRIES; i++) {
         values[i] = -1;
      }
      return this;
   }

   protected void copyValues(BTreeImpl impl, int srcOffset, BTreeNode dst, int dstOffset, int count) {
      // Copies raw ints between nodes; dst must be a BTreeNode8ByteKey.
      BTreeNode8ByteKey dstNode = (BTreeNode8ByteKey)dst;
      System.arraycopy(values, srcOffset, dstNode.values, dstOffset, count);
   }

   protected void nullValues(BTreeImpl impl, int offset, int count) {
      for (int index=offset, limit=offset + count; index<limit; index++) {
         values[index] = -1;
      }
   }

   protected boolean compareValue(BTreeImpl impl, int index, ObjectReference objRef) {
      // Example: with a null reference, a slot holding -1 matches. With location 57, only a slot
      // holding 57 matches.
      if (ObjRefUtils.isNull(objRef)) {
         return (values[index] == -1);
      }
      return (values[index] == objRef.getLocation());
   }

   protected int getNonLeafLazyValue(BTreeImpl impl, int index) {
      return values[index];
   }

   protected void setNonLeafLazyValue(BTreeImpl impl, int index, int lazyRef) {
      // Writes the raw int with no resolution, the counterpart of getNonLeafLazyValue.
      values[index] = lazyRef;
   }

   protected Object getValue(BTreeImpl impl, int index) {
      // Leaf slots resolve through impl, while inner-node slots go to getChildNode.
      if (getIsLeaf()) {
         return impl.resolveLazyRef(values[index]);
      }
      return getChildNode(impl, index);
   }

   protected void setValue(BTreeImpl impl, int index, ObjectReference objRef) {
      dirty();
      // A null reference is stored as -1, which compareValue and nullValues also treat as empty.
      values[index] = ObjRefUtils.isNull(objRef) ? -1 : objRef.getLocation();
   }
}
