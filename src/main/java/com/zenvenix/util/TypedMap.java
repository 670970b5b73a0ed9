package com.zenvenix.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implements an association of keys and values,
 * enforcing the typing of keys and values, but allowing
 * null keys and values.
 */

public class TypedMap
  implements Map, Cloneable, java.io.Serializable
{

  /**
   * Hashtable to store the elements of this map.
   */

  private Hashtable table;

  /**
   * Sentinel type stored in the Hashtable in place of null, since Hashtable rejects null keys and
   * values with NullPointerException.
   */
  static class PrivateNull implements java.io.Serializable {
    static final long serialVersionUID = 8337855163722157559L;
  }

  /**
   * Each map has its own sentinel, and outputKey and outputValue match it by identity.
   */
  PrivateNull privatenull;

  private Class keytype;
  private Class valuetype;
  /**
   * When these flags are false, a null key or value reaches the Hashtable unchanged and it throws
   * NullPointerException.
   */
  boolean nullkeys;
  boolean nullvalues;

  /**
   * Checks the type before substituting the sentinel. null skips the type check, so it is accepted
   * for any keytype.
   */
  private Object inputKey(Object key) {
    if (key != null
      && !(keytype.isInstance(key)))
      throw new ClassCastException("Key is not of class " + keytype);
    if (nullkeys && key == null)
      return privatenull;
    return key;
  }

  private Object inputValue(Object value) {
    if (value != null
      && !(valuetype.isInstance(value)))
      throw new ClassCastException("Value is not of class " + valuetype);
    if (nullvalues && value == null)
      return privatenull;
    return value;
  }

  /**
   * Reverses inputKey for keys read back out of the table.
   */
  Object outputKey(Object key) {
    if (nullkeys && key == privatenull)
      return null;
    return key;
  }

  Object outputValue(Object value) {
    if (nullvalues && value == privatenull)
      return null;
    return value;
  }

  /**
   * Constructs an empty map with the specified capacity and with the
   * specified key and value types.
   *
   * @param capacity The initial capacity of the Map.
   * @param keytype  The allowed Class of the keys.
   * @param valuetype  The allowed Class of the values.
   */

  public TypedMap(int capacity, Class keytype, Class valuetype,
                  boolean nullkeys, boolean nullvalues) {
    this.table = new Hashtable(capacity);
    this.keytype = keytype;
    this.valuetype = valuetype;
    this.nullkeys = nullkeys;
    this.nullvalues = nullvalues;
    privatenull = new PrivateNull();
  }

  /**
   * Returns the number of key-value pairs in this Map.
   *
   * @returns the number of key-value pairs in this Map.
   */

  public int size() {
    return table.size();
  }

  /**
   * Test if this Map contains no elements.
   *
   * @returns <code>true</code> if this Map contains no elements.
   */

  public boolean isEmpty() {
    return table.isEmpty();
  }

  /**
   * Removes all entries from this Map, leaving it empty.
   */

  public void clear() {
    table.clear();
  }

  /**
   * Test if the specified object is a value in this map.
   * This method runs in O(n) time, where n is the number of entries
   * in the Map.
   *
   * @param value  The value searched for.
   * @returns <code>true</code> iff some key maps to the <code>value</code>
   * argument in this Map.
   */

  public boolean containsValue(Object value) {
    // Hashtable.contains tests values, so the value passes through inputValue just as put stores
    // it.
    return table.contains(inputValue(value));
  }

  /**
   * Test if the specified object is a value in this map.
   * This method runs in O(n) time, where n is the number of entries
   * in the Map.
   *
   * @param value  The value searched for.
   * @returns <code>true</code> iff some key maps to the <code>value</code>
   * argument in this Map.
   */

  public boolean contains(Object value) {
    return table.contains(inputValue(value));
  }

  /**
   * Test if the specified object is a key in this map.
   *
   * @param key  Possible key.
   * @returns <code>true</code> iff the <code>key</code> argument is
   * a key to an entry in this Map.
   */

  public boolean containsKey(Object key) {
    return table.containsKey(inputKey(key));
  }

  /**
   * Returns an Enumeration of the values in this Map.
   *
   * @returns Enumeration  Values in this, unordered.
   */

  public java.util.Enumeration elements() {
    return new TypedMapEnumerator(table.elements(), VALUES);
  }

  /**
   * Returns an Enumeration of the keys in this Map.
   *
   * @returns Enumeration of the keys in this Map, unordered.
   */

  public java.util.Enumeration keys() {
    return new TypedMapEnumerator(table.keys(), KEYS);
  }

  /**
   * Returns the value associated with this key,
   * or <code>null</code> if no value is associated with this key.
   *
   * @param key  Key of value returned.
   * @returns  Value associated with this key.
   */

  public Object get(Object key) {
    // An absent key and a key mapped to null both return null.
    return outputValue(table.get(inputKey(key)));
  }

  /**
   * Implements the same functional semantics as
   * java.util.Hashtable.put();
   */

  public Object put(Object key, Object value) {
    // The previous value is converted back as well, so a replaced sentinel comes back as null.
    return outputValue(table.put(inputKey(key), inputValue(value)));
  }

  /**
   * Unimplemented method that throws
   * java.lang.UnsupportedOperationException.
   */

  public void putAll(Map t) {
    throw new UnsupportedOperationException();
  }

  /**
   * Removes a key-value pair from the Map.
   *
   * @return Returns the value associated with the key.
   */

  public Object remove(Object key) {
    return outputValue(table.remove(inputKey(key)));
  }

  /**
   * Returns a Set view of the keys contained in this map.
   * The behavior of this view is undefined if the mapping
   * is changed.
   *
   * @returns Set Set view of the keys.
   */

  public Set keySet() {
    return new TypedMapSetView(this, KEYS);
  }

  /**
   * Return a collection view of the values contained in this map.
   *
   * @returns Collection a Collection view of the values contained in this map.
   */

  public Collection values() {
    return new TypedMapCollectionView(this, VALUES);
  }

  /**
   * Returns a Set view of the mappings contained in this map.
   * The behavior of this view is undefined if the mapping
   * is changed.
   *
   * @returns Set a Set view of the mappings contained in this map.
   */

  public Set entrySet() {
    return new TypedMapSetView(this, ENTRIES);
  }

  /**
   * Same as <code>entrySet()</code>.
   */

  public Set entries() {
    return this.entrySet();
  }

  /**
   * @returns a hashcode that is the sum of the hashcodes of this map's
   * elements
   */
  public int hashCode() {
    int hashcode = 0;
    Iterator iter = entries().iterator();
    while (iter.hasNext()) {
      hashcode += iter.next().hashCode();
    }
    return hashcode;
  }

  /**
   * @returns <code>true</code> iff the argument is also an
   * instance of the Map interface, and contains the same
   * key-value pairs.
   */

  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (!(obj instanceof Map))
      return false;

    Map that = (Map) obj;
    Set myKeys = this.keySet();
    Set theirKeys = that.keySet();
    if (!myKeys.equals(theirKeys))
      return false;

    Iterator i = myKeys.iterator();
    while (i.hasNext()) {
      Object o = i.next();
      // get converts the sentinel back, so null values are compared as null on both sides.
      if (this.get(o) != null) {
        if (!this.get(o).equals(that.get(o))) {
          return false;
        }
      }
      else if (that.get(o) != null) {
        return false;
      }
    }

    return true;
  }

  /**
   * readObject must read these in this same order. Writing table and privatenull to the same
   * stream keeps the sentinel inside the table identical to privatenull after reading, which
   * outputKey and outputValue rely on.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    out.writeObject(table);
    out.writeObject(privatenull);
    out.writeObject(keytype);
    // A class with no superclass is written as a marker string; readObject turns any string read
    // here into java.lang.Object.
    if (valuetype.getSuperclass() == null)
      out.writeObject("ObjectClass");
    else
      out.writeObject(valuetype);
    out.writeBoolean(nullkeys);
    out.writeBoolean(nullvalues);
  }

  private void readObject(java.io.ObjectInputStream in)
    throws java.io.IOException, ClassNotFoundException {

    table = (Hashtable) in.readObject();
    privatenull = (PrivateNull) in.readObject();
    keytype = (Class) in.readObject();
    Object o = in.readObject();
    if (o instanceof String) {
      // Resolved once and cached in a static field shared by all maps.
      if (objectClass == null) {
        objectClass = classForName("java.lang.Object");
      }
      valuetype = objectClass;
    }
    else
      valuetype = (Class) o;
    nullkeys = in.readBoolean();
    nullvalues = in.readBoolean();

  }

  static Class objectClass;

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      // Turns the checked exception into an error so callers need not declare it.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static final int KEYS = 0;
  static final int VALUES = 1;
  static final int ENTRIES = 2;

  class TypedMapEnumerator implements Enumeration {

    private Enumeration enum_;
    private int enumerateWhat;

    /**
     * Only KEYS and VALUES are accepted; ENTRIES and any other flag are rejected here.
     */
    TypedMapEnumerator(Enumeration enum_, int forWhat) {
      this.enum_ = enum_;
      enumerateWhat = forWhat;
      switch (enumerateWhat) {
        case KEYS:
          break;
        case VALUES:
          break;
        default:
          throw new IllegalArgumentException("unrecognized enumeration flag in TypedMapEnumerator");
      }
    }

    public boolean hasMoreElements() {
      return enum_.hasMoreElements();
    }

    /**
     * Converts sentinels from the table back to null before handing out each element.
     */
    public Object nextElement() {
      switch (enumerateWhat) {
        case KEYS:
          return outputKey(enum_.nextElement());
        case VALUES:
          return outputValue(enum_.nextElement());
        default:
          throw new IllegalArgumentException("unrecognized enumeration flag in TypedMapEnumerator");
      }
    }
  }

}
