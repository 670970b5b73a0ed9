package com.zenvenix.util;

import java.util.Map;

/**
 * The OSHashMapEntry class is a simple class used for the
 * OSHashMap entrySet.
 * @see OSHashtable
 * @see OSHashMap
 */
class OSHashMapEntry implements Map.Entry {
	Object theKey;
	Object theValue;

	OSHashMapEntry(Object theKey, Object theValue) {
		super();
		this.theKey   = theKey;
		this.theValue = theValue;
	}

	public Object getKey() {
		return theKey;
	}

	public Object getValue() {
		return theValue;
	}

	/**
	 * This method is not allowed on the map.
	 */
	public Object setValue(Object value) {
		// Entries are snapshots; changes have to go through the map.
		throw new UnsupportedOperationException("Map.Entry.setValue");
	}

	public boolean equals(Object theOther) {
		if (theOther instanceof Map.Entry) {
			Map.Entry otherEntry = (Map.Entry)theOther;
			return
				(theKey == null ?
				 otherEntry.getKey() == null :
				 theKey.equals(otherEntry.getKey()))  &&
				(theValue == null ?
				 otherEntry.getValue() == null :
				 theValue.equals(otherEntry.getValue()));
		} else {
			return false;
		}
	}

	public int hashCode() {
		// Same formula as Map.Entry so that entries compare equal to those of other maps; null
		// counts as 0.
		return   (theKey == null ? 0 : theKey.hashCode()) ^
			(theValue == null ? 0 : theValue.hashCode());
	}
}
