/*
 * Exercises the ODMG-style API: Database.create/open with ODMG modes, names bound with
 * bind/lookup/unbind, Transaction begin/checkpoint/abort/join/leave, and the Set, Bag, List and
 * VArray collections. Every test writes in one session, then calls reopen, which commits, closes
 * and terminates the session and opens the file again in a fresh Transaction. Reading back the
 * results therefore shows what reached the store. The t and db fields carry the current
 * transaction and database between the helpers and the test bodies.
 */
package com.zenvenix.odmg;

import static org.junit.Assert.*;

import com.zenvenix.Item;
import com.zenvenix.Session;
import com.zenvenix.SessionFixture;

import org.junit.Test;

/** The ODMG API: databases, names, transactions and the four collections. */
public class OdmgTest extends SessionFixture {

  /**
   * The transaction in use. Each helper replaces it, and the thread in anotherThreadJoinsAndLeaves
   * also reads it.
   */
  private Transaction t;
  private Database db;

  /** Creates the database in a new transaction, and returns its path. */
  private String create(String name) {
    // The Transaction object is made before the database is created or opened, and begin is called
    // only after the database exists.
    t = new Transaction();
    db = Database.create(path(name), Database.openReadWrite);
    t.begin();
    return path(name);
  }

  /**
   * Commits, closes the database, ends the session so that the next Transaction starts a new
   * one, and opens p again in a new transaction.
   */
  private void reopen(String p, int mode) {
    t.commit();
    db.close();
    // Terminating here makes the next new Transaction start a session, so later lookups read from
    // storage and not from the old session's objects.
    Session.getCurrent().terminate();
    t = new Transaction();
    db = Database.open(p, mode);
    t.begin();
  }

  @Test
  public void bindLookupUnbindAcrossSessions() {
    String p = create("names");
    db.bind(new Item("a", 1), "a");
    db.bind(new Item("b", 2), "b");
    // The checkpoint makes the binds of a and b durable while the transaction goes on, so the
    // later abort discards only c.
    t.checkpoint();
    db.bind(new Item("c", 3), "c");
    t.abort();
    db.close();
    Session.getCurrent().terminate();

    t = new Transaction();
    try {
      // The notOpen mode cannot open a database, so open must throw ODMGException.
      Database.open(p, Database.notOpen);
      fail("opened with notOpen");
    } catch (ODMGException expected) {}
    db = Database.open(p, Database.openReadWrite);
    t.begin();
    assertEquals(1, ((Item) db.lookup("a")).getNumber());
    assertEquals(2, ((Item) db.lookup("b")).getNumber());
    try {
      db.lookup("c");
      fail("an aborted bind stayed");
    } catch (ObjectNameNotFoundException expected) {}
    db.unbind("a");
    db.bind(new Item("b2", 22), "b");
    // The unbind of a and the rebind of b to b2 become visible only through this commit and the
    // reopen.
    reopen(p, Database.openReadOnly);
    assertEquals(22, ((Item) db.lookup("b")).getNumber());
    try {
      db.lookup("a");
      fail("unbind left the name");
    } catch (ObjectNameNotFoundException expected) {}
    try {
      // In a database opened with openReadOnly, a bind must throw the store's
      // UpdateReadOnlyException.
      db.bind(new Item("z", 9), "z");
      fail("bound in a database opened read-only");
    } catch (com.zenvenix.UpdateReadOnlyException expected) {}
    t.commit();
    db.close();
  }

  @Test
  public void anotherThreadJoinsAndLeaves() throws Exception {
    String p = create("threads");
    db.bind(new Item("x", 1), "x");
    // A failed assertion in the other thread would not fail the test, so the thread stores what it
    // throws here and the main thread throws it again.
    final Throwable[] failure = new Throwable[1];
    Thread other = new Thread() {
      public void run() {
        try {
          // Joining attaches this thread to the main thread's transaction, so its changes commit
          // with t. After leave, the thread has no current transaction.
          t.join();
          assertSame(t, Transaction.current());
          ((Item) db.lookup("x")).setNumber(10);
          db.bind(new Item("y", 2), "y");
          t.leave();
          assertNull(Transaction.current());
        } catch (Throwable e) {
          failure[0] = e;
        }
      }
    };
    other.start();
    // Waiting for the thread keeps its writes inside t before reopen commits.
    other.join();
    if (failure[0] != null) throw new AssertionError(failure[0]);
    reopen(p, Database.openReadOnly);
    assertEquals(10, ((Item) db.lookup("x")).getNumber());
    assertEquals(2, ((Item) db.lookup("y")).getNumber());
    t.commit();
    db.close();
  }

  @Test
  public void collectionsKeepTheirElementsAcrossSessions() {
    String p = create("colls");
    Item a = new Item("a", 1), b = new Item("b", 2), c = new Item("c", 3);
    SetOfObject set = new SetOfObject(db);
    // Adding a twice keeps one copy, and removing b leaves {a}. The bag next gets a, a, c, and one
    // removal of a leaves {a, c}.
    set.add(a); set.add(b); set.add(a); set.remove(b);
    BagOfObject bag = new BagOfObject(db);
    bag.add(a); bag.add(a); bag.add(c); bag.remove(a);
    ListOfObject list = new ListOfObject(db);
    // The list goes [a], then [a, c], then [a, b, c], and removing index 0 leaves [b, c].
    list.add(0, a); list.add(c); list.add(1, b); list.remove(0);
    VArrayOfObject arr = new VArrayOfObject(db);
    // After resize the array is [null, null]. put(0, a) replaces the first slot, and add(1, b)
    // inserts, which gives [a, b, null].
    arr.resize(2);
    arr.put(0, a); arr.add(1, b);
    db.bind(set, "set"); db.bind(bag, "bag"); db.bind(list, "list"); db.bind(arr, "arr");
    reopen(p, Database.openReadOnly);
    list = (ListOfObject) db.lookup("list");
    assertEquals("b c", list.get(0) + " " + list.get(1));
    arr = (VArrayOfObject) db.lookup("arr");
    assertEquals("a b null", arr.get(0) + " " + arr.get(1) + " " + arr.get(2));
    set = (SetOfObject) db.lookup("set");
    // arr.get(0) is a as read back in this session, so contains and occurences test identity
    // across the collections after reopening.
    assertTrue(set.size() == 1 && set.contains(arr.get(0)));
    bag = (BagOfObject) db.lookup("bag");
    assertTrue(bag.occurences(arr.get(0)) == 1 && bag.occurences(list.get(1)) == 1);
    t.commit();
    db.close();
  }

  @Test
  public void operationsOnCollectionsLookedUpInALaterSession() {
    String p = create("operands");
    Item x = new Item("x", 1), y = new Item("y", 2);
    SetOfObject s1 = new SetOfObject(db), s2 = new SetOfObject(db);
    s1.add(x); s1.add(y); s2.add(x);
    BagOfObject b1 = new BagOfObject(db), b2 = new BagOfObject(db);
    // x occurs twice in b1 and three times in b2. The bag intersection then gives 2, the union
    // gives 5, and b2 minus b1 gives 1.
    b1.add(x); b1.add(x); b2.add(x); b2.add(x); b2.add(x);
    ListOfObject l1 = new ListOfObject(db), l2 = new ListOfObject(db);
    l1.add(x); l2.add(x);
    db.bind(s1, "s1"); db.bind(s2, "s2"); db.bind(b1, "b1"); db.bind(b2, "b2");
    db.bind(l1, "l1"); db.bind(l2, "l2");
    reopen(p, Database.openReadWrite);
    l1 = (ListOfObject) db.lookup("l1");
    // x is taken from l1 because the Item made before reopen belongs to the ended session.
    x = (Item) l1.get(0);
    b1 = (BagOfObject) db.lookup("b1");
    assertEquals(2, b1.occurences(x));
    assertEquals(2, l1.concat((List) db.lookup("l2")).size());
    s1 = (SetOfObject) db.lookup("s1");
    // s1 is {x, y} and s2 is {x}, so the intersection is {x}, the union has 2 elements, and the
    // difference is {y}.
    Set both = s1.intersection((Set) db.lookup("s2"));
    assertTrue(both.size() == 1 && both.contains(x));
    assertEquals(2, s1.union((Set) db.lookup("s2")).size());
    Set rest = s1.difference((Set) db.lookup("s2"));
    assertTrue(rest.size() == 1 && !rest.contains(x));
    assertEquals(2, b1.intersection((Bag) db.lookup("b2")).occurences(x));
    assertEquals(5, b1.union((Bag) db.lookup("b2")).occurences(x));
    assertEquals(1, ((Bag) db.lookup("b2")).difference(b1).occurences(x));
    try {
      // Queries are rejected with a fixed ODMGException message.
      s1.select("number > 1");
      fail("query ran");
    } catch (ODMGException e) {
      assertEquals("ODMG queries are not yet supported.", e.getMessage());
    }
    t.commit();
    db.close();
  }
}
