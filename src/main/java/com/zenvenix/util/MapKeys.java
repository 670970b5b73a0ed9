/*
 * Turns index key values into byte arrays and back. keyType maps a key class to a type code, and
 * keySize and fixedSizeKeys give that code's stored width and whether it varies. The ToByteArray
 * methods encode numbers big-endian so that comparing bytes as unsigned values from the first byte
 * matches the values' order, and the byteArrayTo methods reverse them. ByteToCharIterator walks
 * the characters of a stored string key. Encoders reuse a caller's buffer when it is long enough.
 */
package com.zenvenix.util;

import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;

import java.util.NoSuchElementException;

class MapKeys{

    /**
     * Type codes returned by keyType and accepted by keySize and fixedSizeKeys; any other code
     * makes those two throw IllegalArgumentException.
     */
    static final int BooleanKey = 1;
    static final int CharacterKey = 2;
    static final int IntegerKey = 3;
    static final int FloatKey = 4;
    static final int LongKey = 5;
    static final int DoubleKey = 6;
    static final int StringKey = 7;
    static final int ByteArrayKey = 8;
    static final int LocationKey = 9;
    static final int LocationHashCodeKey = 10;

    /**
     * Wrapper, String and byte-array classes, each looked up through loadClass on first use in
     * keyType and cached here.
     */
    static Class booleanWrapperClass;
    static Class characterWrapperClass;
    static Class byteWrapperClass;
    static Class shortWrapperClass;
    static Class integerWrapperClass;
    static Class longWrapperClass;
    static Class floatWrapperClass;
    static Class doubleWrapperClass;
    static Class stringClass;
    static Class byteArrayClass;

    /**
     * returns keyType code
     */
    static int keyType(Class keyClass, ObjectManager om)
    {
	int rc = 0;
	// Classes are checked in a fixed order, and byte, short and int with their wrappers all share
	// IntegerKey, so they are stored as 4-byte ints. Any class not matched falls to a location
	// key: LocationKey when the ObjectManager does not support full lazy references,
	// LocationHashCodeKey when it does.
	if (keyClass == boolean.class ||
	    keyClass == (booleanWrapperClass == null
			 ? (booleanWrapperClass =
			    loadClass("java.lang.Boolean"))
			 : booleanWrapperClass))
	    rc = BooleanKey;
	else if (keyClass == char.class ||
		 keyClass == (characterWrapperClass == null
			      ? (characterWrapperClass =
				 loadClass("java.lang.Character"))
			      : characterWrapperClass))
	    rc = CharacterKey;
	else if (keyClass == byte.class ||
		 keyClass == short.class ||
		 keyClass == int.class ||
		 keyClass == (byteWrapperClass == null
			      ? (byteWrapperClass =
				 loadClass("java.lang.Byte"))
			      : byteWrapperClass) ||
		 keyClass == (shortWrapperClass == null
			      ? (shortWrapperClass =
				 loadClass("java.lang.Short"))
			      : shortWrapperClass) ||
		 keyClass == (integerWrapperClass == null
			      ? (integerWrapperClass =
				 loadClass("java.lang.Integer"))
			      : integerWrapperClass))
	    rc = IntegerKey;
	else if (keyClass == long.class ||
		 keyClass == (longWrapperClass == null
			      ? (longWrapperClass =
				 loadClass("java.lang.Long"))
			      : longWrapperClass))
	    rc = LongKey;
	else if (keyClass == float.class ||
		 keyClass == (floatWrapperClass == null
			      ? (floatWrapperClass =
				 loadClass("java.lang.Float"))
			      : floatWrapperClass))
	    rc = FloatKey;
	else if (keyClass == double.class ||
		 keyClass == (doubleWrapperClass == null
			      ? (doubleWrapperClass =
				 loadClass("java.lang.Double"))
			      : doubleWrapperClass))
	    rc = DoubleKey;	    
	else if (keyClass == (stringClass == null
			      ? (stringClass =
				 loadClass("java.lang.String"))
			      : stringClass))
	    rc = StringKey;
	else if (keyClass == (byteArrayClass == null
			      ? (byteArrayClass =
				 loadClass("[B"))
			      : byteArrayClass))
	    rc = ByteArrayKey;
	else if (! om.supportsFullLazyReferences())
	    rc = LocationKey;
	else
	    rc = LocationHashCodeKey;
	return rc;
    }

    /**
     * returns key size in bytes
     */
    static int keySize(int keyType)
    {
	// Numeric and location codes use 4 or 8 bytes, while StringKey and ByteArrayKey get 28, the
	// two codes that fixedSizeKeys marks as variable.
	int keySize = 0;
	switch (keyType) {
	case BooleanKey: keySize = 4; break;
	case CharacterKey: keySize = 4; break;
	case IntegerKey: keySize = 4; break;
	case FloatKey: keySize = 4; break;
	case LongKey: keySize = 8; break;
	case DoubleKey: keySize = 8; break;
	case StringKey: keySize = 28; break;
	case ByteArrayKey: keySize = 28; break;
	case LocationKey: keySize = 4; break;
	case LocationHashCodeKey: keySize = 4; break;
	default: throw new IllegalArgumentException
	    ("Unknown key class: " + keyType);
	}
	return keySize;
    }

    static boolean fixedSizeKeys(int keyType)
    {
	boolean result;
	// Only StringKey and ByteArrayKey are variable-length; every other known code is fixed.
	switch (keyType) {
	case BooleanKey:
	case CharacterKey:
	case IntegerKey:
	case FloatKey:
	case LongKey:
	case DoubleKey:
	case LocationKey:
	case LocationHashCodeKey:
	    result = true; break;
	case StringKey:
	case ByteArrayKey:
	    result = false; break;
	default: throw new IllegalArgumentException
	    ("Unknown key class: " + keyType);
	}
	return result;
    }

    static byte[] intToByteArray(int i, byte[] bytes)
    {
	// Flipping the sign bit makes the big-endian bytes, read as unsigned values, sort like the
	// signed ints: -1 becomes 0x7FFFFFFF (7F FF FF FF) and 0 becomes 0x80000000 (80 00 00 00), so
	// -1 comes first.
	i = i ^ 0x80000000;

	byte[] b;
	// A caller's buffer is reused when it holds at least 4 bytes, and only its first 4 are
	// written; otherwise a new 4-byte array is returned.
	if (bytes == null || bytes.length < 4) {
	    b = new byte[4]; }
	else
	    b = bytes;

	b[0] = (byte)(i >>> 24);
	b[1] = (byte)(i >>> 16);
	b[2] = (byte)(i >>> 8);
	b[3] = (byte)(i >>> 0);

	return b;
    }

    static byte[] longToByteArray(long i, byte[] bytes)
    {
	// Same sign-bit flip as intToByteArray on 64 bits: Long.MIN_VALUE encodes as eight zero bytes
	// and Long.MAX_VALUE as eight 0xFF bytes.
	i = i ^ 0x8000000000000000L;

	byte[] b;
	if (bytes == null || bytes.length < 8) {
	    b = new byte[8]; }
	else
	    b = bytes;

	b[0] = (byte)(i >>> 56);
	b[1] = (byte)(i >>> 48);
	b[2] = (byte)(i >>> 40);
	b[3] = (byte)(i >>> 32);
	b[4] = (byte)(i >>> 24);
	b[5] = (byte)(i >>> 16);
	b[6] = (byte)(i >>> 8);
	b[7] = (byte)(i >>> 0);

	return b;
    }

    /**
     * return the bits of a float, converting to
     * a sortable form.  NaNs are not acceptable.
     */
    static byte[] floatToByteArray(float f, byte[] bytes)
    {
	int i;

	if (bytes == null || bytes.length < 4) {
	    bytes = new byte[4]; }

	// Positive values store the bits of -f, which have the high bit set and grow with magnitude.
	// Negative values store the complement of their bits, which clears the high bit so larger
	// magnitudes give smaller numbers. Both zeros store the bits of -0.0f. For example -1.0f gives
	// 0x407FFFFF, zero gives 0x80000000 and 1.0f gives 0xBF800000, which is ascending unsigned
	// order.
	if (Float.isNaN(f))
	    throw new IllegalArgumentException
		("Illegal floating point key (NaN) passed to MapKeys.floatToByteArray");
	else if (f > 0.0)
	    i = Float.floatToIntBits(-f);
	else if (f < 0.0)
	    i = ~Float.floatToIntBits(f);
	else
	    i = Float.floatToIntBits(-0.0f);

	bytes[0] = (byte)(i >>> 24);
	bytes[1] = (byte)(i >>> 16);
	bytes[2] = (byte)(i >>> 8);
	bytes[3] = (byte)(i >>> 0);

	return bytes;
    }

    /**
     * return the bits of a double, converting to
     * a sortable form.  NaNs are not acceptable.
     */
    static byte[] doubleToByteArray(double d, byte[] bytes)
    {
	long l;

	if (bytes == null || bytes.length < 8) {
	    bytes = new byte[8]; }

	// Uses the float scheme on 64 bits; NaN is rejected with IllegalArgumentException before any
	// byte is written.
	if (Double.isNaN(d))
	    throw new IllegalArgumentException
		("Illegal floating point key (NaN) passed to OSMapKeys.doubleToByteArray");
	else if (d > 0.0)
	    l = Double.doubleToLongBits(-d);
	else if (d < 0.0)
	    l = ~Double.doubleToLongBits(d);
	else
	    l = Double.doubleToLongBits(-0.0);

	bytes[0] = (byte)(l >>> 56);
	bytes[1] = (byte)(l >>> 48);
	bytes[2] = (byte)(l >>> 40);
	bytes[3] = (byte)(l >>> 32);
	bytes[4] = (byte)(l >>> 24);
	bytes[5] = (byte)(l >>> 16);
	bytes[6] = (byte)(l >>> 8);
	bytes[7] = (byte)(l >>> 0);

	return bytes;
    }

    /**
     * Null is converted to an empty byte array,
     * which is sorted before any other key.
     */
    static byte[] stringToByteArray(char[] s, int charCount, byte[] bytes)
    {
	// A non-null string takes the length ObjectAccess.UTF8Length reports plus one leading byte,
	// set to 1 to mark it non-null. Null takes length 0, so a reused buffer comes back all zero
	// and a missing one comes back as a zero-length array.
	int length = s == null ? 0 : ObjectAccess.UTF8Length(s, charCount) + 1;
	boolean lastByteSet = false;

	if (bytes == null || bytes.length < length) {
	    bytes = new byte[length]; 
	    lastByteSet = true;
	}

	/*
	 * Ensure that the extra bytes are set to zero to avoid spurious
	 * meausrements when comparing keys.
	 */
	if (!lastByteSet && bytes.length > length) {
	    // Only a reused buffer needs zeroing past the key; a freshly allocated one is already zero
	    // and exactly length long.
	    for (int ni = length; ni < bytes.length; ++ni) {
		bytes[ni] = 0;
	    }
	}

	if (s != null) {
	    // The string is encoded from offset 1, leaving index 0 for the marker.
	    ObjectAccess.encodeString(bytes, 1, s, charCount);
	    bytes[0] = (byte)1;
	}

	return bytes;
    }
    
    static int byteArrayToInt (byte[] b)
    {
	// Reverses intToByteArray: b[0] needs no mask because shifting by 24 discards its sign
	// extension, and the XOR restores the sign bit.
	int i = ((b[0] << 24) |
		 ((b[1] & 0xff) << 16) |
		 ((b[2] & 0xff) << 8) |
		 (b[3] & 0xff))
		^ 0x80000000;

	return i;
    }
    
    static long byteArrayToLong(byte[] b)
    {
	// Reverses longToByteArray; only b[0] is left unmasked, since its sign-extended high bits are
	// shifted out.
	long i = (((long) b[0] << 56) |
		  ((long) (b[1] & 0xff) << 48) |
		  ((long) (b[2] & 0xff) << 40) |
		  ((long) (b[3] & 0xff) << 32) |
		  ((long) (b[4] & 0xff) << 24) |
		  ((b[5] & 0xff) << 16) |
		  ((b[6] & 0xff) << 8) |
		  (b[7] & 0xff))
		 ^ 0x8000000000000000L;

	return i;
    }

    /**
     * A stored zero decodes as the negation of -0.0f, so a -0.0f key reads back as 0.0f.
     */
    static float byteArrayToFloat(byte[] b)
    {
	// a set high bit marks a stored non-negative value
	if ((b[0] & 0x80) != 0)
	    return -Float.intBitsToFloat(((b[0] & 0xff) << 24) |
					 ((b[1] & 0xff) << 16) |
					 ((b[2] & 0xff) << 8) |
					 (b[3] & 0xff));

	// Otherwise the value was negative and stored complemented, so complementing each byte
	// restores its bits.
	return Float.intBitsToFloat(((~b[0] & 0xff) << 24) |
				    ((~b[1] & 0xff) << 16) |
				    ((~b[2] & 0xff) << 8) |
				    (~b[3] & 0xff));
    }

    /**
     * Mirrors byteArrayToFloat on 8 bytes; a stored zero reads back as 0.0.
     */
    static double byteArrayToDouble(byte[] b)
    {
	// a set high bit marks a stored non-negative value
	if ((b[0] & 0x80) != 0)
	    return -Double.longBitsToDouble(((long) (b[0] & 0xff) << 56) |
					    ((long) (b[1] & 0xff) << 48) |
					    ((long) (b[2] & 0xff) << 40) |
					    ((long) (b[3] & 0xff) << 32) |
					    ((long) (b[4] & 0xff) << 24) |
					    ((b[5] & 0xff) << 16) |
					    ((b[6] & 0xff) << 8) |
					    (b[7] & 0xff));

	return Double.longBitsToDouble(((long) (~b[0] & 0xff) << 56) |
				       ((long) (~b[1] & 0xff) << 48) |
				       ((long) (~b[2] & 0xff) << 40) |
				       ((long) (~b[3] & 0xff) << 32) |
				       ((long) (~b[4] & 0xff) << 24) |
				       ((~b[5] & 0xff) << 16) |
				       ((~b[6] & 0xff) << 8) |
				       (~b[7] & 0xff));
    }

    static String byteArrayToString(byte[] bytes, char[] buffer)
    {
	String s;

	// Counts bytes up to the first zero, which ends a key that stringToByteArray padded with
	// zeros. A leading zero byte or an empty array means the key was null. Otherwise the i - 1
	// bytes after the marker at index 0 are decoded using buffer.
	int len = bytes.length;
	int i = 0;

	while (i < len && bytes[i] != 0)
	    ++i;

	if (i == 0) {
	    s = null; }
	else
	    s = ObjectAccess.decodeString(bytes, 1, i - 1, buffer);
	    
	return s;
    }

    static Class loadClass(String s)
    {
	// ClassNotFoundException is rethrown as NoClassDefFoundError, an unchecked error, so the
	// inline lookups in keyType need no checked exception handling.
	try {
	    return Class.forName(s); }
	catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage()); }
    }

    /**
     * Reads a stored string key as chars decoded one by one from a ByteIterator, keeping one char
     * fetched ahead so hasNext can answer without reading.
     */
    final static class ByteToCharIterator extends CharIterator {
	
	private ByteIterator bytes;
	/**
	 * next holds the fetched-ahead char and is valid only while hasNext is true; isNull records
	 * that the key had no marker char.
	 */
	private char next;
	private boolean hasNext;
	private boolean isNull;
    
	ByteToCharIterator(ByteIterator bytes)
	{
	    reset(bytes);
	}
    
	/**
	 * The first decoded char is the marker written by stringToByteArray, and a key that ends
	 * before it is null. When the marker is present, a second advance fetches the first real char.
	 * Because reset is public, the same iterator can be pointed at another ByteIterator.
	 */
	public void reset(ByteIterator bytes)
	{
	    this.bytes = bytes;

	    advance();

	    // the first character is a null marker

	    isNull = ! hasNext;
	    if (hasNext)
		advance();
	}

	public boolean hasNext()
	{
	    return hasNext;
	}

	/**
	 * Returns the fetched-ahead char and fetches the next one; throws NoSuchElementException once
	 * the key has ended.
	 */
	public char next()
	{
	    if (! hasNext)
		throw new NoSuchElementException();

	    char c = next;
	    advance();

	    return c;
	}

	public boolean isNull()
	{
	    return isNull;
	}

	/**
	 * A decoded '\0' or a NoSuchElementException raised while decoding marks the end of the key.
	 */
	private void advance()
	{
	    try {
		next = ObjectAccess.decodeUTF8Bytes(bytes);
		hasNext = next != '\0'; }
	    catch (NoSuchElementException e) {
		hasNext = false; }
	}
	    
    }

}
