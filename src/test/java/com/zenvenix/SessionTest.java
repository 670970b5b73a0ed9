/*
 * Tests sessions: creating and naming them, joining and leaving, termination, and the global
 * session. It also checks how ObjectStore.initialize treats the host of a session the thread has
 * already joined, and that shutdown ends a session only when its last joined thread calls it.
 * SessionFixture has already joined each test's thread to a session with no host.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;

public class SessionTest extends SessionFixture {

  @Test
  public void sessionsAreNamedJoinedAndTerminated() {
    Session a = Session.create("alpha", null);
    assertEquals("alpha", a.getName());
    assertTrue(Collections.list(Session.activeSessions()).contains(a));
    try {
      // The thread is still in the fixture's session, so joining a second one throws
      // WrongSessionException.
      a.join();
      fail("joined a second session");
    } catch (WrongSessionException e) {}
    Session.leave();
    a.join();
    assertSame(a, Session.getCurrent());
    a.terminate();
    // Terminating the joined session also leaves the thread with no current session.
    assertFalse(a.isActive());
    assertNull(Session.getCurrent());
    assertFalse(Collections.list(Session.activeSessions()).contains(a));
  }

  @Test
  public void globalSessionIsNamedAndFound() {
    Session.getCurrent().terminate();
    Session g = Session.createGlobal("global", null);
    assertEquals("global", g.getName());
    assertSame(g, Session.getGlobal());
  }

  @Test
  public void initializeKeepsTheHostOfTheJoinedSession() {
    // initialize returns false when the thread is already in a session. Asking for "hostA" while
    // in the fixture's session, which has a null host, is an IllegalArgumentException.
    assertFalse(ObjectStore.initialize(null, null));
    try {
      ObjectStore.initialize("hostA", null);
      fail();
    } catch (IllegalArgumentException e) {}
    Session.leave();
    Session.create("onA", null, "hostA").join();
    assertFalse(ObjectStore.initialize("hostA", null));
    assertEquals("onA", Session.getCurrent().getName());
    try {
      ObjectStore.initialize("hostB", null);
      fail();
    } catch (IllegalArgumentException e) {}
    try {
      // Once the thread is in a session on "hostA", even a null host is refused, so the host asked
      // for must match the joined session's host.
      ObjectStore.initialize(null, null);
      fail();
    } catch (IllegalArgumentException e) {}
  }

  @Test
  public void shutdownTerminatesWhenTheLastThreadLeaves() throws Exception {
    final Session s = Session.getCurrent();
    final Thread main = Thread.currentThread();
    // seen[0] holds the other thread's initialize result and whether it joined s, and seen[1]
    // holds s.isActive() after that thread's shutdown. seen is also the monitor for the handshake.
    final Object[] seen = new Object[2];
    Thread other = new Thread() {
      public void run() {
        synchronized (seen) {
          // initialize(main) joins this thread to main's session; the expected "true true" shows
          // it returns true and the current session is s.
          seen[0] = Boolean.valueOf(ObjectStore.initialize(main)) + " " + (Session.getCurrent() == s);
          seen.notify();
          try {
            seen.wait();
          } catch (InterruptedException e) {}
        }
        ObjectStore.shutdown(false);
        seen[1] = Boolean.valueOf(s.isActive());
      }
    };
    // Main holds seen's monitor before starting the thread, so the other thread cannot notify
    // before main waits; wait releases the monitor.
    synchronized (seen) {
      other.start();
      seen.wait();
      assertEquals("true true", seen[0]);
      // Main's shutdown only takes main out of s, and s stays active while the other thread is
      // still joined.
      ObjectStore.shutdown(false);
      assertNull(Session.getCurrent());
      assertTrue(s.isActive());
      seen.notify();
    }
    // join also makes the other thread's write to seen[1] visible here.
    other.join();
    assertEquals(Boolean.FALSE, seen[1]);
  }
}
