/*
 * Tests transactions over three stored items, a=1, b=2 and c=3, which store puts under the root
 * "items". It covers commit, abort and checkpoint, the retain modes that decide what committed
 * objects can still do, transaction and change synchronizations, and wrong arguments or wrong call
 * order. numbers() joins the three numbers together, so "673" means a=6, b=7 and c=3.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class TransactionTest extends SessionFixture {

  /**
   * store sets this field, and each test calls store first with its own database name.
   */
  private Database db;

  private void store(String name) {
    db = createDatabase(name);
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    db.createRoot("items", new Item[] { new Item("a", 1), new Item("b", 2), new Item("c", 3) });
    tr.commit();
  }

  private Item[] items() {
    Item[] items = (Item[]) db.getRoot("items");
    ObjectStore.fetch(items);
    // The caller gets a shallow copy, so the elements are the stored Item instances, but writing
    // to the copy's slots does not touch the root array.
    return (Item[]) items.clone();
  }

  private String numbers() {
    Item[] items = items();
    return "" + items[0].getNumber() + items[1].getNumber() + items[2].getNumber();
  }

  @Test
  public void commitAbortAndCheckpoint() {
    store("tx");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    Item[] items = items();
    items[0].setNumber(4);
    items[1].setNumber(5);
    // The abort throws away 4 and 5, so the next transaction still reads "123".
    tr.abort();

    tr = Transaction.begin(ObjectStore.UPDATE);
    assertEquals("123", numbers());
    items = items();
    items[0].setNumber(6);
    // The checkpoint commits 6 and keeps the transaction open, and items is then used again for
    // the change to 7.
    tr.checkpoint(ObjectStore.RETAIN_HOLLOW);
    items[1].setNumber(7);
    tr.checkpoint();
    items = items();
    items[2].setNumber(8);
    // Both checkpoints committed their changes, so only the 8 is undone, which gives "673".
    tr.abort();

    tr = Transaction.begin(ObjectStore.READONLY);
    assertEquals("673", numbers());
    tr.commit();
  }

  /** Commits a transaction that reads the first item and sets the second. */
  private Item[] commitWith(int retain) {
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    Item[] items = items();
    // Item 0 is read but not changed; item 1 is set to 10 times the retain mode. The assertions
    // show 20 for RETAIN_HOLLOW, 30 for RETAIN_READONLY, 40 for RETAIN_UPDATE and 50 for
    // RETAIN_TRANSIENT.
    items[0].getName();
    items[1].setNumber(10 * retain);
    tr.commit(retain);
    return items;
  }

  @Test
  public void staleAndHollowObjectsWaitForTheNextTransaction() {
    store("stale");
    Item[] old = commitWith(ObjectStore.RETAIN_STALE);
    // After a RETAIN_STALE commit the object stays stale, and even inside a new transaction
    // reading it throws ObjectException.
    assertTrue(ObjectStore.isStale(old[0]));
    Transaction tr = Transaction.begin(ObjectStore.READONLY);
    try {
      old[0].getName();
      fail();
    } catch (ObjectException e) {}
    tr.commit();

    old = commitWith(ObjectStore.RETAIN_HOLLOW);
    try {
      // A hollow object cannot be read outside a transaction. In the next transaction it is the
      // same instance the root array gives, and it reads the committed 20.
      old[0].getName();
      fail();
    } catch (NoTransactionInProgressException e) {}
    tr = Transaction.begin(ObjectStore.READONLY);
    assertSame(old[0], items()[0]);
    assertEquals(20, old[1].getNumber());
    tr.commit();
  }

  @Test
  public void readonlyUpdateAndTransientObjectsStayUsable() {
    store("kept");
    Item[] old = commitWith(ObjectStore.RETAIN_READONLY);
    // A RETAIN_READONLY object can be read after the commit without a transaction, but setting a
    // field throws.
    assertEquals(30, old[1].getNumber());
    try {
      old[1].setNumber(0);
      fail();
    } catch (NoTransactionInProgressException e) {}

    old = commitWith(ObjectStore.RETAIN_UPDATE);
    // With RETAIN_UPDATE the 99 is allowed outside a transaction, but the next transaction reads
    // the committed 40 on the same instance, so the change is not kept.
    old[1].setNumber(99);
    Transaction tr = Transaction.begin(ObjectStore.READONLY);
    assertSame(old[1], items()[1]);
    assertEquals(40, old[1].getNumber());
    tr.commit();

    old = commitWith(ObjectStore.RETAIN_TRANSIENT);
    // A RETAIN_TRANSIENT object is no longer persistent, so the 99 only changes the Java object,
    // and the stored value stays 50.
    assertFalse(ObjectStore.isPersistent(old[1]));
    old[1].setNumber(99);
    tr = Transaction.begin(ObjectStore.READONLY);
    assertEquals(50, items()[1].getNumber());
    tr.commit();
  }

  @Test
  public void synchronizationsSeeBeginCompletionAndChanges() {
    final StringBuffer log = new StringBuffer();
    final Set created = new TreeSet(), updated = new TreeSet();
    store("sync");
    // Synchronizations are added before the transaction begins, because adding one while a
    // transaction is running throws TransactionInProgressException, as checked below.
    Session.getCurrent().addTransactionSynchronization(new BasicTransactionSynchronization() {
      public void afterBegin() { log.append("begin "); }
      public void beforeCompletion() { log.append("before "); }
      public void afterCompletion(boolean committed) { log.append(committed ? "committed " : "aborted "); }
    });
    Session.getCurrent().addTransactionSynchronization(new BasicChangeSynchronization() {
      // Item.toString returns the name, so these sets collect names.
      public void afterCreated(Object o) { created.add(o.toString()); }
      public void afterUpdated(Object o) { updated.add(o.toString()); }
    });
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    Item[] items = items();
    items[0].setNumber(9);
    items[2].setNext(new Item("d", 4));
    items[2].getNext().setNext(new Item("e", 5));
    try {
      Session.getCurrent().addTransactionSynchronization(new BasicTransactionSynchronization());
      fail();
    } catch (TransactionInProgressException e) {}
    tr.commit();
    assertEquals("begin before committed ", log.toString());
    assertEquals("[d, e]", created.toString());
    // d and e are new, a changed its number and c changed its next. b was not touched, and d's
    // setNext leaves it counted as created only.
    assertEquals("[a, c]", updated.toString());

    log.setLength(0);
    tr = Transaction.begin(ObjectStore.READONLY);
    items()[1].getName();
    tr.abort();
    // An aborted transaction logs begin and aborted, with no "before" entry.
    assertEquals("begin aborted ", log.toString());
  }

  @Test
  public void transactionRules() {
    store("rules");
    try {
      Transaction.current();
      fail();
    } catch (NoTransactionInProgressException e) {}
    try {
      // 3 is not a valid transaction type, while 2 is accepted and, as the next assertion shows,
      // equals ObjectStore.UPDATE.
      Transaction.begin(3);
      fail();
    } catch (IllegalArgumentException e) {}
    Transaction tr = Transaction.begin(2);
    assertEquals(ObjectStore.UPDATE, tr.getType());
    try {
      Transaction.begin(ObjectStore.READONLY);
      fail();
    } catch (TransactionInProgressException e) {}
    try {
      // 6 is refused as a retain mode by both commit and checkpoint.
      tr.commit(6);
      fail();
    } catch (IllegalArgumentException e) {}
    try {
      tr.checkpoint(6);
      fail();
    } catch (IllegalArgumentException e) {}
    Item[] items = items();
    items[0].setNumber(7);
    tr.checkpoint(ObjectStore.RETAIN_UPDATE);
    assertEquals(7, items[0].getNumber());
    tr.commit();
    try {
      // tr has ended, so a second commit throws NoTransactionInProgressException.
      tr.commit();
      fail();
    } catch (NoTransactionInProgressException e) {}

    TransactionSynchronization aborting = new BasicTransactionSynchronization() {
      // This aborts from inside beforeCompletion. The commit then fails with AbortException
      // wrapping NoTransactionInProgressException, tr reports isAborted, and the 8 is never
      // stored, so the numbers read "723".
      public void beforeCompletion() { Transaction.current().abort(); }
    };
    Session.getCurrent().addTransactionSynchronization(aborting);
    tr = Transaction.begin(ObjectStore.UPDATE);
    items()[1].setNumber(8);
    try {
      tr.commit();
      fail();
    } catch (AbortException e) {
      assertTrue(e.getOriginalException() instanceof NoTransactionInProgressException);
    }
    assertTrue(tr.isAborted());
    Session.getCurrent().removeTransactionSynchronization(aborting);
    tr = Transaction.begin(ObjectStore.READONLY);
    assertEquals("723", numbers());
    tr.commit();
  }
}
