package com.zenvenix;

import static org.junit.Assert.*;

import org.junit.Test;

public class DatabaseTest extends SessionFixture {

  private static final int PERMS = Database.allRead | Database.allWrite;

  @Test
  public void createOpenCloseAndDestroy() {
    Database db = Database.create(path("a"), PERMS);
    assertEquals(path("a"), db.getPath());
    assertEquals(ObjectStore.OPEN_UPDATE, db.getOpenMode());
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    db.createRoot("r", new Item[] { new Item("x", 1), new Item("y", 2) });
    tr.commit();
    db.close();
    assertFalse(db.isOpen());

    Session.getCurrent().terminate();
    ObjectStore.initialize(null, null);
    db = Database.open(path("a"), ObjectStore.OPEN_READONLY);
    assertEquals(ObjectStore.OPEN_READONLY, db.getOpenMode());
    tr = Transaction.begin(ObjectStore.UPDATE);
    Item[] items = (Item[]) db.getRoot("r");
    ObjectStore.fetch(items);
    assertEquals("x", items[0].getName());
    try {
      items[1].setNumber(9);
      fail();
    } catch (UpdateReadOnlyException e) {}
    tr.abort();
    db.close();

    db.open(ObjectStore.OPEN_UPDATE);
    assertEquals(ObjectStore.OPEN_UPDATE, db.getOpenMode());
    tr = Transaction.begin(ObjectStore.UPDATE);
    items = (Item[]) db.getRoot("r");
    ObjectStore.fetch(items);
    items[1].setNumber(3);
    tr.commit();
    tr = Transaction.begin(ObjectStore.READONLY);
    items = (Item[]) db.getRoot("r");
    ObjectStore.fetch(items);
    assertEquals(1, items[0].getNumber());
    assertEquals(3, items[1].getNumber());
    tr.commit();
    db.destroy();
    assertFalse(db.isOpen());
    assertEquals(0, folder.getRoot().list().length);
    try {
      Database.open(path("a"), ObjectStore.OPEN_READONLY);
      fail();
    } catch (DatabaseNotFoundException e) {}
  }

  @Test
  public void databaseRules() {
    Database db = Database.create(path("b"), PERMS);
    db.close();
    try {
      Database.create(path("b"), PERMS);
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
    assertSame(db, Database.open(path("b"), ObjectStore.OPEN_UPDATE));

    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    db.createRoot("r", new Item("r", 1));
    try {
      db.close();
      fail();
    } catch (TransactionInProgressException e) {}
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

  @Test
  public void nonBlockingUpdateWrites() {
    Database db = Database.create(path("nb"), PERMS);
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    db.createRoot("r", new Item("r", 1));
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE_NON_BLOCKING);
    tr = Transaction.begin(ObjectStore.UPDATE);
    ((Item) db.getRoot("r")).setNumber(2);
    db.createRoot("n", new Item("n", 3));
    tr.commit();
    tr = Transaction.begin(ObjectStore.READONLY);
    assertEquals(2, ((Item) db.getRoot("r")).getNumber());
    assertEquals(3, ((Item) db.getRoot("n")).getNumber());
    tr.commit();
    db.close();
  }
}
