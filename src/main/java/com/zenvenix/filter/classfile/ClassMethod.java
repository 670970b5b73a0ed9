package com.zenvenix.filter.classfile;

/**
 * A method of a class file; its code is a CodeAttribute in its attributes.
 */
public class ClassMethod extends ClassMember {
  /**
   * @param name the Utf8 entry of the name
   * @param descriptor the Utf8 entry of the method descriptor
   * @param attributes kept by reference, so the Code attribute may be added later
   */
  public ClassMethod(int access, ConstEntry name, ConstEntry descriptor,
		     AttributeVector attributes) {
    // The attributes are shared, not copied, so a Code attribute added afterwards is written.
    super(access, name, descriptor, attributes);
  }
}
