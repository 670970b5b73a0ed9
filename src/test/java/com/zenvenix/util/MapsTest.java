package com.zenvenix.util;

import static org.junit.Assert.*;

import com.zenvenix.Database;
import com.zenvenix.Item;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.SessionFixture;
import com.zenvenix.Transaction;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

public class MapsTest extends SessionFixture {

  private Database db;

  /** Commits, ends the session and opens the database again in a new one. */
  private void reopen(Transaction tr) {
    tr.commit();
    db = reopen(db, ObjectStore.UPDATE);
  }

  private static String sorted(Iterator it) {
    TreeSet s = new TreeSet();
    while (it.hasNext())
      s.add(String.valueOf(it.next()));
    return s.toString();
  }

  @Test
  public void hashtablesAndHashMapsKeepTheirEntries() {
    db = Database.create(path("maps"), Database.allRead | Database.allWrite);
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    db.createRoot("list", new OSVectorList());
    OSHashMap map = new OSHashMap(5);
    OSHashtable table = new OSHashtable();
    for (int i = 0; i < 100; i++) {
      map.put("k" + i, new Item("v" + i, i));
      table.put(new Integer(i), "t" + i);
    }
    assertEquals("v7", ((Item) map.put("k7", new Item("w7", 7))).getName());
    map.put("table", table);
    db.createRoot("map", map);
    reopen(tr);

    tr = Transaction.begin(ObjectStore.UPDATE);
    map = (OSHashMap) db.getRoot("map");
    table = (OSHashtable) map.remove("table");
    assertEquals(100, map.size());
    assertEquals("w7", ((Item) map.get("k7")).getName());
    assertEquals(99, ((Item) map.get("k99")).getNumber());
    assertTrue(map.containsKey("k0"));
    assertFalse(map.containsKey("k100"));
    assertNull(map.get("k100"));
    assertEquals("t42", table.get(new Integer(42)));
    assertEquals("t5", table.remove(new Integer(5)));
    assertNull(table.remove(new Integer(5)));
    assertEquals(99, table.size());
    assertEquals(3, ((Item) map.remove("k3")).getNumber());
    map.keySet().remove("k4");
    map.values().remove(map.get("k6"));
    for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry) it.next();
      if (((Item) e.getValue()).getNumber() >= 10)
        it.remove();
    }
    map.put("table", table);
    reopen(tr);

    tr = Transaction.begin(ObjectStore.UPDATE);
    map = (OSHashMap) db.getRoot("map");
    table = (OSHashtable) map.remove("table");
    assertEquals("[k0, k1, k2, k5, k7, k8, k9]", sorted(map.keySet().iterator()));
    assertEquals("[v0, v1, v2, v5, v8, v9, w7]", sorted(map.values().iterator()));
    assertEquals(sorted(map.keys()), sorted(map.keySet().iterator()));
    assertEquals(sorted(map.elements()), sorted(map.values().iterator()));
    assertFalse(table.containsKey(new Integer(5)));
    assertEquals(99, table.size());
    int n = 0;
    for (Iterator it = table.entrySet().iterator(); it.hasNext(); n++) {
      Map.Entry e = (Map.Entry) it.next();
      assertEquals("t" + e.getKey(), e.getValue());
    }
    assertEquals(99, n);
    tr.commit();
  }

  @Test
  public void treeMapByteArrayKeepsEntriesInKeyOrder() {
    db = Database.create(path("tree"), Database.allRead | Database.allWrite);
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    OSTreeMapByteArray m = new OSTreeMapByteArray(db);
    for (int i = 9; i >= 0; i--)
      m.put(new byte[] { (byte) i, 1 }, "v" + i);
    db.createRoot("tree", m);
    reopen(tr);

    tr = Transaction.begin(ObjectStore.UPDATE);
    m = (OSTreeMapByteArray) db.getRoot("tree");
    assertEquals("v3", m.get(new byte[] { 3, 1 }));
    assertEquals("v4", m.remove(new byte[] { 4, 1 }));
    assertFalse(m.containsKey(new byte[] { 4, 1 }));
    assertEquals("v5", m.put(new byte[] { 5, 1 }, "w5"));
    reopen(tr);

    tr = Transaction.begin(ObjectStore.READONLY);
    m = (OSTreeMapByteArray) db.getRoot("tree");
    assertEquals(9, m.size());
    assertNull(m.get(new byte[] { 4, 1 }));
    assertEquals("[v0, v1, v2, v3, w5, v6, v7, v8, v9]", new java.util.ArrayList(m.values()).toString());
    Map.Entry first = (Map.Entry) m.entrySet().iterator().next();
    assertEquals(0, ((byte[]) first.getKey())[0]);
    tr.commit();
  }

  @Test
  public void typedMapRefusesValuesOfTheWrongType() {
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
    assertEquals(2, m.size());
    assertEquals("[1, 2.0]", sorted(m.values().iterator()));
  }

  @Test
  public void treeMapViewsRemoveOnlyMatchingValuesAndEntries() {
    db = Database.create(path("views"), Database.allRead | Database.allWrite);
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    OSTreeMapByteArray m = new OSTreeMapByteArray(db);
    m.put(new byte[] { 1 }, "va");
    m.put(new byte[] { 2 }, "vb");
    assertTrue(m.values().remove(new String("va")));
    assertFalse(m.entrySet().remove(new AbstractMap.SimpleEntry(new byte[] { 2 }, "x")));
    assertFalse(m.entrySet().remove(new AbstractMap.SimpleEntry(new byte[] { 3 }, "vb")));
    assertEquals("[vb]", new java.util.ArrayList(m.values()).toString());
    tr.commit();
  }

  @Test
  public void typedMapViewsTakeNullValues() {
    TypedMap m = new TypedMap(10, String.class, Number.class, false, true);
    m.put("a", new Integer(1));
    m.put("b", null);
    assertTrue(m.values().remove(new Integer(1)));
    assertTrue(m.entrySet().contains(new AbstractMap.SimpleEntry("b", null)));
    assertTrue(m.keySet().remove("b"));
    assertTrue(m.isEmpty());
  }
}
