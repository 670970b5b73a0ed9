/*
 * Hollow placeholder for a stored object of an unregistered class; its content hooks do nothing.
 * Its type names come from the reference's type code, looked up through the current object
 * manager's schema manager.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.Persistent;

/**
 * Stands in for an object encountered in the database whose class is not
 * registered. These objects are hollow and serve as placeholders only.
 *
 */
final
class UnregisteredType extends com.zenvenix.UnregisteredType {

    public void initializeContents(com.zenvenix.GenericObject o) {}

    public void clearContents() {}

    public void flushContents(com.zenvenix.GenericObject o) {}

    /**
     * Throws ClassNotRegisteredException instead of returning a value, and names the element type
     * in the message.
     */
    public int hashCode() {
        throw new ClassNotRegisteredException ( "Attempt to use hashCode() on an instance of com.zenvenix.UnregisteredType.  hashCode() " +
                                                "is unusable because the ClassInfo for " + getBasicTypeName () +
                                                " is not registered." );
    }

    public String getBasicTypeName() {
        return buildTypeName ( true );
    }

    public String getTypeName() {
        return buildTypeName ( false );
    }

    /**
     * For an array code, the element code is looked up, and the full name then gets one "[]" per
     * dimension. So a two-dimensional array of element T reads "T[][]", while the basic name is
     * just "T".
     */
    private String buildTypeName ( boolean basicTypeOnly ) {
        int aft = ref.getAFTypeCode();
        int tc = aft;
        int ad = 0;

        if ( Utilities.isArrayTypeCode (aft) ) {
            tc = Utilities.arrayElementTypeCode(aft);
            if ( ! basicTypeOnly ) ad = Utilities.arrayDimensions(aft);
        }

        String baseName = ObjectManager.assureCurrent().schemaManager.getTypeName( tc );

        if ( ad > 0 ) {     // array of unregistered type
            StringBuffer sb = new StringBuffer ( baseName );
            for ( int n = 0; n < ad; n++ ) sb.append ("[]");
            return sb.toString();
        } else {
            return baseName;
        }
    }

    public String toString() {
        // Uses the reference's hash, because this object's hashCode throws.
        return "UnregisteredType(" + getTypeName() + ")@" + ref.hashCode();
    }

    UnregisteredType ( ObjectReference ref ) {
        ODIsetRef ( ref );
        Persistent.makeHollow ( this );
    }
}
