package com.zenvenix.util;

import static org.junit.Assert.*;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.SessionFixture;
import com.zenvenix.Transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import org.junit.Test;

public class SetsTest extends SessionFixture {

  private Database db;

  /** Commits, ends the session and opens the database again in a new one. */
  private void reopen(Transaction tr) {
    tr.commit();
    db = reopen(db, ObjectStore.UPDATE);
  }

  private static String sorted(Collection c) {
    return new TreeSet(new ArrayList(c)).toString();
  }

  @Test
  public void hashSetsBagsAndSmallSetsKeepTheirElements() {
    db = Database.create(path("sets"), Database.allRead | Database.allWrite);
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    OSHashSet set = new OSHashSet(3);
    OSHashBag bag = new OSHashBag();
    OSSmallSet small = new OSSmallSet(2);
    for (int i = 0; i < 30; i++) {
      assertTrue(set.add("s" + i));
      bag.add("b" + i % 3);
      assertTrue(small.add("m" + i));
    }
    assertFalse(set.add("s1"));
    assertFalse(small.add("m1"));
    db.createRoot("set", set);
    db.createRoot("bag", bag);
    db.createRoot("small", small);
    reopen(tr);

    tr = Transaction.begin(ObjectStore.UPDATE);
    set = (OSHashSet) db.getRoot("set");
    bag = (OSHashBag) db.getRoot("bag");
    small = (OSSmallSet) db.getRoot("small");
    assertEquals(30, set.size());
    assertTrue(set.contains("s29"));
    assertTrue(set.remove("s29"));
    assertFalse(set.remove("s29"));
    assertEquals(30, bag.size());
    assertEquals(10, bag.duplicateCount("b1"));
    assertTrue(bag.remove("b1"));
    bag.add("b3");
    assertEquals(30, small.size());
    assertTrue(small.contains("m17"));
    assertTrue(small.remove("m17"));
    for (Iterator it = small.iterator(); it.hasNext(); )
      if (((String) it.next()).length() > 2)
        it.remove();
    reopen(tr);

    tr = Transaction.begin(ObjectStore.READONLY);
    set = (OSHashSet) db.getRoot("set");
    bag = (OSHashBag) db.getRoot("bag");
    small = (OSSmallSet) db.getRoot("small");
    assertEquals(29, set.size());
    assertFalse(set.contains("s29"));
    assertTrue(set.containsAll(Arrays.asList(new String[] { "s0", "s28" })));
    assertEquals(9, bag.duplicateCount("b1"));
    assertEquals(10, bag.duplicateCount("b2"));
    assertEquals(1, bag.duplicateCount("b3"));
    assertEquals(0, bag.duplicateCount("b4"));
    int ones = 0;
    for (Iterator it = bag.iterator(); it.hasNext(); )
      if (it.next().equals("b1"))
        ones++;
    assertEquals(9, ones);
    assertEquals("[m0, m1, m2, m3, m4, m5, m6, m7, m8, m9]", sorted(small));
    tr.commit();
  }

  @Test
  public void vectorsInsertRemoveAndIterate() {
    db = Database.create(path("vectors"), Database.allRead | Database.allWrite);
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    OSVector vector = new OSVector(2, 3);
    OSVectorList list = new OSVectorList();
    for (int i = 0; i < 50; i++) {
      vector.addElement("v" + i);
      list.add(new Integer(i));
    }
    vector.insertElementAt("first", 0);
    vector.removeElementAt(10);
    list.add(25, "mid");
    db.createRoot("vector", vector);
    db.createRoot("list", list);
    reopen(tr);

    tr = Transaction.begin(ObjectStore.UPDATE);
    vector = (OSVector) db.getRoot("vector");
    list = (OSVectorList) db.getRoot("list");
    assertEquals(50, vector.size());
    assertEquals("first", vector.elementAt(0));
    assertEquals("v8", vector.elementAt(9));
    assertEquals("v10", vector.elementAt(10));
    assertEquals("v49", vector.lastElement());
    assertEquals(51, list.size());
    assertEquals("mid", list.remove(25));
    assertEquals(new Integer(30), list.remove(30));
    for (ListIterator it = list.listIterator(); it.hasNext(); ) {
      int n = ((Integer) it.next()).intValue();
      if (n % 2 == 1)
        it.remove();
      else if (n % 10 == 0)
        it.add("after" + n);
    }
    int seen = 0;
    for (ListIterator it = list.listIterator(list.size()); it.hasPrevious(); seen++)
      if (it.previous().equals("after20"))
        it.remove();
    assertEquals(28, seen);
    List sub = list.subList(1, 4);
    assertEquals("[after0, 2, 4]", new ArrayList(sub).toString());
    sub.set(2, "four");
    Iterator stale = list.listIterator();
    list.add("x");
    try {
      stale.next();
      fail();
    } catch (ConcurrentModificationException e) {}
    reopen(tr);

    tr = Transaction.begin(ObjectStore.READONLY);
    list = (OSVectorList) db.getRoot("list");
    assertEquals("[0, after0, 2, four, 6, 8, 10, after10, 12, 14, 16, 18, 20, 22, 24, 26, 28, "
                 + "32, 34, 36, 38, 40, after40, 42, 44, 46, 48, x]", list.toString());
    ListIterator back = list.listIterator(list.size());
    assertEquals("x", back.previous());
    assertEquals(new Integer(48), back.previous());
    assertEquals(26, back.nextIndex());
    tr.commit();
  }

  @Test
  public void treeSetKeepsElementsWithEqualHashCodes() {
    db = Database.create(path("tree"), Database.allRead | Database.allWrite);
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    OSTreeSet set = new OSTreeSet(db);
    // "Aa" and "BB" have the same hash code.
    String[] words = { "Aa", "BB", "one", "two", "three", "four" };
    for (int i = 0; i < words.length; i++)
      assertTrue(set.add(words[i]));
    assertFalse(set.add("BB"));
    db.createRoot("tree", set);
    reopen(tr);

    tr = Transaction.begin(ObjectStore.UPDATE);
    set = (OSTreeSet) db.getRoot("tree");
    assertEquals(6, set.size());
    assertTrue(set.contains("Aa"));
    assertTrue(set.contains("BB"));
    assertFalse(set.contains("five"));
    assertTrue(set.remove("Aa"));
    assertFalse(set.remove("Aa"));
    assertTrue(set.remove("two"));
    reopen(tr);

    tr = Transaction.begin(ObjectStore.READONLY);
    set = (OSTreeSet) db.getRoot("tree");
    assertEquals("[BB, four, one, three]", sorted(set));
    assertTrue(set.contains("BB"));
    assertFalse(set.contains("Aa"));
    tr.commit();
  }

  @Test
  public void bagAddAllCountsEveryOccurrence() {
    OSHashBag bag = new OSHashBag();
    bag.add("x");
    assertTrue(bag.addAll(Arrays.asList(new String[] { "x", "x", "y", "y" })));
    assertEquals(3, bag.duplicateCount("x"));
    assertEquals(2, bag.duplicateCount("y"));
  }

  @Test
  public void listIteratorsStayInBounds() {
    OSVectorList list = new OSVectorList();
    list.addAll(Arrays.asList(new String[] { "a", "b", "c", "d" }));
    ListIterator it = list.listIterator(4);
    try {
      it.next();
      fail();
    } catch (NoSuchElementException e) {}
    assertEquals("d", it.previous());
    it = list.listIterator();
    try {
      it.previous();
      fail();
    } catch (NoSuchElementException e) {}
    assertEquals("a", it.next());
    ListIterator sub = list.subList(1, 3).listIterator();
    sub.next();
    sub.next();
    sub.set("C");
    assertEquals("[a, b, C, d]", list.toString());
    sub.remove();
    assertEquals("[a, b, d]", list.toString());
  }

  @Test
  public void smallSetIteratorVisitsEachElementOnce() {
    OSSmallSet small = new OSSmallSet(3);
    small.addAll(Arrays.asList(new Integer[] { new Integer(4), new Integer(9), new Integer(1) }));
    List seen = new ArrayList();
    for (Iterator it = small.iterator(); it.hasNext(); ) {
      Object o = it.next();
      seen.add(o);
      if (o.equals(new Integer(4)))
        it.remove();
    }
    assertEquals("[1, 4, 9]", sorted(seen));
    assertEquals(3, seen.size());
    assertEquals("[1, 9]", sorted(small));
  }
}
