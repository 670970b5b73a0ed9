package com.zenvenix;

import com.zenvenix.imp.Version;

import java.io.File;
import java.util.Enumeration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Begins each test behind the release-expiry check, in a session of its own
 * joined by the test's thread, with a folder for its databases; ends every
 * session afterwards.
 */
public abstract class SessionFixture {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void startSession() {
    // Lifts the release-expiry check before any session is started.
    Version.expires = Long.MAX_VALUE;
    ObjectStore.initialize(null, null);
  }

  @After
  public void endSessions() {
    // The test thread leaves its own session first, because it can join only one session at a
    // time.
    Session.leave();
    for (Enumeration e = Session.activeSessions(); e.hasMoreElements(); ) {
      Session s = (Session) e.nextElement();
      s.join();
      try {
        s.terminate();
      } finally {
        // This runs even if terminate throws, so the thread is free to join the next session.
        Session.leave();
      }
    }
  }

  /**
   * Closes db, ends the session, and opens the database again in a new
   * session, in the given mode.
   */
  protected Database reopen(Database db, int mode) {
    db.close();
    Session.getCurrent().terminate();
    ObjectStore.initialize(null, null);
    // The old handle is closed. Only its path is used to open the database in the new session.
    return Database.open(db.getPath(), mode);
  }

  /** Creates the database name of this test, readable and writable by all. */
  protected Database createDatabase(String name) {
    return Database.create(path(name), Database.allRead | Database.allWrite);
  }

  /** The path of a database of this test. */
  protected String path(String name) {
    return new File(folder.getRoot(), name + ".odb").getPath();
  }
}
