/*
 * Defines classes from raw class-file bytes and caches them by name in a static table that every
 * instance of this loader shares. loadClass checks that cache, then builds array classes over
 * cached base classes, then falls back to already-loaded and system classes.
 */
package com.zenvenix.imp;

import java.lang.reflect.Array;
import java.util.Hashtable;

public final class ByteArrayClassLoader extends ClassLoader {

    private static Hashtable classnameToClass = new Hashtable();

    public Class addClass(String className, byte[] bytes) {
	// A repeated name returns the cached class without reading the new bytes.
	Class c = (Class)classnameToClass.get(className);

	if (c == null) {
	    c = this.defineClass(className, bytes, 0, bytes.length);
	    this.resolveClass(c);
	    classnameToClass.put(className, c);
	}

	return c;
    }

    protected Class loadClass(String className, boolean resolve) throws ClassNotFoundException {

	Class c = (Class)classnameToClass.get(className);

	if (c == null)
	    c = loadArrayClass(className);

	// Check if it is already loaded
	if (c == null)
	    c = findLoadedClass(className);

	if (c == null)
	    c = findSystemClass(className);

	if (c == null) 
	    throw new ClassNotFoundException(className);
	
	if (resolve)
	    resolveClass(c);
	return c;
    }

    private Class loadArrayClass(String className) {
	// classname has format [[[Ljava.lang.String;
	// calculate base type
	if (!className.startsWith("["))
	    return null;

	// determine dimenion of array
	int dimension = className.indexOf("L");

	// For "[[Ljava.lang.String;" the index of 'L' is 2, which equals the dimension count, and the
	// substring drops that 'L' and the trailing ';' to give "java.lang.String".
	String baseClassName = className.substring(dimension + 1, className.length() - 1);

	Class baseClass = (Class)classnameToClass.get(baseClassName);

	if (baseClass == null)
	    return null;

	// Create an instance of the array 
	Class arrayClazz;
	// Every dimension gets length 1 only so that Array.newInstance yields an object whose class is
	// the wanted array type; that class is then cached under the full array name.
	int[] num = new int[dimension];
	for (int k = 0; k < dimension; k++)
	    num[k] = 1;
	    Object array = Array.newInstance(baseClass, num);
	    arrayClazz = array.getClass();
	    classnameToClass.put(className, arrayClazz);
	    return arrayClazz;
    }

}
