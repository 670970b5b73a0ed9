/*
 * Tests the map classes OSHashMap, OSTreeMapByteArray and TypedMap. The persistent maps are stored
 * as roots and checked after a reopen in a new transaction. TypedMap runs without a database and
 * checks its type and null rules and its views. The sorted helper turns any iterator into a
 * TreeSet string, so checks on hash maps do not depend on iteration order.
 */
package com.zenvenix.util;

import static org.junit.Assert.*;

import com.zenvenix.Database;
import com.zenvenix.Item;
import com.zenvenix.ObjectStore;
import com.zenvenix.SessionFixture;
import com.zenvenix.Transaction;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

public class MapsTest extends SessionFixture {

  private Database db;

  /**
   * String.valueOf lets null and non-string elements sort as text.
   */
  private static String sorted(Iterator it) {
    TreeSet s = new TreeSet();
    while (it.hasNext())
      s.add(String.valueOf(it.next()));
    return s.toString();
  }

  @Test
  public void hashMapKeepsItsEntries() {
    db = createDatabase("map");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    // The initial size is 5 for 100 entries, so the map must grow while keeping every entry.
    OSHashMap map = new OSHashMap(5);
    for (int i = 0; i < 100; i++)
      map.put("k" + i, new Item("v" + i, i));
    // put returns the Item it replaced, here v7, and the size stays at 100.
    assertEquals("v7", ((Item) map.put("k7", new Item("w7", 7))).getName());
    db.createRoot("map", map);
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.READONLY);
    map = (OSHashMap) db.getRoot("map");
    assertEquals(100, map.size());
    assertEquals("w7", ((Item) map.get("k7")).getName());
    assertFalse(map.containsKey("k100"));
    tr.commit();
  }

  @Test
  public void hashMapRemovalsThroughItsViewsLast() {
    db = createDatabase("remove");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    OSHashMap map = new OSHashMap();
    for (int i = 0; i < 20; i++)
      map.put("k" + i, "v" + i);
    db.createRoot("map", map);
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.UPDATE);
    map = (OSHashMap) db.getRoot("map");
    // The first remove returns the value. The second finds no key and returns null.
    assertEquals("v3", map.remove("k3"));
    assertNull(map.remove("k3"));
    assertTrue(map.keySet().remove("k4"));
    assertTrue(map.values().remove("v6"));
    // After k3, k4 and the key of v6 are gone, this removes every value longer than two
    // characters, v10..v19, so 20 - 3 - 10 = 7 entries remain.
    for (Iterator it = map.entrySet().iterator(); it.hasNext(); )
      if (((Map.Entry) it.next()).getValue().toString().length() > 2)
        it.remove();
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.READONLY);
    map = (OSHashMap) db.getRoot("map");
    assertEquals(7, map.size());
    assertEquals("[k0, k1, k2, k5, k7, k8, k9]", sorted(map.keys()));
    assertEquals("[v0, v1, v2, v5, v7, v8, v9]", sorted(map.elements()));
    tr.commit();
  }

  @Test
  public void treeMapByteArrayKeepsEntriesInKeyOrder() {
    db = createDatabase("tree");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    OSTreeMapByteArray m = new OSTreeMapByteArray(db);
    // Keys are inserted from {9,1} down to {0,1}, yet values read back in ascending key order.
    for (int i = 9; i >= 0; i--)
      m.put(new byte[] { (byte) i, 1 }, "v" + i);
    db.createRoot("tree", m);
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.UPDATE);
    m = (OSTreeMapByteArray) db.getRoot("tree");
    assertEquals("v3", m.get(new byte[] { 3, 1 }));
    assertEquals("v4", m.remove(new byte[] { 4, 1 }));
    assertFalse(m.containsKey(new byte[] { 4, 1 }));
    // put on an existing key returns the old value v5, and the size is unchanged.
    assertEquals("v5", m.put(new byte[] { 5, 1 }, "w5"));
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.READONLY);
    m = (OSTreeMapByteArray) db.getRoot("tree");
    assertEquals(9, m.size());
    // Nine entries remain after removing {4,1}, listed by key with w5 in 5's place.
    assertEquals("[v0, v1, v2, v3, w5, v6, v7, v8, v9]", new java.util.ArrayList(m.values()).toString());
    Map.Entry first = (Map.Entry) m.entrySet().iterator().next();
    assertEquals(0, ((byte[]) first.getKey())[0]);
    tr.commit();
  }

  @Test
  public void typedMapRefusesValuesOfTheWrongType() {
    // By the checks below, this map takes a null key but refuses a null value, a non-String key
    // and a non-Number value.
    TypedMap m = new TypedMap(10, String.class, Number.class, true, false);
    m.put("a", new Integer(1));
    m.put(null, new Double(2));
    assertEquals(new Double(2), m.get(null));
    try {
      m.put("b", "two");
      fail();
    } catch (ClassCastException e) {}
    try {
      m.put(new Integer(3), new Integer(3));
      fail();
    } catch (ClassCastException e) {}
    try {
      m.put("c", null);
      fail();
    } catch (NullPointerException e) {}
    assertEquals("[1, 2.0]", sorted(m.values().iterator()));
  }

  @Test
  public void treeMapViewsRemoveOnlyMatchingValuesAndEntries() {
    db = createDatabase("views");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    OSTreeMapByteArray m = new OSTreeMapByteArray(db);
    m.put(new byte[] { 1 }, "va");
    m.put(new byte[] { 2 }, "vb");
    // A distinct String equal to "va" still removes it, so values().remove matches by equals and
    // not by identity.
    assertTrue(m.values().remove(new String("va")));
    // An entry is removed only when both key and value match. A right key with a wrong value, or a
    // wrong key with a right value, leaves the map unchanged.
    assertFalse(m.entrySet().remove(new AbstractMap.SimpleEntry(new byte[] { 2 }, "x")));
    assertFalse(m.entrySet().remove(new AbstractMap.SimpleEntry(new byte[] { 3 }, "vb")));
    assertEquals("[vb]", new java.util.ArrayList(m.values()).toString());
    tr.commit();
  }

  @Test
  public void typedMapViewsTakeNullValues() {
    // With these flags the map takes null values, as the puts of b and c show, and each view can
    // then remove entries.
    TypedMap m = new TypedMap(10, String.class, Number.class, false, true);
    m.put("a", new Integer(1));
    m.put("b", null);
    m.put("c", null);
    assertTrue(m.values().remove(new Integer(1)));
    assertTrue(m.entrySet().remove(new AbstractMap.SimpleEntry("b", null)));
    assertTrue(m.keySet().remove("c"));
    assertTrue(m.isEmpty());
  }
}
