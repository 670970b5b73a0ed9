/*
 * Tests named database roots: creating, replacing, destroying and listing them, and storing values
 * that are not Items, such as BigInteger, BigDecimal and Locale, as well as null. It also checks
 * the exceptions for a duplicate name, a missing name, an update in a read-only transaction and
 * use outside any transaction. A root enumeration taken in one transaction must go stale in the
 * next one.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class RootTest extends SessionFixture {

  @Test
  public void rootsAreCreatedSetDestroyedAndListed() {
    Database db = createDatabase("roots");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    Item shared = new Item("shared", 0);
    db.createRoot("a", new Item("a", 1));
    db.createRoot("b", shared);
    // The same object is stored under b, c and d, and after a reopen, b and c must give the
    // identical instance.
    db.createRoot("c", shared);
    db.createRoot("d", shared);
    // setRoot replaces the value under "a", and after the reopen getNumber reads 2.
    db.setRoot("a", new Item("a2", 2));
    // Only the name "d" goes; the shared item is still reached through b and c.
    db.destroyRoot("d");
    db.createRoot("i", new BigInteger("12"));
    db.createRoot("j", new BigDecimal("12.50"));
    db.createRoot("l", Locale.CANADA_FRENCH);
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_READONLY);
    tr = Transaction.begin(ObjectStore.READONLY);
    List names = new ArrayList();
    // The enumeration gives names in no fixed order, so they are sorted before comparing.
    for (DatabaseRootEnumeration e = db.getRoots(); e.hasMoreElements(); )
      names.add(e.nextElement());
    Collections.sort(names);
    assertEquals("[a, b, c, i, j, l]", names.toString());
    assertEquals(new BigInteger("12"), db.getRoot("i"));
    // BigDecimal.equals also compares scale, so the value must come back as "12.50" with scale 2.
    // A stored "12.5" would not be equal.
    assertEquals(new BigDecimal("12.50"), db.getRoot("j"));
    assertEquals(Locale.CANADA_FRENCH, db.getRoot("l"));
    assertEquals(2, ((Item) db.getRoot("a")).getNumber());
    assertEquals("shared", ((Item) db.getRoot("b")).getName());
    assertSame(db.getRoot("b"), db.getRoot("c"));
    try {
      db.getRoot("d");
      fail();
    } catch (DatabaseRootNotFoundException e) {}
    tr.commit();
    db.close();
  }

  @Test
  public void rootRulesAndNullRoots() {
    Database db = createDatabase("rules");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    db.createRoot("a", new Item("a", 1));
    // null is an allowed root value. getRoot returns null for it, unlike a missing name, which
    // throws DatabaseRootNotFoundException.
    db.createRoot("n", null);
    db.createRoot("m", new Item("m", 2));
    db.setRoot("m", null);
    try {
      db.createRoot("a", new Item("again", 2));
      fail();
    } catch (DatabaseRootAlreadyExistsException e) {}
    try {
      db.setRoot("x", new Item("x", 3));
      fail();
    } catch (DatabaseRootNotFoundException e) {}
    try {
      db.destroyRoot("x");
      fail();
    } catch (DatabaseRootNotFoundException e) {}
    DatabaseRootEnumeration roots = db.getRoots();
    tr.commit();

    tr = Transaction.begin(ObjectStore.UPDATE);
    try {
      // The enumeration was taken in the committed transaction, so using it in the new one throws
      // StaleIteratorException.
      roots.nextName();
      fail();
    } catch (StaleIteratorException e) {}
    assertNull(db.getRoot("n"));
    assertNull(db.getRoot("m"));
    db.destroyRoot("n");
    assertEquals("a", ((Item) db.getRoot("a")).getName());
    tr.commit();

    tr = Transaction.begin(ObjectStore.READONLY);
    try {
      // A read-only transaction refuses createRoot but still allows getRoot.
      db.createRoot("r", new Item("r", 4));
      fail();
    } catch (UpdateReadOnlyException e) {}
    assertEquals("a", ((Item) db.getRoot("a")).getName());
    tr.commit();
    try {
      // After the commit there is no transaction, so even a read throws
      // NoTransactionInProgressException.
      db.getRoot("a");
      fail();
    } catch (NoTransactionInProgressException e) {}
    db.close();
  }
}
