/*
 * Collects one Code attribute's exception ranges and writes a two-byte count, then each range. A
 * range's labels need offsets first, or its write throws IOException. Order matters: the VM picks
 * the first matching entry.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/**
 * The exception table of a Code attribute.
 */
public class ExceptionTable {
  private final Vector ranges = new Vector();

  public void addElement(ExceptionRange r) {
    ranges.addElement(r);
  }

  void write(DataOutputStream out) throws IOException {
    out.writeShort(ranges.size());
    for (int i = 0; i < ranges.size(); i++) {
      ((ExceptionRange)ranges.elementAt(i)).write(out);
    }
  }

  void print(PrintStream out) {
    for (int i = 0; i < ranges.size(); i++) {
      ((ExceptionRange)ranges.elementAt(i)).print(out);
    }
  }
}
