package com.zenvenix;

import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
A Session represents a collection of zero or more threads with an associated set of parameters and opened databases. To perform most of the operations, the calling thread has to be a part of a session. A thread, when created, is not part of any session. A thread joins a session by calling Session.join(). A thread can only be part of a single session at a time. To leave a session or to switch to another, a thread must first call Session.leave().
 */
public abstract class Session {

/**
The creation of sessions are heavily synchronized. All synchronization is done on table.
*/
private static Hashtable table;    
/**
 * This list is guarded by the monitor on table. Readers get copies so they never iterate the live
 * Vector.
 */
private static Vector activeSessions;
/**
 * Not read in this class.
 */
protected static int numExpectedSessions=1;
// Have we created any ObjectManager/Session object thus far?
protected static boolean sessionCreated=false;
/**
 * At most one global session exists. While it is active, no other session may be created.
 */
private static ObjectManager globalSession=null;
private boolean makeGlobal;

/************************************************************************
 * instance fields
 ************************************************************************/
// Session's name. A unique name will be generated internally if it not specified.
private String  name;
// Has this session been terminated ?
private boolean isActive=true;
// Is this session in the process of being terminated ?
private boolean beingTerminated=false;
// Was this session terminated because of a fatal error?
private boolean isTerminatedFatal=false;
// The number of threads that are joined (minus the number of left threads).
private int   nThreads=0;

/**
* Class initializer    
*/
static {
  table = new Hashtable(3);
  activeSessions  = new Vector();
}
/************************************************************************
 * Create and return a new Session with the given name. If "name" is null, then the name will be "Session#", where "#" is a counter (the first session created is 1, the second is 2 etc.).
 *	@param name The name of the session.
 *	@param props The initialize options.
 *	@return a new Session if all is OK
 ************************************************************************/
public static Session create(String name, Properties props) {
        // Construction holds the table lock so that the global-session checks in the constructor
        // and in registration cannot interleave with another create.
        synchronized (table) {
	  return new ObjectManager(null,props,name,false);
        }
}
/************************************************************************
 * Create and return a new Session with the given name. If "name" is null, then the name will be "Session#", where "#" is a counter (the first session created is 1, the second is 2 etc.).
 *	@param name The name of the session.
 *	@param props The initialize options.
 *	@param server The server that will handle requests for sessions.
 *	@return a new Session if all is OK
 ************************************************************************/
public static Session create(String name, Properties props, String server) {
        synchronized (table) {
	  return new ObjectManager(server,props,name,false);
        }
}
/************************************************************************
 * Create and return a new Session with the given name, making the session the global session.
 *	@param name
 *	@param props The initialize options.
 *	@return a new global Session if all is OK
 *	@exception ObjectStoreException A global session can only be created if no session currently exists.
 ************************************************************************/
public static Session createGlobal(String name, Properties props) {
        synchronized (table) {
	  // The server argument is the fixed label "GlobalSession". A global session fails if any
	  // session is already active.
	  return new ObjectManager("GlobalSession",props,name,true);
        }
}
/************************************************************************
 * Cleanup and terminate this Session.
 * terminate() aborts the current transaction and then closes the session.
 ************************************************************************/
public void terminate() { 

  terminate(false);
   
}
/***********************************************************************
 * Make the calling thread join this session.
 * Note: A thread can be joined to one session only.
 ************************************************************************/
public void join() {
  joinInternal() ;
}
/************************************************************************
 *  Make the calling thread leave its session, if it has one.
 ************************************************************************/
public static void leave() {
  // If the thread has no session, this does nothing.
  Thread thread = Thread.currentThread();
  Session sess = ofThreadInternal(thread);

  if (sess != null) {
    sess.removeThreadInternal(thread);
  }
}
/***********************************************************************
 * Return the current transaction of this session.
 ************************************************************************/
abstract public Transaction currentTransaction() ;
/************************************************************************
 *      Returns the global session. If one does not exist, then
 *      null is returned.
 ***********************************************************************/
 public static Session     getGlobal()
 {
  synchronized (table) {
    // A terminated global session is reported as absent.
    if ((globalSession != null) && globalSession.isActive()) {
      return globalSession;
    } else {
      return null;
    }
  }
}
/***********************************************************************
 * Return <code>true</code> if the session has not been terminated.
 ************************************************************************/
     public final boolean isActive() {
  return  isActive;
 }
/***********************************************************************
 * Return <code>true</code> if the <code>session</code> has 
 * an in-progress transaction.
 ************************************************************************/
     abstract public boolean inTransaction() ;
/***********************************************************************
 * Return the list of active sessions. Members of this list will be active at the start of the invocation. They might or might not be active when the enumeration is evaluated.
 ************************************************************************/
 public static Enumeration activeSessions()
 {
  synchronized (table) {
    // Returns an enumeration over a snapshot, so later changes to the session list do not affect
    // callers.
    Vector sessions = (Vector) (activeSessions.clone());
    return sessions.elements();
  }
}

abstract public Segment segmentOfpreFlushContentsObject();

/************************************************************************
 * If 0 sessions, return null.
 * If 1 session, return the session.
 * If > 1 session, return an array of sessions.
 ************************************************************************/
private static
 Object activeSessionsInternal()
 {
   synchronized (table) {
     // The single-session case avoids allocating an array. Callers must check whether the result
     // is a Session or a Session[].
     switch (activeSessions.size()) {
       case 0:
         return null;
       case 1:
         return activeSessions.elementAt(0);
       default: {
         Session[] a = new ObjectManager[activeSessions.size()];
         activeSessions.copyInto(a);
         return a;
       }
     }
   }
}
/***********************************************************************
 * Shortcut. Equivalent to Session.ofThread(Thread.currentThread())
 ************************************************************************/
public static Session getCurrent()
{
  return Session.ofThread(Thread.currentThread());
}
/***********************************************************************
 * Return the session currently associated with <code>thread</code>.
 * Return null if <code>thread</code> is not associated with a session.
 ************************************************************************/
public static Session ofThread(Thread thread)
{
  if (thread == null) {
    Utilities.throwNullArgumentException( "Session", "ofThread", "thread");
  }

  Session sess = ofThreadInternal(thread) ;
  // Returns null for a session that is still mapped to the thread but has been terminated.
  if ((sess != null) && sess.isActive) return sess ;
  else return null ;
}
/***********************************************************************
 * Return the session name.
 ************************************************************************/
 public final  String     getName()
{
  return name ;
}
/***********************************************************************
 * Returns the session in which the given object is.
 * If the object is a transient object, null is returned.
 * If session is not known to manage object, the return value is null.
 * If the object has no managing session, the return value is null.
 * If the session has ended, the return value is null.
 ************************************************************************/
public static Session of(Object obj)
{
  if (obj == null) {
    return null;
  }

  if (obj instanceof IPersistent) {
    ObjectReference ref = ((IPersistent) obj).ODIgetRef();
    // Destroyed or stale references, and references with no ref at all, count as having no
    // session.
    if (ref == null) return null ;
    if (ObjRefUtils.isDestroyed(ref) || ObjRefUtils.isStale(ref)) return null ;
    return ref.getPlacement().getSession();

  } else {
    // Objects that are not IPersistent, such as arrays, are looked up by asking each active
    // session whether it owns the object. The first owner wins.
    Object a = activeSessionsInternal() ;

    if (a != null) {
      if (!(a instanceof Session)) {
        Session[] as = (Session[])a ;

        for (int i = 0; i < as.length; ++i) {
          ObjectManager mgr = (ObjectManager)as[i] ;

          if (mgr.isPersistentThisSession(obj)) {
            // An object that has been destroyed returns null even though its owning session was
            // found.
            if (mgr.isObjectDestroyed(obj)) {
              return null ;
            }
            return mgr ;
          }
        }

        return null ;

      } else {
        ObjectManager mgr = (ObjectManager)a ;

        if (mgr.isPersistentThisSession(obj)) {
          if (mgr.isObjectDestroyed(obj)) return null ;
          return mgr ;
        }
      }
    }

    return null ; // Not persistent in any session
  }

}
/***********************************************************************
 * returns information about performance metrics collected by this Session.
 * @param reset boolean that specifies whether counters should be reset on a call.
 ************************************************************************/
abstract public Properties getCounters(boolean reset) ;
/************************************************************************
 * 
 ************************************************************************/
protected Session(String name, boolean g)
{
  int i;

  synchronized (table) {
    this . name = name;
    this . makeGlobal = g;

    // While a global session is active, no other session of any kind may be created.
    if ((globalSession != null) && globalSession.isActive()) {
      throw new ObjectStoreException("Attempt to create a session while there is an existing global session." // ignore l10n
      );
    }

    int a = activeSessions.size();
    // A global session must be the only session. The error message lists the names of the sessions
    // that block it.
    if (g && (a != 0)) {
      StringBuffer labels = new StringBuffer();
      for (i = 0; i < a; ++i) {
        labels . append(((Session) activeSessions.elementAt(i)).getName());
        labels . append("\n");
      }
      throw new ObjectStoreException(
              "Attempt to create a global session while the following active sessions exist: \n" + // ignore l10n
              labels . toString()
      );
    }
  }

}
/************************************************************************
 * Make this newly created session visible.
 ************************************************************************/
protected void registerSession() {
       
  if (name == null) {
    // The counter increments outside the table lock, so generated names such as "Session1" and
    // "Session2" depend on callers not registering at the same moment.
    name = "Session"+(++nameCounter) ;
  }

  synchronized (table) {
    activeSessions.addElement(this) ;
    if (this.makeGlobal) {
      // The thread map is cleared once a global session is registered. The previous global pointer
      // is reset when a non-global session registers.
      globalSession = (ObjectManager) this;
      table.clear() ;
    } else {
      globalSession = null ;
    } 
  }
  sessionCreated = true ;
} 
/************************************************************************
 * Return the String, combination of class name, session name, and the Session object identifier.
 ************************************************************************/
public String toString() {
  return getClass().getName()+'('+name+")@"+Integer.toHexString(hashCode());
}
/************************************************************************
 * Terminate this session.
 * terminate() aborts the current transaction and then closes the session.
 * An exception thrown while aborting is rethrown after the session is closed.
 ************************************************************************/
protected synchronized void terminate(boolean fatal) {
  // Re-entrant calls during termination return at once, so termination runs only once.
  if (beingTerminated) {
    return;
  }
  beingTerminated = true ;
  // If the com.zenvenix.printCounters property is "true", the counters are dumped to stderr before
  // shutdown.
  boolean printCounters = Boolean.valueOf(((ObjectManager)this).getProperty("com.zenvenix.printCounters")).booleanValue() ;
  if (printCounters) {
    getCounters(false) . list(System.err) ;
  }
  Exception ex = null;
  // The abort step is skipped when product equals 3. An abort failure is held back so that the
  // session is still closed.
  if (((ObjectManager)this).product != 3) {
    try {
      abortTransactionInTerminate() ;
    } catch (Exception e) {
      ex = e;
    }
  }
  // The session is marked inactive and removed from the registry before terminateInternal() runs.
  synchronized (table) {
    isActive = false;
    isTerminatedFatal = fatal;
    nThreads = 0;
    activeSessions.removeElement(this);
    if (this == globalSession) {
      globalSession = null;
    }
  }
  terminateInternal();
  if (ex != null) {
    // Only the DebugException test class is rethrown as it is. Every other abort failure is
    // wrapped as fatal.
    if (ex.getClass().getName().equals("com.zenvenix.test.ObjectStore.DebugException")) { // ignore l10n
        throw (RuntimeException) ex;
    } else {
        throw new FatalInternalException("Exception occurred while aborting transaction "+ex) ;
    }
  }

}
/***********************************************************************
 * Try to join the session of thread <code>targetThread</code>.
 * If the target thread is associated with a session,
 * join that session.  Otherwise throw a NoSessionException.
 ************************************************************************/
protected static boolean maybeJoinInternal(Thread targetThread) {
  if (targetThread == null) {
    Utilities.throwNullArgumentException( "ObjectManager", "initialize", "targetThread");
  }

  // The current thread and another thread get different error messages when no session is found.
  Session sess = ofThreadInternal(targetThread) ;
  if (sess != null) {
    return (sess.joinInternal());
  } else if (Thread.currentThread() == targetThread) {
    throw new NoSessionException(
        "Attempt to join the session associated with the current thread ("+targetThread+
        ") but the current thread is not associated with a session."
    );
  } else {
    throw new NoSessionException(
          "Attempt to join the session of a thread ("+targetThread+") that is not associated with a session." // ignore l10n
    );
  }
}
/************************************************************************
 * Disjoin the calling thread from this session.
 * If no joined threads remain, or if forced, this session is terminated.
 *	@param  forceTerminate if true, force this session to terminate
 ************************************************************************/
protected synchronized void leaveAndMaybeTerminate(boolean forceTerminate) {
  Thread thread = Thread.currentThread();
  removeThreadInternal(thread);
  // The session terminates when the last joined thread leaves, or when termination is forced.
  if (forceTerminate || nThreads == 0) {
    terminate();
  }
}
/************************************************************************
 * Return the active session of the calling thread, or else the joined global session.
 ************************************************************************/
protected static ObjectManager assureCurrent()
{
  Thread thread = Thread.currentThread();
  ObjectManager self = ofThreadInternal(thread);
  if (self != null) {
    self . assureActive("perform an operation in"); // ignore l10n
    return self;
  } else if ((self = lookupGlobal()) != null) {
    return self;
  } else {
    throw new NoSessionException(
      "Attempt to perform an operation from a thread ("
      + thread
      + ") that is not associated with a session."
    );
  }
}
/***********************************************************************
 * If there is a global session, join it and return the global session.  Otherwise return null.
 ************************************************************************/
public static ObjectManager lookupGlobal() {
  Session g = getGlobal();

  if (g!=null) {
    // The session is locked before the table to match the lock order in joinInternal() and
    // terminate(). This avoids a deadlock when joining races with termination.
    synchronized (g) {	// So that join() doesn't deadlock with termination of the global session
      synchronized (table) {
        // Checks the global session again under the lock, in case it was replaced or terminated
        // after the first look.
        if (g == getGlobal()) {
          g . join();
          return globalSession; // autoJoin with the global session
        }
      }
    }
  }
  return null;
}
/**
 * Check that the session is active. Else throw an exception.
 */
protected void assureActive(String msg)
{
  if (!isActive) {
    throw new NoSessionException(
        "Attempt to " + msg + " session " + name +", which was terminated"+ // ignore l10n
        (isTerminatedFatal?
            " by a fatal exception.":
            "."
        )
    );
  }
}
/************************************************************************
 * Close this session.
 ************************************************************************/
abstract protected void terminateInternal();

/***********************************************************************
 * Return the session of the given thread; threads that have died are
 * removed from their session.
 ************************************************************************/
private static ObjectManager ofThreadInternal(Thread targetThread) {
  Session sess = (Session)table.get(targetThread);
  // A thread that has died is removed from its session. The current thread is always treated as
  // alive.
  if ((targetThread.isAlive()) || (targetThread == Thread.currentThread())) {
    return (ObjectManager)sess;
  } else {
    if (sess != null) {
         sess.removeThreadInternal(targetThread);
    }
    return null;
  }
}
/***********************************************************************
 ************************************************************************/
protected synchronized boolean joinInternal() {
  assureActive("join");   // ignore l10n

  Thread thread = Thread.currentThread();
  Session sess = ofThread(thread);
  // Joining the same session twice returns false and does not increment nThreads.
  if (sess == this) {
    return false;
  } else if (sess != null) {
    throw new WrongSessionException(
      "Attempt to join session " //ignore l10n
      + name
      + ", but the calling thread ("
      + thread
      + ") is already associated with session "
      + sess.getName()
      + "."
    );
  }
  ((ObjectManager) this) . sv . join(); // Have the storage manager enter this session.
  // The storage manager joins before the thread is recorded. Each successful join adds one to
  // nThreads.
  table.put(thread, this);
  ++nThreads;
  return true;
}
/************************************************************************
 * The given thread is no longer associated with this session.
 ************************************************************************/
private synchronized void removeThreadInternal(Thread thread)
{
  synchronized (table) {
    ((ObjectManager) this) . sv . leave(); // Have the storage manager leave this session.
    // Only removes the mapping if the thread belongs to this session. After termination, nThreads
    // stays at 0.
    if (table.get(thread) == this) {
      table.remove(thread);
      if (this.isActive) {
        --nThreads;
      }
    }
  }
}
/************************************************************************
 * Abort the current transaction, if there is one in progress, while terminating.
 ************************************************************************/
abstract protected void abortTransactionInTerminate() ;
/***********************************************************************
 * Return the object in this session corresponding to the input object.
 ************************************************************************/
public  IPersistent    remapObject(IPersistent object) {
  return (((ObjectManager) this)).remapObjectInternal(object);
}
/********** session properties **********/
/** 
 * Returns all session properties as a Properties object.
 *
 * @return a Properties object that contains the session properties.  
 */

abstract public java.util.Properties getSessionProperties();

/**
 * Returns the current value of a session level property. 
 *
 * @param propertyName The name of the property to return. 
 *
 * @return Returns the property value.
 *
 */

abstract public String getSessionProperty(String propertyName);

/***********************************************************************
 * Add a new TS object to the current Transaction in this session.
 ************************************************************************/
abstract public void addTransactionSynchronization(TransactionSynchronization ts);
/***********************************************************************
 * Remove the given TS object to the current Transaction in this session.
 ************************************************************************/
abstract public void removeTransactionSynchronization(TransactionSynchronization ts);

/***********************************************************************
 * Get the page size of this platform.
 ************************************************************************/
public static int getPageSize() {
  // Needs a current or global session. Otherwise a NoSessionException is thrown.
  return Session.assureCurrent().sv . getPageSize();
}

/**
 * Shared across all sessions, and used only for default session names.
 */
private static int nameCounter = 0;
}
