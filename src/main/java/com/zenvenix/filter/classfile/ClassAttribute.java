package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * An attribute of a class, field, method or code: a name and a body.
 */
public abstract class ClassAttribute {
  private final ConstEntry name;

  ClassAttribute(ConstEntry name) {
    this.name = name;
  }

  void write(DataOutputStream out) throws IOException {
    // The body is buffered because its 4-byte length must be written before it.
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    writeBody(new DataOutputStream(body));
    out.writeShort(name.index);
    out.writeInt(body.size());
    body.writeTo(out);
  }

  abstract void writeBody(DataOutputStream out) throws IOException;

  abstract void print(PrintStream out);
}
