package com.zenvenix;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SessionTest extends SessionFixture {

  @Test
  public void sessionsAreNamedJoinedLeftAndTerminated() {
    Session first = Session.getCurrent();
    Session.leave();
    assertNull(Session.getCurrent());
    Session a = Session.create("alpha", null);
    Session b = Session.create("beta", null, "hostB");
    assertEquals("alpha", a.getName());
    assertEquals("beta", b.getName());
    List active = Collections.list(Session.activeSessions());
    assertTrue(active.contains(first) && active.contains(a) && active.contains(b));

    a.join();
    assertSame(a, Session.getCurrent());
    try {
      b.join();
      fail();
    } catch (WrongSessionException e) {}
    Session.leave();
    b.join();
    assertSame(b, Session.getCurrent());
    b.terminate();
    assertFalse(b.isActive());
    assertNull(Session.getCurrent());
    assertFalse(Collections.list(Session.activeSessions()).contains(b));
    Session.leave();

    assertTrue(ObjectStore.initialize(null, null));
    Session c = Session.getCurrent();
    assertTrue(c.isActive() && c != first && c != a);
    ObjectStore.shutdown(false);
    assertFalse(c.isActive());
    assertNull(Session.getCurrent());

    a.join();
    a.terminate();
    Session.leave();
    first.join();
    first.terminate();
    Session.leave();
    Session g = Session.createGlobal("global", null);
    assertEquals("global", g.getName());
    assertSame(g, Session.getGlobal());
  }

  @Test
  public void initializeKeepsTheHostOfTheJoinedSession() {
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
      ObjectStore.initialize(null, null);
      fail();
    } catch (IllegalArgumentException e) {}
  }

  @Test
  public void shutdownTerminatesWhenTheLastThreadLeaves() throws Exception {
    final Session s = Session.getCurrent();
    final Thread main = Thread.currentThread();
    final Object[] seen = new Object[2];
    Thread other = new Thread() {
      public void run() {
        synchronized (seen) {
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
    synchronized (seen) {
      other.start();
      seen.wait();
      assertEquals("true true", seen[0]);
      ObjectStore.shutdown(false);
      assertNull(Session.getCurrent());
      assertTrue(s.isActive());
      seen.notify();
    }
    other.join();
    assertEquals(Boolean.FALSE, seen[1]);
  }
}
