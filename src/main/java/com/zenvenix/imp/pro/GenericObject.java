package com.zenvenix.imp.pro;

import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;

/**
 * Pro implementation of a generic object, stored through the object table.
 */
public final class GenericObject extends com.zenvenix.imp.GenericObject
{
    GenericObject(ObjectManager om)
    {
        super(om);
    }


    /**
     * Fetch this object from the database.  length must already have been
     * set.
     */
    public void fetch()
    {
        Server sv = (Server)objectManager.sv;
        try {
            // Exactly length bytes are read into rep, so length must be set before calling this.
            sv.objectTable.readObject(objRef.getLocation(), rep, length);
        } catch (java.io.IOException e) {
            sv.IOFailure(e);
        }
    }


    /**
     * Force an update of the contents of an object to the PSE store.
     * @see com.zenvenix.imp.GenericObject#store
     */
    protected void serverStore(int lockType)
    {
        Server sv = (Server)(objectManager.sv);
        int odiTypeCode = objRef.getAFTypeCode();
        try {
            sv.objectTable.writeObject(objRef.getLocation(), odiTypeCode, rep,
                                       length, lockType);
        } catch (java.io.IOException e) {
            sv.IOFailure(e);
        }
    }


    /**
     * Create a full object in the store.
     * @see com.zenvenix.imp.GenericObject#createFullObject
     */
    protected void serverCreateFullObject(int lockType)
    {
        Server sv = (Server) objectManager.sv;
        int odiTypeCode = objRef.getAFTypeCode();
        try {
	    // The object table allocates space first. The object reference then takes that location
	    // before the contents are written there.
	    int location = sv.objectTable.allocateObject(length, odiTypeCode, lockType);
	    ((MutatingObjRef)objRef).setObjectId(objRef.getPlacement(), location);
	    sv.objectTable.writeObject(location, odiTypeCode, rep, length, 
								lockType);
        } catch (java.io.IOException e) {
            sv.IOFailure(e);
        }
    }


    /**
     * Returns the size in bytes of this object.
     * @see com.zenvenix.imp.GenericObject#storageSize
     */
    public int serverStorageSize()
    {
        Server sv = (Server) objectManager.sv;
        // If the IOException handler returns instead of throwing, the size reported is 0.
        int size = 0;
        try {
            size = sv.objectTable.getObjectSize(objRef.getLocation());
        } catch (java.io.IOException e) {
            sv.IOFailure(e);
        }

        return size;
    }

}
