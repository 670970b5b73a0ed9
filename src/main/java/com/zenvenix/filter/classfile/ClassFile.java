package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/**
 * A class file being built. It is written in version 49.0, which the VM verifies by type
 * inference, so no StackMapTable is needed.
 */
public class ClassFile {
  private final ConstantPool pool = new ConstantPool();
  private final ConstEntry thisClass, superClass;
  private int access;
  private final Vector fields = new Vector();
  private final Vector methods = new Vector();
  private final AttributeVector attributes = new AttributeVector();

  /** The names are in VM form, such as com/zenvenix/util/query/Methods. */
  public ClassFile(String thisClass, String superClass) {
    // The pool starts empty, so this class's Utf8 gets #1 and its Class #2, and the superclass's
    // get #3 and #4 unless the two names are equal.
    this.thisClass = pool.addClass(thisClass);
    this.superClass = pool.addClass(superClass);
  }

  public void setAccessFlags(int access) {
    this.access = access;
  }

  /** The class attributes, to which the caller may add. */
  public AttributeVector attributes() {
    return attributes;
  }

  public ConstantPool pool() {
    return pool;
  }

  /** The Class entry of this class; its asString() is the VM name. */
  public ConstEntry className() {
    return thisClass;
  }

  /** The ClassFields added so far (the live list). */
  public Vector fields() {
    // Adding to this Vector adds a field to the written class.
    return fields;
  }

  public void addField(ClassField f) {
    fields.addElement(f);
  }

  public void addMethod(ClassMethod m) {
    methods.addElement(m);
  }

  public byte[] getBytes() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Magic number, then version 49.0. That version is verified by type inference, so no
    // StackMapTable is written.
    out.writeInt(0xCAFEBABE);
    out.writeShort(0);   // minor version
    out.writeShort(49);  // major version
    // The pool is written before the members, so every entry must be added before getBytes is
    // called.
    pool.write(out);
    out.writeShort(access);
    out.writeShort(thisClass.index);
    out.writeShort(superClass.index);
    // The class declares no interfaces.
    out.writeShort(0);   // no interfaces
    write(out, fields);
    write(out, methods);
    attributes.write(out);
    out.flush();
    return bytes.toByteArray();
  }

  /**
   * Writes an unsigned 16-bit count, then each member in the order of addition.
   */
  private static void write(DataOutputStream out, Vector members) throws IOException {
    out.writeShort(members.size());
    for (int i = 0; i < members.size(); i++) {
      ((ClassMember)members.elementAt(i)).write(out);
    }
  }

  /** Prints a readable dump of the class. */
  public void print(PrintStream out) {
    out.println("class " + thisClass + " extends " + superClass + ", access 0x" +
		Integer.toHexString(access) + ", version 49.0");
    pool.print(out);
    for (int i = 0; i < fields.size(); i++) {
      ((ClassMember)fields.elementAt(i)).print(out);
    }
    for (int i = 0; i < methods.size(); i++) {
      ((ClassMember)methods.elementAt(i)).print(out);
    }
    attributes.print(out);
  }
}
