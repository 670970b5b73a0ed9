package com.zenvenix.imp.pro;

import static org.junit.Assert.*;

import com.zenvenix.Database;
import com.zenvenix.DatabaseNeedsRecoveryException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.Item;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.SessionFixture;
import com.zenvenix.Transaction;

import java.util.Properties;

import org.junit.Test;

/** The PSE edition, chosen by the product property: one session at a time, no recovery. */
public class PseEditionTest extends SessionFixture {

  private static Properties pse() {
    Properties p = new Properties();
    p.put("com.zenvenix.product", "PSE");
    return p;
  }

  @Test
  public void oneSessionAtATime() {
    String p = path("pse");
    Session.leave();
    // a session that fails to start does not keep the PSE slot
    Properties bad = pse();
    bad.put("com.zenvenix.stringPoolSize", "many");
    try {
      Session.create("bad", bad);
      fail("a bad pool size was taken");
    } catch (NumberFormatException expected) {}
    Session s;
    // With null properties the product comes from the system property. It is cleared in finally so
    // the Pro session created later does not become PSE too.
    System.setProperty("com.zenvenix.product", "PSE");
    try {
      s = Session.create("pse1", null);
    } finally {
      System.clearProperty("com.zenvenix.product");
    }
    s.join();
    Database db = Database.create(p, Database.allRead | Database.allWrite);
    Transaction t = Transaction.begin(ObjectStore.UPDATE);
    db.createRoot("a", new Item("a", 1));
    db.createRoot("b", new Item("b", 2));
    t.commit();
    db.close();
    Session.leave();
    try {
      // pse1 still exists after leave, so a second PSE session is refused. indexOf > 0 also
      // requires that the text does not open the message.
      Session.create("pse2", pse());
      fail("a second PSE session was created");
    } catch (FatalApplicationException e) {
      assertTrue(e.getMessage().indexOf("only one") > 0);
    }
    // a Pro session keeps the database open while the next PSE session opens it
    Session.create("pro", null).join();
    Database.open(p, ObjectStore.OPEN_READONLY);
    Session.leave();
    // Terminating pse1 is what frees the one PSE slot for pse3.
    s.join();
    s.terminate();
    Session.create("pse3", pse()).join();
    db = Database.open(p, ObjectStore.OPEN_READONLY);
    t = Transaction.begin(ObjectStore.READONLY);
    // Roots a and b were committed as 1 and 2.
    assertEquals(3, ((Item) db.getRoot("a")).getNumber() + ((Item) db.getRoot("b")).getNumber());
    t.commit();
  }

  @Test
  public void databaseNeedingRecoveryIsRefused() throws Exception {
    String p = path("crash");
    Database db = ProEditionTest.createABC(p);
    ProEditionTest.addChain(db, 600);
    db.close();
    ProEditionTest.crash(p, "update");
    Session.getCurrent().terminate();

    Session.create(null, pse()).join();
    try {
      Database.open(p, ObjectStore.OPEN_UPDATE);
      fail("PSE opened a database that needs recovery");
    } catch (DatabaseNeedsRecoveryException expected) {}
    // the fatal exception ended that session, and with it its claim as the one PSE session
    Session.create(null, pse()).terminate();
    // This session has no PSE property, and it opens the same database for update.
    ObjectStore.initialize(null, null);
    db = Database.open(p, ObjectStore.OPEN_UPDATE);
    Transaction t = Transaction.begin(ObjectStore.READONLY);
    assertEquals(1, ((Item) db.getRoot("a")).getNumber());
    t.commit();
  }
}
