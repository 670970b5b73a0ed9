/*
 * Tests of the Pro edition. It covers two sessions in one JVM seeing each other's commits,
 * recovery of a commit or a GC that a child JVM halted partway, abort undoing changes, and the
 * figures garbage collection reports. main is the child JVM's entry point. crash runs it, expects
 * exit code 3 from Runtime.halt, and deletes the .odx lock file that the halted process leaves.
 * createABC and addChain build the data each test starts from.
 */
package com.zenvenix.imp.pro;

import static org.junit.Assert.*;

import com.zenvenix.BasicChangeSynchronization;
import com.zenvenix.BasicTransactionSynchronization;
import com.zenvenix.Database;
import com.zenvenix.DatabaseLockedException;
import com.zenvenix.DatabaseNeedsRecoveryException;
import com.zenvenix.Item;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.SessionFixture;
import com.zenvenix.Transaction;
import com.zenvenix.imp.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

/** The default edition, PSE Pro: several sessions, recovery after a crash, GC and the tools. */
public class ProEditionTest extends SessionFixture {

  private static Item root(Database db, String name) {
    return (Item) db.getRoot(name);
  }

  /** Creates a database holding the roots a=1, b=2, c=3 and leaves it open. */
  static Database createABC(String p) {
    Database db = Database.create(p, Database.allRead | Database.allWrite);
    Transaction t = Transaction.begin(ObjectStore.UPDATE);
    db.createRoot("a", new Item("a", 1));
    db.createRoot("b", new Item("b", 2));
    db.createRoot("c", new Item("c", 3));
    t.commit();
    return db;
  }

  @Test
  public void twoSessionsSeeEachOthersCommits() {
    String p = path("shared");
    Session one = Session.getCurrent();
    Database db1 = createABC(p);
    // The thread leaves session one so it can join session two. db1 stays with session one and is
    // used again after one.join().
    Session.leave();

    Session two = Session.create("two", null);
    two.join();
    Database db2 = Database.open(p, ObjectStore.OPEN_UPDATE);
    Transaction t = Transaction.begin(ObjectStore.UPDATE);
    assertEquals(3, root(db2, "c").getNumber());
    root(db2, "a").setNumber(10);
    db2.createRoot("d", new Item("d", 4));
    t.commit();
    Session.leave();

    one.join();
    t = Transaction.begin(ObjectStore.UPDATE);
    // Session one sees both of session two's changes: a is now 10 and root d exists.
    assertEquals(10, root(db1, "a").getNumber());
    assertEquals(4, root(db1, "d").getNumber());
    root(db1, "b").setNumber(20);
    db1.destroyRoot("c");
    t.commit();
    Session.leave();

    two.join();
    t = Transaction.begin(ObjectStore.READONLY);
    assertEquals(20, root(db2, "b").getNumber());
    // Session two sees b=20 and that c, which session one destroyed, is gone.
    assertEquals("[a, b, d]", rootNames(db2));
    t.commit();
  }

  private static String rootNames(Database db) {
    java.util.TreeSet names = new java.util.TreeSet();
    for (java.util.Enumeration e = db.getRoots(); e.hasMoreElements(); ) names.add(e.nextElement());
    return names.toString();
  }

  /** Hangs a chain of n items numbered 0..n-1 on root c. */
  static void addChain(Database db, int n) {
    Transaction t = Transaction.begin(ObjectStore.UPDATE);
    Item chain = null;
    // The chain is built from the back so that it starts at x0. For n=3, x2 is made first, then x1
    // with next x2, then x0 with next x1.
    for (int i = n - 1; i >= 0; i--) {
      Item it = new Item("x" + i, i);
      it.next = chain;
      chain = it;
    }
    root(db, "c").setNext(chain);
    t.commit();
  }

  /** The numbers of root c's chain, summed, and its length. */
  private static String chain(Database db) {
    long sum = 0, n = 0;
    // For a chain of 600 this gives 0+1+...+599 = 179700, printed as "179700/600".
    for (Item it = root(db, "c").getNext(); it != null; it = it.getNext(), n++) sum += it.getNumber();
    return sum + "/" + n;
  }

  /**
   * Run in a child JVM on the database args[0]. With "update": changes every root and the
   * chain on c, destroys and adds objects, and halts the JVM from a change handler when the
   * commit has written most of the objects. With "gc": halts in the commit of Database.GC.
   */
  public static void main(String[] args) {
    Version.expires = Long.MAX_VALUE;
    ObjectStore.initialize(null, null);
    Database db = Database.open(args[0], ObjectStore.OPEN_UPDATE);
    if (args[1].equals("gc")) {
      // The database is closed before GC is called on it, as the tests below also do.
      db.close();
      Session.getCurrent().addTransactionSynchronization(new BasicTransactionSynchronization() {
        public void beforeCompletion() {
          // halt skips shutdown hooks and finally blocks, so the GC's commit never completes, and
          // crash checks for exit code 3.
          Runtime.getRuntime().halt(3);
        }
      });
      db.GC();
      System.exit(0);
    }
    Session.getCurrent().addTransactionSynchronization(new BasicChangeSynchronization() {
      int updates;
      public void afterUpdated(Object o) {
        // a, b and the 600 chain items are all updated, so the 500th report is reached before
        // every change has been reported.
        if (++updates == 500) Runtime.getRuntime().halt(3);
      }
    });
    Transaction t = Transaction.begin(ObjectStore.UPDATE);
    root(db, "a").setNumber(100);
    root(db, "b").setNumber(200);
    for (Item it = root(db, "c").getNext(); it != null; it = it.getNext()) {
      it.setNumber(it.getNumber() + 1000);
      // When an item's new number is a multiple of 7, a new item is put after it. it moves onto
      // the new item so the loop steps past it to the old next item without changing it.
      if (it.getNumber() % 7 == 0) {
        Item added = new Item("new", 1);
        added.next = it.getNext();
        it.setNext(added);
        it = added;
      }
    }
    ObjectStore.destroy(root(db, "a"));
    db.createRoot("new", new Item("new", 4));
    t.commit();
    System.exit(0);
  }

  /** Runs main in a child JVM, which must halt, and clears the lock it leaves, as users are told. */
  static void crash(String p, String mode) throws Exception {
    Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), ProEditionTest.class.getName(), p, mode)
        .inheritIO().start();
    // 3 is the exit code main passes to halt.
    assertEquals(3, child.waitFor());
    try {
      Database.open(p, ObjectStore.OPEN_UPDATE);
      fail("the crashed session's lock was not seen");
    } catch (DatabaseLockedException e) {
      // The lock error names the .odx file that has to be deleted to open the database again.
      assertTrue(e.getMessage().indexOf(".odx") > 0);
    }
    assertTrue(new File(p.replace(".odb", ".odx")).delete());
  }

  @Test
  public void crashedCommitIsRecoveredOnOpenForUpdate() throws Exception {
    String p = path("crash");
    Database db = createABC(p);
    addChain(db, 600);
    db.close();
    crash(p, "update");
    try {
      Database.open(p, ObjectStore.OPEN_READONLY);
      fail("a database that needs recovery was opened read-only");
    } catch (DatabaseNeedsRecoveryException e) {
      ObjectStore.initialize(null, null);
    }
    db = Database.open(p, ObjectStore.OPEN_UPDATE);
    Transaction t = Transaction.begin(ObjectStore.UPDATE);
    // None of the halted transaction's changes remain: a, b and c are still 1 2 3, there is no
    // "new" root, and the chain still sums to 179700 over 600 items.
    assertEquals("1 2 3", root(db, "a").getNumber() + " " + root(db, "b").getNumber() + " " + root(db, "c").getNumber());
    assertEquals("[a, b, c]", rootNames(db));
    assertEquals("179700/600", chain(db));
    // The first chain item, x0, goes from 0 to 1000, so the chain sum becomes 179700 + 1000 =
    // 180700.
    root(db, "c").getNext().setNumber(1000);
    t.commit();
    db = reopen(db, ObjectStore.OPEN_READONLY);
    t = Transaction.begin(ObjectStore.READONLY);
    assertEquals("180700/600", chain(db));
    assertEquals(1, root(db, "a").getNumber());
    assertTrue(db.check(new PrintStream(new ByteArrayOutputStream())));
    t.commit();
  }

  @Test
  public void crashedGcIsRecovered() throws Exception {
    String p = path("gccrash");
    Database db = createABC(p);
    addChain(db, 600);
    Transaction t = Transaction.begin(ObjectStore.UPDATE);
    Item it = root(db, "c").getNext();
    // After the loop, it is the 300th item, x299, so cutting it off leaves x0..x299, which sum to
    // 0+...+299 = 44850.
    for (int i = 1; i < 300; i++) it = it.getNext();
    it.setNext(null);
    t.commit();
    db.close();
    crash(p, "gc");

    db = Database.open(p, ObjectStore.OPEN_UPDATE);
    t = Transaction.begin(ObjectStore.UPDATE);
    assertEquals("44850/300", chain(db));
    assertTrue(db.check(new PrintStream(new ByteArrayOutputStream())));
    t.commit();
    db.close();
    Properties r = db.GC();
    // After recovery this GC reports the 300 items cut off from the chain as unreferenced live
    // objects, with no dead ones.
    assertEquals("300 0", r.getProperty("Unreferenced Live Objects") + " " + r.getProperty("Unreferenced Dead Objects"));
  }

  @Test
  public void abortRestoresLastCommittedState() {
    Database db = createABC(path("abort"));
    Transaction t = Transaction.begin(ObjectStore.UPDATE);
    Item a = root(db, "a"), b = root(db, "b");
    a.setNumber(100);
    b.setNumber(200);
    // All the changes, evictions, destroys and the new root in this transaction are undone by the
    // abort.
    ObjectStore.evict(a, ObjectStore.RETAIN_HOLLOW);
    ObjectStore.evict(b, ObjectStore.RETAIN_HOLLOW);
    ObjectStore.destroy(a);
    ObjectStore.destroy(root(db, "c"));
    db.createRoot("d", new Item("d", 4));
    t.abort();

    t = Transaction.begin(ObjectStore.UPDATE);
    assertEquals("[a, b, c]", rootNames(db));
    assertEquals("1 2 3", root(db, "a").getNumber() + " " + root(db, "b").getNumber() + " " + root(db, "c").getNumber());
    db.createRoot("e", new Item("e", 5));
    t.commit();
    t = Transaction.begin(ObjectStore.READONLY);
    assertEquals("1 2 3 5", root(db, "a").getNumber() + " " + root(db, "b").getNumber() + " " + root(db, "c").getNumber() + " " + root(db, "e").getNumber());
    t.commit();
  }

  private static String show(Database db) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    db.show(new PrintStream(out), true, true);
    return out.toString();
  }

  @Test
  public void gcReclaimsUnreachableObjects() {
    String p = path("gc");
    Database db = createABC(p);
    addChain(db, 5);
    Transaction t = Transaction.begin(ObjectStore.UPDATE);
    root(db, "c").setNext(null);
    db.destroyRoot("b");
    t.commit();
    db.close();

    Properties r = db.GC();
    // the chain and b, and the root's key string and table entry that destroyRoot destroyed
    assertEquals("8", r.getProperty("com.zenvenix.gc.reclaimedObjects"));
    assertEquals("6", r.getProperty("Unreferenced Live Objects"));
    // A second GC right after the first finds nothing more to reclaim.
    assertEquals("0", db.GC().getProperty("com.zenvenix.gc.reclaimedObjects"));
    db = Database.open(p, ObjectStore.OPEN_READONLY);
    t = Transaction.begin(ObjectStore.READONLY);
    assertEquals("1 3", root(db, "a").getNumber() + " " + root(db, "c").getNumber());
    String shown = show(db);
    assertTrue(shown, shown.indexOf("There are 2 roots") >= 0 && shown.indexOf("Destroyed Objects: 0") > 0);
    assertTrue(db.check(new PrintStream(new ByteArrayOutputStream())));
    t.commit();
  }

  @Test
  public void gcFiguresOfADeepChain() {
    Database db = createABC(path("deep"));
    addChain(db, 3000);
    db.close();
    // On a 3000-item chain the GC reports rescanned objects. With MaxGCStackDepth set to 10
    // through the Properties passed to GC, it reports more than 100 rescan passes.
    assertTrue(Integer.parseInt(db.GC().getProperty("Rescan Objects")) > 0);
    Properties o = new Properties();
    o.setProperty("com.zenvenix.MaxGCStackDepth", "10");
    assertTrue(Integer.parseInt(db.GC(o).getProperty("Rescan Passes")) > 100);
  }
}
