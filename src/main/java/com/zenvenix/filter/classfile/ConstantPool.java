package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The constant pool of a class file. Each add method returns the existing entry when an equal
 * one was added before.
 */
public class ConstantPool {
  /** Entries by index; index 0 and the slot after a Long or Double hold null. */
  private final Vector entries = new Vector();
  private final Hashtable byKey = new Hashtable();

  ConstantPool() {
    // Index 0 is never used in a class file; this placeholder makes the first real entry #1.
    entries.addElement(null);
  }

  /**
   * Referenced entries are already in the pool, so their indexes identify them. Example: a Class
   * whose name is Utf8 #1 has the key "7 null 1 0".
   */
  private ConstEntry add(ConstEntry e) {
    // A value entry has no references and a reference entry no value, so the key is unambiguous.
    String key = e.tag + " " + e.value + " " + (e.ref1 == null ? 0 : e.ref1.index) + " " +
      (e.ref2 == null ? 0 : e.ref2.index);
    ConstEntry old = (ConstEntry)byKey.get(key);
    if (old != null) {
      return old;
    }
    // The new entry takes the next free index.
    e.index = entries.size();
    entries.addElement(e);
    // Long and Double take two slots: a Long at #5 makes the next entry #7.
    if (e.tag == 5 || e.tag == 6) {
      entries.addElement(null);
    }
    byKey.put(key, e);
    return e;
  }

  public ConstEntry addUtf8(String s) {
    return add(new ConstEntry(1, s, null, null));
  }

  public ConstEntry addString(String s) {
    // The Utf8 is added first, so its index is known when this entry's key is built.
    return add(new ConstEntry(8, null, addUtf8(s), null));
  }

  /** @param vmName a class name such as java/lang/String, or an array descriptor */
  public ConstEntry addClass(String vmName) {
    return add(new ConstEntry(7, null, addUtf8(vmName), null));
  }

  public ConstFieldRef addFieldRef(String owner, String name, String descriptor) {
    return (ConstFieldRef)add(new ConstFieldRef(addClass(owner), nameAndType(name, descriptor)));
  }

  public ConstMethodRef addMethodRef(String owner, String name, String descriptor) {
    return (ConstMethodRef)
      add(new ConstMethodRef(10, addClass(owner), nameAndType(name, descriptor)));
  }

  public ConstMethodRef addInterfaceMethodRef(String owner, String name, String descriptor) {
    return (ConstMethodRef)
      add(new ConstMethodRef(11, addClass(owner), nameAndType(name, descriptor)));
  }

  /**
   * Package-private, like the other number entries.
   */
  ConstEntry addInteger(int v) {
    return add(new ConstEntry(3, Integer.valueOf(v), null, null));
  }

  ConstEntry addFloat(float v) {
    return add(new ConstEntry(4, Float.valueOf(v), null, null));
  }

  ConstEntry addLong(long v) {
    return add(new ConstEntry(5, Long.valueOf(v), null, null));
  }

  ConstEntry addDouble(double v) {
    return add(new ConstEntry(6, Double.valueOf(v), null, null));
  }

  private ConstEntry nameAndType(String name, String descriptor) {
    return add(new ConstEntry(12, null, addUtf8(name), addUtf8(descriptor)));
  }

  void write(DataOutputStream out) throws IOException {
    // The written count includes slot 0, so 65535 slots leave room for 65534 entries.
    if (entries.size() > 65535) {
      throw new IOException("Constant pool has more than 65534 entries");
    }
    out.writeShort(entries.size());
    // Starts at 1 and skips the empty slots (0 and the one after each Long or Double).
    for (int i = 1; i < entries.size(); i++) {
      ConstEntry e = (ConstEntry)entries.elementAt(i);
      if (e != null) {
	e.write(out);
      }
    }
  }

  void print(PrintStream out) {
    out.println("Constant pool:");
    for (int i = 1; i < entries.size(); i++) {
      ConstEntry e = (ConstEntry)entries.elementAt(i);
      if (e != null) {
	out.println("  #" + i + " " + ConstEntry.TAGS[e.tag] + " " + e);
      }
    }
  }
}
