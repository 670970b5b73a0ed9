/*
 * Describes VArrayOfObject to com.zenvenix.ClassInfo. It creates empty instances through the
 * no-argument constructor and reports no fields of its own; the Class object is resolved by name
 * once and kept in a static field.
 */
package com.zenvenix.odmg.pro;

public class VArrayOfObjectClassInfo extends com.zenvenix.ClassInfo {
	public com.zenvenix.IPersistent create() { return new VArrayOfObject(); }
	public Class getClassDescriptor() { return (class$com$odi$odmg$pro$VArrayOfObject == null) ? (class$com$odi$odmg$pro$VArrayOfObject = class$("com.zenvenix.odmg.pro.VArrayOfObject")) : class$com$odi$odmg$pro$VArrayOfObject; }
	public com.zenvenix.Field[] getFields() { return null; }
	static Class class$com$odi$odmg$pro$VArrayOfObject;

	static Class class$(String class$name) {
		try {
			return Class.forName(class$name);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
	
}
