package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The Code attribute of a method. Branch offsets and the exception table are resolved from the
 * labels (InsnTarget) when the attribute is written.
 */
public class CodeAttribute extends ClassAttribute {
  private final int maxStack, maxLocals;
  private final Insn first;
  private final ExceptionTable exceptions;
  private final AttributeVector attributes;

  /**
   * @param name the Utf8 entry "Code"
   * @param first the head of the instruction chain
   */
  public CodeAttribute(ConstEntry name, int maxStack, int maxLocals, Insn first,
		       ExceptionTable exceptions, AttributeVector attributes) {
    super(name);
    this.maxStack = maxStack;
    this.maxLocals = maxLocals;
    this.first = first;
    this.exceptions = exceptions;
    this.attributes = attributes;
  }

  /** Gives each instruction its offset, in order; returns the code length. */
  private int layout() {
    // Offsets start at 0. size gets the current offset because an instruction's length may depend
    // on where it sits.
    int pc = 0;
    for (Insn i = first; i != null; i = i.next) {
      i.pc = pc;
      pc += i.size(pc);
    }
    return pc;
  }

  void writeBody(DataOutputStream out) throws IOException {
    out.writeShort(maxStack);
    out.writeShort(maxLocals);
    // Layout must run before writing so that branches and labels have their offsets.
    int length = layout();
    // The class file format allows at most 65535 bytes of code per method.
    if (length > 65535) {
      throw new IOException("Method code longer than 65535 bytes");
    }
    out.writeInt(length);
    for (Insn i = first; i != null; i = i.next) {
      i.write(out);
    }
    // Exception ranges read the label offsets that layout has just set.
    exceptions.write(out);
    attributes.write(out);
  }

  void print(PrintStream out) {
    // Runs layout so that the printed offsets are current.
    out.println("  Code: max_stack " + maxStack + ", max_locals " + maxLocals +
		", length " + layout());
    for (Insn i = first; i != null; i = i.next) {
      // Labels take no bytes, so they are not printed.
      if (!(i instanceof InsnTarget)) {
	out.println("    " + i.pc + ": " + i);
      }
    }
    exceptions.print(out);
    attributes.print(out);
  }
}
