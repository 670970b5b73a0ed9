package com.zenvenix.filter.classfile;

/**
 * A Methodref (tag 10) or InterfaceMethodref (tag 11) entry of a constant pool.
 */
public class ConstMethodRef extends ConstEntry {
  ConstMethodRef(int tag, ConstEntry owner, ConstEntry nameAndType) {
    super(tag, null, owner, nameAndType);
  }

  /** The method descriptor, such as (IJ)V. */
  String descriptor() {
    // ref2 is the NameAndType, and its ref2 is the descriptor's Utf8 entry.
    return ref2.ref2.asString();
  }
}
