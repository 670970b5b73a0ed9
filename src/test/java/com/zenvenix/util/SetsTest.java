/*
 * Tests that the persistent collections (hash set, hash bag, small set, vector list, tree set)
 * keep their contents and behave like standard collections. Most tests create a database, fill a
 * collection inside an update transaction, store it as a named root, commit and reopen, then fetch
 * the root again in later transactions to change it and check the result. Each transaction is
 * begun before the collection is touched and committed before the database is reopened. The last
 * three tests use the collections with no database at all, checking addAll counts and iterator
 * bounds and removal.
 */
package com.zenvenix.util;

import static org.junit.Assert.*;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.SessionFixture;
import com.zenvenix.Transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import org.junit.Test;

public class SetsTest extends SessionFixture {

  /**
   * Each persistent test assigns this field from createDatabase and then again from every reopen
   * call, so later getRoot calls go through the reopened database.
   */
  private Database db;

  /**
   * Copies the elements into a TreeSet so the string has a fixed order whatever order the
   * collection iterates in; the elements must be comparable with one another, and any duplicates
   * collapse.
   */
  private static String sorted(Collection c) {
    return new TreeSet(new ArrayList(c)).toString();
  }

  @Test
  public void hashSetKeepsItsElements() {
    db = createDatabase("set");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    OSHashSet set = new OSHashSet(3);
    for (int i = 0; i < 30; i++)
      assertTrue(set.add("s" + i));
    // All 30 distinct strings were accepted, so adding a repeat must report no change.
    assertFalse(set.add("s1"));
    // HashPersistent objects made in one loop each get a hash code of their own.
    HashSet codes = new HashSet();
    for (int i = 0; i < 20; i++)
      codes.add(new Integer(new HashPersistent().hashCode()));
    assertEquals(20, codes.size());
    db.createRoot("set", set);
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.UPDATE);
    set = (OSHashSet) db.getRoot("set");
    assertTrue(set.contains("s0"));
    assertTrue(set.remove("s29"));
    assertFalse(set.remove("s29"));
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.READONLY);
    set = (OSHashSet) db.getRoot("set");
    // 30 elements were added and exactly one, "s29", was removed, leaving 29.
    assertEquals(29, set.size());
    tr.commit();
  }

  @Test
  public void hashBagKeepsItsCounts() {
    db = createDatabase("bag");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    OSHashBag bag = new OSHashBag();
    for (int i = 0; i < 30; i++)
      bag.add("b" + i % 3);
    db.createRoot("bag", bag);
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.UPDATE);
    bag = (OSHashBag) db.getRoot("bag");
    // Removing "b1" drops one occurrence, not all ten, leaving 9.
    assertTrue(bag.remove("b1"));
    bag.add("b3");
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.READONLY);
    bag = (OSHashBag) db.getRoot("bag");
    // 30 added, minus one "b1", plus one "b3", gives 30 again.
    assertEquals(30, bag.size());
    assertEquals(9, bag.duplicateCount("b1"));
    assertEquals(1, bag.duplicateCount("b3"));
    assertEquals(0, bag.duplicateCount("b4"));
    int ones = 0;
    // The iterator yields each occurrence separately, so "b1" must be seen as many times as its
    // duplicate count.
    for (Iterator it = bag.iterator(); it.hasNext(); )
      if (it.next().equals("b1"))
        ones++;
    assertEquals(9, ones);
    tr.commit();
  }

  @Test
  public void smallSetKeepsItsElements() {
    db = createDatabase("small");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    OSSmallSet small = new OSSmallSet(2);
    for (int i = 0; i < 10; i++)
      assertTrue(small.add("m" + i));
    assertFalse(small.add("m1"));
    db.createRoot("small", small);
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.UPDATE);
    small = (OSSmallSet) db.getRoot("small");
    assertTrue(small.remove("m7"));
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.READONLY);
    // "m7" was removed from "m0" to "m9", so it is the only one missing.
    assertEquals("[m0, m1, m2, m3, m4, m5, m6, m8, m9]", sorted((OSSmallSet) db.getRoot("small")));
    tr.commit();
  }

  @Test
  public void listIteratorsEditAStoredList() {
    db = createDatabase("list");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    OSVectorList list = new OSVectorList(2, 3);
    for (int i = 0; i < 9; i++)
      list.add(new Integer(i));
    db.createRoot("list", list);
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.UPDATE);
    list = (OSVectorList) db.getRoot("list");
    // Traced from 0 to 8: odd values are removed, and each multiple of 4 gets a string inserted
    // after it that the next next() call skips, giving [0, after0, 2, 4, after4, 6, 8, after8].
    for (ListIterator it = list.listIterator(); it.hasNext(); ) {
      int n = ((Integer) it.next()).intValue();
      if (n % 2 == 1)
        it.remove();
      else if (n % 4 == 0)
        it.add("after" + n);
    }
    // Walks backward from the end and removes Integer 0; the string elements never equal it,
    // giving [after0, 2, 4, after4, 6, 8, after8].
    for (ListIterator it = list.listIterator(list.size()); it.hasPrevious(); )
      if (new Integer(0).equals(it.previous()))
        it.remove();
    // The sublist is [2, 4, after4], so its index 1 is the 4, and the write goes through to the
    // list.
    list.subList(1, 4).set(1, "four");
    // This iterator is taken before the add below, so its next call must throw
    // ConcurrentModificationException.
    Iterator stale = list.listIterator();
    list.add("x");
    try {
      stale.next();
      fail();
    } catch (ConcurrentModificationException e) {}
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.READONLY);
    assertEquals("[after0, 2, four, after4, 6, 8, after8, x]", db.getRoot("list").toString());
    tr.commit();
  }

  @Test
  public void treeSetKeepsElementsWithEqualHashCodes() {
    db = createDatabase("tree");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    OSTreeSet set = new OSTreeSet(db);
    // "Aa" and "BB" have the same hash code.
    String[] words = { "Aa", "BB", "one", "two", "three", "four" };
    for (int i = 0; i < words.length; i++)
      assertTrue(set.add(words[i]));
    assertFalse(set.add("BB"));
    db.createRoot("tree", set);
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.UPDATE);
    set = (OSTreeSet) db.getRoot("tree");
    assertTrue(set.contains("Aa"));
    assertTrue(set.contains("BB"));
    assertFalse(set.contains("five"));
    assertTrue(set.remove("Aa"));
    assertFalse(set.remove("Aa"));
    assertTrue(set.remove("two"));
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);

    tr = Transaction.begin(ObjectStore.READONLY);
    // "Aa" and "two" were removed; in String order the capitals come first, so "BB" precedes the
    // lowercase words.
    assertEquals("[BB, four, one, three]", sorted((OSTreeSet) db.getRoot("tree")));
    tr.commit();
  }

  @Test
  public void bagAddAllCountsEveryOccurrence() {
    OSHashBag bag = new OSHashBag();
    bag.add("x");
    // addAll counts every occurrence, so "x" reaches 1 + 2 = 3 and "y" reaches 2.
    assertTrue(bag.addAll(Arrays.asList(new String[] { "x", "x", "y", "y" })));
    assertEquals(3, bag.duplicateCount("x"));
    assertEquals(2, bag.duplicateCount("y"));
  }

  @Test
  public void listIteratorsStayInBounds() {
    OSVectorList list = new OSVectorList();
    list.addAll(Arrays.asList(new String[] { "a", "b", "c", "d" }));
    // Index 4 on a four-element list places the cursor after the last element, so next fails while
    // previous returns "d".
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
    // The sublist is [b, c]; the second next returns "c", so set and remove act on "c" in the
    // backing list.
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
    // The TreeSet inside sorted would hide a repeat, so the count separately checks that removing
    // 4 mid-iteration made no element come twice.
    assertEquals(3, seen.size());
    assertEquals("[1, 9]", sorted(small));
  }
}
