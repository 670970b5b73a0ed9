package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * A field or method of a class file: access flags, name, descriptor and attributes.
 */
abstract class ClassMember {
  private final int access;
  /**
   * Package-visible so that ClassField.name() can return it.
   */
  final ConstEntry name;
  private final ConstEntry descriptor;
  /** Kept by reference: callers may add attributes after construction. */
  private final AttributeVector attributes;

  ClassMember(int access, ConstEntry name, ConstEntry descriptor, AttributeVector attributes) {
    this.access = access;
    this.name = name;
    this.descriptor = descriptor;
    this.attributes = attributes;
  }

  void write(DataOutputStream out) throws IOException {
    // Access, name, descriptor, attributes: the member layout of a class file.
    out.writeShort(access);
    out.writeShort(name.index);
    out.writeShort(descriptor.index);
    attributes.write(out);
  }

  void print(PrintStream out) {
    // Only ClassField and ClassMethod extend this class, so anything not a field is a method.
    out.println((this instanceof ClassField ? "field" : "method") + " 0x" +
		Integer.toHexString(access) + " " + name.asString() + " " + descriptor.asString());
    attributes.print(out);
  }
}
