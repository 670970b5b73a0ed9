/*
 * Holds attributes in insertion order and writes them as a class-file attribute table: a two-byte
 * count, then each attribute's own encoding. print dumps each attribute in that same order.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/**
 * The attributes of a class, field, method or code.
 */
public class AttributeVector {
  private final Vector attributes = new Vector();

  public void addElement(ClassAttribute a) {
    attributes.addElement(a);
  }

  void write(DataOutputStream out) throws IOException {
    out.writeShort(attributes.size());
    for (int i = 0; i < attributes.size(); i++) {
      ((ClassAttribute)attributes.elementAt(i)).write(out);
    }
  }

  void print(PrintStream out) {
    for (int i = 0; i < attributes.size(); i++) {
      ((ClassAttribute)attributes.elementAt(i)).print(out);
    }
  }
}
