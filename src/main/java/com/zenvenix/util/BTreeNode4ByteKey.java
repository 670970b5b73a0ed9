/*
 * Implements a B-tree node with fixed 4-byte keys whose values are int lazy references kept in a
 * local array, with -1 standing for null. Its persistent form is two embedded arrays, keys and
 * values, which initializeContents reads from a GenericObject and flushContents writes back at
 * field indices 1 and 2. Node creation goes through isCompatible, which keeps inner nodes in this
 * class and sends leaves to BTreeNode4ByteKeyFullReferences when the tree uses full lazy
 * references.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;

public final class BTreeNode4ByteKey extends BTreeNode {
   static final int KEY_SIZE = 4;
   /**
    * Both arrays are sized from this capacity, with keys taking MAX_ENTRIES * 4 bytes.
    */
   static final int MAX_ENTRIES = BTreeNode.computeMaxEntries(KEY_SIZE, 4096);

   // lazy values
   private int[] values;

   private static Field fields[] = {
      Field.createByteArray("keys", 1).makeEmbedded(MAX_ENTRIES * KEY_SIZE),
      Field.createLocalLazyRefArray("values", 1).makeEmbedded(MAX_ENTRIES)
   };
   
   private static final ClassInfo classInfo = 
      ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeNode4ByteKey", fields));

   public BTreeNode4ByteKey(ClassInfo ci) {
   }

   BTreeNode4ByteKey() {
   }

   public void initializeContents(GenericObject os) {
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
      // The value array is dropped. It must be reassigned by initializeContents or init before
      // values are read again.
      values = null;
   }

   /**
    * Allocate a new node that is compatible with the btree
    */
   protected BTreeNode newNode(BTreeImpl impl, boolean isLeaf, boolean touch) {
      BTreeNode node;

      if (isCompatible(impl, isLeaf)) {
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
      // Uses the same test as newNode, so the returned name always matches the class newNode would
      // build.
      if (isCompatible(impl, isLeaf)) {
         return "com.zenvenix.util.BTreeNode4ByteKey";
      } else {
         return "com.zenvenix.util.BTreeNode4ByteKeyFullReferences";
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
      // Fills with -1 because a fresh int array holds 0, which compareValue would not treat as
      // null.
      for (int i=0; i<MAX_ENTRIES; i++) {
         values[i] = -1;
      }
      return this;
   }

   protected void copyValues(BTreeImpl impl, int srcOffset, BTreeNode dst, int dstOffset, int count) {
      BTreeNode4ByteKey dstNode = (BTreeNode4ByteKey)dst;
      // dst must also be a BTreeNode4ByteKey or the cast fails. System.arraycopy handles
      // overlapping ranges when dst is this node.
      System.arraycopy(values, srcOffset, dstNode.values, dstOffset, count);
   }

   protected void nullValues(BTreeImpl impl, int offset, int count) {
      // Clears slots offset through offset + count - 1; a count of 0 changes nothing.
      for (int index=offset, limit=offset + count; index<limit; index++) {
         values[index] = -1;
      }
   }

   protected boolean compareValue(BTreeImpl impl, int index, ObjectReference objRef) {
      if (ObjRefUtils.isNull(objRef)) {
         return (values[index] == -1);
      }
      return (values[index] == objRef.getLocation());
   }

   protected int getNonLeafLazyValue(BTreeImpl impl, int index) {
      // Returns the raw lazy int without resolving it.
      return values[index];
   }

   protected void setNonLeafLazyValue(BTreeImpl impl, int index, int lazyRef) {
      values[index] = lazyRef;
   }

   protected Object getValue(BTreeImpl impl, int index) {
      if (getIsLeaf()) {
         return impl.resolveLazyRef(values[index]);
      }
      return getChildNode(impl, index);
   }

   protected void setValue(BTreeImpl impl, int index, ObjectReference objRef) {
      dirty();
      values[index] = ObjRefUtils.isNull(objRef) ? -1 : objRef.getLocation();
   }
}
