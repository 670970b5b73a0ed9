package com.zenvenix;

import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.ClassField;
import com.zenvenix.imp.StringField;
import com.zenvenix.imp.Utilities;

/**
 Stores the name and data type of a field within a class, and is used to build type definition
 instances.
 */
public abstract class Field {


	/**
	 The field name
	 */
	protected String name;
	
	/**
	 The field type
	 */
	protected byte type;
	
	/**
	 Whether this field is indexable.
	 */
	protected boolean indexable = false;

	/** 
	 A primitive boolean type.
	 */
	public final static byte BooleanType 		= 8;

	/** 
	 A primitive char type.
	 */
	public final static byte CharType 		= 2;

	/** 
	 A primitive byte type.
	 */
	public final static byte ByteType 		= 1;

	/** 
	 A primitive short type.
	 */
	public final static byte ShortType 		= 3;

	/** 
	 A primitive int type.
	 */
	public final static byte IntType 			= 4;

	/** 
	 A primitive long type.
	 */
	public final static byte LongType 		= 5;

	/** 
	 A primitive float type.
	 */
	public final static byte FloatType 		= 6;

	/** 
	 A primitive double type.
	 */
	public final static byte DoubleType 	= 7;
	
	// LAST Primitive. This is used for range check between 1 and LastPrimitiveType.
	protected final static byte LastPrimitiveType 	= 8;	
	


	/** 
	 A reference to a String type.
	 */
	public final static byte StringType 	= 9;

	/** 
	 A reference to an pobject. No class or interface restrictions apply.
	 */
	public final static byte LocalLazyReferenceType = 10;
	
	/** 
	 A reference to an pobject. No class or interface restrictions apply.
	 */
	public final static byte FullLazyReferenceType = 11;

	/** 
	 A reference an pobject. A specific class restriction applies.
	 */
	public final static byte ClassType = 12;

	/** 
	 A reference to a pobject from an interface class type.
	 */
	public final static byte InterfaceType = 13;

	/** 
	 A reference to an array of pobjects.
	 */
	public final static byte ArrayType = 14;

	/**
	 This class cannot be instantiated.
	 */
	protected Field(String theName, byte aType) {
		// Only the name is checked; the type code is stored unvalidated.
		if (theName == null) {
			throw new IllegalArgumentException(
						"The \"fieldName\" argument to the field " +
						"creation method was null.");
		}
		
		this.name = theName;
		this.type = aType;
	}

	/**
	 Gets the field name.  
	 *
	 * @return the field name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 Gets the type of the field.
	 *
	 * @return a code for the field type
	 */
	public byte getType() {
		return type;
	}

  /**
   * Makes this field indexable.
   * 
   * @return this field 
   */
  public Field makeIndexable() {
    // Returns this, so calls can be chained, as in createInt("x").makeIndexable().
    indexable = true;
    return this;
  }
  
  /**
   * Makes this field embedded.
   * Only class, array or string fields may be embedded.
   * 
   * @return this field 
   * @throws IllegalArgumentException if field is not embeddable.
   */
  public Field makeEmbedded() {
    // The base class always rejects embedding; only subclasses such as StringField can support it.
    throw new java.lang.IllegalArgumentException("\"" + 
                                       this.name + "\" cannot be embedded, since it is not a class, array or string type");
  }
  
  /**
   * Makes this field embedded.
   * Only class, array or string fields may be embedded.
   * 
   * @return this field 
   * @throws IllegalArgumentException if field is not embeddable.
   */
  public Field makeEmbedded(int numberOfBytes) {
    // The size argument is ignored here; the call always throws.
    throw new java.lang.IllegalArgumentException("\"" + 
                                       this.name + "\" cannot be embedded, since it is not a class, array or string type");

  } 
  
  /**
   * Tests if this field is embedded.
   */
  public boolean isEmbedded() {
    // Always false at this level; only subclasses that embed override it.
    return false;
  }
  
  /**
   * Tests if this field is indexable.
   */
  public boolean isIndexable() {
    return indexable;
  }
  
	/**
	 Gets the type of the field.  User readable form.
	 @return string showing the name of the type.
	 */
	public abstract String getTypeName();
      
	/**
	 Creates a new byte field.
	 */
  public static Field createByte(String name) {
		// The primitive codes run from 1 to 8, in the range checked against LastPrimitiveType;
		// BooleanType is 8, not in declaration order.
		return new com.zenvenix.imp.Field(name,ByteType);
	}
      
	/**
	 Creates a new char field.
	 */
  public static Field createChar(String name) {
		return new com.zenvenix.imp.Field(name,CharType);
	}

	/**
	 Creates a new short field.
	 */
  public static Field createShort(String name) {
		return new com.zenvenix.imp.Field(name,ShortType);
	}

	/**
	 Creates a new int field.
	 */
  public static Field createInt(String name) {
		return new com.zenvenix.imp.Field(name,IntType);
	}

	/**
	 Creates a new long field.
	 */
  public static Field createLong(String name) {
		return new com.zenvenix.imp.Field(name,LongType);
	}

	/**
	 Creates a new float field.
	 */
  public static Field createFloat(String name) {
		return new com.zenvenix.imp.Field(name,FloatType);
	}

	/**
	 Creates a new double field.
	 */
  public static Field createDouble(String name) {
		return new com.zenvenix.imp.Field(name,DoubleType); 
	}

	/**
	 Creates a boolean field.
	 */
  public static Field createBoolean(String name) {
		return new com.zenvenix.imp.Field(name,BooleanType);
	}

	/**
	 Creates a non-embedded String field.
	 *
   * @see Field#createEmbeddedString(String,int)
	 */
  public static Field createString(String name) {
		return new com.zenvenix.imp.Field(name,StringType);
	}

	/**
	 Creates a new embedded String field, with a specified size.
    *
    * @see Field#createString(String)
	 */
  public static Field createEmbeddedString(String name, int size) {
    // The field is sized in StringField, which overrides makeEmbedded.
    return new StringField(name).makeEmbedded(size);	
  }
  
	/**
	 Creates a new embedded String field without a specified size.
	 *
    * @see Field#createString(String)
	 */
  public static Field createEmbeddedString(String name) {
    // StringField is embedded with no explicit size, unlike createString, which is not embedded.
    return new StringField(name);	
  }
  
	/**
	 Creates a new class reference field.
	 *
	 * @param className non-null name of of the declared class.
	 */
	public static Field createClass(String name, String className) {
		if (className == null) {
			Utilities.throwNullArgumentException("Field","createClass","className");
		}
		// "java.lang.String" becomes a StringType field, not a class reference field.
		if (className.equals("java.lang.String")) {
			return new com.zenvenix.imp.Field(name,StringType);
		} 
		// The false flag marks a class field; createInterface passes true.
		return new ClassField(name,className,false);
	}

	/**
	 Creates an interface reference field. Pobjects of any class 
	*	implementing the interface may be stored in references.
	 *
	 * @param interfaceName non-null name of the declared interface.
	 */
	public static Field createInterface(String name, String interfaceName) {
		if (interfaceName == null) {
			Utilities.throwNullArgumentException("Field","createInterface","interfaceName");
		}
		// Same ClassField type as createClass, distinguished by the true interface flag.
		return new ClassField(name,interfaceName,true);
	}




  /**
    Declares a reference field that contains a LocalLazyReference.
   *
   * @param name the field name
   */
  public static Field createLocalLazyReference(String name) {
    return new com.zenvenix.imp.Field(name,LocalLazyReferenceType);
  }

  /**
    Declares a reference field that contains a FullLazyReference.
   *
   * @param name the field name
   */
  public static Field createFullLazyReference(String name) {
    return new com.zenvenix.imp.Field(name,FullLazyReferenceType);
  }

	/**
	 Creates a new array of byte fields of a specified size.
	 * @param size the number of elements in the array.
	 */
  public static Field createByteArray(String name, int size) {
		// size is passed through unchecked; any validation happens in ArrayField.
		return new ArrayField(name,ByteType,size);
	}

	/**
	 Creates a new array of char fields of a specified size.
	 * @param size the number of elements in the array.
	 */
  public static Field createCharArray(String name, int size) {
		return new ArrayField(name,CharType,size);
	}

	/**
	 Creates a new array of short fields of a specified size.
	 * @param size the number of elements in the array.
	 */
  public static Field createShortArray(String name, int size) {
		return new ArrayField(name,ShortType,size);
	}

	/**
	 Creates a new array of int fields of a specified size.
	 * @param size the number of elements in the array.
	 */
  public static Field createIntArray(String name, int size) {
		return new ArrayField(name,IntType,size);
	}

	/**
	 Creates a new array of long fields of a specified size.
	 * @param size the number of elements in the array.
	 */
  public static Field createLongArray(String name, int size) {
		return new ArrayField(name,LongType,size);
	}

	/**
	 Declares a new array of float fields of a specified size.
	 * @param size the number of elements in the array.
	 */
  public static Field createFloatArray(String name, int size) {
		return new ArrayField(name,FloatType,size);
	}

	/**
	 Declares a new array of double fields of a specified size.
	 * @param size the number of elements in the array.
	 */
  public static Field createDoubleArray(String name, int size) {
		return new ArrayField(name,DoubleType,size);
	}

	/**
	 Declares a new array of boolean fields of a specified size.
	 * @param size the number of elements in the array.
	 */
  public static Field createBooleanArray(String name, int size) {
		return new ArrayField(name,BooleanType,size); 
	}

	/**
	 Declares a new array of String fields of a specified size.
	 * @param size the number of strings in the array.
	 */
  public static Field createStringArray(String name, int size) {
		return new ArrayField(name,StringType,size);
	}

	/**
	 Declares a new array of class reference fields of a specified
	 * size. Pobjects of the class may be stored in references. 
	 *
	 * @param className non-null name of the declared class.
	 * @param size the number of references in the array.
	 */
	public static Field createClassArray(String name, String className, int size) {
		if (className == null) {
			Utilities.throwNullArgumentException("Field","createClassArray","className");
		}
		// Element classes carry a name, unlike primitive arrays.
		return new ArrayField(name,ClassType,className,size);
	}
	
	/**
	 Declares a new array of interface reference fields of a specified
	 * size. Pobjects of any class implementing the interface may be stored in references.
	 *
	 * @param interfaceName non-null name of the declared interface.
	 * @param size the number of references in the array.
	 */
	public static Field createInterfaceArray(String name, String interfaceName, int size) {
		if (interfaceName == null) {
			Utilities.throwNullArgumentException("Field","createInterfaceArray","interfaceName");
		}
		return new ArrayField(name,InterfaceType,interfaceName,size);
	}


  /**
    Declares a new array of reference fields which contains LocalLazyReference elements.
   *
   * @param name the field name
   * @param size the number of references in the array
   */
  public static Field createLocalLazyRefArray(String name, int size) {
    return new ArrayField(name,LocalLazyReferenceType,size);
  }

  /**
    Declares a new array of reference fields which contains FullLazyReference elements.
   *
   * @param name the field name
   * @param size the number of references in the array
   */
  public static Field createFullLazyRefArray(String name, int size) {
    return new ArrayField(name,FullLazyReferenceType,size);
  }

  /**
   * Maps a Java primitive class to its field type code.
   */
  public static byte getPrimFieldTypeEnum(Class typeClass) {
    // Identity comparison with the primitive Class objects; wrapper classes such as Integer.class
    // do not match.
    if (typeClass == byte.class)  return ByteType;
    if (typeClass == char.class)  return CharType;
    if (typeClass == short.class) return ShortType;
    if (typeClass == int.class)   return IntType;
    if (typeClass == long.class)  return LongType;
    if (typeClass == boolean.class) return BooleanType;
    if (typeClass == float.class)   return FloatType;
    if (typeClass == double.class)  return DoubleType;
    // Any non-primitive class, including void.class or a wrapper, is treated as a fatal internal
    // error, which terminates the current session.
    throw new FatalInternalException("Unrecognized Java primitive type: " + typeClass);
  }

}
