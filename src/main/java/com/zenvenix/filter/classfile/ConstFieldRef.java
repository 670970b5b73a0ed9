package com.zenvenix.filter.classfile;

/**
 * A Fieldref entry of a constant pool.
 */
public class ConstFieldRef extends ConstEntry {
  ConstFieldRef(ConstEntry owner, ConstEntry nameAndType) {
    // Tag 9 is Fieldref; ref1 is the owner Class and ref2 the NameAndType.
    super(9, null, owner, nameAndType);
  }
}
