/*
 * Describes the stored fields of CollectionImpl to com.zenvenix.ClassInfo and creates bare
 * instances; the Class object is looked up by name once and cached.
 */
package com.zenvenix.odmg.pro;

public class CollectionImplClassInfo extends com.zenvenix.ClassInfo {
	/**
	 * Positions 1 to 3 match the indices that initializeContents and flushContents in
	 * CollectionImpl use, so reordering these entries breaks loading and saving.
	 */
	private static com.zenvenix.Field[] fields = {
		/*  1 */ com.zenvenix.Field.createInt("theHashCode"),
		/*  2 */ com.zenvenix.Field.createClass("vect", "com.zenvenix.util.OSVector"),
		/*  3 */ com.zenvenix.Field.createBoolean("allowDuplicates")
	};
	public com.zenvenix.IPersistent create() { return new CollectionImpl(); }
	public Class getClassDescriptor() throws ClassNotFoundException { return (class$com$odi$odmg$pro$CollectionImpl == null) ? (class$com$odi$odmg$pro$CollectionImpl = class$("com.zenvenix.odmg.pro.CollectionImpl")) : class$com$odi$odmg$pro$CollectionImpl; }
	public com.zenvenix.Field[] getFields() { return fields; }
	static Class class$com$odi$odmg$pro$CollectionImpl;

	static Class class$(String class$name) {
		try {
			return Class.forName(class$name);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
	
}
