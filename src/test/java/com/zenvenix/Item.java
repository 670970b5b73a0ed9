/*
 * Test class that holds one field of each kind the tests use: string, int, long, double, boolean,
 * reference and int array. Its accessors call ObjectStore.fetch before reading a field and
 * ObjectStore.dirty before writing one. initializeContents and flushContents copy the fields from
 * and to a GenericObject by field number, following the order of ItemClassInfo.fields.
 * clearContents nulls only the reference-typed fields.
 */
package com.zenvenix;

/**
 * A persistence-capable class of the tests, written by hand the way the
 * library's own are: its fields go to and from the database through a
 * GenericObject, numbered as ItemClassInfo lists them.
 */
public class Item extends Persistent {
  public String name;
  public int number;
  public long big;
  public double ratio;
  public boolean flag;
  public Item next;
  public int[] values;

  /**
   * The class registers its ClassInfo when it loads, and every GenericObject call below passes
   * this CI with its field number.
   */
  static ClassInfo CI = ClassInfo.register(new ItemClassInfo());

  public Item(String name, int number) {
    this.name = name;
    this.number = number;
  }

  /**
   * ItemClassInfo.create uses this constructor to make an empty instance, which initializeContents
   * then fills.
   */
  Item() {}

  public String getName() {
    ObjectStore.fetch(this);
    return name;
  }

  public int getNumber() {
    ObjectStore.fetch(this);
    return number;
  }

  public void setNumber(int number) {
    // dirty runs before the assignment. In a read-only transaction it throws
    // UpdateReadOnlyException, so the field is left unchanged, as ReachabilityTest expects.
    ObjectStore.dirty(this);
    this.number = number;
  }

  public Item getNext() {
    ObjectStore.fetch(this);
    return next;
  }

  public void setNext(Item next) {
    ObjectStore.dirty(this);
    this.next = next;
  }

  public String toString() {
    return getName();
  }

  public void initializeContents(GenericObject go) {
    // Field numbers start at 1 and follow the fields array: "name" at index 0 is field 1, and so
    // on up to "values" as field 7. Reordering that array without renumbering these calls would
    // swap field contents.
    name = go.getStringField(1, CI);
    number = go.getIntField(2, CI);
    big = go.getLongField(3, CI);
    ratio = go.getDoubleField(4, CI);
    flag = go.getBooleanField(5, CI);
    next = (Item) go.getClassField(6, CI);
    values = (int[]) go.getArrayField(7, CI);
  }

  public void flushContents(GenericObject go) {
    go.setStringField(1, name, CI);
    go.setIntField(2, number, CI);
    go.setLongField(3, big, CI);
    go.setDoubleField(4, ratio, CI);
    go.setBooleanField(5, flag, CI);
    go.setClassField(6, next, CI);
    go.setArrayField(7, values, CI);
  }

  /**
   * number, big, ratio and flag keep their last values; only the three reference fields are
   * dropped.
   */
  public void clearContents() {
    name = null;
    next = null;
    values = null;
  }

  static class ItemClassInfo extends ClassInfo {
    /**
     * The position of each entry sets the field number used by initializeContents and
     * flushContents.
     */
    private static final Field[] fields = {
      Field.createString("name"),
      Field.createInt("number"),
      Field.createLong("big"),
      Field.createDouble("ratio"),
      Field.createBoolean("flag"),
      Field.createClass("next", "com.zenvenix.Item"),
      Field.createIntArray("values", 1)
    };

    public IPersistent create() { return new Item(); }
    public Class getClassDescriptor() { return Item.class; }
    public Field[] getFields() { return fields; }
  }
}
