package com.zenvenix;

import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;

/**
 * Signals that a persistent object has been referenced
 * from another object in a different segment.  The target of
 * this reference has not been exported.
 *
 * @see ObjectStore#export(Object)
 * @see ObjectStore#export(Object, int)
 */
public final class ObjectNotExportedException extends ObjectException
{
    // The persistence of referencingObject is not guaranteed.
    private Object unexportedObject;
    /**
     * Only set by the first constructor; the wrapping constructor uses it to build its message.
     */
    private ObjectReference unexportedObjRef;

    /**
     * referencingObject and its ref are null unless the wrapping constructor was used.
     */
    private Object referencingObject;
    private ObjectReference referencingObjRef;

    /**
     * Describes the unexported target alone, before the object that refers to it is known.
     */
    public ObjectNotExportedException(String s, Object obj, ObjectReference objref)
    {
        super(s);
        this.unexportedObject = obj;
        this.unexportedObjRef = objref;
    }

    /**
     * The unexported object is named first and the referencing object second, each as a typed OID
     * string.
     */
    private static String makeMessage(ObjectReference referencingObjRef, ObjectReference unexportedObjRef) {
        return "Inter-segment reference to the unexported object \""
            + ObjRefUtils.typedOIDString(unexportedObjRef)
            + "\" from the object \""
            + ObjRefUtils.typedOIDString(referencingObjRef)
            + ".";
    }

    /**
     * Wraps an earlier exception e and adds the object that holds the inter-segment reference.
     */
    public ObjectNotExportedException(Object referencingObject,
        ObjectReference referencingObjRef, ObjectNotExportedException e)
    {
        // The message is rebuilt from the refs, so the text of e is dropped and e must not be
        // null.
        super(makeMessage(referencingObjRef, e.unexportedObjRef));
        // The ObjectReference from e is not copied, so unexportedObjRef stays null in the wrapper.
        this.unexportedObject = e.unexportedObject;
        this.referencingObject = referencingObject;
        this.referencingObjRef = referencingObjRef;
    }

    /**
     * Can be null if the thrower had no object to pass in.
     */
    public Object getUnexportedObject() {
        return unexportedObject;
    }

    /**
       This may not be persistent !
    */
    public Object getReferencingObject() {
        // Null when the first constructor was used.
        return referencingObject;
    }
}
