/*
 * Holds a mutable object reference made of a placement, location, type code, array element count
 * and flags, all of which callers can overwrite through public fields and setters. Equality
 * compares the placement by identity together with location and type code, while hashCode uses
 * only location and type code. setAttributes and setFullLocation resolve placements through om,
 * which the no-argument and copy constructors leave null. The transaction-index and element save
 * and restore methods are not supported and throw FatalInternalException.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

/**
 * A mutable implementation of ObjectReference.
 */
public final class MutatingObjRef implements ObjectReference, ObjectReference.Constants {
	/**
	 * Set only by the placement and ObjectManager constructors; set(r) does not copy it.
	 */
	private ObjectManager om;

	MutatingObjRef() {
	}

	MutatingObjRef(Placement place, int location, int afTypeCode) {
		this.place = place;
		this.location = location;
		this.AFTypeCode = afTypeCode;
		// The placement's session is cast to ObjectManager, so a placement from any other kind of
		// session makes this constructor throw ClassCastException.
		this.om = (ObjectManager) place.getSession();
	}

	MutatingObjRef(ObjectManager om, Placement place, int location,
			int afTypeCode) {
		this.place = place;
		this.location = location;
		this.AFTypeCode = afTypeCode;
		this.om = om;
	}

	MutatingObjRef(Placement place, int location, int afTypeCode,
			int arrayElementCount) {
		this.place = place;
		this.location = location;
		this.AFTypeCode = afTypeCode;
		this.arrayElementCount = arrayElementCount;
		this.om = (ObjectManager) place.getSession();
	}

	MutatingObjRef(ObjectReference r) {
		set(r);
	}

	public int hashCode() {
		// Stays consistent with equals, since equal references share location and type code; the
		// placement is left out of the hash.
		return this.location ^ this.AFTypeCode;
	}

	public boolean equals(Object obj) {
		ObjectReference r;

		if (obj == null) {
			return false;
		}

		try {
			r = (ObjectReference) obj;
		} catch (ClassCastException e) {
			return false;
		}

		// Delegates to the other reference's three-argument equals, so the result follows that
		// implementation's comparison.
		return r.equals(this.place, this.location, this.AFTypeCode);
	}

	public boolean equals(Placement place, int location, int afTypeCode) {
		return (this.place == place && this.location == location && this.AFTypeCode == afTypeCode);
	}

	/**
	 * Get the afTypeCode for this
	 */
	public final int getAFTypeCode() {
		return AFTypeCode;
	}

	/**
	 * Get the location for this
	 */
	public final int getLocation() {
		return location;
	}

	/**
	 * Get the placement for this.
	 */
	public final Placement getPlacement() {
		return place;
	}

	/**
	 * Get the array dimensions for this.
	 */
	public final int getArrayDimensions() {
		return Utilities.arrayDimensions(AFTypeCode);
	}

	public final int getArrayElementCount() {
		return arrayElementCount;
	}

	public final short getFlags() {
		return flags;
	}

	public short getTxnIndex() {
		throw new FatalInternalException(
				"getTxnIndex called for MutatingObjectReference");
	}

	public void setTxnIndex(short v) {
		throw new FatalInternalException(
				"setTxnIndex called for MutatingObjectReference");
	}

	public void saveElement0(Object eltHint) {
		throw new FatalInternalException(
				"saveElement0 called for MutatingObjectReference");
	}

	public void restoreElement0(Object eltHint) {
		throw new FatalInternalException(
				"restoreElement0 called for MutatingObjectReference");
	}

	public final void setFlags(short flags) {
		this.flags = flags;
	}

	/**
	 * Setter for placement, location.
	 */
	public final void setObjectId(Placement place, int location) {
		this.place = place;
		this.location = location;
	}

	/**
	 * Copies every field except om, so a reference built with the copy constructor still has no
	 * ObjectManager.
	 */
	public final void set(ObjectReference r) {
		this.place = r.getPlacement();
		this.location = r.getLocation();
		this.AFTypeCode = r.getAFTypeCode();
		this.arrayElementCount = r.getArrayElementCount();
		this.flags = r.getFlags();
	}

	public final void setAttributes(byte[] contents, int offset) {
		ObjectAccess oa = this.om.objectAccess;

		// Database, segment and cluster ids are decoded from the same offset and resolved to a
		// placement through om.
		this
				.setObjectId(this.om.getPlacement(oa.decodeObjRefDatabaseId(
						contents, offset), oa.decodeObjRefSegmentId(contents,
						offset), oa.decodeObjRefClusterId(contents, offset)),
						oa.decodeObjRefLocation(contents, offset));

		this.AFTypeCode = oa.decodeObjRefTypeCode(contents, offset);
		// The element count is decoded only when the type code has array dimensions; otherwise it
		// becomes -1, the same as the default.
		this.arrayElementCount = (Utilities.arrayDimensions(AFTypeCode) > 0) ? oa
				.decodeObjRefArrayElementCount(contents, offset)
				: -1;
	}

	public final void setAttributes(int databaseId, int segmentId,
			int clusterId, int location, int afTypeCode, int arrayElementCount) {
		// Type code 0 marks a null reference: placement, location and type are cleared, the count
		// is reset to -1, and the id arguments are ignored.
		if (afTypeCode == 0) {
			place = null;
			this.location = 0;
			this.AFTypeCode = 0;
			this.arrayElementCount = -1;
		} else {
			place = om.getPlacement(databaseId, segmentId, clusterId);
			this.location = location;
			this.AFTypeCode = afTypeCode;
			this.arrayElementCount = arrayElementCount;
		}
	}

	public void setPlacement(Placement place) {
		this.place = place;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public void setAFTypeCode(int afTypeCode) {
		this.AFTypeCode = afTypeCode;
	}

	/**
	 * Unlike setAttributes, this keeps the existing type code and element count and changes only
	 * the placement and location.
	 */
	public void setFullLocation(int databaseId, int segmentId, int clusterId,
			int location) {
		com.zenvenix.Database database = om.getDatabase(databaseId);
		com.zenvenix.Segment seg = database.getSegment(segmentId);

		// segment id -3 or cluster id -4 places the reference in the segment itself
		if (segmentId == -3
				|| clusterId == -4) {
			place = seg;
		} else {
			// Any other pair of ids resolves to a cluster inside the segment.
			place = ((Segment) seg).getClusterInternal(clusterId);
		}
		this.location = location;
	}

	public Placement place;
	public int location;
	/**
	 * A reference built without a type code argument starts at 17 with an element count of -1.
	 */
	public int AFTypeCode = 17;
	public int arrayElementCount = -1;
	short flags;

}
