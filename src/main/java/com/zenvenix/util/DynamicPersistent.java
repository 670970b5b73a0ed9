package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A class which can be extended from for declared persistent classes.
 * Uses the reflection API to initialize, flush, and clear subclass fields.
 * Cannot be used for persistent capable classes unless they have
 * public, persistent capable fields.
 *
 */
public abstract class DynamicPersistent extends Persistent {

    public static final String className = "com.zenvenix.util.DynamicPersistent";

    public DynamicPersistent() {
        super();
    }

    public DynamicPersistent(com.zenvenix.ClassInfo info) {
    }

    private transient ApplyToPersistentFields initializeContents = new ApplyToPersistentFields() {
        void fieldAction(Field field, int fno) {
            // fno counts ClassInfo fields from 0, while GenericObject field numbers start at 1, so
            // ClassInfo field 0 is read and written as field 1.
            initializeField(field, ci, fields[fno], fno+1, handle);
        }
    };

    public synchronized void initializeContents(GenericObject go) {
        initializeContents.apply(getClass(), go);
    }

    private transient ApplyToPersistentFields flushContents = new ApplyToPersistentFields() {
        void fieldAction(Field field, int fno) {
            flushField(field, ci, fields[fno], fno+1, handle);
        }
    };

    public synchronized void flushContents(GenericObject go) {
        flushContents.apply(getClass(), go);
    }

    private transient ApplyToPersistentFields clearContents = new ApplyToPersistentFields() {
        void fieldAction(Field field, int fno) {
            clearField(field, fields[fno]);
        }
    };

    public synchronized void clearContents() {
        clearContents.apply(getClass(), null);
    }

    private static final int staticOrTransient = Modifier.STATIC | Modifier.TRANSIENT;
    /**
     * Walks from the object's class up through its superclasses, pairing ClassInfo fields with
     * declared reflection fields by position. handle, ci, fields and rfields hold the state of the
     * current walk, so each instance keeps its own three walkers and the public entry points are
     * synchronized.
     */
    private abstract static class ApplyToPersistentFields {

        /**
         * Enumerate over the persistent fields for a class and its superclasses
         * and call fieldAction for each field. Subclasses must override
         * fieldAction with code that does something useful.
         */
        void apply(Class clazz, GenericObject go) {
            handle = go;
            ci = ClassInfo.get(clazz.getName());
            fields = ci.getFields();
            rfields = clazz.getDeclaredFields();

            // The n-th ClassInfo field must be the n-th declared field that is neither static nor
            // transient. A name mismatch throws FatalInternalException, and if ClassInfo lists
            // more fields than remain, rfields[i] runs past the end of the array.
            for (int i = -1, fno = 0, nfields = fields.length; fno<nfields; fno++) {
                i = nextPersistentField(i);
                fieldAction(rfields[i], fno);
            }

            Class superclass = clazz.getSuperclass();
            // The DynamicPersistent Class is looked up once and cached. Reaching it as the
            // superclass ends the walk, so DynamicPersistent and its ancestors are never
            // enumerated.
            if (superclass == (dynamicPersistentClass == null ? (dynamicPersistentClass = classForName("com.zenvenix.util.DynamicPersistent")) : dynamicPersistentClass))
                // OK, no more superclasses.
                return;

            apply(superclass, go);
        }

        // Returns index to next persistent field or rfields.length
        int nextPersistentField(int i) {
            for (i++; i<rfields.length && (rfields[i].getModifiers() & staticOrTransient) != 0; i++);
            return i;
        }

        abstract void fieldAction(Field field, int fno);

        GenericObject handle;
        Field[] rfields;
        com.zenvenix.Field[] fields;
        com.zenvenix.ClassInfo ci;
        static Class dynamicPersistentClass; // cached DynamicPersistent class
    }

    /**
     * Finds the ODITheHashCode field of this class. This is more of an
     * internal implementation concern, so if somebody creates a subclass
     * of DynamicPersistent which has a field named ODITheHashCode, they get what
     * they ask for.
     */
    private Field findODITheHashCodeField() {
        // getFields() sees only public fields, inherited ones included. This runs from a field
        // initializer, after the superclass constructor, when getClass() already returns the
        // concrete subclass.
        Field fields[] = getClass().getFields();
        for (int i = 0; i < fields.length; i++) 
            if (fields[i].getName().equals("ODITheHashCode")) 
                return fields[i];
        return null;
    }

    public String toString() {
        return this.getClass().getName() + "@" + System.identityHashCode(this);
    }

    /**
     * Without a public ODITheHashCode field the identity hash is used. Otherwise the object is
     * fetched first so the value held in the database is loaded before it is read.
     */
    public int hashCode() {
        if (ODITheHashCodeField == null)
            return System.identityHashCode(this);

        try {
            ObjectStore.fetch(this);
            return ODITheHashCodeField.getInt(this);
        } catch (IllegalAccessException iae) {
            throw new ObjectStoreException(this.getClass().getName() + ".hashCode()" + " was inaccessible");
        }
    }

    /**
     * Always throws, so the callers that catch IllegalAccessException never continue with the
     * field unset.
     */
    private void illegalAccessException(Exception e) {
        throw new ObjectStoreException("Subclasses of "
         + (dynamicPersistentClass == null ? (dynamicPersistentClass = classForName("com.zenvenix.util.DynamicPersistent")) : dynamicPersistentClass).getName()
         + " must be public and have public fields, or they must use the "
         + " JDK 1.2 access control mechanism to enable access");
    }

    void initializeField(Field field, ClassInfo info, com.zenvenix.Field fld, int fno, GenericObject go) {

        if (!fld.getName().equals(field.getName()))
            throw new FatalInternalException("fields don't match at field number: " + fno + " ClassInfo field: " + fld.getName() + " versus reflection API field:" + field.getName());

        try {
            // Codes 4 and 10 are both read as int. Code 11 is skipped here and in clearField and
            // flushField, so such a field keeps whatever value it held. Any other code outside 1
            // to 14 throws.
            switch (fld.getType()) {
                case 1:
                    field.setByte(this, go.getByteField(fno, info));
                    break;
                case 2:
                    field.setChar(this, go.getCharField(fno, info));
                    break;
                case 3:
                    field.setShort(this, go.getShortField(fno, info));
                    break;
                case 4:
                    field.setInt(this, go.getIntField(fno, info));
                    break;
                case 5:
                    field.setLong(this, go.getLongField(fno, info));
                    break;
                case 6:
                    field.setFloat(this, go.getFloatField(fno, info));
                    break;
                case 7:
                    field.setDouble(this, go.getDoubleField(fno, info));
                    break;
                case 8:
                    field.setBoolean(this, go.getBooleanField(fno, info));
                    break;
                case 9:
                    field.set(this, go.getStringField(fno, info));
                    break;
                case 10:
                    field.setInt(this, go.getIntField(fno, info));
                    break;
                case 11:
                    break;
                case 12:
                    field.set(this, go.getClassField(fno, info));
                    break;
                case 13:
                    field.set(this, go.getInterfaceField(fno, info));
                    break;
                case 14:
                    field.set(this, go.getArrayField(fno, info));
                    break;
                default:
                    throw new FatalInternalException("Unrecognized Field type: " + fld.getType());
            }
        } catch (IllegalAccessException illegal) {
            illegalAccessException(illegal);
        }
    }

    /**
     * Clears a single field for subclasses of DynamicPersistent.
     * @param field The field to clear as obtained from the dynamic class
     * created by the system for the object in question.
     * @param fld The ODMG field as obtained from the ODMG ClassInfo.
     */
    void clearField(Field field, com.zenvenix.Field fld) {

        if (!fld.getName().equals(field.getName()))
            throw new FatalInternalException("fields don't match. ClassInfo field: " + fld.getName() + " versus reflection API field:" + field.getName());

        try {
            // Resets each field to its Java default of zero, false or null; a code 11 field is
            // left unchanged.
            switch (fld.getType()) {
                case 1:
                    field.setByte(this, (byte)0);
                    break;
                case 2:
                    field.setChar(this, (char)0);
                    break;
                case 3:
                    field.setShort(this, (short)0);
                    break;
                case 4:
                    field.setInt(this, 0);
                    break;
                case 5:
                    field.setLong(this, (long)0);
                    break;
                case 6:
                    field.setFloat(this, (float)0);
                    break;
                case 7:
                    field.setDouble(this, (double)0);
                    break;
                case 8:
                    field.setBoolean(this, false);
                    break;
                case 9:
                case 12:
                case 13:
                case 14:
                    field.set(this, null);
                    break;
                case 10:
                    field.setInt(this, 0);
                    break;
                case 11:
                    break;
                default:
                    throw new FatalInternalException("Unrecognized Field type: " + fld.getType());
            }
        } catch (IllegalAccessException illegal) {
            illegalAccessException(illegal);
        }
    }

    /**
     * Flushes a single field for subclasses of DynamicPersistent.
     * @param field The field to flush as obtained from the dynamic class
     * created by the system for the object in question.
     * @param fld The ODMG field as obtained from the ODMG ClassInfo.
     * @param fno The field number used to retrieve info from the handle that's
     * associated with this object on the database. This is the
     * field number from the ODMG ClassInfo plus one.
     * @param go The GenericObject handle associated with the Persistent.
     */
    void flushField(Field field, ClassInfo info, com.zenvenix.Field fld, int fno, GenericObject go) {

        if (!fld.getName().equals(field.getName()))
            throw new FatalInternalException("fields don't match at field number: " + fno + " ClassInfo field: " + fld.getName() + " versus reflection API field:" + field.getName());

        try {
            switch (fld.getType()) {
                case 1:
                    go.setByteField(fno, field.getByte(this), info);
                    break;
                case 2:
                    go.setCharField(fno, field.getChar(this), info);
                    break;
                case 3:
                    go.setShortField(fno, field.getShort(this), info);
                    break;
                case 4:
                    go.setIntField(fno, field.getInt(this), info);
                    break;
                case 5:
                    go.setLongField(fno, field.getLong(this), info);
                    break;
                case 6:
                    go.setFloatField(fno, field.getFloat(this), info);
                    break;
                case 7:
                    go.setDoubleField(fno, field.getDouble(this), info);
                    break;
                case 8:
                    go.setBooleanField(fno, field.getBoolean(this), info);
                    break;
                case 9:
                    go.setStringField(fno, (String)field.get(this), info);
                    break;
                case 10:
                    go.setIntField(fno, field.getInt(this), info);
                    break;
                case 11:
                    // Not yet implemented.
                    break;
                case 12:
                    go.setClassField(fno, field.get(this), info);
                    break;
                case 13:
                    go.setInterfaceField(fno, field.get(this), info);
                    break;
                case 14:
                    go.setArrayField(fno, field.get(this), info);
                    break;
                default:
                    throw new FatalInternalException("Unrecognized Field type: " + fld.getType());
            }
        } catch (IllegalAccessException illegal) {
            illegalAccessException(illegal);
        }
    }

    /**
     * A missing class becomes NoClassDefFoundError, an Error, so callers need not declare
     * ClassNotFoundException.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class dynamicPersistentClass; // cached DynamicPersistent class

    /* The Field for ODITheHashCode. */
    transient Field ODITheHashCodeField = findODITheHashCodeField();
}
