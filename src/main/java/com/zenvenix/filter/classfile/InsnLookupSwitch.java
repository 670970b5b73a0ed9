package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A lookupswitch instruction.
 */
public class InsnLookupSwitch extends Insn {
  private final int[] matches;
  private final InsnTarget[] targets;

  /**
   * @param matches the keys; targets[i] is the target for matches[i]
   */
  public InsnLookupSwitch(InsnTarget defaultTarget, int[] matches, InsnTarget[] targets) {
    super(171, 0, null, defaultTarget);
    // The arrays are cloned, so the sort does not reorder the caller's arrays.
    this.matches = matches.clone();
    this.targets = targets.clone();
    // The VM requires the keys in ascending order.
    for (int i = 1; i < matches.length; i++) {
      // Insertion sort that moves each target with its key, so the pairs stay matched. Equal keys
      // are kept in their given order.
      for (int j = i; j > 0 && this.matches[j - 1] > this.matches[j]; j--) {
	int m = this.matches[j];
	this.matches[j] = this.matches[j - 1];
	this.matches[j - 1] = m;
	InsnTarget t = this.targets[j];
	this.targets[j] = this.targets[j - 1];
	this.targets[j - 1] = t;
      }
    }
  }

  /** The operands start at a multiple of 4 from the start of the code. */
  int size(int pc) {
    // This counts 1 opcode byte, 0 to 3 padding bytes, 8 for the default and the pair count, and 8
    // per pair. At pc 5 with two pairs that is 1 + 2 + 8 + 16 = 27.
    return 1 + (3 - (pc & 3)) + 8 + 8 * matches.length;
  }

  void write(DataOutputStream out) throws IOException {
    out.writeByte(opcode);
    // This writes the padding counted by size, as zero bytes.
    for (int i = pc & 3; i < 3; i++) {
      out.writeByte(0);
    }
    // All offsets are relative to the pc of the switch opcode, not of the padded operands.
    out.writeInt(offset(target));
    out.writeInt(matches.length);
    for (int i = 0; i < matches.length; i++) {
      out.writeInt(matches[i]);
      out.writeInt(offset(targets[i]));
    }
  }

  public String toString() {
    StringBuffer s = new StringBuffer("lookupswitch {");
    for (int i = 0; i < matches.length; i++) {
      s.append(matches[i]).append(": ").append(targets[i].pc).append(", ");
    }
    return s.append("default: ").append(target.pc).append("}").toString();
  }
}
