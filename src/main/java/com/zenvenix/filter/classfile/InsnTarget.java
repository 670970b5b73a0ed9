package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;

/**
 * A label: takes no bytes and marks the offset of the instruction that follows it. Used as a
 * branch target, as a bound of an exception range and as the first node of a method's code.
 */
public class InsnTarget extends Insn {
  public InsnTarget() {
    // -1 is no VM opcode. A label takes no bytes and writes nothing.
    super(-1, 0, null, null);
  }

  int size(int pc) {
    // The label therefore has the same pc as the instruction after it.
    return 0;
  }

  void write(DataOutputStream out) {
  }

  public String toString() {
    return "label " + pc;
  }
}
