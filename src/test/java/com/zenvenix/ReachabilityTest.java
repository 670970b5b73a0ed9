/*
 * Tests that everything reachable from a root is stored when the transaction commits. Further
 * tests cover how destroy, evict, dirty and read-only transactions act on stored items, how a
 * segment lists stored objects by class, and that a refused segment destroy keeps its data.
 * Owner's preDestroyPersistent passes a destroy on to the item it points to. Most tests commit,
 * call reopen to get a fresh session, and then check what is read back.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import java.util.Iterator;
import java.util.TreeSet;

import org.junit.Test;

public class ReachabilityTest extends SessionFixture {

  /** An Item that owns the item it points to: destroying it destroys that one too. */
  public static class Owner extends Item {
    /**
     * Owner declares no fields of its own. The initializeContents and flushContents it inherits
     * still use Item.CI, because a static field named inside Item binds to Item's CI.
     */
    static ClassInfo CI = ClassInfo.register(new ClassInfo() {
      public IPersistent create() { return new Owner(); }
      public Class getClassDescriptor() { return Owner.class; }
      public Field[] getFields() { return null; }
    });

    Owner() {}

    Owner(String name, Item part) {
      super(name, 0);
      next = part;
    }

    public void preDestroyPersistent() {
      // ObjectStore.destroy(owner) leads here, and lifeCycleOfStoredObjects checks afterwards that
      // both the owner and its part report isDestroyed. getNext fetches the owner before reading
      // next.
      ObjectStore.destroy(getNext());
    }
  }

  /** The sorted names of the items that it lists. */
  private static String names(Iterator it) {
    // A TreeSet sorts the names and drops duplicates, so the result, such as "[o, p, q]", does not
    // depend on the iteration order.
    TreeSet names = new TreeSet();
    while (it.hasNext())
      names.add(((Item) it.next()).getName());
    return names.toString();
  }

  @Test
  public void graphUnderOneRootIsStoredWhole() {
    Database db = createDatabase("graph");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    Item a = new Item("a", 1), b = new Item("b", -2), c = new Item("c", 3);
    a.next = b;
    b.next = c;
    c.next = a;
    // 1L << 40 is 1099511627776, which is beyond int range, so reading it back shows the full long
    // was stored.
    b.big = 1L << 40;
    b.ratio = 2.5;
    b.flag = true;
    b.values = new int[] { 7, 8, 9 };
    db.createRoot("a", a);
    assertTrue(ObjectStore.isPersistent(a));
    // a is persistent as soon as it becomes a root, but b only becomes persistent at commit, when
    // the references from a are followed.
    assertFalse(ObjectStore.isPersistent(b));
    tr.commit(ObjectStore.RETAIN_HOLLOW);
    assertTrue(ObjectStore.isPersistent(b) && ObjectStore.isPersistent(c));

    db = reopen(db, ObjectStore.OPEN_UPDATE);
    tr = Transaction.begin(ObjectStore.READONLY);
    Item ra = (Item) db.getRoot("a");
    Item rb = ra.getNext(), rc = rb.getNext();
    assertEquals("a1 b-2 c3", ra.getName() + ra.getNumber() + " " + rb.getName() + rb.getNumber()
                 + " " + rc.getName() + rc.getNumber());
    assertSame(ra, rc.getNext());
    assertEquals(1L << 40, rb.big);
    assertEquals(2.5, rb.ratio, 0);
    assertTrue(rb.flag && !ra.flag);
    // rb.values is fetched on its own before its elements are compared.
    ObjectStore.fetch(rb.values);
    assertArrayEquals(new int[] { 7, 8, 9 }, rb.values);
    // values was never set on a, so it comes back null.
    assertNull(ra.values);
    tr.commit();
  }

  @Test
  public void lifeCycleOfStoredObjects() {
    Database db = createDatabase("life");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    Item part = new Item("part", 0);
    db.createRoot("items", new Item[] { new Owner("owner", part), new Item("x", 1), new Item("y", 2) });
    tr.commit();

    db = reopen(db, ObjectStore.OPEN_UPDATE);
    tr = Transaction.begin(ObjectStore.UPDATE);
    Item[] items = (Item[]) db.getRoot("items");
    ObjectStore.fetch(items);
    Item owner = items[0], x = items[1], y = items[2];
    part = owner.getNext();
    assertTrue(owner instanceof Owner);
    // This also destroys part through Owner.preDestroyPersistent, while x is untouched.
    ObjectStore.destroy(owner);
    assertTrue(ObjectStore.isDestroyed(owner) && ObjectStore.isDestroyed(part));
    assertFalse(ObjectStore.isDestroyed(x));
    try {
      owner.getName();
      fail("destroyed object fetched");
    } catch (ObjectNotFoundException e) {
    }
    x.setNumber(10);
    x.setNext(new Item("z", 26));
    y.setNumber(20);
    // After evicting the dirty item y, its name is null, as clearContents leaves it. The
    // uncommitted 20 is not lost, because getNumber fetches it back and it is committed below.
    ObjectStore.evict(y);
    assertNull(y.name);
    assertEquals(20, y.getNumber());
    tr.commit();

    db = reopen(db, ObjectStore.OPEN_UPDATE);
    tr = Transaction.begin(ObjectStore.READONLY);
    items = (Item[]) db.getRoot("items");
    ObjectStore.fetch(items);
    // The root array still holds the destroyed owner in slot 0.
    assertTrue(ObjectStore.isDestroyed(items[0]));
    // Owner and part were destroyed, and z was stored because x.next reached it, so the segment
    // lists exactly x, y and z.
    assertEquals("[x, y, z]", names(db.getDefaultSegment().getObjects(Item.class)));
    assertEquals(26, items[1].getNext().getNumber());
    assertEquals("x10 y20", items[1].getName() + items[1].getNumber() + " " + items[2].getName()
                 + items[2].getNumber());
    try {
      items[1].setNumber(11);
      fail("dirtied in a read-only transaction");
    } catch (UpdateReadOnlyException e) {
    }
    tr.commit();
  }

  @Test
  public void segmentListsStoredObjectsByClass() {
    Database db = createDatabase("seg");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    // The string "s" is stored too, but it is not an Item, so getObjects(Item.class) leaves it
    // out, while the Owner is listed as an Item.
    db.createRoot("r", new Object[] { new Owner("o", new Item("p", 1)), new Item("q", 2), "s" });
    tr.commit();

    db = reopen(db, ObjectStore.OPEN_UPDATE);
    tr = Transaction.begin(ObjectStore.READONLY);
    Segment seg = db.getDefaultSegment();
    Iterator items = seg.getObjects(Item.class);
    assertEquals("[o, p, q]", names(items));
    assertEquals("[o]", names(seg.getObjects(Owner.class)));
    assertEquals("[o, p, q]", names(seg.getDefaultCluster().getObjects(Item.class)));
    tr.commit();
    tr = Transaction.begin(ObjectStore.UPDATE);
    db.createRoot("t", new Item("t", 3));
    // The iterator was used up at the earlier call in the read-only transaction. In this update
    // transaction it yields the newly created t, so it follows the segment across transactions.
    assertEquals("[t]", names(items));
    tr.commit();
  }

  @Test
  public void refusedSegmentDestroyKeepsObjects() {
    Database db = createDatabase("keep");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    Item a = new Item("a", 1);
    db.createRoot("a", a);
    try {
      // Destroying the default segment while it holds the root a is refused with SegmentException.
      // The next lines check that a and its root are unchanged.
      db.getDefaultSegment().destroy();
      fail();
    } catch (SegmentException e) {}
    assertEquals("a", a.getName());
    assertSame(a, db.getRoot("a"));
    tr.commit();
  }
}
