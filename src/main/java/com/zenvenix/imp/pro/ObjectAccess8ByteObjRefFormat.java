package com.zenvenix.imp.pro;

import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

/**
 * The PSE encoding of an object reference in 8 bytes. Bytes 0-3 hold a big-endian type word
 * and bytes 4-7 the rest:
 * <ul>
 * <li>type word 0: null (encodeNull writes 8 zero bytes);
 * <li>type word 0x00tttttt: the AF type code t (below 2^24) of an object, then its oid;
 * <li>type word 0x01tttttt: an immediate wrapper of primitive type code t, then its value
 *     as an int (byte, char, short, int, float bits, boolean 0/1);
 * <li>byte 0 = 0x80|n: an immediate String of n (0-7) UTF-8 bytes in bytes 1-7.
 * </ul>
 * Long and Double values do not fit and are stored as objects. The database is the one open
 * database, the segment and cluster are always 0, and the array element count comes from the
 * object table.
 */
public final class ObjectAccess8ByteObjRefFormat extends ObjectAccess {

    /**
     * Byte 0 of a wrapper's type word is 0x01; the primitive type code, below 2^24, goes in bytes
     * 1-3.
     */
    private static final int IMMEDIATE_WRAPPER = 0x01000000;
    /**
     * The high bit of byte 0 marks an immediate string, and the low 7 bits hold its UTF-8 byte
     * count.
     */
    private static final int IMMEDIATE_STRING = 0x80;
    /**
     * Only bytes 1-7 are free for the string's bytes.
     */
    private static final int MAX_IMMEDIATE_STRING = 7;

    /** Byte size of a field, indexed by its schema type character; 0 for unknown characters. */
    final byte[] typeSizes = new byte[128];

    private final Server server;
    private ObjectTable objectTable;

    ObjectAccess8ByteObjRefFormat(Server server) {
	super(server, true);
	this.server = server;
	// Must be set before the loop below copies it into typeSizes.
	referenceSize = 8;
	typeSizes['b'] = byteSize;
	typeSizes['k'] = booleanSize;
	typeSizes['l'] = charSize;
	typeSizes['d'] = shortSize;
	typeSizes['f'] = intSize;
	typeSizes['m'] = floatSize;
	typeSizes['h'] = longSize;
	typeSizes['n'] = doubleSize;
	typeSizes['L'] = lazyReferenceSize;
	typeSizes['K'] = lazyReferenceSize;
	// Each of these type characters is a reference field taking referenceSize, which is 8 bytes.
	String refs = "TSOPW[Q";
	for (int i = 0; i < refs.length(); i++)
	    typeSizes[refs.charAt(i)] = referenceSize;
    }

    void setObjectTable(ObjectTable objectTable) {
	this.objectTable = objectTable;
    }

    public int decodeObjRefLocation(byte[] rep, int offset) {
	// Bytes 4-7 hold the oid.
	return decodeInt(rep, offset + 4);
    }

    public int decodeObjRefDatabaseId(byte[] rep, int offset) {
	// The database id is not stored in the reference; it is taken from the open database, so
	// decoding fails when none is open.
	if (server.currentDatabase == null)
	    throw new DatabaseNotOpenException("Attempt to use an object reference when the database is not open.");
	return server.currentDatabase.getDatabaseId();
    }

    public int decodeObjRefSegmentId(byte[] rep, int offset) {
	return Segment.THE_SEGMENT_ID;
    }

    public int decodeObjRefClusterId(byte[] rep, int offset) {
	return Cluster.THE_CLUSTER_ID;
    }

    public boolean isNull(byte[] rep, int offset) {
	// Only the type word is tested. encodeNull zeroes all 8 bytes.
	return decodeInt(rep, offset) == 0;
    }

    public boolean isImmediateObject(byte[] rep, int offset) {
	// An object reference has a type code below 2^24, so its byte 0 is 0. Wrappers have 0x01 and
	// strings 0x80|n. Null also has byte 0 zero, so it is not immediate.
	return rep[offset] != 0;
    }

    public boolean isImmediateString(byte[] rep, int offset) {
	return (rep[offset] & IMMEDIATE_STRING) != 0;
    }

    /** For an immediate wrapper this is the primitive type code, as decodeWrapperObject expects. */
    public int decodeObjRefTypeCode(byte[] rep, int offset) {
	// Masking drops the wrapper marker in byte 0. For an immediate string the result is its first
	// three bytes, not a type code.
	return decodeInt(rep, offset) & 0xffffff;
    }

    /** -1 for a non-array; otherwise computed from the object's stored size. */
    public int decodeObjRefArrayElementCount(byte[] rep, int offset) {
	int type = decodeObjRefTypeCode(rep, offset);
	if (!Utilities.isArrayTypeCode(type))
	    return -1;
	return objectTable.getArrayElementCount(decodeObjRefLocation(rep, offset), type);
    }

    public byte decodeImmByteRef(byte[] rep, int offset) {
	// The int cast undoes the sign extension done when encoding: byte -1 is stored as 0xFFFFFFFF
	// and reads back as -1.
	return (byte) decodeInt(rep, offset + 4);
    }

    public char decodeImmCharRef(byte[] rep, int offset) {
	return (char) decodeInt(rep, offset + 4);
    }

    public short decodeImmShortRef(byte[] rep, int offset) {
	return (short) decodeInt(rep, offset + 4);
    }

    public int decodeImmIntegerRef(byte[] rep, int offset) {
	return decodeInt(rep, offset + 4);
    }

    public long decodeImmLongRef(byte[] rep, int offset) {
	throw noImmediate("long");
    }

    public float decodeImmFloatRef(byte[] rep, int offset) {
	// This reads back the Float.floatToIntBits pattern that encodeImmFloatRef stores.
	return decodeFloat(rep, offset + 4);
    }

    public double decodeImmDoubleRef(byte[] rep, int offset) {
	throw noImmediate("double");
    }

    public boolean decodeImmBooleanRef(byte[] rep, int offset) {
	// Any nonzero value reads as true, though only 1 is written.
	return decodeInt(rep, offset + 4) != 0;
    }

    public String decodeImmStringRef(byte[] rep, int offset) {
	// n counts UTF-8 bytes, never fewer than the characters they decode to, so char[n] is large
	// enough.
	int n = rep[offset] & 0x7f;
	return decodeString(rep, offset + 1, n, new char[n]);
    }

    /** Everything but long (8) and double (14) fits in the 4 value bytes. */
    protected boolean isImmRefEncodable(int typeCode) {
	return typeCode != FTC_os8s && typeCode != FTC_IEEEdp;
    }

    protected boolean isImmRefEncodable(String str) {
	// The character count is checked first, so a long string is rejected before UTF8Length scans
	// it. Four two-byte characters pass that check but need 8 bytes, so they fail the second.
	int len = str.length();
	return len <= MAX_IMMEDIATE_STRING
	    && UTF8Length(str.toCharArray(), len) <= MAX_IMMEDIATE_STRING;
    }

    public void encodeImmByteRef(byte[] rep, int offset, byte datum) {
	encodeImm(rep, offset, FTC_os1s, datum);
    }

    public void encodeImmCharRef(byte[] rep, int offset, char datum) {
	encodeImm(rep, offset, FTC_osunicode, datum);
    }

    public void encodeImmShortRef(byte[] rep, int offset, short datum) {
	encodeImm(rep, offset, FTC_os2s, datum);
    }

    public void encodeImmIntegerRef(byte[] rep, int offset, int datum) {
	encodeImm(rep, offset, FTC_os4s, datum);
    }

    public void encodeImmLongRef(byte[] rep, int offset, long datum) {
	throw noImmediate("long");
    }

    public void encodeImmFloatRef(byte[] rep, int offset, float datum) {
	// floatToIntBits maps every NaN to one bit pattern, so NaN payloads are not kept.
	encodeImm(rep, offset, FTC_IEEEsp, Float.floatToIntBits(datum));
    }

    public void encodeImmDoubleRef(byte[] rep, int offset, double datum) {
	throw noImmediate("double");
    }

    public void encodeImmBooleanRef(byte[] rep, int offset, boolean datum) {
	encodeImm(rep, offset, FTC_osbool, datum ? 1 : 0);
    }

    /** The string must pass isImmRefEncodable(String). Unused bytes are zeroed. */
    public void encodeImmStringRef(byte[] rep, int offset, String datum) {
	// The byte count is known only after encoding: "abc" at offset 0 ends at 4, so byte 0 becomes
	// 0x83.
	int end = encodeString(rep, offset + 1, datum.toCharArray(), datum.length());
	rep[offset] = (byte) (IMMEDIATE_STRING | (end - offset - 1));
	// With the tail zeroed, the 8 bytes depend only on the string.
	while (end < offset + 8)
	    rep[end++] = 0;
    }

    public void encodeObjRef(byte[] rep, int offset, ObjectReference datum) {
	// The type code must stay below 2^24, or byte 0 would be nonzero and the reference would read
	// as immediate.
	encodeInt(rep, offset, datum.getAFTypeCode());
	encodeInt(rep, offset + 4, datum.getLocation());
    }

    public void encodeNull(byte[] rep, int offset) {
	encodeIntZero(rep, offset);
	encodeIntZero(rep, offset + 4);
    }

    private static void encodeImm(byte[] rep, int offset, int typeCode, int value) {
	encodeInt(rep, offset, IMMEDIATE_WRAPPER | typeCode);
	encodeInt(rep, offset + 4, value);
    }

    private static FatalInternalException noImmediate(String type) {
	return new FatalInternalException("A " + type + " cannot be an immediate 8-byte reference.");
    }
}
