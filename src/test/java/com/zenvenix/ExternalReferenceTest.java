/*
 * Checks that ExternalReference strings made in one session still resolve to the same stored
 * objects after that session ends and a new one begins. It also checks how null, malformed,
 * destroyed and out-of-range references behave. Each test stores items under a root and commits
 * with RETAIN_HOLLOW, so the same Java objects can be fetched again in the next transaction. The
 * test then turns those objects into strings, terminates the session and calls
 * ObjectStore.initialize before resolving the strings.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class ExternalReferenceTest extends SessionFixture {

  @Test
  public void referenceStringsFindTheirObjectsInANewSession() {
    Database db = createDatabase("ext");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    Item[] items = { new Item("a", 1), new Item("b", 2), new Item("c", 3) };
    items[2].next = items[0];
    db.createRoot("items", items);
    // RETAIN_HOLLOW keeps the items array and its elements usable, so the fetch in the next
    // transaction reloads these same instances without another getRoot.
    tr.commit(ObjectStore.RETAIN_HOLLOW);
    tr = Transaction.begin(ObjectStore.READONLY);
    ObjectStore.fetch(items);
    String[] refs = new String[items.length];
    for (int i = 0; i < items.length; i++)
      refs[i] = new ExternalReference(items[i]).toString();
    tr.commit();
    db.close();
    // Once the session is terminated, the strings in refs are the only link to the stored objects,
    // and the next initialize joins this thread to a new session.
    Session.getCurrent().terminate();

    ObjectStore.initialize(null, null);
    tr = Transaction.begin(ObjectStore.READONLY);
    Item c = (Item) ExternalReference.fromString(refs[2]).getObject();
    // c is resolved before a, yet c.getNext() must return the very instance resolved here for a,
    // so lookup order does not create duplicate objects.
    Item a = (Item) ExternalReference.fromString(refs[0]).getObject();
    assertEquals("c3", c.getName() + c.getNumber());
    assertSame(a, c.getNext());
    // The database comes from the reference itself, and its root must give back the same instance
    // of a.
    Item[] root = (Item[]) ExternalReference.fromString(refs[0]).getDatabase().getRoot("items");
    ObjectStore.fetch(root);
    assertSame(a, root[0]);
    tr.commit();
  }

  @Test
  public void nullMalformedDestroyedAndPastTheEndReferences() {
    Database db = createDatabase("bad");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    Item[] items = { new Item("a", 1), new Item("b", 2) };
    db.createRoot("items", items);
    // "NULL" is the string form of a null reference: it resolves to null, and it is equal to a
    // no-argument ExternalReference with a matching hashCode, since the HashSet finds it.
    assertNull(ExternalReference.fromString("NULL").getObject());
    assertTrue(new HashSet(Collections.singleton(new ExternalReference()))
               .contains(ExternalReference.fromString("NULL")));
    // This reference is built from its parts (db, 0, 7, 42) without any stored object behind it,
    // and toString followed by fromString must give back an equal reference.
    ExternalReference clustered = new ExternalReference(db, 0, 7, 42);
    assertEquals(clustered, ExternalReference.fromString(clustered.toString()));
    try {
      // A database path followed by a non-numeric part is rejected while parsing, as
      // IllegalArgumentException.
      ExternalReference.fromString(db.getPath() + "|x");
      fail();
    } catch (IllegalArgumentException e) {
    }
    tr.commit(ObjectStore.RETAIN_HOLLOW);
    tr = Transaction.begin(ObjectStore.UPDATE);
    ObjectStore.fetch(items);
    // The string is taken before the destroy, so it still names where the object was stored.
    String gone = new ExternalReference(items[1]).toString();
    ObjectStore.destroy(items[1]);
    tr.commit();
    db.close();
    Session.getCurrent().terminate();

    ObjectStore.initialize(null, null);
    tr = Transaction.begin(ObjectStore.READONLY);
    try {
      // This string parses without error; the failure comes only from getObject, as
      // ObjectNotFoundException, because nothing is stored at 100000.
      ExternalReference.fromString(db.getPath() + "|100000").getObject();
      fail("an object past the end found");
    } catch (ObjectNotFoundException e) {
    }
    try {
      ExternalReference.fromString(gone).getObject();
      fail("destroyed object found");
    } catch (ObjectNotFoundException e) {
    }
    tr.commit();
  }
}
