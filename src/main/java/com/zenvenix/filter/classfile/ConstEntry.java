package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry of a constant pool. Utf8 and number entries hold a value; the others refer to one
 * or two other entries (Class and String to a Utf8, NameAndType to two Utf8s, member references
 * to a Class and a NameAndType).
 */
public class ConstEntry {
  /**
   * Indexed by the class-file tag number: 1 is Utf8, 12 is NameAndType. Slots 0 and 2 are unused.
   */
  static final String[] TAGS = {null, "Utf8", null, "Integer", "Float", "Long", "Double",
    "Class", "String", "Fieldref", "Methodref", "InterfaceMethodref", "NameAndType"};
  final int tag;
  final Object value;
  final ConstEntry ref1, ref2;
  /** Index in the pool; set when the entry is added. */
  int index;

  ConstEntry(int tag, Object value, ConstEntry ref1, ConstEntry ref2) {
    this.tag = tag;
    this.value = value;
    this.ref1 = ref1;
    this.ref2 = ref2;
  }

  /** The text of a Utf8 entry, or the name of a Class entry (the text of a String entry). */
  public String asString() {
    // For a Class or String entry, follows ref1 to its Utf8 entry.
    return tag == 1 ? (String)value : ref1.asString();
  }

  void write(DataOutputStream out) throws IOException {
    out.writeByte(tag);
    switch (tag) {
    // writeUTF writes a 2-byte length and then modified UTF-8, the class file's Utf8 form. Text
    // over 65535 encoded bytes throws.
    case 1: out.writeUTF((String)value); break;
    case 3: out.writeInt(((Integer)value).intValue()); break;
    case 4: out.writeFloat(((Float)value).floatValue()); break;
    case 5: out.writeLong(((Long)value).longValue()); break;
    case 6: out.writeDouble(((Double)value).doubleValue()); break;
    default:
      // Class and String entries have one reference; NameAndType and member references have two.
      out.writeShort(ref1.index);
      if (ref2 != null) {
	out.writeShort(ref2.index);
      }
    }
  }

  public String toString() {
    switch (tag) {
    case 1: case 7: return asString();
    case 8: return "\"" + asString() + "\"";
    case 12: return ref1.asString() + ":" + ref2.asString();
    // Example: java/lang/String.length:()I.
    case 9: case 10: case 11: return ref1.asString() + "." + ref2;
    default: return String.valueOf(value);
    }
  }
}
