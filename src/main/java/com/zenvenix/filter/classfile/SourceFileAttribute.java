package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The SourceFile attribute of a class.
 */
public class SourceFileAttribute extends ClassAttribute {
  private final ConstEntry file;

  /**
   * @param name the Utf8 entry "SourceFile"
   * @param file the Utf8 entry of the source file name
   */
  public SourceFileAttribute(ConstEntry name, ConstEntry file) {
    super(name);
    this.file = file;
  }

  void writeBody(DataOutputStream out) throws IOException {
    // The body is only the two-byte pool index of the file name.
    out.writeShort(file.index);
  }

  void print(PrintStream out) {
    out.println("SourceFile " + file.asString());
  }
}
