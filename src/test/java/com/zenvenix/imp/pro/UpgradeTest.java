/*
 * Checks that the two upgrade tools keep a database's contents readable when run on a database
 * written by this build. The test fills a database with an Item root, a 40-entry OSHashtable and a
 * 40-element OSTreeSet. It confirms that the string-hash upgrade refuses to run, changes the Item
 * through a normal update, and then runs the same full read-back before and after
 * upgradeDatabaseR6.
 */
package com.zenvenix.imp.pro;

import static org.junit.Assert.*;

import com.zenvenix.Database;
import com.zenvenix.DatabaseUpgradeException;
import com.zenvenix.Item;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.SessionFixture;
import com.zenvenix.Transaction;
import com.zenvenix.Upgrade;
import com.zenvenix.util.OSHashtable;
import com.zenvenix.util.OSTreeSet;

import java.util.Iterator;

import org.junit.Test;

/** The upgrade tools, run on a database of this build, leave its contents readable. */
public class UpgradeTest extends SessionFixture {

  /** Checks every root of the database in a new session. */
  private static void checkContents(String p) {
    // Ending the session and initializing again makes each check read through a new session, so
    // nothing from the writer's session is reused.
    Session.getCurrent().terminate();
    ObjectStore.initialize(null, null);
    Database db = Database.open(p, ObjectStore.OPEN_READONLY);
    Transaction t = Transaction.begin(ObjectStore.READONLY);
    // Seven, not the stored 1, shows the update made between the failed upgrade and the first
    // check.
    assertEquals(7, ((Item) db.getRoot("a")).getNumber());
    OSHashtable map = (OSHashtable) db.getRoot("map");
    OSTreeSet set = (OSTreeSet) db.getRoot("set");
    assertEquals(40, map.size());
    assertEquals(40, set.size());
    int sum = 0;
    for (int i = 0; i < 40; i++) {
      Item it = (Item) map.get("k" + i);
      assertEquals(i, it.getNumber());
      assertTrue(set.contains("s" + i));
      sum += it.getNumber();
    }
    // Each set element "sN" adds back N, so the map's numbers 0..39 (sum 780) minus the set's
    // suffixes (also 780) must give 0, tying both collections to the same 40 values.
    for (Iterator i = set.iterator(); i.hasNext(); ) sum -= Integer.parseInt(((String) i.next()).substring(1));
    assertEquals(0, sum);
    t.commit();
    db.close();
  }

  @Test
  public void upgradesLeaveContentsReadable() {
    String p = path("up");
    Database db = Database.create(p, Database.allRead | Database.allWrite);
    Transaction t = Transaction.begin(ObjectStore.UPDATE);
    OSHashtable map = new OSHashtable(10);
    OSTreeSet set = new OSTreeSet(db);
    // Keys k0..k39 map to Items numbered 0..39, and the set holds the strings s0..s39, matching
    // what checkContents expects.
    for (int i = 0; i < 40; i++) {
      Item it = new Item("i" + i, i);
      map.put("k" + i, it);
      set.add("s" + i);
    }
    db.createRoot("a", new Item("a", 1));
    db.createRoot("map", map);
    db.createRoot("set", set);
    t.commit();
    db.close();

    try {
      // The database already uses this build's string hash, so the upgrade must throw
      // DatabaseUpgradeException, and its message must name the path followed by " to use".
      Upgrade.upgradeDatabaseStringHash(p, false, false);
      fail("a database of this build was upgraded to the hash it has");
    } catch (DatabaseUpgradeException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf(p + " to use") > 0);
    }
    db = Database.open(p, ObjectStore.OPEN_UPDATE);
    t = Transaction.begin(ObjectStore.UPDATE);
    ((Item) db.getRoot("a")).setNumber(7);
    t.commit();
    db.close();
    checkContents(p);
    // Running checkContents again after the R6 upgrade shows that this tool also leaves all three
    // roots intact.
    Upgrade.upgradeDatabaseR6(p);
    checkContents(p);
  }
}
