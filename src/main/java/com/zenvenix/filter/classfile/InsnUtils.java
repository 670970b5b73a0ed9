package com.zenvenix.filter.classfile;

/**
 * Factories for the shortest instruction that pushes a constant.
 */
public class InsnUtils {
  private InsnUtils() {
  }

  public static Insn integerConstant(int v, ConstantPool cp) {
    // 3 + v maps -1..5 to opcodes 2..8, iconst_m1 through iconst_5.
    return v >= -1 && v <= 5 ? Insn.create(3 + v) :   // iconst_m1 .. iconst_5
      v == (byte)v ? Insn.push(16, v) :                // bipush
      v == (short)v ? Insn.push(17, v) :               // sipush
      Insn.create(18, cp.addInteger(v));               // ldc
  }

  public static Insn longConstant(long v, ConstantPool cp) {
    return v == 0 || v == 1 ? Insn.create(9 + (int)v)  // lconst_0, lconst_1
      : Insn.create(20, cp.addLong(v));                // ldc2_w
  }

  /** fconst_0 only for +0.0f, not for -0.0f. */
  public static Insn floatConstant(float v, ConstantPool cp) {
    // 11 + (int)v selects fconst_0..2. -0.0f == 0 is true, so only the bit test keeps it from
    // fconst_0. NaN fails every test and goes to ldc.
    return v == 1 || v == 2 || Float.floatToIntBits(v) == 0 ? Insn.create(11 + (int)v)
      : Insn.create(18, cp.addFloat(v));               // ldc
  }

  /** dconst_0 only for +0.0, not for -0.0. */
  public static Insn doubleConstant(double v, ConstantPool cp) {
    // 14 + (int)v selects dconst_0 or dconst_1, with the same bit test for -0.0.
    return v == 1 || Double.doubleToLongBits(v) == 0 ? Insn.create(14 + (int)v)
      : Insn.create(20, cp.addDouble(v));              // ldc2_w
  }
}
