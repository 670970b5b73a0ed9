/*
 * Describes ListOfObject to com.zenvenix.ClassInfo. It creates empty instances through the
 * no-argument constructor and reports no fields of its own; the Class object is resolved by name
 * on first use and then cached.
 */
package com.zenvenix.odmg.pro;

public class ListOfObjectClassInfo extends com.zenvenix.ClassInfo {
	public com.zenvenix.IPersistent create() { return new ListOfObject(); }
	public Class getClassDescriptor() throws ClassNotFoundException { return (class$com$odi$odmg$pro$ListOfObject == null) ? (class$com$odi$odmg$pro$ListOfObject = class$("com.zenvenix.odmg.pro.ListOfObject")) : class$com$odi$odmg$pro$ListOfObject; }
	public com.zenvenix.Field[] getFields() { return null; }
	static Class class$com$odi$odmg$pro$ListOfObject;

	static Class class$(String class$name) {
		try {
			return Class.forName(class$name);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
	
}
