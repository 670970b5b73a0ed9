/*
 * Abstract access to an object's stored field contents, with one getter and one setter for each
 * field kind, each addressed by a field number together with a ClassInfo. IPersistent
 * implementations receive an instance in initializeContents, to read their fields, and in
 * flushContents, to write them back. Concrete subclasses decide how the values are actually held.
 */
package com.zenvenix;

/**
 *
 * Represents an object's stored field contents, giving access to each field
 * by field number and class information.
 *
 */
public abstract class GenericObject
{
    /**
     * Resolving the Class can fail, so callers must handle ClassNotFoundException before using the
     * result.
     */
    public abstract Class getGenericObjectClass() throws ClassNotFoundException;

    public abstract byte getByteField(int fieldNumber, ClassInfo ci);

    public abstract char getCharField(int fieldNumber, ClassInfo ci);

    public abstract short getShortField(int fieldNumber, ClassInfo ci);

    public abstract int getIntField(int fieldNumber, ClassInfo ci);

    public abstract long getLongField(int fieldNumber, ClassInfo ci);

    public abstract float getFloatField(int fieldNumber, ClassInfo ci);

    public abstract double getDoubleField(int fieldNumber, ClassInfo ci);

    public abstract boolean getBooleanField(int fieldNumber, ClassInfo ci);

    public abstract String getStringField(int fieldNumber, ClassInfo ci);

    /**
     * Reference-kind getters (class, array, interface) return plain Object, so callers cast the
     * result to the field's declared type.
     */
    public abstract Object getClassField(int fieldNumber, ClassInfo ci);

    public abstract Object getArrayField(int fieldNumber, ClassInfo ci);

    public abstract Object getInterfaceField(int fieldNumber, ClassInfo ci);

    public abstract void setByteField(int fieldNumber, byte value, ClassInfo ci);

    public abstract void setCharField(int fieldNumber, char value, ClassInfo ci);

    public abstract void setShortField(int fieldNumber, short value, ClassInfo ci);

    public abstract void setIntField(int fieldNumber, int value, ClassInfo ci);

    public abstract void setLongField(int fieldNumber, long value, ClassInfo ci);

    public abstract void setFloatField(int fieldNumber, float value, ClassInfo ci);

    public abstract void setDoubleField(int fieldNumber, double value, ClassInfo ci);

    public abstract void setBooleanField(int fieldNumber, boolean value, ClassInfo ci);

    /**
     * Strings have two setters, this one and setEmbeddedStringField, and a value written through
     * one should be read through the matching getter.
     */
    public abstract void setStringField(int fieldNumber, String value, ClassInfo ci);

    public abstract void setClassField(int fieldNumber, Object value, ClassInfo ci);

    public abstract void setArrayField(int fieldNumber, Object value, ClassInfo ci);

    public abstract void setInterfaceField(int fieldNumber, Object value, ClassInfo ci);
    
    /**
     * Unlike getClassField, this variant also takes an IPersistent argument beside the ClassInfo,
     * and its setter accepts only an IPersistent value, not any Object.
     */
    public abstract Object getEmbeddedClassField(int fieldNumber, ClassInfo ci, IPersistent iFactory);

    /**
     * Unlike getArrayField, this variant takes an extra array argument in addition to the field
     * number and ClassInfo.
     */
    public abstract Object getEmbeddedArrayField(int fieldNumber, ClassInfo ci, Object arr);

    public abstract String getEmbeddedStringField(int fieldNumber, ClassInfo ci);
    
    public abstract void setEmbeddedClassField(int fieldNumber, IPersistent value, ClassInfo ci);

    public abstract void setEmbeddedArrayField(int fieldNumber, Object value, ClassInfo ci);

    public abstract void setEmbeddedStringField(int fieldNumber, String value, ClassInfo ci);

} // GenericObject
