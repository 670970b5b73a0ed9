package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An invokeinterface instruction.
 */
public class InsnInterfaceInvoke extends Insn {
  /** Argument slots plus one for the receiver. */
  private final int count;

  /**
   * @param nArgs the caller's count of arguments plus one; not used, because the VM wants
   * slots (a long or double takes two), so the count is computed from the descriptor
   */
  public InsnInterfaceInvoke(ConstMethodRef method, int nArgs) {
    super(185, 0, method, null);
    String d = method.descriptor();
    // n starts at 1 for the receiver. The loop's n++ counts each argument once, and J or D adds a
    // second slot, so "(JLjava/lang/String;I)V" gives 1 + 2 + 1 + 1 = 5.
    int n = 1;
    for (int i = 1; d.charAt(i) != ')'; i++, n++) {
      char c = d.charAt(i);
      if (c == 'J' || c == 'D') {
	n++;
      } else {
	while (c == '[') {
	  c = d.charAt(++i);
	}
	if (c == 'L') {
	  // This jumps to the ';' so the letters of the class name are not read as types. The loop's
	  // i++ then steps past it.
	  i = d.indexOf(';', i);
	}
      }
    }
    count = n;
  }

  int size(int pc) {
    return 5;
  }

  void write(DataOutputStream out) throws IOException {
    out.writeByte(opcode);
    out.writeShort(constant.index);
    out.writeByte(count);
    // The VM requires this fourth byte to be zero.
    out.writeByte(0);
  }

  public String toString() {
    return super.toString() + " " + count;
  }
}
