package com.zenvenix.filter.classfile;

/**
 * A field of a class file.
 */
public class ClassField extends ClassMember {
  /**
   * @param name the Utf8 entry of the name
   * @param descriptor the Utf8 entry of the type descriptor
   */
  public ClassField(int access, ConstEntry name, ConstEntry descriptor,
		    AttributeVector attributes) {
    super(access, name, descriptor, attributes);
  }

  /** The Utf8 entry of the name. */
  public ConstEntry name() {
    // Makes the inherited package-private name visible outside the package.
    return name;
  }
}
