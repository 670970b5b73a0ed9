package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A VM instruction. Instructions form a singly linked list: the code of a method is the chain
 * that starts at its first instruction.
 */
public class Insn {
  /** Mnemonics indexed by opcode (0 to 199). */
  private static final String[] NAMES = (
    "nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3 iconst_4 iconst_5 " +
    "lconst_0 lconst_1 fconst_0 fconst_1 fconst_2 dconst_0 dconst_1 bipush sipush ldc ldc_w " +
    "ldc2_w iload lload fload dload aload iload_0 iload_1 iload_2 iload_3 lload_0 lload_1 " +
    "lload_2 lload_3 fload_0 fload_1 fload_2 fload_3 dload_0 dload_1 dload_2 dload_3 aload_0 " +
    "aload_1 aload_2 aload_3 iaload laload faload daload aaload baload caload saload istore " +
    "lstore fstore dstore astore istore_0 istore_1 istore_2 istore_3 lstore_0 lstore_1 " +
    "lstore_2 lstore_3 fstore_0 fstore_1 fstore_2 fstore_3 dstore_0 dstore_1 dstore_2 dstore_3 " +
    "astore_0 astore_1 astore_2 astore_3 iastore lastore fastore dastore aastore bastore " +
    "castore sastore pop pop2 dup dup_x1 dup_x2 dup2 dup2_x1 dup2_x2 swap iadd ladd fadd dadd " +
    "isub lsub fsub dsub imul lmul fmul dmul idiv ldiv fdiv ddiv irem lrem frem drem ineg lneg " +
    "fneg dneg ishl lshl ishr lshr iushr lushr iand land ior lor ixor lxor iinc i2l i2f i2d l2i " +
    "l2f l2d f2i f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl fcmpg dcmpl dcmpg ifeq ifne iflt " +
    "ifge ifgt ifle if_icmpeq if_icmpne if_icmplt if_icmpge if_icmpgt if_icmple if_acmpeq " +
    "if_acmpne goto jsr ret tableswitch lookupswitch ireturn lreturn freturn dreturn areturn " +
    "return getstatic putstatic getfield putfield invokevirtual invokespecial invokestatic " +
    "invokeinterface invokedynamic new newarray anewarray arraylength athrow checkcast " +
    "instanceof monitorenter monitorexit wide multianewarray ifnull ifnonnull").split(" ");

  /**
   * The VM opcode. Labels use -1, and InsnTarget overrides size, write and toString, so -1 never
   * indexes NAMES or reaches the output.
   */
  final int opcode;
  /** Operand of bipush and sipush. */
  private final int value;
  /**
   * Pool entry whose index is the operand; null for an instruction without one.
   */
  final ConstEntry constant;
  /**
   * Branch destination, turned into an offset relative to this instruction when written.
   */
  final InsnTarget target;
  /**
   * Null at the end of the list.
   */
  Insn next;
  /** Offset in the code, set when the code is laid out; -1 before. */
  int pc = -1;

  Insn(int opcode, int value, ConstEntry constant, InsnTarget target) {
    this.opcode = opcode;
    this.value = value;
    this.constant = constant;
    this.target = target;
  }

  /** An instruction without operands. */
  public static Insn create(int opcode) {
    return new Insn(opcode, 0, null, null);
  }

  /**
   * An instruction whose operand is a constant-pool index (ldc, field access, invoke, new,
   * checkcast, instanceof). ldc becomes ldc_w when the index does not fit in a byte.
   */
  public static Insn create(int opcode, ConstEntry constant) {
    // ldc (18) has a one-byte index, so from index 256 on it becomes ldc_w (19) with a two-byte
    // index; index 300 gives ldc_w.
    return new Insn(opcode == 18 && constant.index > 255 ? 19 : opcode, 0, constant, null);
  }

  /** A branch to target. */
  public static Insn create(int opcode, InsnTarget target) {
    return new Insn(opcode, 0, null, target);
  }

  /** bipush or sipush. */
  static Insn push(int opcode, int value) {
    return new Insn(opcode, value, null, null);
  }

  /**
   * Links i, with the instructions already chained after it, to the end of the list that
   * contains this instruction. Returns the last instruction of the list.
   */
  public Insn append(Insn i) {
    // Both chains are walked, so the cost grows with the length of the list.
    Insn last = this;
    while (last.next != null) {
      last = last.next;
    }
    last.next = i;
    while (i.next != null) {
      i = i.next;
    }
    return i;
  }

  /** The number of bytes this instruction takes at offset pc. */
  int size(int pc) {
    // bipush (16) and ldc (18) take one operand byte. sipush, branches and every other pool
    // operand, ldc_w and ldc2_w included, take two. Subclasses use pc for padding.
    return opcode == 16 || opcode == 18 ? 2 :
      target != null || constant != null || opcode == 17 ? 3 : 1;
  }

  void write(DataOutputStream out) throws IOException {
    out.writeByte(opcode);
    // The operand is taken from the target first, then the constant, then the pushed value.
    int operand = target != null ? offset(target) : constant != null ? constant.index : value;
    // Branch offsets are signed 16 bits, so an offset of 40000 changes under the cast and is
    // refused.
    if (target != null && operand != (short)operand) {
      throw new IOException("Branch offset out of range: " + this);
    }
    // writeByte and writeShort keep the low 8 or 16 bits, so negative values are written in two's
    // complement.
    if (size(pc) == 2) {
      out.writeByte(operand);
    } else if (size(pc) == 3) {
      out.writeShort(operand);
    }
  }

  /** The offset from this instruction to t. */
  int offset(InsnTarget t) throws IOException {
    // A label that was never laid out keeps pc -1.
    if (t.pc < 0) {
      throw new IOException("Label is not in the code: " + this);
    }
    // A target at 20 seen from a branch at 5 gives 15.
    return t.pc - pc;
  }

  public String toString() {
    String s = NAMES[opcode];
    return target != null ? s + " " + target.pc :
      constant != null ? s + " #" + constant.index + " " + constant :
      opcode == 16 || opcode == 17 ? s + " " + value : s;
  }
}
