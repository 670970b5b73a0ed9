/*
 * Static helpers that read the database, segment and cluster of an ObjectReference through its
 * placement, read and set single bits of its flag field, and format type and identifier strings. A
 * reference is in exported form when its placement is a Segment; otherwise getCluster needs a
 * Cluster placement. The export setters refuse to set their bits on exported-form references. The
 * flag bits used are 1, 2, 4, 8, 0x10, 0x20, 0x40 and 0x80, all within the 8-bit flag field of the
 * references NonWeakReferenceFactory builds.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;
import com.zenvenix.Session;

public class ObjRefUtils implements ObjectReference.Constants {

	public static boolean isNull(ObjectReference p){
		// A type code of 0 marks a null reference; StringReference always reports a nonzero fixed
		// code.
		return p.getAFTypeCode() == 0;
	}

	public static Database getDatabase(ObjectReference p){
		return getSegment(p).getDatabaseInternal();
	}

	public static int getDatabaseId(ObjectReference p){
		return getDatabase(p).getDatabaseId();
	}

	public static Segment getSegment(ObjectReference p){
		return (Segment)p.getPlacement().getSegment();
	}

	public static int getSegmentId(ObjectReference p){
		return p.getPlacement().getSegment().getSegmentId();
	}

	public static Cluster getCluster(ObjectReference p){
		Cluster cluster = null;
		Placement placement = p.getPlacement();
		try{
			// A non-Cluster placement means exported form, which has no cluster.
			cluster = (Cluster)placement;
		} catch (ClassCastException cce){
			// Placement object not a Cluster - cannot return cluster
			throw new FatalInternalException("Attempt to get the cluster " +
					"of an exported object reference.");
		}

		return cluster;
	}

	public static int getClusterId(ObjectReference p){
		// Exported-form references return -4 instead of reaching the exception in getCluster.
		return isExportedForm(p) ? -4 : getCluster(p).getClusterId();
	}
	
	public static int getExportId(ObjectReference p){
		if (isExportedForm(p)) {
			// In exported form the location serves as the export id.
			return p.getLocation();
		} else {
			throw new FatalInternalException("getExportId() on an unexported ObjectReference");
		}
	}

	public static boolean isArray(ObjectReference p){
		// Relies on CompactReference returning -1 for non-arrays; string references return their
		// length and so count as arrays.
		return p.getArrayElementCount() != -1;
	}

	public static void makeReadable(ObjectReference p){
		// Clears bits 1 and 0x80 and sets 2, so flags 0x83 become 0x02.
		p.setFlags((short)((p.getFlags() & ~0x81)|2));
	}

	public static void makeCached(ObjectReference p){
		// Sets 1, 2 and 0x80, so hasRB, hasWB and isCached all become true.
		p.setFlags((short)((p.getFlags())|1|2|
					0x80));
	}

	public static void makeWritable(ObjectReference p){
		// Clears 1, 2 and 0x80, so flags 0x83 become 0x00.
		p.setFlags((short)((p.getFlags() & ~0x81) & ~2));
	}

	public static void makeHollow(ObjectReference p){
		// Clears 0x80 and sets 1 and 2.
		p.setFlags((short)((p.getFlags() & ~0x80)|2|1));
	}

	public static void setStale(ObjectReference p){
		// Sets the stale bit and clears the cached bit.
		p.setFlags((short)((p.getFlags() & ~0x80)|4));
	}

	public static void setDestroyed(ObjectReference p, boolean isDestroyed){
		short flags = p.getFlags();
		// Marking destroyed also clears the stale bit, and unmarking clears only bit 8.
		p.setFlags(isDestroyed ? (short)((flags | 8)&~4):
					(short)(flags & ~8));
	}
	
	public static void setNewlyPersistent(ObjectReference p, boolean newlyPersistent) {
		short flags = p.getFlags();
		p.setFlags(newlyPersistent ? (short)(flags | 0x10):
					(short)(flags & ~0x10));
	}

	public static void setNewlyExported(ObjectReference p, boolean newlyExported) {
		short flags = p.getFlags();
		// Setting is refused for exported-form references, and clearing is always allowed.
		if (newlyExported) {
			if (isExportedForm(p)) {
				throw new FatalInternalException("newlyExported bit should only be " +
					"set for the local reference form of an ObjectReference");
			} else {
				p.setFlags((short) (flags | 0x20));
			}
		} else {
			p.setFlags((short)(flags & ~0x20));
		}
	}

	public static void setHasExportedForm(ObjectReference p, boolean hasExportedForm) {
		short flags = p.getFlags();
		if (hasExportedForm) {
			if (isExportedForm(p)) {
				throw new FatalInternalException("HAS_EXPORTED_FORM_BIT bit " +
					"should only be set for the local reference form of an ObjectReference");
			} else {
				p.setFlags((short) (flags | 0x40));
			}
		} else {
			p.setFlags((short)(flags & ~0x40));
		}
	}

	public static boolean hasRB(ObjectReference p){
		return (p.getFlags() & 1) != 0;
	}

	public static boolean hasWB(ObjectReference p){
		return (p.getFlags() & 2) != 0;
	}

    public static boolean isCached(ObjectReference p){
		return (p.getFlags() & 0x80) != 0;
	}

	public static boolean isNewlyPersistent(ObjectReference p) {
		return (p.getFlags() & 0x10) != 0;
	}

	public static boolean isStale(ObjectReference p) {
		return (p.getFlags() & 4) != 0;
	}

	public static boolean isDestroyed(ObjectReference p){
		return (p.getFlags() & 8) != 0;
	}

	public static boolean isNewlyExported(ObjectReference p) {
		return (p.getFlags() & 0x20) != 0;
				
	}

	public static boolean isInvalid(ObjectReference p){
		// True when either the destroyed (8) or stale (4) bit is set.
		return (p.getFlags() & (8 | 4)) != 0;
	}

	public static boolean hasExportedForm(ObjectReference p) {
		return (p.getFlags() & 0x40) != 0;
	}

	public static int getStorageOffset(ObjectReference p){
		return ObjectManager.assureCurrent().sv.serverGetStorageOffset(p);
  }

	public static boolean isExportedObject(ObjectReference p) {
	    return isExportedForm(p) || hasExportedForm(p);
	}
	
	public static boolean isExportedForm(ObjectReference p) {
		return p.getPlacement() instanceof Segment;
	}

	public static boolean isTransient(ObjectReference p){
		return getSegment(p).isTransient();
	}

	public static String typeString(ObjectReference ref) {
		String result = null;
		// The current session must be an ObjectManager, whose schema manager supplies type names.
		SchemaManager sm = ((ObjectManager) Session.getCurrent()).schemaManager;
		int afTypeCode = ref.getAFTypeCode();
		int arrayDimensions = ref.getArrayDimensions();

		if (arrayDimensions == 0) { //non-array type code
			result = (ObjRefUtils.isNull(ref))?
				"": sm.getTypeName(afTypeCode);
		} else if (arrayDimensions == 1 &&
				Utilities.isStringTypeCode(afTypeCode)) { //String type code
			result = "String";
		} else { // we have an array of primitive types or objects
			String dim = "[" + ref.getArrayElementCount() + "]";
			if (arrayDimensions == 1) { //1D array
				// One dimension and 5 elements give the element type name followed by "[5]".
				result = sm.getTypeName(Utilities.arrayElementTypeCode(afTypeCode)) + dim;
			} else {
				int arrayElementTypeCode = Utilities.arrayElementTypeCode(afTypeCode);
				if (arrayElementTypeCode == Utilities.arrayElementTypeCode(Utilities.getStringTypeCode())) {
					// String elements start the loop at 2, adding dimensions minus 2 brackets, so
					// 3 dimensions and 4 elements give "String[4][]".
					for (int i=2; i < arrayDimensions; i++) {
						dim = dim + "[]";
					}
					result = "String" + dim;
				} else { // primitive or object multi dim array
					// Other element types add dimensions minus 1 brackets, so 3 dimensions and 4
					// elements give the element name followed by "[4][][]".
					for (int i=1; i < arrayDimensions; i++) {
						dim = dim + "[]";
					}
					result = sm.getTypeName(arrayElementTypeCode) + dim;
				}
			}
		}
		return result;
	}

	static String nullOIDString = "<null>";

	public static String OIDString(ObjectReference p){
		if (isNull(p)) {
			return nullOIDString;
		} else if (isExportedForm(p)) {
			// Exported form omits the cluster, so database 1, segment 2 and location 40 give
			// "<1|2|40>".
			return "<"+getDatabaseId(p)+"|"+getSegmentId(p) + "|"+p.getLocation()+">";
		} else {
			// Local form adds the cluster id, for example "<1|2|3|40>".
			return "<"+getDatabaseId(p)+"|"+getSegmentId(p) +
				"|"+getClusterId(p)+"|"+p.getLocation()+">";
		}
	}

	public static String typedOIDString(ObjectReference ref) {
		// Null references print only the null marker and skip the type lookup.
		return isNull(ref) ?
            nullOIDString : ("( " + typeString(ref) + " )" + OIDString(ref));
	}
} /* end class */
