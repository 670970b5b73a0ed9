package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

/**
 * Base for persistence-capable classes. The state byte carries barrier bits: negative means the
 * read barrier is up, bit 2 is the write barrier, bit 4 marks cached, and states 1 and 3 mark lazy
 * objects.
 */
public abstract class Persistent implements IPersistent, IPersistentHooks {

/***********************************************************************
     * The following fields are used by the ObjectStore Implementation.
     * They should _NOT_ be used or modified by the user in any way.
 ***********************************************************************/
     
private transient byte objectState = 0;

public static final String className = "com.zenvenix.Persistent";

// reference to all of the internal data of persistent objects.
// this member should NOT be used by user accessable objects.
protected transient ObjectReference ref;

/**
 * This method will initialize the contents of the actual object.
 */
abstract public void initializeContents(GenericObject impl);

/**
 * This method will clear the contents of this object.
 */
abstract public void clearContents();

/**
 * This method will flush the persistent state of this object.
 */
abstract public void flushContents(GenericObject impl);

/**
 * This method is called after initializeContents() has completed and
 * all of the data has been filled in.  This method exists so that any
 * derived fields can be initialized here before the object becomes
 * readable.  Subclasses that do not have any derived fields do not
 * need to override this method.
 */
public void postInitializeContents() {}

/**
 * This method is called before flushContents() has been called.
 * This method exists so that any derived fields can be flushed here before
 * the object's data is actually written out.
 * Subclasses that do not have any derived fields do not need to override
 * this method.
 */
public void preFlushContents() {}

/**
 * This method is called before clearContents() has been called.
 * This method exists so that any derived fields can be cleared
 * here before the object's data is actually cleared.
 * Subclasses that do not have any derived fields do not need to override
 * this method.
 */
public void preClearContents() {}

/**
 * Enables read access to the target object if it is persistent and its
 * data has not been fetched yet. Arrays are handed to the object manager.
 * Other objects are simply ignored by this method.
 */
public static void fetch(Object target) {
    // Only IPersistent objects and arrays reach the object manager; any other value, including
    // null, falls through and nothing happens.
    if (target instanceof IPersistent)
        fetch((IPersistent) target);
    else if (Utilities.isArray(target))
        ObjectManager.fetch(target);
}

/**
 * The same as fetch(Object) above, but with static dispatch and
 * compile-time type checking.
 */
public static void fetch(IPersistent target) {
    // A negative state means the read barrier is still up, so the data has not been fetched yet.
    // Objects that are already readable are skipped.
    if (target.ODIgetState() < 0)
        ObjectManager.fetch(target);
}

/**
 * This overload lets a Persistent argument resolve at compile time rather than going through
 * fetch(Object).
 */
public static void fetch(Persistent target) {
    fetch((IPersistent) target);
}

/**
 * Strings are never managed objects, so there is nothing to fetch.
 */
public static void fetch(String target) {
    // It's a no-op
}

/**
 * Same as fetch() above, but applies to 'target' and all objects that can
 * be reached transitively from that object.
 */
public static void deepFetch(Object target) {
    // Unlike fetch(Object), this passes every target straight to the object manager without any
    // type filtering.
    ObjectManager.deepFetch(target);
}

public static void deepFetch(String target) {
    // It's a no-op
}

/**
 * Mark the target object as "dirty". Persistent objects whose write
 * barrier is set and arrays are handed to the object manager; other
 * objects are ignored.
 */
public static void dirty(Object target) {
    if (target instanceof IPersistent)
        dirty((IPersistent) target);
    else if (Utilities.isArray(target))
        ObjectManager.dirty(target);
}

/**
 * Same as dirty(Object), but with static dispatch and compile
 * time type checking.
 */
public static void dirty(Persistent target) {
    dirty((IPersistent) target);
}

/**
 * Same as dirty(Object), but with static dispatch and compile
 * time type checking.
 */
public static void dirty(IPersistent target) {
    // Only objects whose write barrier bit (2) is set get routed. A writable object has the bit
    // cleared, so repeated dirty() calls after the first cost nothing.
    if ((target.ODIgetState() & 2) != 0) {
        ObjectManager.dirty(target);
    }
}

/**
 * This overload throws rather than doing nothing, in contrast to fetch(String).
 */
public static void dirty(String target) {
    // Strings cannot be modified.
    throw new ObjectException(
        "Attempt to call dirty() on a String, which cannot be modified.");
}

protected Object clone() throws CloneNotSupportedException {
    // Cloning is refused while the read barrier is up, because the copy would otherwise hold
    // unfetched fields.
    if (objectState >= 0) {
        Persistent r =
            (Persistent) super.clone();
        // The clone starts transient: it gets state 0 and no reference, so it never shares the
        // original's ObjectReference.
        r.objectState = 0;
        r.ref = null;
        return r;
    } else {
        throw new ObjectException(
            "The invocation of clone() must be preceded by a call to either com.zenvenix.Persistent.fetch() or com.zenvenix.Persistent.dirty()");
    }
}

/**
 * Should be called by any subclass that overrides destroy() along with preDestroyPersistent().
 * Because destroyInternal() is final, it can always be called to destroy an object.
 */
public final void destroyInternal() {
    // Objects that are not persistent are ignored, so calling this on a transient object is
    // harmless.
    if (ObjectStore.isPersistent(this))
        ObjectManager.destroy(this);
}

/**
 * This method is called to destroy this object.
 * When overriding this method, call super.destroyInternal() instead of
 * super.destroy().
 */
public void destroy() {
    // Overrides must call destroyInternal(), not super.destroy(), so that the object still gets
    // destroyed when destroy() is redefined.
    destroyInternal();
}

/**
 * This method is called before this object is about to destroyed.
 * This method exists so that any derived persistent objects can be
 * destroyed (such as LOBs).
 * Subclasses that do not have any derived persistent objects do not need
 * to override this method.
 */
public void preDestroyPersistent() {}

public static boolean hasWriteBarrier(IPersistent obj) {
    return ((obj.ODIgetState() & 2) != 0);
}

public static boolean hasReadBarrier(IPersistent obj) {
    return obj.ODIgetState() < 0;
}

/**
 * Returns boolean true if the supplied object is of the Cached state false otherwise.
 */
public static boolean isCached(IPersistent obj) {
    return ((obj.ODIgetState() & 4) != 0);
}

public static void makeHollow(IPersistent obj) {
    // Hollow state: the read barrier is up (negative) and the write barrier bit 2 is set.
    obj.ODIsetState((byte) -126);
}

public static void makeCached(IPersistent obj) {
    // Like hollow, but with the cached bit (4) set as well.
    obj.ODIsetState((byte) -122);
}

public static void makeReadable(IPersistent obj) {
    // Readable state: the read barrier is down and the write barrier stays up. The lazy bit is
    // kept, giving 3 for a lazy object and 2 otherwise.
    obj.ODIsetState(
        isLazyObject(obj)
            ? (byte) 3
            : (byte) 2);
}

public static void makeWritable(IPersistent obj) {
    // Writable state: both barriers are down. The lazy bit is kept, giving 1 for a lazy object and
    // 0 otherwise.
    obj.ODIsetState(
        isLazyObject(obj) ? (byte) 1 : (byte) 0);
}

/**
 * Returns the identity-based hash from Object, even if a subclass overrides hashCode().
 */
public final int transientHashCode() {
    return super.hashCode();
}

public static void setLazyObject(IPersistent obj, boolean isLazy) {
    // set the lazyObject bit in the state of obj
    int state = obj.ODIgetState();
    if (isLazy) {
        // Any state other than 2 becomes 1 here, so a hollow or cached object set to lazy loses
        // its barrier state.
        state = (state == 2) ? 3 : 1;
    } else {
        if (state == 1)
            state = 0;
        else if (state == 3)
            state = 2;
        else {
            // Clearing the lazy flag is only defined from state 1 or 3. Any other state is treated
            // as an internal error.
            throw new FatalInternalException(
                "Attempt to set lazyObject to false, but present state is not barriersDownAndLazy or writeBarrierSetAndLazy. objectState="
                    + state);
        }
    }
    obj.ODIsetState((byte) state);
}

public static boolean isLazyObject(IPersistent obj) {
    // return true iff obj should be fetched lazily
    int state = obj.ODIgetState();
    // Lazy is recognised only by the exact values 1 and 3. A negative state is never reported as
    // lazy.
    return state == 1
        || state == 3;
}

/**
 * Returns true if this object is a "stale object".
 */
public boolean isStale() {
    return ObjectManager.isStale(this);
}

/**
 * Returns true if this object is "destroyed".
 */
public boolean isDestroyed() {
    return ObjectManager.isDestroyed(this);
}

/*****************************************************************************
 *                                                                           *
 *  Internal APIs that are public in this class but should never be used by   *
 *  applications.                                                            *
 *                                                                           *
 *****************************************************************************/

public final ObjectReference ODIgetRef() {
    return ref;
}

public final void ODIsetRef(ObjectReference r) {
    ref = r;
}

public final byte ODIgetState() {
    return objectState;
}

public final void ODIsetState(byte s) {
    objectState = s;
}

}
