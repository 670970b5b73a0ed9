/*
 * Maps each Java primitive class, its wrapper class and the String class to numeric type codes
 * through one static table. Every lookup scans from index 1, because slot 0 is null, and returns
 * the first matching entry. findTypeCode returns 0 when no class matches. Wrapper classes are
 * loaded by name while the table is built, and a failed load is raised as a
 * FatalInternalException.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

/**
 * Java primitive and primitive wrapper type information.
 */
class JavaPrimInfo implements TypeCodeConstants {
	
    static int findTypeCode(Class cls) {
	      // A primitive class matches on type and a wrapper class on wrapperClass, so int.class
	      // gives 6 while Integer.class gives 107.
	      for (int i = 1; i < javaPrimInfo.length; i++) {
		      JavaPrimInfo jpi = javaPrimInfo[i];
		      if (jpi.type == cls) 
			      return javaPrimInfo[i].typeCode;
		      if (jpi.wrapperClass == cls)
			      return javaPrimInfo[i].wrapperTypeCode;
	      }
	      return 0;
    }
    
    static JavaPrimInfo findByWrapperClass(Class cls) {
		for (int i = 1; i < javaPrimInfo.length; i++) {
		  if (javaPrimInfo[i].wrapperClass == cls)
			  return javaPrimInfo[i];
		}
		return null;
	}
    static JavaPrimInfo findByWrapperTypeCode(int wrapperTypeCode) {	
		// The String entry has wrapperTypeCode 0, so a lookup with 0 returns that entry rather
		// than null.
		for (int i = 1; i < javaPrimInfo.length; i++) {
		  if (javaPrimInfo[i].wrapperTypeCode == wrapperTypeCode)
			  return javaPrimInfo[i];
		}
		return null;
	}
	/**
	 * No bounds check is made, and index 0 returns the null slot.
	 */
	static JavaPrimInfo get(int index) {
		return javaPrimInfo[index];
	}
    
    private JavaPrimInfo(Class pcls, int ptypeCode, String pwrapperName, int pwrapperTypeCode) {
		type = pcls;
		typeCode = ptypeCode;
		wrapperTypeCode = pwrapperTypeCode;
		wrapperName = pwrapperName;
		// Only the String entry passes a null wrapper name, so its wrapperClass stays null and
		// findByWrapperClass(null) returns it.
		if (wrapperName == null) {
		    wrapperClass = null;
		} else {
		    try {
				wrapperClass = Class.forName(wrapperName);
		    } catch (ClassNotFoundException e) {
				throw new FatalInternalException("The ClassNotFoundException was signaled during ObjectStore initialization. The message string was: " + e.getMessage());
		    }
		}
    }

    /**
     * The java primitive and primitive wrapper type code assignments.
     */
    private static final JavaPrimInfo[] javaPrimInfo = {
	  null,
	  // Note: the order of these items is significant
	  new JavaPrimInfo(byte.class, 2, "java.lang.Byte", 103),
	  new JavaPrimInfo(char.class, 12, "java.lang.Character", 113),
	  new JavaPrimInfo(short.class, 4, "java.lang.Short", 105),
	  new JavaPrimInfo(int.class, 6, "java.lang.Integer", 107),
	  new JavaPrimInfo(long.class, 8, "java.lang.Long", 109),
	  new JavaPrimInfo(float.class, 13, "java.lang.Float", 114),
	  new JavaPrimInfo(double.class, 14, "java.lang.Double", 115),
	  new JavaPrimInfo(boolean.class, 11, "java.lang.Boolean", 112),
	  // Note: java.lang.String does not have a wrapper type code 
	  new JavaPrimInfo(Utilities.javaLangStringType, Utilities.getStringTypeCode(), null, 0),
    };

    Class type;
    int typeCode;
    Class wrapperClass;
    String wrapperName;
    int wrapperTypeCode;
}
