/*
 * Describes ArrayList to com.zenvenix.ClassInfo. Both create and getFields return null, so this
 * descriptor supplies neither instances nor a field list, only the Class object.
 */
package com.zenvenix.odmg.pro;

public class ArrayListClassInfo extends com.zenvenix.ClassInfo {
	public com.zenvenix.IPersistent create() { return null; }
	/**
	 * Loaded once through Class.forName and cached in the static field after that; a missing class
	 * is rethrown as NoClassDefFoundError.
	 */
	public Class getClassDescriptor() throws ClassNotFoundException { return (class$com$odi$odmg$pro$ArrayList == null) ? (class$com$odi$odmg$pro$ArrayList = class$("com.zenvenix.odmg.pro.ArrayList")) : class$com$odi$odmg$pro$ArrayList; }
	public com.zenvenix.Field[] getFields() { return null; }
	static Class class$com$odi$odmg$pro$ArrayList;

	static Class class$(String class$name) {
		try {
			return Class.forName(class$name);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
	
}
