package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * An entry of an exception table: exceptions of catchType thrown from start (inclusive) to end
 * (exclusive) go to handler.
 */
public class ExceptionRange {
  private final InsnTarget start, end, handler;
  private final ConstEntry catchType;

  /** @param catchType the Class entry of the exception class */
  public ExceptionRange(InsnTarget start, InsnTarget end, InsnTarget handler,
			ConstEntry catchType) {
    this.start = start;
    this.end = end;
    this.handler = handler;
    this.catchType = catchType;
  }

  void write(DataOutputStream out) throws IOException {
    // Offsets come from CodeAttribute.layout; a negative one is refused instead of being written.
    if (start.pc < 0 || end.pc < 0 || handler.pc < 0) {
      throw new IOException("Exception range label is not in the code");
    }
    out.writeShort(start.pc);
    out.writeShort(end.pc);
    out.writeShort(handler.pc);
    // catchType must be a Class entry of this pool.
    out.writeShort(catchType.index);
  }

  void print(PrintStream out) {
    out.println("    catch " + catchType + " from " + start.pc + " to " + end.pc +
		" handler " + handler.pc);
  }
}
