package com.zenvenix.imp;

/**
 * Represents java.* type codes, for example, Locale, BigDecimal, and
 * BigInteger.
 */
public class JavaBuiltinInfo implements TypeCodeConstants {

    /**
     * Private, so the only instances are the three entries in the table below.
     */
    private JavaBuiltinInfo(Class type, int typeCode) {
		this.type = type;
		this.typeCode = typeCode;
    }
  
    /**
     * Lazy-loaded class objects of the java.* built-in types.
     */
    static Class localeClass;
    /**
     * These fields start null and are filled in while the static table is built, so the ternaries
     * there always load the class.
     */
    static Class bigIntegerClass;
    static Class bigDecimalClass;

    private Class type;
    public int getTypeCode() {
		return typeCode;
    }
    private int typeCode;
    
    /**
     * Classes are compared with ==, so a subclass of BigInteger or BigDecimal finds no entry.
     */
    static JavaBuiltinInfo findByClass(Class cls) {
	      for (int i = 0; i < javaBuiltinInfo.length; i++) {
		      if (javaBuiltinInfo[i].type == cls)
			      return javaBuiltinInfo[i];
	      }
	      return null;
    }
    
    /**
     * Return the type code given the class.
     * Return 0 for a class that is not a java built-in type.
     */	
    static int findTypeCode(Class cls) {
	      for (int i = 0; i < javaBuiltinInfo.length; i++) {
		      if (javaBuiltinInfo[i].type == cls)
			      return javaBuiltinInfo[i].typeCode;
	      }
	      // No table entry uses 0; the codes in use are 120, 121 and 122.
	      return 0;
    }
    
    /**
     * Given a typeCode, find and return the class JavaBuiltinInfo,
     * representing the type code, or null if none exists.
     */
    static JavaBuiltinInfo findByTypeCode(int typeCode) {	
	      for (int i = 0; i < javaBuiltinInfo.length; i++) {
		      if (javaBuiltinInfo[i].typeCode == typeCode)
			      return javaBuiltinInfo[i];
	      }
	      return null;
    }
    
    /**
     * Wrapper for Class.forName that turns a ClassNotFoundException
     * into a NoClassDefFoundError.
     */
     static Class classForName(String className) {
		// Rethrowing as an Error lets this run inside the static table initializer, which cannot
		// throw checked exceptions.
		try {
		    return Class.forName(className);
		} catch (ClassNotFoundException cnf) {
		    throw new NoClassDefFoundError( cnf.getMessage() );
		}
     }
    
    /**
     * The type code assignments of the java.* built-in types.
     */
	private static final JavaBuiltinInfo[] javaBuiltinInfo = new JavaBuiltinInfo[] {
	  // Java built in classes/types.
	  new JavaBuiltinInfo(
		localeClass == null ? 
		(localeClass =
		 classForName("java.util.Locale"))
		: localeClass, 
		120),
	  new JavaBuiltinInfo(
		bigIntegerClass == null ? 
		(bigIntegerClass =
		 classForName("java.math.BigInteger"))
		: bigIntegerClass, 
		121),
	  new JavaBuiltinInfo(
		bigDecimalClass == null ? 
		(bigDecimalClass =
		 classForName("java.math.BigDecimal"))
		: bigDecimalClass, 
		122),
    };


}
