/*
 * Exercises the Database life cycle on top of SessionFixture: creating, closing, reopening and
 * destroying databases, open modes, and the exceptions raised when these are misused. Each test
 * builds its own database by name in the fixture's folder and reads or writes stored roots inside
 * a Transaction.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import org.junit.Test;

public class DatabaseTest extends SessionFixture {

  /** Creates a database holding a root r of two items x=1 and y=2. */
  private Database createXY(String name) {
    Database db = createDatabase(name);
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    db.createRoot("r", new Item[] { new Item("x", 1), new Item("y", 2) });
    tr.commit();
    return db;
  }

  private static Item[] items(Database db) {
    Item[] items = (Item[]) db.getRoot("r");
    ObjectStore.fetch(items);
    return items;
  }

  @Test
  public void createOpenCloseAndDestroy() {
    Database db = createXY("a");
    db.close();
    assertFalse(db.isOpen());
    db.open(ObjectStore.OPEN_UPDATE);
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    items(db)[1].setNumber(3);
    tr.commit();
    tr = Transaction.begin(ObjectStore.READONLY);
    Item[] items = items(db);
    // The two numbers are joined as text: x stays 1 and y was set to 3 in the previous
    // transaction, giving "13".
    assertEquals("13", "" + items[0].getNumber() + items[1].getNumber());
    tr.commit();
    db.destroy();
    assertFalse(db.isOpen());
    // After destroy the fixture folder holds no files, and a later open by the same path throws
    // DatabaseNotFoundException.
    assertEquals(0, folder.getRoot().list().length);
    try {
      Database.open(path("a"), ObjectStore.OPEN_READONLY);
      fail();
    } catch (DatabaseNotFoundException e) {}
  }

  @Test
  public void openModesDecideWhatMayBeWritten() {
    Database db = reopen(createXY("modes"), ObjectStore.OPEN_READONLY);
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    // In read-only open mode, a write fails even inside an update transaction, which is then
    // aborted.
    try {
      items(db)[1].setNumber(9);
      fail();
    } catch (UpdateReadOnlyException e) {}
    tr.abort();
    db = reopen(db, ObjectStore.OPEN_UPDATE_NON_BLOCKING);
    tr = Transaction.begin(ObjectStore.UPDATE);
    items(db)[1].setNumber(5);
    db.createRoot("n", new Item("n", 3));
    tr.commit();
    tr = Transaction.begin(ObjectStore.READONLY);
    // The 5 written to y plus the 3 in the new root n gives 8.
    assertEquals(8, items(db)[1].getNumber() + ((Item) db.getRoot("n")).getNumber());
    tr.commit();
  }

  @Test
  public void databaseRules() {
    Database db = createDatabase("b");
    db.close();
    try {
      // Creating a name that already exists fails, even while that database is closed.
      createDatabase("b");
      fail();
    } catch (DatabaseAlreadyExistsException e) {}
    try {
      db.getOpenMode();
      fail();
    } catch (DatabaseNotOpenException e) {}
    db.open(ObjectStore.OPEN_READONLY);
    try {
      db.open(ObjectStore.OPEN_UPDATE);
      fail();
    } catch (IncompatibleOpenModeException e) {}
    db.close();
    // Opening by path returns the same Database object that was closed.
    assertSame(db, Database.open(path("b"), ObjectStore.OPEN_UPDATE));

    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    db.createRoot("r", new Item("r", 1));
    try {
      db.close();
      fail();
    } catch (TransactionInProgressException e) {}
    // The test expects close(true) to fail after a RETAIN_STALE commit. After the RETAIN_READONLY
    // commit below, close(true) succeeds and leaves r as a plain, writable object.
    tr.commit(ObjectStore.RETAIN_STALE);
    try {
      db.close(true);
      fail();
    } catch (ObjectStoreException e) {}

    tr = Transaction.begin(ObjectStore.READONLY);
    Item r = (Item) db.getRoot("r");
    assertEquals("r", r.getName());
    tr.commit(ObjectStore.RETAIN_READONLY);
    db.close(true);
    assertFalse(ObjectStore.isPersistent(r));
    r.setNumber(2);
    assertEquals(2, r.getNumber());
  }
}
