/*
 * Describes BagOfObject to com.zenvenix.ClassInfo. It creates empty instances through the
 * no-argument constructor and reports no fields of its own; the Class object is looked up by name
 * once and then cached.
 */
package com.zenvenix.odmg.pro;

public class BagOfObjectClassInfo extends com.zenvenix.ClassInfo {
	public com.zenvenix.IPersistent create() { return new BagOfObject(); }
	public Class getClassDescriptor() throws ClassNotFoundException { return (class$com$odi$odmg$pro$BagOfObject == null) ? (class$com$odi$odmg$pro$BagOfObject = class$("com.zenvenix.odmg.pro.BagOfObject")) : class$com$odi$odmg$pro$BagOfObject; }
	public com.zenvenix.Field[] getFields() { return null; }
	static Class class$com$odi$odmg$pro$BagOfObject;

	static Class class$(String class$name) {
		try {
			return Class.forName(class$name);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
	
}
