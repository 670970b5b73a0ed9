package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.Persistent;

/**
 * A general purpose class, which provides a hashCode()
 * operation that is very efficient for Persistent Objects. Additionally,
 * this class will provide any subclass randomized hashing values 
 * for use in situations where the developer does not want to define a
 * domain specific equals/hashCode.
 *
 */
public class HashPersistent extends com.zenvenix.Persistent implements java.io.Serializable {

    private int theHashCode;

    static ClassInfo HPI;

    public static int getNextHashCode() {
        if (hashCodeGenerator == null) {
            hashCodeGenerator = new java.util.Random();
        }
        return hashCodeGenerator.nextInt();
    }

    static {
        HPI = ClassInfo.getDynamic("com.zenvenix.util.HashPersistent");
        HPI = ClassInfo.register(HPI);
    }

    public HashPersistent() {
        super();
        theHashCode = getNextHashCode();
    }

    public HashPersistent(ClassInfo info) {
    }

    protected HashPersistent(int dummyContainer) {
    }

    public void initializeContents(GenericObject go) {
        // Slot 1 of the GenericObject holds theHashCode; flushContents writes the same slot.
        theHashCode = go.getIntField(1,HPI);
    }

    public void clearContents() {
        theHashCode = 0;
    }

    public void flushContents(GenericObject go) {
        go.setIntField(1,theHashCode,HPI);
    }

    public int hashCode() {
        // Fetch first so the stored hash code is loaded rather than the zero left by
        // clearContents.
        Persistent.fetch(this);
        return theHashCode;
    }

    public synchronized Object clone() throws CloneNotSupportedException {
        com.zenvenix.Persistent.fetch(this);
        HashPersistent cloned = (HashPersistent)super.clone();
        // Fetching before super.clone() makes the copied fields loaded ones. The clone then takes
        // its own value from transientHashCode() instead of keeping the original's.
        cloned.recomputeHashCode();
        return cloned;
    }

    private void recomputeHashCode() {
        this.theHashCode = super.transientHashCode();
    }

    /** 
     * The randomizer used to create hashCodes.
     */
    private static java.util.Random hashCodeGenerator;
    final static long serialVersionUID = 5566567262784932278L;
}
