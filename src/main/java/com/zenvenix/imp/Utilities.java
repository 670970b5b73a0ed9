/*
 * Static helpers for the persistence implementation that translate between Java values, classes
 * and numeric type codes. Primitive codes 1–15 pair with wrapper codes 102–116, each wrapper code
 * being the primitive code plus 101; codes 120–122 stand for Locale, BigInteger and BigDecimal;
 * array codes pack flag bits, a dimension count and an element code into one int. The encode and
 * decode methods work in pairs over a GenericObject's rep buffer or its fields, so a change to one
 * side must be mirrored in the other. Property lookup, VM name and signature building, and class
 * loading with fallbacks complete the set. Static state consists of lazily filled Class caches, a
 * replaceable ByteArrayClassLoader and a hashcode flag that is computed once.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.FatalInternalException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;
import java.util.Properties;

/**
* A collection of private utilities used internally by the API implementation
* packages.
*/
public final class Utilities
    implements TypeCodeConstants
{
    // minimize calls to classForName() for simple cases
    public static Class javaLangObjectType =
        (Utilities.objectClassCache == null) ?
        (Utilities.objectClassCache = classForName("java.lang.Object")) :
        Utilities.objectClassCache;
    /**
     * Like javaLangObjectType above, the conditional stores the loaded class into its cache field
     * on first evaluation. If the class is absent, classForName raises NoClassDefFoundError, and
     * initialization of Utilities itself fails.
     */
    public static Class javaLangStringType =
        (Utilities.stringClassCache == null) ?
        (Utilities.stringClassCache = classForName("java.lang.String")) :
        Utilities.stringClassCache;
    /**
     * Loaded through the one-argument Class.forName inside classForName, so it resolves through
     * the loader that defined Utilities; a missing com.zenvenix.Persistent makes Utilities
     * unusable.
     */
    public static Class COModiPersistentType =
        (Utilities.persistentClassCache == null) ?
        (Utilities.persistentClassCache = classForName("com.zenvenix.Persistent")) :
        Utilities.persistentClassCache;

    public static boolean isArray(Object o)
    {
        // Throws NullPointerException for a null argument, unlike isPrimitiveWrapperInstance and
        // findBuiltinInfo, which test for null first.
        return o.getClass().isArray();
    }

    /////////////////////////////////////////////////////////////////////////////////

    //
    // Java internal utilities
    //

    static Class getWrapperClassDescriptor(int wrapperTypeCode)
    {
        // Never returns null: an unknown code, and a known code whose entry has no wrapper class,
        // both end in FatalInternalException, so callers need no null check.
        JavaPrimInfo info = JavaPrimInfo.findByWrapperTypeCode( wrapperTypeCode );
        if ((info != null) && (info.wrapperClass != null))
            return info.wrapperClass;
        else
            throw new FatalInternalException(
                "Unsupported wrapper type:" + Integer.toString( wrapperTypeCode ) );
    }

    static String getPredefinedAFTName( int familyTypeCode )
    {
        // Codes below 100 index primitiveTypeNames directly, and codes 100–199 index
        // knownObjectNames after subtracting 100, e.g. 121 reads entry 21. Codes of 200 or more,
        // such as array codes, yield null, and a negative code indexes out of bounds and throws.
        if (familyTypeCode < 100)
            return TypeCodeConstants.primitiveTypeNames[ familyTypeCode ];
        else if (familyTypeCode < 200)
            return TypeCodeConstants.knownObjectNames[ familyTypeCode -100 ];
        else
            return null;
    }

    public static boolean isPrimitiveTypeCode( int aftTypeCode )
    {
        // Primitive codes run from 1 to 15; 0 lies outside the range, and isUserDefinedType reads
        // a lookup result of 0 as no match.
        return (aftTypeCode > 0) && (aftTypeCode <= 15);
    }

    static boolean isWrapperTypeCode( int aftTypeCode )
    {
        // Wrapper codes are the primitive codes shifted up by 101, so 102–116 mirrors 1–15, as the
        // paired case labels in primitiveLinearRepSize show.
        return ((aftTypeCode >= 102) && (aftTypeCode <= 116));
    }

    public static boolean isPrimitiveOrWrapperTypeCode( int aftTypeCode )
    {
        return isPrimitiveTypeCode(aftTypeCode) ||
               isWrapperTypeCode(aftTypeCode);
    }

    public static boolean isBuiltinTypeCode( int aftTypeCode )
    {
        // Only 120, 121 and 122 are builtins, the same three codes handled by
        // builtinLinearRepSize, getBuiltinMappingTable, the builtin encode and decode methods, and
        // getBuiltinTypeName.
        return ((aftTypeCode >= 120) && (aftTypeCode <= 122));
    }

    public static boolean isBuiltinTypeName( String name )
    {
        // Exact, case-sensitive comparison of fully qualified names; a null name throws
        // NullPointerException, and no subclass or alias matches.
        return (name.equals( "java.util.Locale" ) ||
                name.equals( "java.math.BigInteger" ) ||
                name.equals( "java.math.BigDecimal" ));
    }


    static int primitiveLinearRepSize( int aftTypeCode )
    {
        // A primitive code and its wrapper code n+101 give the same byte count, e.g. 5 and 106
        // both give 4. Anything outside 1–15 and 102–116 throws rather than returning a default.
        switch (aftTypeCode)
        {
        case 1:  case 102: return 1;
        case 2:  case 103: return 1;
        case 3:  case 104: return 2;
        case 4:  case 105: return 2;
        case 5:  case 106: return 4;
        case 6:  case 107: return 4;
        case 7:  case 108: return 8;
        case 8:  case 109: return 8;
        case 9:  case 110: return 16;
        case 10: case 111: return 16;
        case 11: case 112: return 1;
        case 12: case 113: return 2;
        case 13: case 114: return 4;
        case 14: case 115: return 8;
        case 15: case 116: return 1;

        default:
            throw new FatalInternalException(
                "Unrecognized AFT typecode:" + Integer.toString(aftTypeCode) );
        }
    }

    static int builtinLinearRepSize( int aftTypeCode,
                                     int numberOfElements )
    {
        // Sizes scale with numberOfElements. With 5 elements, Locale needs 15 in three equal
        // parts, BigInteger needs 5, and BigDecimal needs 9, the element area plus 4 more. These
        // totals must match the first entry of getBuiltinMappingTable.
        switch (aftTypeCode)
        {
        case 120: // java.util.Locale
            return 3 * numberOfElements;

        case 121: // java.math.BigInteger
            return numberOfElements;

        case 122: // java.math.BigDecimal
            return numberOfElements+4;

        default:
            throw new FatalInternalException(
                "Unrecognized AFT typecode: " + aftTypeCode );
        }
    }

    public static int[] getBuiltinMappingTable( int aftTypeCode,
                                              int numberOfElements )
    {
        // Entry 0 is the total size, equal to builtinLinearRepSize for the same arguments, and the
        // remaining entries are the starting offsets of consecutive parts. With numberOfElements
        // 5, Locale gives {15, 0, 5, 10}, BigInteger gives {5, 0} and BigDecimal gives {9, 0, 5},
        // which leaves 4 after offset 5.
        switch (aftTypeCode)
        {
        case 120: // java.util.Locale
            return new int[] { 3*numberOfElements, 0, numberOfElements, 2*numberOfElements };

        case 121: // java.math.BigInteger
            return new int[] { numberOfElements, 0 };

        case 122: // java.math.BigDecimal
            return new int[] { numberOfElements+4, 0, numberOfElements };

        default:
            throw new FatalInternalException(
                "Unrecognized AFT typecode: " + aftTypeCode );
        }
    }


    public static void encodeWrapperObject( GenericObject obj, Object val )
    {
        ObjectAccess objAccess = obj.objectManager.objectAccess;
        byte[] rep = obj.rep;
        // The switch is driven by the wrapper code in the object's reference, not by val's runtime
        // class, so val must already be the matching wrapper or the cast throws
        // ClassCastException. Every case writes at offset 0 of rep.
        int typeCode = obj.objRef.getAFTypeCode();

        switch (typeCode)
        {
        case 112: ObjectAccess.encodeBoolean(rep,0, (Boolean)val); break;
        // A Character is stored as the 16 bits of a short; decodeWrapperObject reads the same slot
        // back with decodeChar for code 113.
        case 113: ObjectAccess.encodeShort(rep,0, (short)((Character)val).charValue()); break;
        case 103: ObjectAccess.encodeByte(rep,0, (Byte)val); break;
        case 105: ObjectAccess.encodeShort(rep,0, ((Short)val).shortValue()); break;
        case 107: ObjectAccess.encodeInt(rep,0, ((Integer)val).intValue()); break;
        case 109: ObjectAccess.encodeLong(rep,0, ((Long)val).longValue()); break;
        case 114: ObjectAccess.encodeFloat(rep,0, ((Float)val).floatValue()); break;
        case 115: ObjectAccess.encodeDouble(rep,0, ((Double)val).doubleValue()); break;

        // The remaining codes in 102–116, such as 102 and 104, have sizes in
        // primitiveLinearRepSize but reach this branch and throw.
        default:
            throw new FatalInternalException(
                "encodeWrapperObject() unexpected object " + val.getClass().getName() );
        }
    }

    static void encodeWrapperObject( ObjectAccess objectAccess,
                                     byte[] buffer,
                                     int    offset,
                                     Object wrapperObj )
    {
        // Selects the encoder by comparing the exact runtime class with the wrapper classes held
        // in JavaPrimInfo, not by a type code, and a null argument throws NullPointerException.
        // The matching decodeWrapperObject(ObjectAccess, ...) recovers the type from the code
        // stored in the reference.
        if (wrapperObj.getClass() == JavaPrimInfo.get( 8 ).wrapperClass)
            objectAccess.encodeImmBooleanRef( buffer, offset, (Boolean)wrapperObj );
        else if (wrapperObj.getClass() == JavaPrimInfo.get( 2 ).wrapperClass)
            objectAccess.encodeImmCharRef( buffer, offset, (Character)wrapperObj );
        else if (wrapperObj.getClass() == JavaPrimInfo.get( 1 ).wrapperClass)
            objectAccess.encodeImmByteRef( buffer, offset, (Byte)wrapperObj );
        else if (wrapperObj.getClass() == JavaPrimInfo.get( 3 ).wrapperClass)
            objectAccess.encodeImmShortRef( buffer, offset, (Short)wrapperObj );
        else if (wrapperObj.getClass() == JavaPrimInfo.get( 4 ).wrapperClass)
            objectAccess.encodeImmIntegerRef( buffer, offset, (Integer)wrapperObj );
        else if (wrapperObj.getClass() == JavaPrimInfo.get( 5 ).wrapperClass)
            objectAccess.encodeImmLongRef( buffer, offset, (Long)wrapperObj );
        else if (wrapperObj.getClass() == JavaPrimInfo.get( 6 ).wrapperClass)
            objectAccess.encodeImmFloatRef( buffer, offset, (Float)wrapperObj );
        else if (wrapperObj.getClass() == JavaPrimInfo.get( 7 ).wrapperClass)
            objectAccess.encodeImmDoubleRef( buffer, offset, (Double)wrapperObj );
        else
            throw new FatalInternalException(
                "encodeWrapperObject() unexpected object " + wrapperObj.getClass().getName() );
    }

    //
    // only called when the object is known to have been successfully created
    //

    static void encodeBuiltinObject( GenericObject obj,
                                   Object builtinObj )
    {
        // The type code in the reference decides how builtinObj is cast, so a mismatched value
        // throws ClassCastException. Fields are addressed by index within the registered
        // ClassInfo, and those indexes must agree with decodeBuiltinObject.
        int typeCode = obj.objRef.getAFTypeCode();

        switch (typeCode)
        {
        case 120:
        {
            Locale val = (Locale)builtinObj;
            ClassInfo locClass = ClassInfo.get( "java.util.Locale" );
            // A Locale is stored as its three strings at field indexes 1 to 3, and
            // decodeBuiltinObject rebuilds it with the three-argument constructor, e.g. French
            // Canada becomes "fr", "CA" and "".
            obj.setStringField( 1, val.getLanguage(), locClass );
            obj.setStringField( 2, val.getCountry(), locClass );
            obj.setStringField( 3, val.getVariant(), locClass );
            break;
        }

        case 121:
        {
            BigInteger val = (BigInteger)builtinObj;
            ClassInfo bigIntClass = ClassInfo.get( "java.math.BigInteger" );
            // toByteArray yields big-endian two's-complement bytes, e.g. 255 becomes {0x00, 0xFF}.
            // The BigInteger(byte[]) constructor in decodeBuiltinObject turns these back into the
            // same value.
            obj.setArrayField( 1, val.toByteArray(), bigIntClass );
            break;
        }

        case 122:
        {
            BigDecimal val = (BigDecimal)builtinObj;
            ClassInfo bigDecClass = ClassInfo.get( "java.math.BigDecimal" );
            // A BigDecimal is split into its unscaled BigInteger, stored as an object field, and
            // its scale, stored as an int, e.g. 12.34 becomes 1234 and 2.
            obj.setClassField( 1, val.unscaledValue(), bigDecClass );
            obj.setIntField( 2, val.scale(), bigDecClass );
            break;
        }
        default:
            throw new FatalInternalException(
                "encodeBuiltinObject() unexpected object " + builtinObj.getClass().getName() );
        }
    }

    static Object decodeWrapperObject( GenericObject obj,
                                     int       primTypeCode )
    {
        ObjectAccess objAccess = obj.objectManager.objectAccess;
        byte[] rep = obj.rep;

        // The case labels must match encodeWrapperObject(GenericObject, Object) exactly, because
        // both read and write offset 0 of rep. The code is printed in hex on failure, so 104
        // appears as 68.
        switch (primTypeCode)
        {
        case 112: return new Boolean( ObjectAccess.decodeBoolean(rep,0) );
        case 113: return new Character( ObjectAccess.decodeChar(rep,0));
        case 103: return new Byte( ObjectAccess.decodeByte(rep,0));
        case 105: return new Short( ObjectAccess.decodeShort(rep,0));
        case 107: return new Integer( ObjectAccess.decodeInt(rep,0));
        case 109: return new Long( ObjectAccess.decodeLong(rep,0));
        case 114: return new Float( ObjectAccess.decodeFloat(rep,0));
        case 115: return new Double( ObjectAccess.decodeDouble(rep,0));

        default:
            throw new FatalInternalException(
                "decodeWrapperObject() unexpected primitive type code: " +
                Integer.toString(primTypeCode,16) );
        }
    }

    static Object decodeWrapperObject( ObjectAccess objectAccess,
                                     byte[] buffer,
                                     int    offset )
    {
        // The type code is read from the reference itself. The codes matched lie in the primitive
        // range 1–15, each 101 below the wrapper code used for the same type in the GenericObject
        // overload, e.g. 11 here and 112 there for Boolean.
        int wrapperTypeCode = objectAccess.decodeObjRefTypeCode( buffer, offset );

        switch (wrapperTypeCode)
        {
        case 11: return new Boolean( objectAccess.decodeImmBooleanRef( buffer, offset ) );
        case 12: return new Character( objectAccess.decodeImmCharRef( buffer, offset ) );
        case 2:  return new Byte( objectAccess.decodeImmByteRef( buffer, offset ) );
        case 4:  return new Short( objectAccess.decodeImmShortRef( buffer, offset ) );
        case 6:  return new Integer( objectAccess.decodeImmIntegerRef( buffer, offset ) );
        case 8:  return new Long( objectAccess.decodeImmLongRef( buffer, offset ) );
        case 13: return new Float( objectAccess.decodeImmFloatRef( buffer, offset ) );
        case 14: return new Double( objectAccess.decodeImmDoubleRef( buffer, offset ) );

        default:
            throw new FatalInternalException(
                "decodeWrapperObject() unexpected primitive type code: " +
                Integer.toString(wrapperTypeCode,16) );
        }
    }

    static Object decodeBuiltinObject( GenericObject obj,
                                     int       typeCode )
    {
        // Reverses encodeBuiltinObject field by field, using the same field indexes and the
        // ClassInfo registered under the same name.
        switch (typeCode)
        {
        case 120:
        {
            ClassInfo locClass = ClassInfo.get( "java.util.Locale" );
            String language = obj.getStringField( 1, locClass );
            String country = obj.getStringField( 2, locClass );
            String variant = obj.getStringField( 3, locClass );

            // Locale's constructor throws NullPointerException for a null argument, so each field
            // must come back as a string, even an empty one.
            return new Locale( language, country, variant );
        }

        case 121:
        {
            byte[] byteArray = (byte[])obj.getArrayField( 1,
                                                          ClassInfo.get( "java.math.BigInteger" ) );
            // fetchObject is invoked on the array before the BigInteger constructor reads its
            // bytes; keep this call ahead of the constructor.
            obj.objectManager.fetchObject(byteArray);

            return new BigInteger( byteArray );
        }

        case 122:
        {
            ClassInfo bigDecClass = ClassInfo.get( "java.math.BigDecimal" );
            BigInteger unscaledValue =
                (BigInteger)obj.getClassField( 1, bigDecClass );
            int scale = obj.getIntField( 2, bigDecClass );
            // new BigDecimal(1234, 2) rebuilds 12.34. The unscaled field is cast to BigInteger, so
            // any other stored object throws ClassCastException.
            return new BigDecimal( unscaledValue, scale );
        }

        default:
            throw new FatalInternalException(
                "decodeBuiltinObject() unexpected builtin type code: " + typeCode );
        }
    }

    public static int getPrimitiveOrWrapperTypeCode( Class clazz )
    {
        // Delegates to JavaPrimInfo; isUserDefinedType treats a result of 0 as no primitive or
        // wrapper match.
        return JavaPrimInfo.findTypeCode( clazz );
    }

    public static int getBuiltinTypeCode( Class clazz )
    {
        // Delegates to JavaBuiltinInfo; isUserDefinedType likewise reads 0 as not a builtin.
        return JavaBuiltinInfo.findTypeCode( clazz );
    }

    public static String getBuiltinTypeName( int typeCode )
    {
        // Inverse of isBuiltinTypeName: each builtin code maps to its class name, and any other
        // code, including primitive and array codes, gives null.
        switch (typeCode)
        {
        case 120:  return "java.util.Locale";
        case 121:  return "java.math.BigInteger";
        case 122:  return "java.math.BigDecimal";
        default: return null;
        }
    }

    public static JavaPrimInfo findPrimitiveWrapperInfo( Object o )
    {
        // Unlike isPrimitiveWrapperInstance, this dereferences o without a null check, so null
        // throws NullPointerException.
        return JavaPrimInfo.findByWrapperClass( o.getClass() );
    }

    public static boolean isPrimitiveWrapperInstance( Object o )
    {
        if (o == null)
            return false;
        else
            return (JavaPrimInfo.findByWrapperClass( o.getClass() ) != null);
    }

    public static boolean isBuiltinInstance( Object o )
    {
        // Null-safe, because findBuiltinInfo returns null for a null argument.
        return findBuiltinInfo( o ) != null;
    }

    public static JavaBuiltinInfo findBuiltinInfo( Object o )
    {
        if (o == null)
            return null;
        else
            return JavaBuiltinInfo.findByClass( o.getClass() );
    }
    /////////////////////////////////////////////////////////////////////////////////

    //
    // Class name utilities
    //

    private static String getPrimitiveElmentTypeName( char elmSig )
    {
        // Maps a JVM descriptor letter to its keyword; any other letter, including 'L' for
        // references, yields null.
        if (elmSig == 'B')
            return "byte";
        else if (elmSig == 'C')
            return "char";
        else if (elmSig == 'S')
            return "short";
        else if (elmSig == 'I')
            return "int";
        else if (elmSig == 'J')
            return "long";
        else if (elmSig == 'Z')
            return "boolean";
        else if (elmSig == 'F')
            return "float";
        else if (elmSig == 'D')
            return "double";
        else
            return null;
    }

    public static Class getArrayClassElementType( Class arrayClass )
    {
        // Walks getComponentType down to the innermost non-array type, e.g. int[][] gives int and
        // String[] gives String. The argument must be an array class: for any other class
        // getComponentType is null and the next line throws NullPointerException.
        Class elementType = arrayClass.getComponentType();
        Class newType = elementType.getComponentType();
        while (newType != null)
        {
            elementType = newType;
            newType = newType.getComponentType();
        }
        return elementType;
    }

    public static Class getArrayElementType( Object array )
    {
        return getArrayClassElementType( array.getClass() );
    }

    public static int getArrayElementCount( Object array )
    {
        Class arrayClass = array.getClass();
        // Counts only the outermost dimension. For int[3][5] the component type int[] is not
        // primitive, so the array is cast to Object[] and 3 is returned. A primitive array must be
        // cast to its exact type because it is not an Object[], and a non-array argument throws
        // NullPointerException.
        Class elementType = arrayClass.getComponentType();

        if (! elementType.isPrimitive())
           return ((Object[])array).length;
        else if (elementType == byte.class)
            return ((byte[])array).length;
        else if (elementType == char.class)
            return ((char[])array).length;
        else if (elementType == short.class)
            return ((short[])array).length;
        else if (elementType == int.class)
            return ((int[])array).length;
        else if (elementType == long.class)
            return ((long[])array).length;
        else if (elementType == boolean.class)
            return ((boolean[])array).length;
        else if (elementType == float.class)
            return ((float[])array).length;
        else if (elementType == double.class)
            return ((double[])array).length;
        else
            throw new FatalInternalException(
                "Unrecognized Java primitive type: " + elementType );
    }

    public static int getArrayClassDimensions( Class arrayClass )
    {
        // Counts nesting by following getComponentType until it returns null, so String[][] gives
        // 2 and a non-array class gives 0.
        int numDim = 0;
        Class elementType = arrayClass.getComponentType();

        while (elementType != null)
        {
            numDim++;
            elementType = elementType.getComponentType();
        }
        return numDim;
    }

    public static int getArrayDimensions( Object array )
    {
        return getArrayClassDimensions( array.getClass() );
    }


    //
    // array utilities
    //

    static void clearArray( Object array )
    {
        Class arrayClass = array.getClass();
        // Only the top level is cleared: in a multi-dimensional array the sub-array references are
        // set to null rather than emptied. Each primitive kind needs its own cast and default,
        // because a primitive array cannot be handled as Object[].
        Class elementType = arrayClass.getComponentType();

        if (! elementType.isPrimitive())
        {
            Object[] oArray = (Object[])array;
            for (int i = 0; i < oArray.length; i++)
                oArray[i] = null;
            return;
        }

        if (elementType == byte.class)
        {
            byte[] bArray = (byte[])array;
            for (int i = 0; i < bArray.length; i++)
               bArray[i] = 0;
            return;
        }

        if (elementType == char.class)
        {
            char[] cArray = (char[])array;
            for (int i = 0; i < cArray.length; i++)
               cArray[i] = 0;
            return;
        }

        if (elementType == short.class)
        {
            short[] sArray = (short[])array;
            for (int i = 0; i < sArray.length; i++)
               sArray[i] = 0;
            return;
        }

        if (elementType == int.class)
        {
            int[] iArray = (int[])array;
            for (int i = 0; i < iArray.length; i++)
               iArray[i] = 0;
            return;
        }

        if (elementType == long.class)
        {
            long[] lArray = (long[])array;
            for (int i = 0; i < lArray.length; i++)
               lArray[i] = 0L;
            return;
        }

        if (elementType == float.class)
        {
            float[] fArray = (float[])array;
            for (int i = 0; i < fArray.length; i++)
               fArray[i] = 0F;
            return;
        }

        if (elementType == double.class)
        {
            double[] dArray = (double[])array;
            // The float literal widens to 0.0, the double default.
            for (int i = 0; i < dArray.length; i++)
               dArray[i] = 0F;
            return;
        }

        if (elementType == boolean.class)
        {
            boolean[] boArray = (boolean[])array;
            for (int i = 0; i < boArray.length; i++)
               boArray[i] = false;
            return;
        }
                throw new FatalInternalException(
                "Unrecognized primitive type: " + elementType );
    }


    //
    // array typecode utilities
    //

    private static boolean usingJDK12StringHashcode;
    /**
     * Stays non-null until the first call of usingJDK12StringHashcode, which computes the flag
     * from this string's hashcode and then sets it to null so the test runs once.
     */
    private static String hashcodeTest = "string";

    /**
     * This single flag bit marks a code as an array code. GTS_Array_box includes this bit, so
     * every code built by makeArrayTypeCode passes isArrayTypeCode.
     */
    private static int GTS_AFA_typecode = 8388608; /* 800000 Hex*/
    /**
     * Array codes hold the element code in the low 16 bits and the dimension count in the 6 bits
     * above them, read through GTS_Array_dimensions_mask, so at most 63 dimensions can be encoded.
     */
    static final int GTS_Array_element_typecode_field_width = 16;
    static final int GTS_Array_element_typecode_mask = 0xffff;
    static final int GTS_Array_dimensions_mask = 0x3f;
    /**
     * ORed in as the high part of every array code built by makeArrayTypeCode; it equals 0xC00000.
     */
    static final int GTS_Array_box = 12582912;

    /**
     * String is encoded as a one-dimensional array whose element code is 15: arrayDimensions gives
     * 1, arrayElementTypeCode gives 15, and isArrayTypeCode is true for it.
     */
    public static final int stringTypeCode = 12582912 | (1<<16) | 15;

    public static boolean isArrayTypeCode( int aftTypeCode )
    {
        // Tests only the flag bit, so stringTypeCode also counts as an array code; callers tell
        // String apart with isStringTypeCode.
        return (aftTypeCode & GTS_AFA_typecode) != 0;
    }

    public static boolean isStringTypeCode( int aftTypeCode )
    {
        return aftTypeCode == stringTypeCode;
    }

    public static int arrayDimensions( int aftTypeCode )
    {
        // Unsigned shift, then mask: makeArrayTypeCode(2, 6) gives 0xC20006, which shifts to 0xC2
        // and masks to 2.
        return (aftTypeCode >>> GTS_Array_element_typecode_field_width) &
               GTS_Array_dimensions_mask;
    }

    public static int arrayElementTypeCode( int aftTypeCode )
    {
        // Keeps the low 16 bits, so 0xC20006 yields 6 and stringTypeCode yields 15.
        return (aftTypeCode & GTS_Array_element_typecode_mask);
    }

    public static int makeArrayTypeCode( int numDimensions,
                                         int elementTypeCode )
    {
        // a String element is stored as one more dimension of element type 15
        if (elementTypeCode == stringTypeCode)
        {
            numDimensions++;
            elementTypeCode = 15;
        }

        // The fields are ORed without masking, so numDimensions must fit in 6 bits and
        // elementTypeCode in 16. makeArrayTypeCode(1, stringTypeCode) yields the same value as
        // makeArrayTypeCode(2, 15), 0xC2000F.
        return GTS_Array_box |
            elementTypeCode |
            (numDimensions << GTS_Array_element_typecode_field_width);
    }

    public static int getStringTypeCode()
    {
        return stringTypeCode;
    }

    /////////////////////////////////////////////////////////////////////////////////

    public static String makeArrayClassName( String elementName,
                                             int numDim )
    {
        // Builds a Class.getName-style array name with the dots kept, e.g. ("int", 2) gives "[[I"
        // and ("java.lang.String", 1) gives "[Ljava.lang.String;". A dimension count of 0 returns
        // the name unchanged, even for primitives.
        if (numDim == 0)
            return elementName;

        String name = null;
        if (elementName.equals("boolean"))
            name = "Z";
        else if (elementName.equals("byte"))
            name = "B";
        else if (elementName.equals("char"))
            name = "C";
        else if (elementName.equals("double"))
            name = "D";
        else if (elementName.equals("float"))
            name = "F";
        else if (elementName.equals("int"))
            name = "I";
        else if (elementName.equals("long"))
            name = "J";
        else if (elementName.equals("short"))
            name = "S";
        else
            name = "L" + elementName + ";";

        for (int i = 0; i < numDim; i++)
           name = "[" + name;

        return name;
    }


    //
    // Utilities for converting between array elements and objects
    //

    public static int getElement0AsInt( Object array,
                                        int elementTypeCode )
    {
        int value;

        // Reads element 0 of a primitive array as an int and then zeroes that slot, so a second
        // call returns 0. Booleans become 1 or 0, bytes and shorts are sign-extended, chars are
        // zero-extended (char 0xFFFF gives 65535), and floats are returned as raw bits.
        switch (elementTypeCode)
        {
        case 11: {
            boolean[] ba = (boolean[])array;
            value = ba[0] ? 1 : 0;
            ba[0] = false;
            break;
        }
        case 2:  {
            byte[] ba = (byte[])array;
            value = ba[0];
            ba[0] = 0;
            break;
        }
        case 12: {
            char[] ca = (char[])array;
            value = ca[0];
            ca[0] = 0;
            break;
        }
        case 4: {
            short[] sa = (short[])array;
            value = sa[0];
            sa[0] = 0;
            break;
        }
        case 6: {
            int[] ia = (int[])array;
            value = ia[0];
            ia[0] = 0;
            break;
        }
        case 13: {
            float[] fa = (float[])array;
            // floatToIntBits collapses every NaN to one canonical pattern, so a non-canonical NaN
            // does not survive the round trip through setElement0FromInt.
            value = Float.floatToIntBits(fa[0]);
            fa[0] = 0F;
            break;
        }
        case 15: {
            // Code 15 carries no int value: 0 is returned and the array is left untouched, which
            // matches setElement0FromInt ignoring that code.
            value = 0;
            break;
        }
        default:
            throw new FatalInternalException(
                "Could not represent element type " + elementTypeCode + " as int." );
        }

        return value;
    }

    public static void setElement0FromInt( Object array,
                                           int elementTypeCode,
                                           int value )
    {
        // Narrowing casts truncate, e.g. 300 stored into a byte array becomes 44, and any nonzero
        // value stores true in a boolean array. Float bits go back through intBitsToFloat.
        switch (elementTypeCode)
        {
        case 11:
            ((boolean[])array)[0] = value != 0; break;
        case 2:
            ((byte[])array)[0] = (byte)value; break;
        case 12:
            ((char[])array)[0] = (char)value; break;
        case 4:
            ((short[])array)[0] = (short)value; break;
        case 6:
            ((int[])array)[0] = value; break;
        case 13:
            ((float[])array)[0] = Float.intBitsToFloat(value); break;
        case 15:
            break;
        default:
            throw new FatalInternalException(
                "Could interpret element type " + elementTypeCode + " as int." );
        }
    }

    public static boolean isElementValidAsInt( int elementTypeCode )
    {
        // Lists exactly the codes that getElement0AsInt and setElement0FromInt accept without
        // throwing, 15 included.
        switch (elementTypeCode)
        {
        case 11:
        case 2:
        case 12:
        case 4:
        case 6:
        case 13:
        case 15:
            return true;
        default:
            return false;
        }
    }

    public static boolean isElementValidAsLong( int elementTypeCode )
    {
        // Only 8 (long) and 14 (double) travel as a long, and neither appears in the int list
        // above.
        switch (elementTypeCode)
        {
        case 8:
        case 14:
            return true;
        default:
            return false;
        }
    }

    public static long getElement0AsLong( Object array,
                                        int elementTypeCode )
    {
        long value;

        // As in the int variant, element 0 is read and then reset to zero. A double is returned as
        // its doubleToLongBits pattern, e.g. 1.0 gives 0x3FF0000000000000.
        switch (elementTypeCode)
        {
        case 8: {
            long[] la = (long[])array;
            value = la[0];
            la[0] = 0L;
            break;
        }
        case 14: {
            double[] da = (double[])array;
            value = Double.doubleToLongBits(da[0]);
            da[0] = 0L;
            break;
        }
        default:
            throw new FatalInternalException(
                "Could not represent element type " + elementTypeCode + " as long." );
        }

        return value;
    }

    public static void setElement0FromLong( Object array,
                                            int elementTypeCode,
                                            long value )
    {
        // Inverse of getElement0AsLong: the long is stored as is, or reinterpreted as double bits.
        switch (elementTypeCode)
        {
        case 8:
            ((long[])array)[0] = value; break;
        case 14:
            ((double[])array)[0] = Double.longBitsToDouble( value ); break;
        default:
            throw new FatalInternalException(
                "Could interpret element type " + elementTypeCode + " as long." );
        }
    }

    public static Object getElement0AsObject( Object array,
                                              int elementTypeCode )
    {
        Object obj;

        // Int-sized codes come back as an Integer, and 8 and 14 as a Long holding the raw bits, so
        // a float 1.0 is returned as the Integer 0x3F800000, not as a Float. Every other code, 15
        // included, is taken as an Object array whose slot 0 is returned and then set to null.
        switch (elementTypeCode)
        {
        case 11: case 2: case 12:
        case 4: case 6: case 13:
            obj = new Integer( getElement0AsInt(array, elementTypeCode) ); break;
        case 8: case 14:
            obj = new Long( getElement0AsLong(array, elementTypeCode) ); break;
        default:
            Object[] oa = (Object[])array;
            obj = oa[0];
            oa[0] = null;
        }
        return obj;
    }

    public static void setElement0FromObject( Object array,
                                              int elementTypeCode,
                                              Object value )
    {
        // Expects exactly the boxes that getElement0AsObject produces: an Integer for int-sized
        // codes and a Long for 8 and 14, otherwise a ClassCastException is thrown. Other codes
        // store value into slot 0 of an Object array.
        switch (elementTypeCode)
        {
        case 11: case 2: case 12:
        case 4: case 6: case 13:
            setElement0FromInt( array, elementTypeCode, ((Integer)value).intValue() ); break;
        case 8: case 14:
            setElement0FromLong( array, elementTypeCode, ((Long)value).longValue() ); break;
        default:
            ((Object[])array)[0] = value;
        }
    }

    /////////////////////////////////////////////////////////////////////


    public static void throwNullArgumentException( String className,
                                             String methodName,
                                             String parameterName )
    {
        // Always throws, e.g. ("Foo", "bar", "name") gives "The name argument of Foo.bar was
        // null."
        throw new java.lang.IllegalArgumentException(
            "The " + parameterName + " argument of " +
            className + "." + methodName + " was null." );
    }


    public static void parseAndSetProperties( Properties props,
                                              String[] propList )
    {
        // Splits each entry at its first '=', so "a=b=c" sets a to "b=c" and "=x" sets the empty
        // name. Entries without '=' are skipped, a later entry with the same name replaces an
        // earlier one, and a null entry throws NullPointerException.
        for (int i = 0; i < propList.length; i++)
        {
            String pair = propList[i];
            int delimPos = pair.indexOf( "=" );
            if (delimPos != -1)
            {
                String propName = pair.substring(0,delimPos);
                String propValue = pair.substring(delimPos+1);
                props.put( propName, propValue );
            }
        }
    }

    public static void putIntegerProperty( Properties props,
                                           StringBuffer buffer,
                                           String propName,
                                           int propValue )
    {
        // The buffer holds a shared prefix. The name is appended to form the key, e.g. "db." plus
        // "size" gives "db.size", and the length is then restored so the same prefix serves the
        // next call. The value is stored as its decimal string.
        int savedLength = buffer.length();
        buffer.append( propName );
        props.put( buffer.toString(), Integer.toString( propValue ) );
        buffer.setLength( savedLength );
    }

    /**
     * Get a property from either the user-supplied properties or
     * failing that a System property.
     *
     * The algorithm is:
     *
     *    Look in 1/ The user-supplied properties, 2/ The system properties.
     *
     *    If 'prop' starts with "com.zenvenix" then also check for "COM"+prop.substring(3),
     *       at each level.
     */
    public static String getProperty( Properties props, String propName, String defaultValue )
    {
        String propValue = null;
        String ODIpropName = null;

        // With props null the lookup goes straight to system properties and the COM alias is never
        // formed, so the system alias is consulted only when props was supplied.
        if (props != null)
        {
            propValue = props.getProperty( propName );

            if (propValue != null)
                return propValue;

            else if ((propName.startsWith("com.zenvenix")))
            {
                // "com.zenvenix.foo" becomes "COM.odi.foo". The lookup order is props under the name,
                // props under the alias, the system property under the name, the system property
                // under the alias, then defaultValue.
                ODIpropName = "COM" + propName.substring(3);
                // substring(3) keeps the dot, so "com.zenvenix.cache" becomes
                // "COM.zenvenix.cache".
                propValue = props.getProperty( ODIpropName );

                if (propValue != null)
                    return propValue;
            }
        }

        // failing that, check System properties

        try
        {
            // No default is passed here, so a missing value returns null and can still fall
            // through to the alias before defaultValue is used.
            propValue = System.getProperty( propName, null );
            if (propValue == null)
            {
                if (ODIpropName != null)
                    propValue = System.getProperty( ODIpropName, defaultValue );
                else
                    propValue = defaultValue;
            }
        }
        catch (SecurityException se)
        {
            // A SecurityException from either system lookup is not propagated; defaultValue is
            // returned instead.
            propValue = defaultValue;
        }
        return propValue;
    }

    public static boolean getProperty( Properties props, String propName, boolean defaultValue )
    {
        // Boolean.valueOf accepts only "true", in any case, so a set value such as "yes" or "1"
        // yields false even when defaultValue is true.
        String value = getProperty( props, propName, (defaultValue ? "true" : "false"));
        return Boolean.valueOf( value ).booleanValue();
    }

    public static int getProperty( Properties props, String propName, int defaultValue )
    {
        // A null default lets an absent property be told apart from a present one. A present but
        // non-numeric value, including one with surrounding spaces, makes Integer.parseInt throw
        // NumberFormatException.
        String prop = getProperty( props, propName, null );
        return (prop == null) ? defaultValue : Integer.parseInt( prop );
    }

    // Converts a VM array name such as "[[I" into a user name such as "int[][]".
    public static String userClassName( String VM_Name )
    {
        // Names not starting with '[' are returned unchanged; an empty name throws
        // StringIndexOutOfBoundsException.
        if (VM_Name.charAt(0) != '[')
            return VM_Name;

        int current;
        StringBuffer className = new StringBuffer();

        // count dimensions
        for (current = 0;
            VM_Name.charAt(current) == '[';
            current++)
        {
            className.append( "[]" );
        }

        // After the loop, current points at the element descriptor. "[[I" leaves current at 2 and
        // gives "int[][]", while "[Ljava.lang.String;" has its leading L and trailing ';' stripped
        // to give "java.lang.String[]".
        if (VM_Name.charAt(current) == 'L')
        {
            String name = VM_Name.substring(current+1, VM_Name.length()-1);
            className.insert( 0, name );
        }
        else
        {
            className.insert( 0, getPrimitiveElmentTypeName( VM_Name.charAt(current) ) );
        }

        return className.toString();
    }

    //
    // Java names and signatures
    //

    public static String getClassVMName( Class clazz )
    {
        // Primitive classes are rejected. For arrays, getName is already in descriptor form, so
        // String[] gives "[Ljava/lang/String;" and int[] stays "[I".
        if (clazz.isPrimitive())
            throw new FatalInternalException( "Attempt to get VM name for primitive class" );

        return clazz.getName().replace( '.', '/' );
    }

    public static String getClassVMName( String userName )
    {
        // Replaces dots only, with no check that userName is a class name.
        return userName.replace( '.', '/' );
    }

    public static String getClassSignature( Class clazz )
    {
        // Produces a JVM field descriptor: int gives "I", String gives "Ljava/lang/String;", and
        // arrays use their VM name as is. void.class is primitive but matches no case, so it
        // reaches getClassVMName and throws FatalInternalException.
        if (clazz == boolean.class)
            return "Z";
        else if  (clazz == byte.class)
            return "B";
        else if (clazz == char.class)
            return "C";
        else if (clazz == short.class)
            return "S";
        else if (clazz == int.class)
            return "I";
        else if (clazz == long.class)
            return "J";
        else if (clazz == float.class)
            return "F";
        else if (clazz == double.class)
            return "D";
        else if (clazz.isArray())
            return getClassVMName( clazz );
        else
            return "L" + getClassVMName( clazz ) + ";";
    }

    public static String getClassNameSignature( String javaClassName )
    {
        // Gives the same descriptors as getClassSignature, but from a name string. Primitive
        // keywords map to letters, names beginning with '[' are taken as Class.getName array names
        // and only have their dots replaced, and all other names are wrapped in L and ';'. An
        // empty name throws StringIndexOutOfBoundsException.
        if (javaClassName.equals(boolean.class.getName()))
            return "Z";
        else if (javaClassName.equals(byte.class.getName()))
            return "B";
        else if (javaClassName.equals(char.class.getName()))
            return "C";
        else if (javaClassName.equals(short.class.getName()))
            return "S";
        else if (javaClassName.equals(int.class.getName()))
            return "I";
        else if (javaClassName.equals(long.class.getName()))
            return "J";
        else if (javaClassName.equals(float.class.getName()))
            return "F";
        else if (javaClassName.equals(double.class.getName()))
            return "D";
        else if (javaClassName.charAt(0) == '[')
            return getClassVMName( javaClassName );
        else
            return "L" + getClassVMName( javaClassName ) + ";";
    }

    ////////////////////////////////////////////////////////////////////////////////


    private static ByteArrayClassLoader cLoader = null;

    public static ByteArrayClassLoader getClassLoader()
    {
        // The loader is created lazily on first request; setClassLoader can install a different
        // one beforehand or replace it later.
        if (cLoader == null)
            setClassLoader( new ByteArrayClassLoader() );

        return cLoader;
    }

    public static void setClassLoader( ByteArrayClassLoader bcl )
    {
        // Passing null makes the next getClassLoader call create a fresh ByteArrayClassLoader.
        cLoader = bcl;
    }

    public static Class findClass( String name )
        throws ClassNotFoundException
    {
        // Uses the loader that defined Utilities, looked up once and kept in utilitiesClassCache.
        return findClass( name,
            ((utilitiesClassCache == null) ?
             (utilitiesClassCache = classForName("com.zenvenix.imp.Utilities")) :
             utilitiesClassCache).getClassLoader() );
    }


    public static Class findClass( String name, ClassLoader loader )
        throws ClassNotFoundException
    {
        Class theClass = null;

        try
        {
    	    // First try for a class OK with this ClassLoader
    	    try
    	    {
        		// The three-argument form also runs the class's static initialization.
        		theClass = Class.forName( name, true, loader );
    	    }
    	    catch (NoSuchMethodError nsme)
    	    {
        		// Reached only on NoSuchMethodError; the one-argument form resolves through the
        		// loader of Utilities instead of loader.
        		theClass = Class.forName( name );
    	    }
        }
        catch (ClassNotFoundException cnfe)
        {
            // fall back to the loader itself
            try
            {
                // A ClassNotFoundException from either forName call lands here, because the inner
                // catch handles only NoSuchMethodError. loadClass does not initialize the class,
                // unlike the forName path.
                theClass = loader.loadClass( name );
            }
            catch (ClassNotFoundException cnfe2)
            {
                // If the loader also fails, the first exception is rethrown and the second is
                // dropped.
                throw cnfe;
            }
        }
        return theClass;
    }


    public static Class findRegisteredClass( String name )
        throws ClassNotFoundException
    {
        Class theClass = null;

        try
        {
    	    // A class the loaders cannot find may still be known to the ClassInfo registry, which
    	    // supplies its class descriptor; exceptions from findClass other than
    	    // ClassNotFoundException are not caught here.
    	    theClass = Utilities.findClass( name );
        }
        catch (ClassNotFoundException cnfe)
        {
            try
            {
                theClass = ClassInfo.get( name ).getClassDescriptor();
            }
            catch (ClassNotRegisteredException cnre)
            {
                // A registry miss is reported as ClassNotFoundException, which keeps the declared
                // exception type.
                throw new ClassNotFoundException(
                    "Class " + name + " not found in the ClassInfo registry" );
            }
        }
        return theClass;
    }

    /**
    * Return 'true' if the class (or, for an array, its element class) is
    * an interface or is neither String, a primitive, a wrapper nor a
    * builtin type.
    */

    static boolean isUserDefinedType( Class clazz )
    {
        // Only String itself is excluded here. A String array goes through the element checks
        // below, so its result depends on the two type code lookups.
        if (clazz == java.lang.String.class)
            return false;

        if (! clazz.isArray())
        {
            // An interface counts as user defined even if a primitive, wrapper or builtin class
            // implements it.
            if (clazz.isInterface())
                return true;
            else
                return (getPrimitiveOrWrapperTypeCode(clazz) == 0) &&
                       (getBuiltinTypeCode(clazz) == 0);
        }
        // else array
        else
        {
            // Arrays are judged by their innermost element: int[][] is judged by int, which has a
            // nonzero code and gives false, and Runnable[] by an interface, which gives true.
            Class elementClass = getArrayClassElementType( clazz );
            if (elementClass.isInterface())
                return true;
            else
                return (getPrimitiveOrWrapperTypeCode(elementClass) == 0) &&
                       (getBuiltinTypeCode(elementClass) == 0);
        }
    }

    //
    // Determine whether the running VM uses the JDK 1.2 String hashcode,
    // based on the hashcode of a given String constant.
    //

    public static boolean usingJDK12StringHashcode()
    {
        // The check runs once, after which hashcodeTest is set to null and later calls return the
        // stored flag. Concurrent first calls compute the same result, since String.hashCode is
        // deterministic.
        if (hashcodeTest != null)
        {
            usingJDK12StringHashcode = hashcodeTest.hashCode() == -891985903;
            hashcodeTest = null;
        }

        return usingJDK12StringHashcode;
    }


    ////////////////////////////////////////////////////////////

    static Class classForName( String className )
    {
        // Wraps the checked ClassNotFoundException in NoClassDefFoundError with the same message,
        // so static field initializers and findClass can call this without a try block.
        try {
            return Class.forName( className );
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError( cnfe.getMessage() );
        }
    }

    ////////////////////////////////////////////////////////////
    //
    // class cache references
    //
    ////////////////////////////////////////////////////////////

    static Class objectClassCache;
    /**
     * These cache fields have no initializers, so class initialization does not reset the values
     * the earlier field initializers stored into them. Those initializers reach the fields through
     * the Utilities qualifier, which Java allows before the declaration.
     */
    static Class stringClassCache;
    static Class persistentClassCache;
    static Class utilitiesClassCache; // use this class's ClassLoader in findClass()

} // Utilities
