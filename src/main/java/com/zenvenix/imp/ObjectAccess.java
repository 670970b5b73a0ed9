/*
 * Converts between Java values and a big-endian byte layout held in byte arrays, the stored form
 * of objects. Static helpers read and write fixed-width primitives at a byte offset. Other helpers
 * turn chars into UTF-8 bytes and back, with char 0 stored as two bytes. The array routines build
 * on these to copy a whole Java array to or from a GenericObject's rep, stepping by the size
 * constants. Subclasses supply the layout of regular and immediate references and the
 * referenceSize stride. Object-reference arrays go through the current ObjectManager, one
 * referenceSize slot per element.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

import java.util.NoSuchElementException;

/**
 * This abstract class describes the primitive operations that must
 * be supported by all object representations.
 */
public abstract class ObjectAccess implements TypeCodeConstants {
    /**
     * Byte widths of each primitive in the stored form; the array loops advance their offsets by
     * these, and they match what the static encode and decode helpers write.
     */
    public static final byte byteSize = 1;
    public static final byte charSize = 2;
    public static final byte shortSize = 2;
    public static final byte intSize = 4;
    public static final byte longSize = 8;
    public static final byte floatSize = 4;
    public static final byte doubleSize = 8;
    public static final byte booleanSize = 1;

    /**
     * A lazy reference is a plain 4-byte int, and a null one is -1, whose bytes are FF FF FF FF.
     */
    public static final byte lazyReferenceSize = 4;
    public static final int nullLocalLazyReference = -1;

    // Encoding of a null lazy reference in the older format.
    private final static int oldNullLazyReference = Integer.MIN_VALUE;

    /**
     * Byte width of one stored regular reference. Object-reference arrays use it as their stride
     * and arrayElementSize returns it, so it must hold the subclass's encoding width before those
     * run.
     */
    public byte referenceSize;

    private boolean sessionUsesImmediateStrings;

    /**
     * Boolean.valueOf is true only for the text "true" in any case, so any other value of the
     * property turns immediate strings off for the session; when the property is absent, the
     * caller's default decides.
     */
    protected ObjectAccess(Server server, boolean defaultUsesImmediateStrings) {
	sessionUsesImmediateStrings = Boolean.valueOf(server.om.getProperty("com.zenvenix.useImmediateStrings",
							    (defaultUsesImmediateStrings ? "true" : "false"))).booleanValue();
    }

    /* Methods that operate on stored regular reference encodings */
    public abstract int decodeObjRefLocation(byte[] rep, int offset);

    public abstract int decodeObjRefDatabaseId(byte[] rep, int offset);

    public abstract int decodeObjRefSegmentId(byte[] rep, int offset);

    public abstract int decodeObjRefClusterId(byte[] rep, int offset);

    public abstract boolean isNull(byte[] rep, int offset);
    /**
     * Reads the 4 bytes as one int and matches the -1 form written by encodeLocalLazyNull.
     */
    public boolean isLocalLazyNull(byte[] rep, int offset ) {
	return (decodeInt(rep,offset) == nullLocalLazyReference);
    }
    /**
     * The older format marks null with Integer.MIN_VALUE, bytes 80 00 00 00, so the two null forms
     * can never be mistaken for each other.
     */
    public boolean isOldLazyNull(byte[] rep, int offset ) {
	return (decodeInt(rep,offset) == oldNullLazyReference);
    }

    /* Methods that operate on immediate reference encodings */
    public abstract boolean isImmediateObject(byte[] rep, int offset);

    public abstract boolean isImmediateString(byte[] rep, int offset);

    public abstract int decodeObjRefTypeCode(byte[] rep, int offset);

    public abstract int decodeObjRefArrayElementCount(byte[] rep, int offset);

    public abstract byte decodeImmByteRef(byte[] rep, int offset);

    public abstract char decodeImmCharRef(byte[] rep, int offset);

    public abstract short decodeImmShortRef(byte[] rep, int offset);

    public abstract int decodeImmIntegerRef(byte[] rep, int offset);

    public abstract long decodeImmLongRef(byte[] rep, int offset);

    public abstract float decodeImmFloatRef(byte[] rep, int offset);

    public abstract double decodeImmDoubleRef(byte[] rep, int offset);

    public abstract boolean decodeImmBooleanRef(byte[] rep, int offset);

    public abstract String decodeImmStringRef(byte[] rep, int offset);

    /**
     * A String qualifies only if three things hold: the session setting, the caller's
     * encodeStrings flag and the subclass's string check. Any other object must be a primitive
     * wrapper known to Utilities, and its type code must then pass the subclass's type-code check.
     * This method is final, so subclasses cannot skip the session setting.
     */
    public final boolean isImmRefEncodable(Object obj, boolean encodeStrings) {
	if (obj instanceof String) {
	    return sessionUsesImmediateStrings && encodeStrings
		&& isImmRefEncodable((String) obj);
	} else {
	    JavaPrimInfo pInfo = Utilities.findPrimitiveWrapperInfo(obj);
	    return pInfo != null && isImmRefEncodable(pInfo.typeCode);
	}
    }

    protected abstract boolean isImmRefEncodable(int typeCode);

    protected abstract boolean isImmRefEncodable(String str);

    /* Methods that store immediate reference encodings */
    public abstract void encodeImmByteRef(byte[] rep, int offset, byte datum);

    public abstract void encodeImmCharRef(byte[] rep, int offset, char datum);

    public abstract void encodeImmShortRef(byte[] rep, int offset, short datum);

    public abstract void encodeImmIntegerRef(byte[] rep, int offset,
					     int datum);

    public abstract void encodeImmLongRef(byte[] rep, int offset, long datum);

    public abstract void encodeImmFloatRef(byte[] rep, int offset, float datum);

    public abstract void encodeImmDoubleRef(byte[] rep, int offset, double datum);

    public abstract void encodeImmBooleanRef(byte[] rep, int offset, boolean datum);

    public abstract void encodeImmStringRef(byte[] rep, int offset, String datum);

    /* Methods that store regular reference encodings */
    public abstract void encodeObjRef(byte[] rep, int offset, ObjectReference datum);

    public abstract void encodeNull(byte[] rep, int offset);
    /**
     * Produces the same bytes as encodeIntMinusOne, so isLocalLazyNull recognises the result.
     */
    public void encodeLocalLazyNull(byte[] rep, int offset) {
	encodeInt(rep,offset,nullLocalLazyReference);
    }

    public static byte decodeByte(byte[] rep, int offset) {
	return rep[offset];
    }

    public static char decodeChar(byte[] rep, int offset) {
	return (char) decodeShort(rep, offset);
    }

    /**
     * The high byte is left sign-extended and the cast trims the result to 16 bits, so bytes FF 7F
     * give 0xFF7F, which is -129.
     */
    public static short decodeShort(byte[] rep, int offset) {
	return (short) ((rep[offset] << 8) | rep[offset + 1] & 0xff);
    }

    /**
     * Only the first byte is left unmasked, so it carries the sign: bytes 80 00 00 01 decode to
     * Integer.MIN_VALUE + 1.
     */
    public static int decodeInt(byte[] rep, int offset) {
	return (rep[offset] << 24) | (rep[offset + 1] & 0xff) << 16
	    | (rep[offset + 2] & 0xff) << 8 | (rep[offset + 3] & 0xff);
    }

    /**
     * Like decodeInt but 24 bits, with the sign taken from the first byte, so FF FF FF gives -1
     * and results range from -8388608 to 8388607.
     */
    public static int decode3ByteInt(byte[] rep, int offset) {
	return (rep[offset] << 16) | (rep[offset + 1] & 0xff) << 8
	    | (rep[offset + 2] & 0xff);
    }

    /**
     * The low word is masked to 32 bits before OR-ing, because a negative low int would otherwise
     * set every high bit of the result.
     */
    public static long decodeLong(byte[] rep, int offset) {
	return ((long) decodeInt(rep, offset) << 32)
	    | (decodeInt(rep, offset + 4) & 0xffffffffL);
    }

    public static float decodeFloat(byte[] rep, int offset) {
	return Float.intBitsToFloat(decodeInt(rep, offset));
    }

    public static double decodeDouble(byte[] rep, int offset) {
	return Double.longBitsToDouble(decodeLong(rep, offset));
    }

    /**
     * Any non-zero byte reads as true, not just the 1 that encodeBoolean writes.
     */
    public static boolean decodeBoolean(byte[] rep, int offset) {
	return (rep[offset] != 0 ? true : false);
    }

    public static void encodeByte(byte[] rep, int offset, byte datum) {
	rep[offset] = datum;
    }

    public static void encodeChar(byte[] rep, int offset, char datum) {
	encodeShort(rep, offset, (short) datum);
    }

    /**
     * Writes the high byte first, the big-endian order that decodeShort expects; the cast keeps
     * only the low 8 bits of each shifted value.
     */
    public static void encodeShort(byte[] rep, int offset, short datum) {
	rep[offset++] = (byte) (datum >>> 8);
	rep[offset] = (byte) (datum);
    }

    public static void encodeInt(byte[] rep, int offset, int datum) {
	rep[offset++] = (byte) (datum >>> 24);
	rep[offset++] = (byte) (datum >>> 16);
	rep[offset++] = (byte) (datum >>> 8);
	rep[offset] = (byte) (datum);
    }

    /**
     * Writes the same four bytes as encodeInt(rep, offset, 0).
     */
    protected static void encodeIntZero(byte[] rep, int offset) {
	rep[offset + 3] = (byte) 0;
	rep[offset + 2] = (byte) 0;
	rep[offset + 1] = (byte) 0;
	rep[offset] = (byte) 0;
    }

    /**
     * Writes the same four bytes as encodeInt(rep, offset, -1), the pattern isLocalLazyNull tests
     * for.
     */
    protected static void encodeIntMinusOne(byte[] rep, int offset) {
	rep[offset + 3] = (byte) -1;
	rep[offset + 2] = (byte) -1;
	rep[offset + 1] = (byte) -1;
	rep[offset] = (byte) -1;
    }

    /**
     * Only the low 24 bits are kept, so a value outside the range of decode3ByteInt does not come
     * back unchanged.
     */
    public static void encode3ByteInt(byte[] rep, int offset, int datum) {
	rep[offset++] = (byte) (datum >>> 16);
	rep[offset++] = (byte) (datum >>> 8);
	rep[offset] = (byte) (datum);
    }

    /**
     * High word first, then low word, matching decodeLong.
     */
    public static void encodeLong(byte[] rep, int offset, long datum) {
	encodeInt(rep, offset, (int) (datum >>> 32));
	encodeInt(rep, offset + 4, (int) datum);
    }

    /**
     * Float.floatToIntBits maps every NaN to one canonical bit pattern, so a NaN's payload bits
     * are not preserved.
     */
    public static void encodeFloat(byte[] rep, int offset, float datum) {
	encodeInt(rep, offset, Float.floatToIntBits(datum));
    }

    public static void encodeDouble(byte[] rep, int offset, double datum) {
	encodeLong(rep, offset, Double.doubleToLongBits(datum));
    }

    public static void encodeBoolean(byte[] rep, int offset, boolean datum) {
	rep[offset] = (datum ? (byte) 1 : (byte) 0);
    }

  /*
   * Array
   */

    void decodeArrayContents(GenericObject obj, int base, Object array) {
	// Dispatches on the array's runtime component type and reads from obj.rep starting at byte
	// offset base. Any non-primitive component, including the inner arrays of int[][], goes to the
	// reference path, which requires an Object[].
	Class componentType = array.getClass().getComponentType();
	if (componentType == Byte.TYPE)
	    decodeByteArray(obj, base, (byte[]) array);
	else if (componentType == Character.TYPE)
	    decodeCharArray(obj, base, (char[]) array);
	else if (componentType == Short.TYPE)
	    decodeShortArray(obj, base, (short[]) array);
	else if (componentType == Integer.TYPE)
	    decodeIntArray(obj, base, (int[]) array);
	else if (componentType == Long.TYPE)
	    decodeLongArray(obj, base, (long[]) array);
	else if (componentType == Float.TYPE)
	    decodeFloatArray(obj, base, (float[]) array);
	else if (componentType == Double.TYPE)
	    decodeDoubleArray(obj, base, (double[]) array);
	else if (componentType == Boolean.TYPE)
	    decodeBooleanArray(obj, base, (boolean[]) array);
	else
	    decodeObjectReferenceArray(obj, base, (Object[]) array);
    }

    /**
     * Same as above for contents that start at byte 0 of rep.
     */
    void decodeArrayContents(GenericObject obj, Object array) {
	decodeArrayContents(obj, 0, array);
    }

    /**
     * Each primitive decoder returns early on an empty array and otherwise reads length ×
     * element-size bytes from base. For example, an int[3] at base 8 reads bytes 8 to 19. Reading
     * element 0 before the loop gives the same result as a loop from 0.
     */
    private static void decodeByteArray(GenericObject obj, int base,
					byte[] array) {
	int len = array.length;
	if (len == 0)
	    return;
	byte[] rep = obj.rep;
	int offset = base;
	array[0] = decodeByte(rep, offset++);
	for (int i = 1; i < len; i++)
	    array[i] = decodeByte(rep, offset++);
    }

    private static void decodeCharArray(GenericObject obj, int base,
					char[] array) {
	int len = array.length;
	if (len == 0)
	    return;
	byte[] rep = obj.rep;
	int offset = base;
	array[0] = decodeChar(rep, offset);
	offset += charSize;
	for (int i = 1; i < len; i++) {
	    array[i] = decodeChar(rep, offset);
	    offset += charSize;
	}
    }

    private static void decodeShortArray(GenericObject obj, int base,
					 short[] array) {
	int len = array.length;
	if (len == 0)
	    return;
	byte[] rep = obj.rep;
	int offset = base;
	array[0] = decodeShort(rep, offset);
	offset += shortSize;
	for (int i = 1; i < len; i++) {
	    array[i] = decodeShort(rep, offset);
	    offset += shortSize;
	}
    }

    private static void decodeIntArray(GenericObject obj, int base, int[] array) {
	int len = array.length;
	if (len == 0)
	    return;
	byte[] rep = obj.rep;
	int offset = base;
	array[0] = decodeInt(rep, offset);
	offset += intSize;
	for (int i = 1; i < len; i++) {
	    array[i] = decodeInt(rep, offset);
	    offset += intSize;
	}
    }

    private static void decodeLongArray(GenericObject obj, int base,
					long[] array) {
	int len = array.length;
	if (len == 0)
	    return;
	byte[] rep = obj.rep;
	int offset = base;
	array[0] = decodeLong(rep, offset);
	offset += longSize;
	for (int i = 1; i < len; i++) {
	    array[i] = decodeLong(rep, offset);
	    offset += longSize;
	}
    }

    private static void decodeFloatArray(GenericObject obj, int base,
					 float[] array) {
	int len = array.length;
	if (len == 0)
	    return;
	byte[] rep = obj.rep;
	int offset = base;
	array[0] = decodeFloat(rep, offset);
	offset += floatSize;
	for (int i = 1; i < len; i++) {
	    array[i] = decodeFloat(rep, offset);
	    offset += floatSize;
	}
    }

    private static void decodeDoubleArray(GenericObject obj, int base,
					  double[] array) {
	int len = array.length;
	if (len == 0)
	    return;
	byte[] rep = obj.rep;
	int offset = base;
	array[0] = decodeDouble(rep, offset);
	offset += doubleSize;
	for (int i = 1; i < len; i++) {
	    array[i] = decodeDouble(rep, offset);
	    offset += doubleSize;
	}
    }

    private static void decodeBooleanArray(GenericObject obj, int base,
					   boolean[] array) {
	int len = array.length;
	if (len == 0)
	    return;
	byte[] rep = obj.rep;
	int offset = base;
	array[0] = decodeBoolean(rep, offset);
	offset += booleanSize;
	for (int i = 1; i < len; i++)
	    array[i] = decodeBoolean(rep, offset++);
    }

    // Element 0 is decoded last, after all other elements.
    private void decodeObjectReferenceArray(GenericObject obj, int base,
					    Object[] array) {
	// The current ObjectManager is required even when the array is empty, because it is fetched
	// before the length check.
	ObjectManager om = ObjectManager.assureCurrent();
	int len = array.length;
	if (len == 0)
	    return;
	byte[] rep = obj.rep;
	// Element i sits at base + i × referenceSize; this loop begins at slot 1 because slot 0 is
	// read separately afterwards.
	int offset = base + referenceSize;
	for (int i = 1; i < len; i++) {
	    array[i] = om.getJavaReference(rep, offset);
	    offset += referenceSize;
	}
	array[0] = om.getJavaReference(rep, base);
    }

    /**
     * Mirror of decodeArrayContents: dispatches on the component type and writes into obj.rep from
     * byte offset base, which must already have room for every element.
     */
    void encodeArrayContents(GenericObject obj, int base, Object array) {
	Class componentType = array.getClass().getComponentType();
	if (componentType == Byte.TYPE)
	    encodeByteArray(obj, base, (byte[]) array);
	else if (componentType == Character.TYPE)
	    encodeCharArray(obj, base, (char[]) array);
	else if (componentType == Short.TYPE)
	    encodeShortArray(obj, base, (short[]) array);
	else if (componentType == Integer.TYPE)
	    encodeIntArray(obj, base, (int[]) array);
	else if (componentType == Long.TYPE)
	    encodeLongArray(obj, base, (long[]) array);
	else if (componentType == Float.TYPE)
	    encodeFloatArray(obj, base, (float[]) array);
	else if (componentType == Double.TYPE)
	    encodeDoubleArray(obj, base, (double[]) array);
	else if (componentType == Boolean.TYPE)
	    encodeBooleanArray(obj, base, (boolean[]) array);
	else
	    encodeObjectReferenceArray(obj, base, (Object[]) array);
    }

    /**
     * Same as above for contents that start at byte 0 of rep.
     */
    void encodeArrayContents(GenericObject obj, Object array) {
	encodeArrayContents(obj, 0, array);
    }

    private static void encodeByteArray(GenericObject obj, int base,
					byte[] array) {
	// A byte array needs no conversion, so its bytes are copied straight across; if rep is too
	// short, System.arraycopy throws IndexOutOfBoundsException and writes nothing.
	System.arraycopy(array, 0, obj.rep, base, array.length);
    }

    private static void encodeCharArray(GenericObject obj, int base,
					char[] array) {
	int len = array.length;
	byte[] rep = obj.rep;
	int offset = base;
	for (int i = 0; i < len; i++) {
	    encodeChar(rep, offset, array[i]);
	    offset += charSize;
	}
    }

    private static void encodeShortArray(GenericObject obj, int base,
					 short[] array) {
	int len = array.length;
	byte[] rep = obj.rep;
	int offset = base;
	for (int i = 0; i < len; i++) {
	    encodeShort(rep, offset, array[i]);
	    offset += shortSize;
	}
    }

    private static void encodeIntArray(GenericObject obj, int base, int[] array) {
	int len = array.length;
	byte[] rep = obj.rep;
	int offset = base;
	for (int i = 0; i < len; i++) {
	    encodeInt(rep, offset, array[i]);
	    offset += intSize;
	}
    }

    private static void encodeLongArray(GenericObject obj, int base,
					long[] array) {
	int len = array.length;
	byte[] rep = obj.rep;
	int offset = base;
	for (int i = 0; i < len; i++) {
	    encodeLong(rep, offset, array[i]);
	    offset += longSize;
	}
    }

    private static void encodeFloatArray(GenericObject obj, int base,
					 float[] array) {
	int len = array.length;
	byte[] rep = obj.rep;
	int offset = base;
	for (int i = 0; i < len; i++) {
	    encodeFloat(rep, offset, array[i]);
	    offset += floatSize;
	}
    }

    private static void encodeDoubleArray(GenericObject obj, int base,
					  double[] array) {
	int len = array.length;
	byte[] rep = obj.rep;
	int offset = base;
	for (int i = 0; i < len; i++) {
	    encodeDouble(rep, offset, array[i]);
	    offset += doubleSize;
	}

    }

    /**
     * One byte per element, 1 for true and 0 for false.
     */
    private static void encodeBooleanArray(GenericObject obj, int base,
					   boolean[] array) {
	int len = array.length;
	byte[] rep = obj.rep;
	int offset = base;
	for (int i = 0; i < len; i++)
	    encodeBoolean(rep, offset++, array[i]);
    }

    private void encodeObjectReferenceArray(GenericObject obj, int base,
					    Object[] array) {
	// The cluster of the object being written is found once and passed along with every element.
	ObjectManager om = ObjectManager.assureCurrent();
	Cluster c = ObjRefUtils.getCluster(obj.objRef);
	int len = array.length;
	byte[] rep = obj.rep;
	int offset = base;
	for (int i = 0; i < len; i++) {
	    // Unlike decoding, elements are written in index order from 0, each in its own
	    // referenceSize slot.
	    om.putJavaReference(rep, offset, array[i], c, true);
	    offset += referenceSize;
	}
    }

    /**
     * Returns true if the encoding at rep[offset] has the raw location
     * type code (16).
     */
    public boolean isRawLocation(byte[] rep, int offset) {
	return decodeObjRefTypeCode(rep, offset) == 16;
    }

    /**
     * Returns the number of UTF-8 bytes required to store the given string.
     */
    public static int UTF8Length(char str[], int strLen) {
	// Counts 1 byte for chars 0x01 to 0x7F, 3 for chars above 0x7FF and 2 for all others, so char
	// 0 takes two bytes; "aé€" needs 1 + 2 + 3 = 6.
	int utfLen = 0;

	for (int i = 0; i < strLen; i++) {
	    char ch = str[i];
	    if (ch >= 0x0001 && ch <= 0x007F)
		utfLen++;
	    else
		utfLen += (ch > 0x07FF ? 3 : 2);
	}

	return utfLen;
    }

    /**
     * Encodes the first strLen characters of the given char array, str, as
     * UTF-8 bytes beginning at rep[offset]. The number of UTF-8 bytes that are
     * required to encode the string may be computed using UTF8Length. Returns
     * offset + UTF8Length(str, strLen).
     */
    public static int encodeString(byte[] rep, int offset, char str[],
				   int strLen) {
	int p = offset;

	for (int i = 0; i < strLen; i++) {
	    char ch = str[i];
	    // Uses the same three size classes as UTF8Length, so the returned end offset always equals
	    // offset + UTF8Length. For example, 'é' (0xE9) becomes C3 A9 and char 0 becomes C0 80.
	    if (ch >= 0x0001 && ch <= 0x007F)
		rep[p++] = (byte) ch;
	    else if (ch > 0x07FF) {
		rep[p++] = (byte) (0xE0 | ((ch >> 12) & 0xF));
		rep[p++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
		rep[p++] = (byte) (0x80 | (((ch) >> 0) & 0x3F));
	    } else {
		rep[p++] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
		rep[p++] = (byte) (0x80 | (((ch) >> 0) & 0x3F));
	    }
	}

	return p;
    }

    /**
     * Returns a string constructed from UTF-8 bytes residing at rep[offset].
     * The parameter length specifies the number of UTF-8 bytes, and buf is an
     * array of chars to be used to construct the string. Note that buf must be
     * at least as long as length.
     */
    public static String decodeString(byte[] rep, int offset, int length,
				      char[] buf) {
	// The number of chars produced is at most length, since each char consumes at least one byte;
	// bufPos counts them and offsetEnd bounds the reads.
	int bufPos = 0;
	int offsetEnd = offset + length;
	for (int offsetPos = offset; offsetPos < offsetEnd;) {
	    byte b = rep[offsetPos++];
	    if ((b & 0x80) == 0)
		buf[bufPos++] = (char) (b & 0x007F);
	    else {
		// Dispatches on the high nibble of the lead byte: 8 to B are trailer bytes out of place, C
		// and D start two-byte forms, E starts a three-byte form, and F is rejected.
		switch ((b & 0xFF) >>> 4) {
		case (8):
		case (9):
		case (10):
		case (11):
		    throw new FatalInternalException(
						     "Invalid UTF8 encoding.  Out of sequence trailer byte encountered.");
		case (12):
		case (13): {
		    // The length is checked before the trailer byte is read, so a truncated string raises
		    // the specific error instead of reading past length.
		    if (offsetPos >= offsetEnd)
			throw new FatalInternalException(
							 "Invalid UTF8 encoding.  Encountered a truncated utf8 string.");
		    byte b2 = rep[offsetPos++];
		    if ((b2 & 0xC0) != 0x80)
			throw new FatalInternalException(
							 "Invalid UTF8 encoding.  Incorrect trailer byte encoding.");
		    // Overlong forms are not rejected, so C0 80 decodes to char 0, which is exactly how
		    // encodeString writes it.
		    buf[bufPos++] = (char) (((b & 0x1F) << 6) | (b2 & 0x3F));
		    break;
		}
		case (14): {
		    // Both trailer bytes must lie before offsetEnd. E2 82 AC then decodes to (2 << 12) |
		    // (2 << 6) | 0x2C = 0x20AC.
		    if (offsetPos + 1 >= offsetEnd)
			throw new FatalInternalException("Invalid UTF8 encoding");
		    byte b2 = rep[offsetPos++];
		    byte b3 = rep[offsetPos++];
		    if ((b2 & 0xC0) != 0x80 || (b3 & 0xC0) != 0x80)
			throw new FatalInternalException(
							 "Invalid UTF8 encoding.  Incorrect trailer byte encoding.");
		    buf[bufPos++] = (char) (((b & 0x0F) << 12)
					    | ((b2 & 0x3F) << 6) | (((b3) & 0x3F) << 0));
		    break;
		}

		default:
		    throw new FatalInternalException(
						     "Invalid UTF8 encoding. A byte encoding exceeding three bytes was detected.");
		}
	    }
	}
	// Only the first bufPos chars of buf are used, so stale contents after them are ignored.
	return new String(buf, 0, bufPos);
    }

    /**
     * Returns a char that is constructed from the next UTF-8 bytes available
     * from the given iterator.
     */
    public static char decodeUTF8Bytes(ByteIterator iter) {
	// Applies the same rules as decodeString but takes one to three bytes from the iterator per
	// call and returns a single char. An exception from this first next() call is not caught and
	// passes through unchanged.
	byte b = iter.next();
	if ((b & 0x80) == 0)
	    return (char) (b & 0x007F);

	switch ((b & 0xFF) >>> 4) {
	case (8):
	case (9):
	case (10):
	case (11):
	    throw new FatalInternalException(
					     "Invalid UTF8 encoding.  Out of sequence trailer byte encountered.");
	case (12):
	case (13):
	    try {
		byte b2 = iter.next();
		if ((b2 & 0xC0) != 0x80)
		    throw new FatalInternalException(
						     "Invalid UTF8 encoding.  Incorrect trailer byte encoding.");
		return (char) (((b & 0x1F) << 6) | (b2 & 0x3F));
	    } catch (NoSuchElementException e) {
		throw new FatalInternalException(
						 "Invalid UTF8 encoding.  Encountered a truncated utf8 string.");
	    }
	case (14):
	    try {
		byte b2 = iter.next();
		byte b3 = iter.next();
		if ((b2 & 0xC0) != 0x80 || (b3 & 0xC0) != 0x80)
		    throw new FatalInternalException(
						     "Invalid UTF8 encoding.  Incorrect trailer byte encoding.");
		return (char) (((b & 0x0F) << 12) | ((b2 & 0x3F) << 6) | ((b3 & 0x3F) << 0));
	    } catch (NoSuchElementException e) {
		throw new FatalInternalException("Invalid UTF8 encoding");
	    }
	default:
	    throw new FatalInternalException(
					     "Invalid UTF8 encoding. A byte encoding exceeding three bytes was detected.");
	}
    }

    /**
     * Only one-dimensional arrays of a primitive type store their elements inline. Object arrays
     * and arrays of two or more dimensions hold a reference per element, so int[][] yields
     * referenceSize.
     */
    public int arrayElementSize(int arrayTypeCode) {
	int componentTC = Utilities.arrayElementTypeCode(arrayTypeCode);
	if (Utilities.isPrimitiveTypeCode(componentTC)
	    && Utilities.arrayDimensions(arrayTypeCode) == 1) {
	    return Utilities.primitiveLinearRepSize(componentTC);
	}
	return referenceSize;
    }
}
