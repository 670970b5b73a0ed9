/*
 * Tests the persistent indexing utilities: indexes on an OSTreeSet by a field or by a path through
 * fields, BTree ordering and removal, DynamicExtent over stored objects, and keeping indexes in
 * step when elements change or are removed. Part is a reflective DynamicPersistent whose public
 * fields are what the indexes read. Most tests store a set, reopen the database, and read back
 * through IndexMap, iterating keys with the range helper.
 */
package com.zenvenix.util;

import static org.junit.Assert.*;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.Item;
import com.zenvenix.ObjectStore;
import com.zenvenix.Segment;
import com.zenvenix.SessionFixture;
import com.zenvenix.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.TreeSet;

import org.junit.Test;

public class IndexTest extends SessionFixture {

  /** An element with public fields, equal by name, kept by reflection. */
  public static class Part extends DynamicPersistent {
    /**
     * The weight, name and maker.name indexes read these public fields by name, so renaming them
     * breaks the index paths.
     */
    public String name;
    public int weight;
    public Item maker;

    /**
     * Registers the dynamic class info for Part, so the store can keep instances of it by
     * reflection.
     */
    static ClassInfo CI = ClassInfo.register(ClassInfo.getDynamic(Part.class.getName()));

    /**
     * This constructor leaves every field unset.
     */
    public Part(ClassInfo ci) {}

    public Part(String name, int weight, Item maker) {
      this.name = name;
      this.weight = weight;
      this.maker = maker;
    }

    /**
     * Two parts are equal when their names are equal. Remove calls in the tests rely on this to
     * find a stored part through a new Part with the same name.
     */
    public boolean equals(Object o) {
      return o instanceof Part && toString().equals(o.toString());
    }

    public int hashCode() {
      return toString().hashCode();
    }

    public String toString() {
      // The fetch comes before the read of name so the field is valid for a persistent Part.
      ObjectStore.fetch(this);
      return name;
    }
  }

  private Database db;

  /** The entries of the index under keys from..to, iterated in key order. */
  private static String range(IndexMap index, Object from, Object to) {
    // A TreeSet sorts the "key=value" strings, so the output does not depend on the order in which
    // the iterator visits equal keys.
    TreeSet s = new TreeSet();
    for (IndexIterator it = index.iterator(from); it.hasNext(); ) {
      it.advance();
      // The iterator starts at from, and it stops at the first key past to. For example, with the
      // range 0..25 it stops at 30 and keeps 10, 15 and 20.
      if (it.compareKey(to) < 0)
        break;
      s.add(it.currentKey() + "=" + it.currentValue());
    }
    return s.toString();
  }

  @Test
  public void indexesFindStoredElements() {
    db = createDatabase("index");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    Item acme = new Item("acme", 1);
    OSTreeSet set = new OSTreeSet(db);
    set.add(new Part("axle", 30, acme));
    set.add(new Part("bell", 10, new Item("bolt", 2)));
    // This index is added after axle and bell are already in the set, and they are found later, so
    // existing elements are indexed as well as later ones.
    set.addIndex(Part.class, "weight", true, true);
    set.addIndex(Part.class, "maker.name");
    set.add(new Part("cog", 20, acme));
    set.add(new Part("dial", 15, acme));
    try {
      // A second index on the same class and path is refused with DuplicateIndexException.
      set.addIndex(Part.class, "weight");
      fail();
    } catch (DuplicateIndexException e) {}
    db.createRoot("set", set);
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.READONLY);
    set = (OSTreeSet) db.getRoot("set");
    IndexMap byWeight = set.getIndex(Part.class, "weight", true);
    assertEquals("[10=bell, 15=dial, 20=cog]", range(byWeight, new Integer(0), new Integer(25)));
    assertEquals("axle", byWeight.get(new Integer(30)).toString());
    IndexMap byMaker = set.getIndex(Part.class, "maker.name", false);
    // The maker.name index follows the maker field, so three parts share the key "acme" and bell,
    // made by "bolt", falls outside the range.
    assertEquals("[acme=axle, acme=cog, acme=dial]", range(byMaker, "acme", "acme"));
    tr.commit();
  }

  @Test
  public void indexesFollowChangesUntilDropped() {
    db = createDatabase("change");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    Part bell = new Part("bell", 10, null), cog = new Part("cog", 20, null);
    OSTreeSet set = new OSTreeSet(db);
    set.addIndex(Part.class, "weight", true, true);
    IndexMap byWeight = set.getIndex(Part.class, "weight", true);
    set.add(bell);
    set.add(cog);
    cog.weight = 40;
    // Changing cog.weight directly does not touch the index, so updateIndex is given the old key
    // 20 and the new key 40.
    set.updateIndex(Part.class, "weight", cog, new Integer(20), new Integer(40));
    // bell is taken out of the index before its weight changes and added back after, which is
    // another way to move it from key 10 to key 15.
    set.removeFromIndex(bell);
    bell.weight = 15;
    set.addToIndex(bell);
    assertEquals("[15=bell, 40=cog]", range(byWeight, new Integer(0), new Integer(100)));
    // The first drop finds the index and returns true. The second has nothing left to drop and
    // returns false.
    assertTrue(set.dropIndex(Part.class, "weight"));
    assertFalse(set.dropIndex(Part.class, "weight"));
    tr.commit();
  }

  @Test
  public void bTreeKeepsKeysInOrder() {
    db = createDatabase("btree");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    BTree tree = BTree.create(db, 4, BTree.FIXED_SIZE_KEYS);
    // Because 7 and 500 share no factor, i*7%500 visits every key 0..499 exactly once in scrambled
    // order (i=72 gives 4), so each put is new and returns null.
    for (int i = 0; i < 500; i++)
      assertNull(tree.put(MapKeys.intToByteArray(i * 7 % 500, null), "v" + i * 7 % 500));
    assertEquals("v3", tree.put(MapKeys.intToByteArray(3, null), "w3"));
    db.createRoot("tree", tree);
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.UPDATE);
    tree = (BTree) db.getRoot("tree");
    assertEquals("w3", tree.get(MapKeys.intToByteArray(3, null)));
    // Removing keys 100..399 takes out 300 of the 500 entries and leaves 200, as the size check
    // below confirms.
    for (int i = 100; i < 400; i++)
      assertEquals("v" + i, tree.remove(MapKeys.intToByteArray(i, null)));
    try {
      tree.get(MapKeys.intToByteArray(200, null));
      fail();
    } catch (BTreeEntryNotFoundException e) {}
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.READONLY);
    tree = (BTree) db.getRoot("tree");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // checkValid returns true and writes nothing to the stream for a tree in good order.
    assertTrue(tree.checkValid(new PrintStream(out)));
    assertEquals("", out.toString());
    // The scan starts at 98. After 99 it jumps to 400, because 100..399 were removed.
    BTreeIterator it = tree.iterator(MapKeys.intToByteArray(98, null));
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < 4; i++)
      s.append(it.next()).append(' ');
    assertEquals("v98 v99 v400 v401 ", s.toString());
    assertEquals(200, tree.size());
    tr.commit();
  }

  @Test
  public void dynamicExtentListsStoredObjectsOfAClass() {
    db = createDatabase("extent");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    Item a = new Item("a", 1);
    // The root array holds two Items, a Part and a String. With the separate root c, the store
    // holds three Items in all.
    db.createRoot("items", new Object[] { a, new Item("b", 2), new Part("p", 3, a), "text" });
    db.createRoot("c", new Item("c", 3));
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.READONLY);
    TreeSet names = new TreeSet();
    Segment seg = (Segment) db.getSegments().nextElement();
    DynamicExtent items = new DynamicExtent(seg, Item.class);
    for (Iterator it = items.iterator(); it.hasNext(); )
      names.add(((Item) it.next()).getName());
    assertEquals("[a, b, c]", names.toString());
    assertEquals(3, items.size());
    assertTrue(items.contains(db.getRoot("c")));
    // Part does not extend Item, so it is counted only by its own extent, which here spans the
    // whole database.
    assertEquals(1, new DynamicExtent(db, Part.class).size());
    tr.commit();
  }

  @Test
  public void removalsLeaveEveryIndexAndUniqueIndexesRefuseDuplicates() {
    db = createDatabase("remove");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    OSTreeSet set = new OSTreeSet(db), prim = new OSTreeSet(db, Part.class, "name");
    set.addIndex(Part.class, "name");
    set.add(new Part("axle", 30, null));
    set.add(new Part("bell", 7, null));
    set.add(new Part("cog", 7, null));
    prim.add(new Part("axle", 30, null));
    prim.add(new Part("bell", 7, null));
    // prim holds weights 30 and 7, so this index meets no duplicates.
    prim.addIndex(Part.class, "weight", true, true);
    try {
      set.addIndex(Part.class, "weight", true, false, db);
      fail();
    } catch (DuplicateKeyException e) {}
    assertFalse(set.hasIndex(Part.class, "weight", true));
    IndexMap byName = set.getIndex(Part.class, "name", false);
    // The new Part is equal by name to the stored axle, so the remove succeeds and also takes axle
    // out of the name index.
    assertTrue(set.remove(new Part("axle", 30, null)));
    assertFalse(byName.containsKey("axle"));
    assertTrue(prim.remove(new Part("axle", 30, null)));
    // Removing each element through the iterator must also clear every index, which the isEmpty
    // checks confirm.
    for (Iterator it = set.iterator(); it.hasNext(); it.remove())
      it.next();
    assertTrue(byName.isEmpty());
    for (Iterator it = prim.iterator(); it.hasNext(); it.remove())
      it.next();
    assertTrue(prim.getIndex(Part.class, "weight", true).isEmpty());
    tr.commit();
  }
}
