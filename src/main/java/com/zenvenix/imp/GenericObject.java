/*
 * Holds one persistent object's byte image (rep) together with the reference that identifies it
 * and the schema mapping table that places its fields, and provides typed getters and setters over
 * that image. Instances come from the object manager's pool through the static allocate methods,
 * which size the buffer from the schema's linear representation size and then bind the reference
 * and mapping table; deallocate hands them back to the pool. Field accessors turn a field index
 * plus the class's field-number offset into a byte offset through mappingTable, then encode or
 * decode there via ObjectAccess, or via the object manager for references and embedded values.
 * check and showObj walk the reference slots the schema enumerates, to validate or print each one,
 * and subclasses supply fetch and the server store, create and size operations.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Placement;
import com.zenvenix.tools.Accumulator;
import com.zenvenix.tools.AccumulatorEntry;

import java.io.PrintStream;

public abstract class GenericObject extends com.zenvenix.GenericObject implements PoolElement {
    /**
     * Byte image of the object; every field accessor reads and writes here at offsets taken from
     * mappingTable, and the pool replaces it through initialize(int) and setData.
     */
    protected byte rep[];
    /**
     * Written only by setSize; getSize reports rep.length, not this value.
     */
    protected int length;
    /**
     * Maps fieldIndex + cInfo.fieldNumberOffset to a byte offset in rep; bound from the type code
     * in the private initialize.
     */
    protected int mappingTable[];
    protected ObjectManager objectManager;
    /**
     * Link used by the pool through getNext and setNext.
     */
    PoolElement next;
    /**
     * Its type code and array element count drive every schema lookup here (mapping table,
     * reference enumeration, type names).
     */
    protected ObjectReference objRef;
    /**
     * One mutating reference per pooled instance, created on first use by allocate(Placement,
     * Object, boolean) and overwritten on each later allocation of the same instance.
     */
    private MutatingObjRef cachedObjRef;

protected GenericObject(ObjectManager objectManager) {
        this.objectManager = objectManager;
}

/**
 * Resolves the class descriptor for this object's type code through the schema manager.
 */
public Class getGenericObjectClass() 
       throws ClassNotFoundException
{
        SchemaManager sm = objectManager.schemaManager;
        Class cd = sm.getClassDescriptor(objRef.getAFTypeCode());
        
	return cd;
}

/**
 * Buffer size is the schema's linear size for the type and array element count; when the pool
 * yields null, null is returned without binding a reference or mapping table.
 */
private static final GenericObject allocate(ObjectManager objectManager,
        				    ObjectReference objRef,
                                            boolean clustering) {
        SchemaManager sm = objectManager.schemaManager;
        int AFTypeCode = objRef.getAFTypeCode();

        final int size = sm.linearRepSize(AFTypeCode, 
                                          objRef.getArrayElementCount());
        GenericObject result = 
                (GenericObject) objectManager.theGOPool.get(objectManager, size, clustering);
        if (result != null) {
            result.initialize(objectManager, objRef, AFTypeCode);
        }
        return result;
}

/**
 * Sized as a non-array (element count 0) and never clustered; the pool result is bound straight to
 * the given reference and type code.
 */
static GenericObject allocateEmbedded(ObjectManager objectManager,
        				    ObjectReference objRef,
					    int typeCode)
{
        final int size = objectManager.schemaManager.linearRepSize(typeCode, 0);
        GenericObject result = 
          (GenericObject) objectManager.theGOPool.get(objectManager, size, false);
        result.initialize(objectManager, objRef, typeCode);
	return result;
}

/**
 * Type and element count come from the Java object itself; a null from the pool returns before the
 * cached reference is touched.
 */
public static final GenericObject allocate(ObjectManager objectManager,
        				   Placement place, 
        				   Object obj,
                                           boolean clustering) {
        final SchemaManager sm = objectManager.schemaManager;
        final int type           = sm.getAFTypeCode(obj);
        final int elementCount   = objectManager.computeArrayElementCount(obj);
        final int size           = sm.linearRepSize(type, elementCount);
        GenericObject result = (GenericObject) objectManager.theGOPool.get(objectManager, size, clustering);
        
	if (result == null) {
	    return null;
	}
        // Created lazily so later reuse of this pooled instance reuses the same reference object.
        if (result.cachedObjRef == null) {
            result.cachedObjRef = objectManager.objRefFactory.createMutating();
        }
        // Placement, type and count are filled in before initialize so the mapping table and later
        // schema lookups see the new object's type.
        result.cachedObjRef.place             = place;
        result.cachedObjRef.AFTypeCode        = type;
        result.cachedObjRef.arrayElementCount = elementCount;

        result.initialize(objectManager, result.cachedObjRef, type);
        return result;
}

/**
 * Non-clustering form of the reference-based allocation.
 */
public static final GenericObject allocate(ObjectManager objectManager,
        				   ObjectReference objRef) {
    return allocate(objectManager, objRef, false);
}

/**
 * Only instances bound to an object manager go back to its pool.
 */
public void deallocate() {
    if (objectManager != null) {
        objectManager.theGOPool.ret(this);
    }
}

/**
 * Zeroes the whole buffer first and only then writes null encodings into reference slots;
 * reversing the order would wipe those encodings.
 */
public void setDefaultContents() {
    int size = rep.length;

    for (int i = 0; i < size; i++) {
    	rep[i] = 0;
    }

    makeReferencesNull();
}

/**
 * Writes the null form into every reference slot the schema lists for this type and element count.
 */
public void makeReferencesNull() {

    SchemaManager sm = objectManager.schemaManager;
    ObjectReferencesEnumeration refs = 
        sm.getObjectReferencesEnumeration(objRef.getAFTypeCode(), 
                                          objRef.getArrayElementCount());
    // A null enumeration means the type has no reference slots.
    if (refs == null) {
        return; 
    }
    while(refs.hasMoreElements()){
    	int offset = refs.nextElement();
        
        if (refs.isFullLazyRef()) {
            // Full lazy slots are set through the object manager against this object's reference
            // rather than written into rep directly.
            objectManager.setFullLazyRef(objRef, offset, objectManager.objRefFactory.getNull());
        } else if (refs.isLocalLazyRef()) {
	    objectManager.objectAccess.encodeLocalLazyNull(rep, offset);
        } else {
	    objectManager.objectAccess.encodeNull(rep, offset);
	}
    }
}

/**
 * store and createFullObject both call these server hooks with flags 0.
 */
protected abstract void serverStore(int flags);

protected abstract void serverCreateFullObject(int flags);

public abstract int serverStorageSize();

/**
 * Pool hook: allocates a fresh buffer of the requested size, discarding any previous contents.
 */
public void initialize(int size) {
    rep = new byte[size];
}

public com.zenvenix.imp.PoolElement getNext() {
    return next;
}

public void setNext(com.zenvenix.imp.PoolElement next) {
    this.next = next;
}

/**
 * Reports buffer capacity, which the pool uses for sizing.
 */
public int getSize() {
    return rep.length;
}

public void setSize(int size) {
    length = size;
}

public byte[] getData() {
    return rep;
}

public void setData(byte[] data) {
    rep = data;
}

/**
 * The auxiliary data is the owning object manager.
 */
public Object getAuxData() {
    return objectManager;
}

public void setAuxData(Object auxData) {
    // A pooled element may only be re-associated with the manager that owns it; any other raises
    // FatalInternalException.
    if (auxData != objectManager) {
        throw new FatalInternalException("wrong ObjectManager");
    }
}

private static final int FIND_OBJECTS              = 1;
private static final int MIGRATE_STRINGS           = 2;
private static final int THROW_NON_STRING_EXCEPTION = 3;
private static final int THROW_ANY_EXCEPTION       = 4;
private static final int FOUND_STRING              = 1;
private static final int FOUND_NON_STRING          = 2;
private static final int FOUND_NOTHING             = 3;

// Returns whether the reference at offset is valid
private boolean verifyReference(PrintStream out, int offset) {
	// Null and immediate-object slots count as valid without asking the validator.
	if (objectManager.objectAccess.isNull(rep, offset)) {
	    return true;
	}
        if (objectManager.objectAccess.isImmediateObject(rep, offset)) { 
	    return true;
	}
	// Decodes the stored reference from rep into a new mutating reference, then validates it; an
	// ObjectException yields a printed explanation and false.
	MutatingObjRef ref = objectManager.objRefFactory.createMutating();
	ref.setAttributes(rep, offset);

	try {
	    objectManager.sv.validate(ref, false);
	    return true;
	} catch (ObjectException e) {
            explainBadReference(out, ref, e.getMessage(), offset);
	    return false;
	}
}

/**
 * Prints where in this object a bad reference sits and why; this.objRef is the containing object,
 * the objRef parameter is the reference reported as invalid.
 */
private void explainBadReference(PrintStream out, 
                                 ObjectReference objRef, 
                                 String msg,
                                 int offset)
{

    out.println("");
    // For arrays the slot is reported as an element index: offset 24 with a reference size of 8
    // prints element 3; other objects print the raw byte offset.
    if (Utilities.isArrayTypeCode(this.objRef.getAFTypeCode())) {
      String s = "The array element " + 
                 offset / objectManager.objectAccess.referenceSize;
      out.print(s);
    } else {
      out.print("The data member at offset " + offset);
    }
    out.println(" in the object" + ObjRefUtils.typedOIDString(this.objRef) +
	      " contains the invalid reference to " +
	      ObjRefUtils.OIDString(objRef) + ".\n" +
	      "The reference is invalid because " +    msg);
}

// Returns whether the local lazy reference at offset is valid
private boolean verifyLocalLazyReference(PrintStream out, int offset) {
	// A local lazy null needs no validation.
	if (objectManager.objectAccess.isLocalLazyNull(rep, offset)) {
	    return true;
	}
	// Builds the reference relative to this object's own reference from the bytes at offset, then
	// validates it with the flag true.
	ObjectReference objRef = 
            objectManager.objRefFactory.createLocalLazyReference(this.objRef,
                                                                 objectManager.objectAccess,
                                                                 rep,
                                                                 offset);
	try {
	    objectManager.sv.validate(objRef, true);
	    return true;
	} catch (ObjectException e) {
            explainBadReference(out, objRef, e.getMessage(), offset);
	    return false;
	}
}

// Returns whether the full lazy reference at offset i is valid
private boolean verifyFullLazyReference(PrintStream out, ObjectReference objRef, int i) {
    // Validation takes the given reference and the slot offset; that same reference is what a
    // failure message reports.
    try {
        objectManager.sv.validateFullLazyRef(objRef, i);
        return true;
    } catch (ObjectException e) {
        explainBadReference(out, objRef, e.getMessage(), i);
        return false;
    }
}

/**
 * Validates every reference slot and returns false if any fails; &= keeps the loop going so every
 * bad slot gets its explanation printed.
 */
boolean check(PrintStream out) {
    boolean passed = true;
    
    SchemaManager sm = objectManager.schemaManager;
    ObjectReferencesEnumeration refs = 
        sm.getObjectReferencesEnumeration(objRef.getAFTypeCode(),
                                          objRef.getArrayElementCount());
    // Types with no reference slots pass trivially.
    if (refs == null) {
        return true;
    }

    while(refs.hasMoreElements()) {
    	int offset = refs.nextElement();
	if (refs.isLocalLazyRef()) {
	    passed &= verifyLocalLazyReference(out, offset);
        } else if (refs.isFullLazyRef()) {
            passed &= verifyFullLazyReference(out, objRef, offset);
        } else {
	    passed &= verifyReference(out, offset);
	}
    }
    return passed;
}
   
/**
 * Adds this object's type name and server storage size to acc, and when showHeader is set prints a
 * row of identifier (12 wide), storage offset, element count, size (10 wide each) and type name,
 * optionally followed by its references.
 */
void showObj(ObjectReference objRef,
             PrintStream out, 
             Accumulator acc,
             boolean showHeader,
             boolean showRefs
            ) 
{

    StringBuffer sb;
    int size;
    String typeName = null;

    size = serverStorageSize();
    // One reusable reference receives each child reference as it is printed.
    MutatingObjRef childObjRef = objectManager.objRefFactory.createMutating();
    
    final int AFTypeCode = objRef.getAFTypeCode();

    if (Utilities.isArrayTypeCode(AFTypeCode)) {
    // It's an array
        int elementTypeCode = 
            Utilities.arrayElementTypeCode(AFTypeCode);
        int count = objRef.getArrayElementCount();
        int refSize = objectManager.objectAccess.referenceSize;

        int dimensions = Utilities.arrayDimensions(AFTypeCode);

        boolean showStringValue = false;
        
        // A string type code, or an element type code of 15, is shown as java.lang.String with one
        // dimension dropped: two dimensions print java.lang.String[], one prints java.lang.String
        // and the string value.
        if (Utilities.isStringTypeCode(AFTypeCode) ||
            elementTypeCode == 15)  {
            typeName = "java.lang.String";
            if (dimensions == 1) {
                showStringValue = true;
            }
            dimensions--;
            if (dimensions == 0) {
                elementTypeCode = 1;
            }
        } else {
            typeName = objectManager.schemaManager.getTypeName(elementTypeCode);
        }
        // Appends one [] per remaining dimension, so a two-dimensional array of type T is named
        // T[][].
        for (int i = 0; i < dimensions; i++) {
                typeName += "[]";
        }
                    
        // Accumulated even when no header is printed, so totals cover every object shown.
        acc.Accumulate(typeName, size);
        if (showHeader) {
            sb = new StringBuffer(AccumulatorEntry.padOrTruncate(ObjRefUtils.OIDString(objRef), 12, true));
            sb.append(AccumulatorEntry.padOrTruncate(Integer.toString(ObjRefUtils.getStorageOffset(objRef)), 10, false));
            sb.append(AccumulatorEntry.padOrTruncate(Integer.toString(count), 10, false));
            sb.append(AccumulatorEntry.padOrTruncate(Integer.toString(size), 10, false));
            sb.append("  ");
            sb.append(typeName);
            out.println(sb.toString());
            // Array contents are listed only when both showHeader and showRefs are set.
            if (! showRefs) {
                return;
            }
            if (showStringValue) {
                // Decodes the characters from offset 0 of rep using this object's element count as
                // the length.
                String s = ObjectAccess.decodeString(rep, 0, this.objRef.getArrayElementCount(), new char[this.objRef.getArrayElementCount()]);  
                out.println("  Value: \"" + s + "\"");
                return;
            }
            
            // Arrays of primitives or wrappers hold no references to list.
            if (Utilities.isPrimitiveOrWrapperTypeCode(elementTypeCode)) {
                return;
            }
           
            ObjectAccess oa = objectManager.objectAccess;
            out.println(" Contains references to: ");
            // Walks count slots in steps of the reference size and labels each by byte offset:
            // with reference size 4, labels run 0, 4, 8 and so on.
            for (int i = 0; i < count * refSize; i += refSize) {
                if (oa.isNull(rep, i)) {
                    out.println("  " + i + ": null");
                } else if (oa.isImmediateObject(rep, i)) {
                    out.println("  " + i + ": " + 
                                objectManager.decodeImmediateObject(rep, i));
                } else {
                    childObjRef.setAttributes(rep, i);
                    out.println("  " + i + ": " + ObjRefUtils.OIDString(childObjRef));
                }
            }     
        }
        return;
    }
    // It's not an array

    typeName = ObjRefUtils.typeString(objRef);

    // For non-arrays, showHeader false returns right after accumulating.
    acc.Accumulate(typeName, size);
    if (showHeader) {
        sb = new StringBuffer(AccumulatorEntry.padOrTruncate(ObjRefUtils.OIDString(objRef), 12, true));
        sb.append(AccumulatorEntry.padOrTruncate(Integer.toString(ObjRefUtils.getStorageOffset(objRef)), 10, false));
        // Non-arrays leave the element-count column blank.
        sb.append(AccumulatorEntry.padOrTruncate("", 10, false));
        sb.append(AccumulatorEntry.padOrTruncate(Integer.toString(size), 10, false));
        sb.append("  ");
        sb.append(typeName);
        out.println(sb.toString());
    } else {
        return;
    }
    if (! showRefs) {
        return;
    }
    // Primitive and wrapper objects have no reference slots to list.
    if (Utilities.isPrimitiveOrWrapperTypeCode(AFTypeCode)) {
        return;
    }
    SchemaManager sm = objectManager.schemaManager;
    ObjectReferencesEnumeration refs = 
        sm.getObjectReferencesEnumeration(AFTypeCode, 0);
    
    if ((refs == null) || (! refs.hasMoreElements())) {
        return;
    }
    
    out.println(" Contains references to: ");
    while (refs.hasMoreElements()) {
        int offset = refs.nextElement();
        // The separator marks the slot kind: "::" local lazy (raw stored int), ":::" full lazy,
        // ":" plain reference.
        out.print("  " + offset);

        if (refs.isLocalLazyRef()) {
            if (objectManager.objectAccess.isLocalLazyNull(rep, offset)) {
                out.println(":: null");
            } else {
                out.println(":: " + ObjectAccess.decodeInt(rep, offset));
            }
        } else if (refs.isFullLazyRef()) {
            // Full lazy values are resolved through the object manager into childObjRef rather
            // than read from rep.
            objectManager.getFullLazyRef(objRef, offset, false, false, childObjRef);
            out.println("::: " + ObjRefUtils.OIDString(childObjRef));
        } else {
            if (objectManager.objectAccess.isNull(rep, offset)) {
                out.println(": null");
            } else if (objectManager.objectAccess.isImmediateObject(rep, offset)) {
                out.println(": " + objectManager.decodeImmediateObject(rep, offset));
            } else {
                childObjRef.setAttributes(rep, offset);
                out.println(": " + ObjRefUtils.OIDString(childObjRef));
            }
        }
    }                                      
}

   /**
    * Binds the reference and the type's mapping table; rep contents stay as the pool supplied
    * them.
    */
   private void initialize(ObjectManager objectManager, 
                           ObjectReference objRef,
			   int typeCode)
{	
    this.objRef = objRef; 
    mappingTable = objectManager.schemaManager.getMappingTable(typeCode);
}

   // FAST PATH METHODS
  public final byte getByteField(int fieldIndex, ClassInfo cInfo) {
      // Offset lookup is mappingTable[fieldIndex + fieldNumberOffset]: field index 2 with offset 5
      // reads entry 7; there is no type check, so a wrong index decodes whatever bytes sit there
      // or throws ArrayIndexOutOfBoundsException.
      return ObjectAccess.decodeByte(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset]);
  }
  public final char getCharField(int fieldIndex, ClassInfo cInfo) {
      return ObjectAccess.decodeChar(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset]);
  }
  public final short getShortField(int fieldIndex, ClassInfo cInfo) {
      return ObjectAccess.decodeShort(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset]);
  }
  public final int getIntField(int fieldIndex, ClassInfo cInfo) {
      return ObjectAccess.decodeInt(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset]);
  }
  public final long getLongField(int fieldIndex, ClassInfo cInfo) {
      return ObjectAccess.decodeLong(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset]);
  }
  public final float getFloatField(int fieldIndex, ClassInfo cInfo) {
      return ObjectAccess.decodeFloat(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset]);
  }
  public final double getDoubleField(int fieldIndex, ClassInfo cInfo) {
      return ObjectAccess.decodeDouble(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset]);
  }
  public final boolean getBooleanField(int fieldIndex, ClassInfo cInfo) {
      return ObjectAccess.decodeBoolean(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset]);
  }
    
  // SLOW PATH METHODS
  public final String getStringField(int fieldIndex, ClassInfo cInfo) {
    // The object manager turns the stored reference into a Java object; a non-String result fails
    // the cast.
    return (String) objectManager.getJavaReference(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset]);
  }
  public final Object getClassField(int fieldIndex, ClassInfo cInfo) {
    return objectManager.getJavaReference(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset]);
  }
  public final Object getArrayField(int fieldIndex, ClassInfo cInfo) {
    return objectManager.getJavaReference(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset]);
  }
  public final Object getInterfaceField(int fieldIndex, ClassInfo cInfo) {
    return objectManager.getJavaReference(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset]);
  }
  public final ObjectReference getObjectReferenceField(int fieldIndex, ClassInfo cInfo) {
    int offset = mappingTable[fieldIndex + cInfo.fieldNumberOffset];
    // Null and immediate objects both return null, so callers cannot tell them apart here.
    if (objectManager.objectAccess.isImmediateObject(rep, offset) ||
        objectManager.objectAccess.isNull(rep, offset)) {
        return null;

    }
    // Each call returns a new mutating reference decoded from the slot.
    MutatingObjRef aReference = objectManager.objRefFactory.createMutating();
    aReference.setAttributes(rep, offset);
    return aReference;
  }

  public final ObjectReference getLocalLazyObjectReferenceField(int fieldIndex, 
                                                                ClassInfo cInfo) 
  {
    return getLocalLazyObjectReferenceField(getFieldOffset(fieldIndex, cInfo));
  }

  public final ObjectReference getLocalLazyObjectReferenceField(int offset)
  {
    // A local lazy slot stores an int resolved within this object's placement; the resulting
    // reference is elaborated by the validator before it is returned.
    if (objectManager.objectAccess.isLocalLazyNull(rep, offset)) {
        return null;
    }

    MutatingObjRef objRef = 
        objectManager.objRefFactory.createMutating(this.objRef.getPlacement(),
                                                   ObjectAccess.decodeInt(rep, offset));
    // validate appropriately
    objectManager.sv.elaborateLocalLazyReference(objRef, true);
    return objRef;
	
  }

  /**
   * Same mapping-table lookup the accessors use, exposed for offset-based callers.
   */
  public final int getFieldOffset(int fieldIndex, ClassInfo cInfo) {
    return mappingTable[fieldIndex + cInfo.fieldNumberOffset];
  }

  // EMBEDDED FIELD METHODS

  public final Object getEmbeddedClassField(int fieldIndex, ClassInfo cInfo, IPersistent field) {
    // getFields() is indexed with fieldIndex - 1, while mappingTable uses fieldIndex +
    // fieldNumberOffset.
    ClassField ocf = (ClassField)cInfo.getFields()[fieldIndex - 1];
    if (! ocf.isEmbedded())
        throw  new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:"+ocf.getName());
    String declaredType = ocf.getClassName();
    // Needs an exact class-name match, so an instance of a subclass of the declared type is
    // rejected.
    if (! declaredType.equals(field.getClass().getName()))
        throw new IllegalArgumentException("The declared type of the embedded field \"" + declaredType + 
             "\" differs from the type of the \"" + field + "\" argument.");
    int offset = mappingTable[fieldIndex + cInfo.fieldNumberOffset];
    return objectManager.getEmbeddedObject(rep, offset, field);
  }

  public final Object getEmbeddedArrayField(int fieldIndex, ClassInfo cInfo, Object field) {
    // The caller's array is checked against the declaration, filled in place from rep, and
    // returned.
    ArrayField of = (ArrayField)cInfo.getFields()[fieldIndex - 1];
    if (! of.isEmbedded())
        throw  new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:"+of.getName());
    if (! of.verifyEmbeddedArray(field)) {
        throw new IllegalArgumentException("the type of the array argument:" + field.getClass() + 
            "is incompatible with the embedded array field declaration: " + of.getTypeName());
    }
    int offset = mappingTable[fieldIndex + cInfo.fieldNumberOffset];
    objectManager.objectAccess.decodeArrayContents(this, offset, field);
    return field;
  }

  public final String getEmbeddedStringField(int fieldIndex, ClassInfo cInfo) {
    StringField of = (StringField)cInfo.getFields()[fieldIndex - 1];
    if (! of.isEmbedded())
        throw  new IllegalArgumentException("getEmbeddedStringField() on non-embedded field:"+of.getName());

    int offset = mappingTable[fieldIndex + cInfo.fieldNumberOffset];
    // Layout is a two-byte length then that many two-byte big-endian chars: "ab" is stored as 00
    // 02 00 61 00 62.
    short len  = ObjectAccess.decodeShort(rep, offset);
    // a length of -32768 marks a null string
    if (len == -32768)
        return null;
    offset += 2;
    // synchronize on the objectManager to ensure that 
    // getCharBuffer is unambiguous
    synchronized (objectManager) {
        char str[] = objectManager.getCharBuffer(len);
        byte r[] = rep;
        for (int i = 0; i < len; i++) {
            // The low byte is masked to stop sign extension: bytes 0x00 and 0xE9 give 0x00E9, not
            // 0xFFE9.
            str[i] = (char)((r[offset] << 8) | (r[offset + 1] & 0xFF));
            offset += 2;
        }
        return new String(str, 0, len);
    }
  }

  // FAST PATH METHODS
  public final void setByteField(int fieldIndex, byte b, ClassInfo cInfo) {
    ObjectAccess.encodeByte(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset], b);
  }
  public final void setCharField(int fieldIndex, char c, ClassInfo cInfo) {
    ObjectAccess.encodeChar(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset], c);
  }
  public final void setShortField(int fieldIndex, short s, ClassInfo cInfo) {
    ObjectAccess.encodeShort(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset], s);
  }
  public final void setIntField(int fieldIndex, int i, ClassInfo cInfo) {
    ObjectAccess.encodeInt(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset], i);
  }
  public final void setLongField(int fieldIndex, long l, ClassInfo cInfo) {
    ObjectAccess.encodeLong(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset], l);
  }
  public final void setFloatField(int fieldIndex, float f, ClassInfo cInfo) {
    ObjectAccess.encodeFloat(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset], f);
  }
  public final void setDoubleField(int fieldIndex, double d, ClassInfo cInfo) {
    ObjectAccess.encodeDouble(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset], d);
  }
  public final void setBooleanField(int fieldIndex, boolean b, ClassInfo cInfo) {
    ObjectAccess.encodeBoolean(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset], b);
  }
    
  // SLOW PATH METHODS
  public final void setStringField(int fieldIndex, String o, ClassInfo cInfo) {
    // Strings here are stored as references, not embedded inline.
    setClassField(fieldIndex, o, cInfo);
  }
  public final void setClassField(int fieldIndex, Object javaRef, ClassInfo cInfo) {
    // Passes this object's cluster, and a final flag derived from whether the class allows peer
    // queries; array and interface fields always pass false.
    objectManager.putJavaReference(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset], javaRef,
				      ObjRefUtils.getCluster(objRef), !cInfo.getAllowsPeerQueries());
  }
  public final void setArrayField(int fieldIndex, Object javaRef, ClassInfo cInfo) {
    objectManager.putJavaReference(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset], javaRef,
				      ObjRefUtils.getCluster(objRef), false);
  }
  public final void setInterfaceField(int fieldIndex, Object javaRef, ClassInfo cInfo) {
    objectManager.putJavaReference(rep, mappingTable[fieldIndex + cInfo.fieldNumberOffset],
				   javaRef, ObjRefUtils.getCluster(objRef), false);
  }

  // EMBEDDED FIELD SETTERS
  public final void setEmbeddedClassField(int fieldIndex, IPersistent field, ClassInfo cInfo) {
    ClassField ocf = (ClassField)cInfo.getFields()[fieldIndex - 1];
    if (! ocf.isEmbedded())
        throw  new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:"+ocf.getName());
    String declaredType = ocf.getClassName();
    if (! declaredType.equals(field.getClass().getName()))
        throw new IllegalArgumentException("The declared type of the embedded field \"" + declaredType + 
             "\" differs from the type of the \"" + field + "\" argument.");
    int offset = mappingTable[fieldIndex + cInfo.fieldNumberOffset];
    // The object manager writes the embedded object into this object's image at the field offset.
    objectManager.setEmbeddedObject(this, offset, field);
  }

  public final void setEmbeddedArrayField(int fieldIndex, Object field, ClassInfo cInfo) {
    ArrayField of = (ArrayField)cInfo.getFields()[fieldIndex - 1];
    if (! of.isEmbedded())
        throw  new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:"+of.getName());
    if (! of.verifyEmbeddedArray(field)) {
        throw new IllegalArgumentException("the type of the array argument:" + field.getClass() + 
            "is incompatible with the embedded array field declaration: " + of.getTypeName());
    }
    int offset = mappingTable[fieldIndex + cInfo.fieldNumberOffset];
    objectManager.objectAccess.encodeArrayContents(this, offset, field);
  }

  public final void setEmbeddedStringField(int fieldIndex, String field, ClassInfo cInfo) 
  {
    Field f = (Field)cInfo.getFields()[fieldIndex - 1];
    // Unlike the getters, a non-embedded field here raises ObjectStoreException.
    StringField of = (StringField)cInfo.getFields()[fieldIndex - 1];
    if (! of.isEmbedded())
       throw  new ObjectStoreException("setEmbeddedStringField() on non-embedded field:"+of.getName());
    int offset = mappingTable[fieldIndex + cInfo.fieldNumberOffset];
    if (field == null) {
        // A null string is written as length -32768 and leaves the char bytes untouched.
        ObjectAccess.encodeShort(rep, offset, (short) -32768);
    } else {
        short len = (short)field.length();
        // Length is checked against the field's maximum before any bytes are written, so an
        // oversize string leaves the field unchanged.
        if (len > of.getMaxEmbeddedLength())
            throw new ObjectStoreException("string length:" + len + 
                                            " exceeds maximum the maximum length:" + 
                                            of.getMaxEmbeddedLength() + " for field:" + 
                                            of.getName());
        ObjectAccess.encodeShort(rep, offset, len);
        offset += 2;
        // Uses the manager's shared char array under the same lock as the getter, writing high
        // byte then low byte to match the decode order.
        synchronized (objectManager) {
        char str[] = objectManager.getChars(field, len);
        byte r[] = rep;
        for (int i = 0; i < len; i++) {
            char c = str[i];
            r[offset] = (byte)(c >> 8);
            r[offset + 1] = (byte)c;
            offset += 2;
        }
    }
    }
  }
  
  // GENERIC OBJECT ABSTRACT METHODS
  public abstract void fetch();

  /**
   * The argument is ignored; the subclass stores from rep.
   */
  public void store(Object obj) {
      serverStore(0);
  }
  
  public void createFullObject(Object obj) {
      serverCreateFullObject(0);
  }

  /**
   * For objects from allocate(Placement, Object, boolean) this is the pooled cached reference,
   * reused when the instance is allocated again.
   */
  public final ObjectReference getObjRef() {
      return objRef;
  }
}
