/*
 * Defines the integer type codes for stored values in two families, FTC_ and VTC_. Members of the
 * two families with the same suffix carry the same numbers. Primitive codes run from 0x0000 to
 * 0x0011, and primitiveTypeNames is indexed by the code itself: its sixteen entries cover 0x0000
 * through 0x000F, with null where no Java name is given. Object codes start at FTC_Object
 * (0x0064), and knownObjectNames is indexed by code minus FTC_Object; for example
 * FTC_Builtin_BigInteger is 0x0079, which gives index 21 and "java.math.BigInteger". Codes from
 * 0x00C8 upward are left for user types.
 */
package com.zenvenix.imp;

/**
 *
 * Type code constants
 */
public interface TypeCodeConstants {

    /**
     *	Null type code.
     *
     */
    public static final int		FTC_null	    = 0x0000;

    /**
     *	Unsigned 1 byte.
     *
     */
    public static final int 	FTC_os1u	    = 0x0001;

    /**
     *	Signed 1 byte. (byte)
     *
     */
    public static final int		FTC_os1s	    = 0x0002;

    /**
     *	Unsigned 2 bytes.
     *
     */
    public static final int 	FTC_os2u	    = 0x0003;

    /**
     *	Signed 2 bytes. (short)
     *
     */
    public static final int 	FTC_os2s	    = 0x0004;

    /**
     *	Unsigned 4 bytes.
     *
     */
    public static final int 	FTC_os4u	    = 0x0005;

    /**
     *	Signed 4 bytes. (int)
     *
     */
    public static final int 	FTC_os4s	    = 0x0006;

    /**
     *	Unsigned 8 bytes.
     *
     */
    public static final int 	FTC_os8u	    = 0x0007;

    /**
     *	Signed 8 bytes. (long)
     *
     */
    public static final int 	FTC_os8s	    = 0x0008;

    /**
     *	Unsigned 16 bytes.
     *
     */
    public static final int 	FTC_os16u	    = 0x0009;

    /**
     *	Signed 16 bytes.
     *
     */
    public static final int 	FTC_os16s	    = 0x000A;

    /**
     *	Boolean.
     *
     */
    public static final int 	FTC_osbool	    = 0x000B;

    /**
     *	Unicode character.
     *
     */
    public static final int 	FTC_osunicode	= 0x000C;

    /**
     *	Single precision float.
     *
     */
    public static final int 	FTC_IEEEsp	    = 0x000D;

    /**
     *	Double precision float.
     *
     */
    public static final int 	FTC_IEEEdp	    = 0x000E;

    /**
     *	UTF8.
     *
     */
    public static final int 	FTC_osutf8	    = 0x000F;

    /**
     *	Void.
     *
     */
    public static final int 	FTC_void	    = 0x0010;

    /**
     *	Unrecognized primitive type.
     *
     */
    public static final int 	FTC_unknown	    = 0x0011;

    /**
     *	Names of the builtin types.
     *
     */
    public static final String[] primitiveTypeNames = {
		null,		// FTC_null		= 0x0000
	    null,	    // FTC_os1u		= 0x0001
	    "byte",     // FTC_os1s		= 0x0002
	    null,	    // FTC_os2u		= 0x0003
	    "short",    // FTC_os2s		= 0x0004
	    null,	    // FTC_os4u		= 0x0005
	    "int",	    // FTC_os4s		= 0x0006
	    null,	    // FTC_os8u		= 0x0007
	    "long",	    // FTC_os8s		= 0x0008
	    null,	    // FTC_os16u	= 0x0009
	    null,	    // FTC_os16s	= 0x000A
	    "bool",	    // FTC_osbool	= 0x000B
	    "char",	    // FTC_osunicode= 0x000C
	    "float",    // FTC_IEEEsp	= 0x000D
	    "double",   // FTC_IEEEdp	= 0x000E
	    "???",	    // FTC_osutf8	= 0x000F
	};

    /* The next section of TypeCodes is objects */

    public static final int FTC_Object				= 0x0064;

    /**
     * Object-family codes are offsets from FTC_Object, so each code's offset must match its slot
     * in knownObjectNames; Singleton_Object is 0x0065, at index 1.
     */
    public static final int FTC_Singleton_Object	= FTC_Object+1;
    public static final int FTC_Wrapper_os1u		= FTC_Object+2;
    public static final int FTC_Wrapper_os1s		= FTC_Object+3;
    public static final int FTC_Wrapper_os2u		= FTC_Object+4;
    public static final int FTC_Wrapper_os2s		= FTC_Object+5;
    public static final int FTC_Wrapper_os4u		= FTC_Object+6;
    public static final int FTC_Wrapper_os4s		= FTC_Object+7;
    public static final int FTC_Wrapper_os8u		= FTC_Object+8;
    public static final int FTC_Wrapper_os8s		= FTC_Object+9;
    public static final int FTC_Wrapper_os16u		= FTC_Object+10;
    public static final int FTC_Wrapper_os16s		= FTC_Object+11;
    public static final int FTC_Wrapper_osbool		= FTC_Object+12;

    public static final int FTC_Wrapper_osunicode	= FTC_Object+13;
    /**
     * Declared beside osunicode, but its value +16 (0x0074) puts it after the two floating-point
     * wrappers at +14 and +15, which is the order knownObjectNames follows.
     */
    public static final int FTC_Wrapper_osutf8		= FTC_Object+16;

    public static final int FTC_Wrapper_IEEEsp		= FTC_Object+14;
    public static final int FTC_Wrapper_IEEEdp		= FTC_Object+15;

    /**
     * The two lazy-object codes are 0x0075 and 0x0076 and have null names; offset +19 (0x0077) is
     * not assigned here and holds a null slot in knownObjectNames.
     */
    public static final int FTC_Local_Lazy_Object	= FTC_Object+17;
    public static final int FTC_Full_Lazy_Object	= FTC_Object+18;

    /**
     * Builtin codes start at offset +20 (0x0078), so index 20 of knownObjectNames holds the first
     * builtin name.
     */
    public static final int FTC_Builtin_Begin		= FTC_Object+20;

    public static final int FTC_Builtin_Locale		= FTC_Builtin_Begin+0;
    public static final int FTC_Builtin_BigInteger		= FTC_Builtin_Begin+1;
    public static final int FTC_Builtin_BigDecimal		= FTC_Builtin_Begin+2;

    /**
     * End is inclusive: it equals the last builtin, BigDecimal at 0x007A, so a range test needs
     * Begin <= code <= End. A new builtin must also raise End and add its name at the matching
     * index.
     */
    public static final int FTC_Builtin_End            = FTC_Builtin_Begin+2;
    /**
     *	Names of the known object types.
     *
     */
    public static final String[] knownObjectNames = {
		 "java.lang.Object",		// FTC_Object		     = 0x0064
		 "java.lang.Object",		// FTC_Singleton_Object  = 0x0065
		 null,  				// FTC_Wrapper_os1u      = 0x0066
		 "java.lang.Byte",		// FTC_Wrapper_os1s      = 0x0067
		 null,				    // FTC_Wrapper_os2u	     = 0x0068
		 "java.lang.Short",		// FTC_Wrapper_os2s      = 0x0069
		 null,				    // FTC_Wrapper_os4u	     = 0x006A
		 "java.lang.Integer",	// FTC_Wrapper_os4s      = 0x006B
		 null,					// FTC_Wrapper_os8u	     = 0x006C
		 "java.lang.Long",		// FTC_Wrapper_os8s      = 0x006D
		 null,					// FTC_Wrapper_os16u     = 0x006E
		 null,					// FTC_Wrapper_os16s     = 0x006F
		 "java.lang.Boolean", 	// FTC_Wrapper_osbool    = 0x0070
		 "java.lang.Character",	// FTC_Wrapper_osunicode = 0x0071
		 "java.lang.Float",		// FTC_Wrapper_IEEEsp    = 0x0072
		 "java.lang.Double",	// FTC_Wrapper_IEEEdp    = 0x0073
		 null,					// FTC_Wrapper_osutf8    = 0x0074
		 null,					// FTC_Local_Lazy_Object = 0x0075
		 null,					// FTC_Full_Lazy_Object  = 0x0076
		 null,					// RESERVED			     = 0x0077
		 "java.util.Locale",		// FTC_Builtin_Locale	 = 0x0078
		 "java.math.BigInteger",		// FTC_Builtin_BigInteger= 0x0079
		 "java.math.BigDecimal",		// FTC_Builtin_BigDecimal= 0x007A
};

    /**
     * User type codes start at 200; codes 0x007B through 0x00C7 are not assigned in this
     * interface.
     */
    public static final int FTC_First_User_Type		    = 0x00C8;

    /**
     * VolumeTypeCode definitions
     */
    public static final int VTC_null                = 0x0000;
    /**
     * Primitive volume codes take the same values as the FTC_ codes with the same suffix; there is
     * no volume code for 0x0010.
     */
    public static final int VTC_os1u				= 0x0001;
    public static final int VTC_os1s				= 0x0002;
    public static final int VTC_os2u				= 0x0003;
    public static final int VTC_os2s				= 0x0004;
    public static final int VTC_os4u				= 0x0005;
    public static final int VTC_os4s				= 0x0006;
    public static final int VTC_os8u				= 0x0007;
    public static final int VTC_os8s				= 0x0008;
    public static final int VTC_os16u				= 0x0009;
    public static final int VTC_os16s				= 0x000A;
    public static final int VTC_osbool				= 0x000B;
    public static final int VTC_osunicode			= 0x000C;
    public static final int VTC_IEEEsp				= 0x000D;
    public static final int VTC_IEEEdp				= 0x000E;
    /**
     * Declared ahead of VTC_osutf8, yet its value 0x0011 comes after it, as with FTC_unknown.
     */
    public static final int VTC_unknown				= 0x0011;

    public static final int VTC_osutf8				= 0x000F;

    /**
     * Object volume codes also start at 0x0064 and use the same offsets as the FTC_ family,
     * including osutf8 at +16 after the float wrappers at +14 and +15.
     */
    public static final int VTC_Object				= 0x0064;

    public static final int VTC_Singleton_Object	= VTC_Object+1;
    public static final int VTC_Wrapper_os1u		= VTC_Object+2;
    public static final int VTC_Wrapper_os1s		= VTC_Object+3;
    public static final int VTC_Wrapper_os2u		= VTC_Object+4;
    public static final int VTC_Wrapper_os2s		= VTC_Object+5;
    public static final int VTC_Wrapper_os4u		= VTC_Object+6;
    public static final int VTC_Wrapper_os4s		= VTC_Object+7;
    public static final int VTC_Wrapper_os8u		= VTC_Object+8;
    public static final int VTC_Wrapper_os8s		= VTC_Object+9;
    public static final int VTC_Wrapper_os16u		= VTC_Object+10;
    public static final int VTC_Wrapper_os16s		= VTC_Object+11;
    public static final int VTC_Wrapper_osbool		= VTC_Object+12;

    public static final int VTC_Wrapper_osunicode	= VTC_Object+13;
    public static final int VTC_Wrapper_osutf8		= VTC_Object+16;

    public static final int VTC_Wrapper_IEEEsp		= VTC_Object+14;
    public static final int VTC_Wrapper_IEEEdp		= VTC_Object+15;

    public static final int VTC_Local_Lazy_Object	= VTC_Object+17;

    public static final int VTC_Full_Lazy_Object	= VTC_Object+18;

    /**
     * These are written as direct offsets +20 to +22 instead of through a begin constant, giving
     * 0x0078 to 0x007A, the same values as FTC_Builtin_Locale through FTC_Builtin_BigDecimal.
     */
    public static final int VTC_Builtin_Locale	    = VTC_Object+20;
    public static final int VTC_Builtin_BigInteger	    = VTC_Object+21;
    public static final int VTC_Builtin_BigDecimal	    = VTC_Object+22;

    /**
     * Same value as FTC_First_User_Type.
     */
    public static final int VTC_First_User_Type		=  0x00C8;
}
