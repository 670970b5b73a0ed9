/*
 * Keeps the client-side picture of a persistent schema: it turns Java classes, instances and class
 * names into numeric AF type codes, and turns codes back into classes, names, sizes and reference
 * layouts. Cheap cases (Object, String, primitives, wrappers, builtins, arrays) are resolved
 * locally. Any other class is encoded as a text description via getClassEncoding and registered
 * through the abstract server methods that subclasses implement. Results go into four per-instance
 * caches, which discardSchemaCache and the adjustMaps methods keep consistent, and two static maps
 * translate between Java names and the names the server uses.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.InvalidSummaryException;
import com.zenvenix.ObjectNotPersistenceCapableException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.PersistentTypeSummary;
import com.zenvenix.util.BitSet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

abstract public class SchemaManager implements TypeCodeConstants
{
    /**
     * AF type code to ClassInfo; filled only by the two-argument noteAFTypeCode and read by
     * getClassInfo, getTypeName and getMappingTable.
     */
    private final SimpleHashtable AFTtoClassInfo = new SimpleHashtable(53);
    /**
     * Despite the name, this is keyed by the AF code given to getMappingTable and holds the int[]
     * mapping table the server returned for it.
     */
    private final SimpleHashtable AVTtoAFN = new SimpleHashtable(31);
    /**
     * Reverse of AFTtoClassInfo (ClassInfo to Integer code); findAFTypeCode reads it to skip
     * re-registering a class with the server.
     */
    private final Hashtable ClassInfoToAFT = new Hashtable(53);
    /**
     * Caches the server's default AV code for each class AF code, filled on demand by
     * getDefaultAVTypeCode.
     */
    private final SimpleHashtable AFT_To_AVT = new SimpleHashtable(53);
    /**
     * Static, so the Java/server name translation is shared by every SchemaManager;
     * JavaGTSClassMapChecks keeps it one-to-one with JavaToGTSClassNameMap.
     */
    private final static Hashtable GTSToJavaClassNameMap = new Hashtable(11);
    private final static Hashtable JavaToGTSClassNameMap = new Hashtable(11);

    /**
     * Subclasses must set this before sizes or reference layouts are requested: getAFTSizes,
     * linearRepSize and both enumerations read it.
     */
    protected Server sv;

    // type encoding characters, indexed by primitive field type
    private final static String[] typeEncodings = { null,
        "b",
        "l",
        "d",
        "f",
        "h",
        "m",
        "n",
        "k",
        "[]o",
        "L",
        "K",
    };

    protected SchemaManager()
    {
    }

    /**
     * Order matters: Object, String and IPersistent implementors are tested before arrays,
     * primitives and builtins. Any class matching none of them is rejected with
     * ClassNotRegisteredException.
     */
    public final int getClassAFTypeCode(Class cd)
    {
        // The class constant is loaded lazily inside the condition, so the first call caches it
        // even when cd does not match.
        if (cd == objectClass ||
            (objectClass == null && cd == (objectClass = loadClass("java.lang.Object"))))
            return 100;
        if (cd == stringClass ||
            (stringClass == null && cd == (stringClass = loadClass("java.lang.String"))))
            return Utilities.getStringTypeCode();
        // Persistent classes are resolved by name, which may register the class with the server on
        // first use.
        if ((iPersistentClass == null &&
             (iPersistentClass = loadClass("com.zenvenix.IPersistent")).isAssignableFrom(cd)) ||
            iPersistentClass.isAssignableFrom(cd))
            return getClassAFTypeCode(cd.getName());

        if (cd.isArray())
            return getArrayClassAFTypeCode(cd);
        int ptc = Utilities.getPrimitiveOrWrapperTypeCode(cd);
        if (ptc != 0)
            return ptc;

        // return builtin type code for some internal java classes
        int btc = Utilities.getBuiltinTypeCode(cd);
        if (btc == 0)
            throw new ClassNotRegisteredException(cd.getName());

        return btc;
    }

    // This code must be robust, since it allows
    // access to meta data information for classes that may
    // not be linked into the client application.
    public final int getClassAFTypeCode(String className)
    {
        // A cache hit in ClassInfoToAFT returns at once. Otherwise the class is described and sent
        // to the server.
        ClassInfo cinfo = ClassInfo.get(className);
        int result = findAFTypeCode(cinfo);
        if (result != 0)
            return result;

        // use getClassEncoding to catch all embedded dependencies
        int transientAFT = serverAddClass(getClassEncoding(cinfo, false /* discoverPass */));
        // The code returned by serverAddClass is recorded in both directions, so later lookups for
        // this ClassInfo or code stay local.
        return noteAFTypeCode(transientAFT, cinfo);
    }

    /**
     * Instance counterpart of getClassAFTypeCode(Class): IPersistent objects go by class name, and
     * arrays go by their runtime class. Strings, wrappers and builtins use their fixed codes;
     * anything else throws ObjectNotPersistenceCapableException.
     */
    int getAFTypeCode(Object obj)
    {
        if (obj instanceof IPersistent)
            return getClassAFTypeCode(obj.getClass().getName());

        if (Utilities.isArray(obj))
            return getArrayAFTypeCode(obj);

        if (obj instanceof String)
            return Utilities.getStringTypeCode();

        if (Utilities.findPrimitiveWrapperInfo(obj) != null)
            return Utilities.findPrimitiveWrapperInfo(obj).wrapperTypeCode;

        if (Utilities.findBuiltinInfo(obj) != null)
            return Utilities.findBuiltinInfo(obj).getTypeCode();

        throw new ObjectNotPersistenceCapableException(obj);
    }

    /**
     * Primitive, wrapper, builtin and array codes are their own AV code. Only class codes need a
     * server round trip, and that result is cached.
     */
    public int getDefaultAVTypeCode(int aft)
    {
        if (Utilities.isPrimitiveOrWrapperTypeCode(aft) ||
            Utilities.isBuiltinTypeCode(aft) ||
            Utilities.isArrayTypeCode(aft))
            return aft;

        Integer avt = (Integer) AFT_To_AVT.get(aft);
        if (avt == null) {
            // Registers the ClassInfo for aft before asking the server, so the caches hold both
            // mappings for the code.
            noteAFTypeCode(aft);
            avt = new Integer(serverGetAVTypeCode(aft));
            AFT_To_AVT.put(aft, avt);
        }

        return avt.intValue();
    }

    /**
     * Builds the set of AF codes of every loaded, concrete schema class that can stand where cd is
     * expected. An array class is treated as its element type, and an interface skips the base
     * code lookup because it has no code of its own.
     */
    public BitSet getAFTSubClasses(Class cd, Database db)
    {
        if (cd.isArray())
            cd = Utilities.getArrayClassElementType(cd);
        int baseTypeCode = 0;
        if (!cd.isInterface()) {
            baseTypeCode = getClassAFTypeCode(cd);
        }
        Class schemaClasses[] = getSchemaClasses(db);
        // Room is made for the number of schema classes plus 200; bit ss + 1 is cleared explicitly
        // before any bit is set.
        int ss = schemaClasses.length + 200;
        BitSet result = new BitSet(ss + 1);
        result.clear(ss + 1);
        // For String only one bit, derived from the String type code through
        // Utilities.arrayElementTypeCode, is set, and the schema scan is skipped.
        if (cd == stringClass ||
            (stringClass == null &&
             cd == (stringClass = loadClass("java.lang.String")))) {
            result.set(Utilities.arrayElementTypeCode(Utilities.getStringTypeCode()));
            return result;
        }

        // Primitives yield an empty set; a wrapper or builtin yields just its own code. Only other
        // classes and interfaces reach the scan.
        if (!cd.isInterface()) {
	    if (Utilities.isPrimitiveTypeCode(baseTypeCode))
	        return result;

	    if (Utilities.isWrapperTypeCode(baseTypeCode)) {
	        result.set(baseTypeCode);
  	        return result;
 	    }

	    if (Utilities.isBuiltinTypeCode(baseTypeCode)) {
	        result.set(baseTypeCode);
	        // For builtin classes no further subclasses are collected.
	        return result;
	    }
        }

        // Computing each code may register that class with the server; null slots come from names
        // getSchemaClasses could not load.
        for (int i = 0; i < schemaClasses.length; i++) {
            if (schemaClasses[i] == null)
                continue;
            if (schemaClasses[i].isInterface())
                continue;
            if (cd.isAssignableFrom(schemaClasses[i])) {
                int typeCode = getClassAFTypeCode(schemaClasses[i]);
                result.set(typeCode);
            }
        }

        return result;
    }

    /**
     * Returns an array as long as the server's name list: loadable classes are packed at the
     * front, and one trailing null is left for each name that fails to load.
     */
    private Class[] getSchemaClasses(Database db)
    {
        String classNames[] = db.serverGetSchemaClasses();
        Class[] result = new Class[classNames.length];
        int used = 0;
        for (int i = 0; i < classNames.length; i++) {
            try {
                result[used] = Utilities.findClass(classNames[i]);
                used++;
            } catch (ClassNotFoundException e) {
                // Insensitive to missing classes
            }
        }

        return result;
    }

    /**
     * Unlike getAFTSubClasses this adds bits to a caller's set and does no special handling of
     * String, wrappers or builtins.
     */
    public void extendAFTSubClasses(Class cd, BitSet into, Database db)
    {
        if (cd.isArray())
            cd = Utilities.getArrayClassElementType(cd);

        Class schemaClasses[] = getSchemaClasses(db);
        for (int i = 0; i < schemaClasses.length; i++) {
            if (schemaClasses[i] == null)
                continue;
            if (schemaClasses[i].isInterface())
                continue;
            // The code is computed for every non-interface schema class before the assignability
            // test, so each one is resolved, even those not added.
            int typeCode = getClassAFTypeCode(schemaClasses[i]);
            if (cd.isAssignableFrom(schemaClasses[i]))
                into.set(typeCode);
        }
    }

    /**
     * Collects the distinct linear sizes of the single instances whose AF codes are set, scanning
     * bits 1 through instanceAFTs.length(). For example, bits 5, 7 and 9 with sizes 8, 8 and 16
     * give {8, 16}. Returns null when the server does not need sizes.
     */
    public int[] getAFTSizes(BitSet instanceAFTs)
    {
        if (!sv.needObjectSizeForGetObjects())
            return null;
        int[] bufferForSizes = new int[instanceAFTs.length()];
        int nextIndex = 0;

        for (int i = 1; i <= instanceAFTs.length(); i++) 
            if (instanceAFTs.get(i)) {
                int rep = linearRepSize(i, 1);
                // containsSize scans the whole buffer, unused zero slots included, so a size of 0
                // always matches and is never recorded.
                if (!containsSize(bufferForSizes, rep))
                    bufferForSizes[nextIndex++] = rep;
            }

        int[] res = new int[nextIndex];
        System.arraycopy(bufferForSizes, 0, res, 0, nextIndex);
        return res;
    }

    /**
     * Linear search over all of buffer, not only the filled prefix.
     */
    private boolean containsSize(int[] buffer, int size)
    {
        for (int i : buffer) {
            if (i == size)
                return true;
        }

        return false;
    }

    /**
     * Combines dimension count and element code into one array code. The element code is a
     * primitive or wrapper code, 100 for Object, 101 for the type in
     * Utilities.COModiPersistentType, or else the element class's own code, which may register it.
     */
    private int getArrayClassAFTypeCode(Class cd)
    {
        Class elementType = Utilities.getArrayClassElementType(cd);
        int elementTC = Utilities.getPrimitiveOrWrapperTypeCode(elementType);
        if (elementTC == 0) {
            if (elementType == Utilities.javaLangObjectType)
                elementTC = 100;
            else
                if (elementType == Utilities.COModiPersistentType)
                    elementTC = 101;
                else
                    elementTC = getClassAFTypeCode(elementType.getName());
        }

        // The encoding of dimensions and element code belongs to Utilities.makeArrayTypeCode; only
        // the element code is worked out here.
        int result = Utilities.makeArrayTypeCode(Utilities.getArrayClassDimensions(cd),
                                                 elementTC);
        return result;
    }

    private int getArrayAFTypeCode(Object array)
    {
        return getArrayClassAFTypeCode(array.getClass());
    }

    /**
     * A cache miss triggers noteAFTypeCode, which is expected to fill AFTtoClassInfo for aft. The
     * recursive call is reached only after that is checked, so it recurses at most once.
     */
    protected ClassInfo getClassInfo(int aft)
    {
        ClassInfo info = (ClassInfo) AFTtoClassInfo.get(aft);
        if (info == null) {
            noteAFTypeCode(aft);
            if (AFTtoClassInfo.get(aft) == null)
                throw new FatalInternalException("AFTypeCode: " + aft + " still missing.");
            return getClassInfo(aft);
        }
        return info;
    }

    /**
     * Arrays return null. Fixed codes map to primitive TYPE objects or lazily loaded wrapper,
     * Object and Persistent classes, and any other code goes through its ClassInfo, which may
     * consult the server.
     */
    protected Class getClassDescriptor(int aft) throws ClassNotFoundException
    {
        if (Utilities.isArrayTypeCode(aft))
            return null;

        switch(aft) {
            case 11 : return Boolean.TYPE;
            case 12 : return Character.TYPE;
            case 2 : return Byte.TYPE;
            case 4 : return Short.TYPE;
            case 6 : return Integer.TYPE;
            case 8 : return Long.TYPE;
            case 13 : return Float.TYPE;
            case 14 : return Double.TYPE;
            case 100 : return objectClass == null ?
                                      (objectClass = loadClass("java.lang.Object")) : objectClass;
            case 101 : return persistentClass == null ?
                                          (persistentClass =  loadClass("com.zenvenix.Persistent")) :
                                           persistentClass;
            case 112 : return booleanClass == null ?
                                        (booleanClass =  loadClass("java.lang.Boolean")) :
                                        booleanClass;
            case 103 : return byteClass == null ?
                                     (byteClass =  loadClass("java.lang.Byte")) : byteClass;
            case 113 : return characterClass == null ?
                                       (characterClass =  loadClass("java.lang.Character")) :
                                       characterClass;
            case 107 : return integerClass == null ?
                                      (integerClass =  loadClass("java.lang.Integer")) :
                                      integerClass;
            case 105 : return shortClass == null ?
                                       (shortClass =  loadClass("java.lang.Short")) :
                                       shortClass;
            case 109 : return longClass == null ?
                                     (longClass =  loadClass("java.lang.Long")) : longClass;
            case 114 : return floatClass == null ?
                                       (floatClass =  loadClass("java.lang.Float")) :
                                       floatClass;
            // Code 15 is rejected here because it is valid only as an array element.
            case 15: throw new FatalInternalException("A utf8 family type code  "
                                                        + "can only appear in array contexts");
            case 115 : return doubleClass == null ?
                                        (doubleClass =  loadClass("java.lang.Double")) :
                                        doubleClass;
        }


        ClassInfo info = getClassInfo(aft);
        return info.getClassDescriptor();
    }

    /**
     * Byte size of a value of type aft. For an array it is the per-element size times
     * arrayElementCount; for any other code arrayElementCount is ignored and the count is 1. For
     * example, a one-dimensional primitive array of 10 elements whose element size is 4 gives 40.
     */
    public int linearRepSize(int aft, int arrayElementCount)
    {
	int classSize = 0;
	if (Utilities.isPrimitiveOrWrapperTypeCode(aft))
	    classSize = Utilities.primitiveLinearRepSize(aft);
	else
	    if (Utilities.isArrayTypeCode(aft)) {
		int elementTypeCode = Utilities.arrayElementTypeCode(aft);
		// Object elements and nested arrays are stored as references, so each element costs the
		// server's reference size; only flat primitive arrays store values inline.
		if (!Utilities.isPrimitiveTypeCode(elementTypeCode) || 
		    Utilities.arrayDimensions(aft) != 1)
		    classSize = sv.om.objectAccess.referenceSize;
		else
		    classSize = linearRepSize(elementTypeCode, 0);
	    } else
		if (Utilities.isBuiltinTypeCode(aft))
		    classSize = Utilities.builtinLinearRepSize(aft,
							       sv.om.objectAccess.referenceSize);
		else {
		    // For a class, entry 0 of its server mapping table is taken as the instance size.
		    int[] mapTable = getMappingTable(aft);
		    classSize = mapTable[0];
		}

	int instanceCount = (Utilities.isArrayTypeCode(aft) ? arrayElementCount : 1);
	return classSize * instanceCount;
    }

    /**
     * Makes sure a ClassInfo is cached for a code and returns a code for it. Primitive and wrapper
     * codes need nothing; array codes are handled through their element.
     */
    public int noteAFTypeCode(int afn)
    {
        if (Utilities.isPrimitiveOrWrapperTypeCode(afn))
            return afn;

        if (Utilities.isArrayTypeCode(afn)) {
            int elementTypeCode = Utilities.arrayElementTypeCode(afn);
            // Elements 100 and 101 are fixed classes with no schema entry, so they are not
            // followed.
            if (elementTypeCode != 100 && elementTypeCode != 101)
                noteAFTypeCode(Utilities.arrayElementTypeCode(afn));
            return afn;
        }

        // Already cached, so no server call is needed.
        if (AFTtoClassInfo.get(afn) != null)
            return afn;

        // Builtins are registered locally from their builtin type name without a server call.
        if (Utilities.isBuiltinTypeCode(afn)) {
                String builtinTypeName = Utilities.getBuiltinTypeName(afn);
                ClassInfo info = ClassInfo.get(builtinTypeName);
                noteAFTypeCode(afn, info);
                return afn;
        }
        
        // For an unknown class code, the server's name is translated to a Java name and resolved
        // through the name path. The result is the code recorded for that name.
        String gtsName = getJavaClassName(serverGetGTSClassName(afn));
        return getClassAFTypeCode(gtsName);
    }

    /**
     * Looks up a name without filling caches: a predefined name first, then the cached ClassInfo's
     * class, and finally the server name mapped back to a Java name.
     */
    public String getTypeName(int afn)
    {
        String predefinedAFTName = Utilities.getPredefinedAFTName(afn);
        if (predefinedAFTName != null)
            return predefinedAFTName;
    
        // If the class cannot be loaded, the ClassNotFoundException is swallowed and the lookup
        // falls through to the server name.
        ClassInfo info = (ClassInfo) AFTtoClassInfo.get(afn);
        if (info != null) {
            Class typem = null;
            try {
                typem = info.getClassDescriptor();
            }
            catch (ClassNotFoundException e) {}

            if (typem != null)
                return typem.getName();
        }
    
        String gtsName = getJavaClassName(serverGetGTSClassName(afn));
        return gtsName;
    }

    /**
     * Primitive, wrapper and array codes have no table and return null. Any other code is fetched
     * from the server once and then served from AVTtoAFN.
     */
    int[] getMappingTable(int afn)
    {
        if (Utilities.isPrimitiveOrWrapperTypeCode(afn) ||
            Utilities.isArrayTypeCode(afn))
            return null;

        int[] mappingTable = (int[])AVTtoAFN.get(afn);
        if (mappingTable != null)
            return mappingTable;

        mappingTable = serverGetMappingTable(afn);
        // The table is cached before info.initialize(), so any re-entrant request for the same
        // code during initialization finds it instead of going back to the server.
        AVTtoAFN.put(afn, mappingTable);
        noteAFTypeCode(afn);
        ClassInfo info = (ClassInfo)AFTtoClassInfo.get(afn);
        // Relies on noteAFTypeCode having registered a ClassInfo under exactly this code.
        info.initialize();
        return mappingTable;
    }

    // Returns zero on not found
    private final int findAFTypeCode(ClassInfo cinfo)
    {
        // 0 is used as the not-found value, so 0 is never treated as a real code here.
        Integer transientAFT = (Integer) ClassInfoToAFT.get(cinfo);
        if (transientAFT == null)
            return 0;
        return transientAFT.intValue();
    }

    // Returns afc
    private final int noteAFTypeCode(int afc, ClassInfo cinfo)
    {
        // Both directions are written together; an existing entry for either key is overwritten.
        ClassInfoToAFT.put(cinfo, new Integer(afc));
        AFTtoClassInfo.put(afc, cinfo);

        return afc;
    }

    /**
     * These three superclasses are left out of an encoding as a B entry and are never registered
     * as base classes.
     */
    public static boolean isPredefinedSuperClass(String classname)
    {
        if (classname.equals("com.zenvenix.Persistent") ||
            classname.equals("com.zenvenix.util.DynamicPersistent") ||
            classname.equals("java.lang.Object"))
            return true;

        return false;
    }

    /**
     * Builds the text a class is registered with. An interface gives S, its name and ;. A class
     * gives C, its name, ;{, an optional B entry for the superclass, each field's own encoding,
     * and }. For example, Foo extending registered class Bar with no fields encodes as
     * CFoo;{BBar;}. All names pass through getGTSClassName.
     */
    protected String getClassEncoding(ClassInfo cinfo, boolean discoverPass)
    {
        // Create a buffer for the encoding
        StringBuffer interfaceString = new StringBuffer(200);

        Field field = null;
        Class objecttype = null;

        try {
            objecttype = cinfo.getClassDescriptor();
        } catch (ClassNotFoundException e) {
            throw new FatalInternalException(e.getMessage());
        }

        // encode G/T system specific class name
        String classname = getGTSClassName(objecttype.getName());

        // Interfaces carry no superclass or fields in their encoding.
        if (objecttype.isInterface()) {
            interfaceString.append('S').append(classname).append(';');
        } else {
            interfaceString.append('C').append(classname).append(";{");
            // getSuperclass() on a class here is never null, because interfaces took the other
            // branch and every class has a superclass, at least java.lang.Object.
            String baseclassname = objecttype.getSuperclass().getName();
            if (!isPredefinedSuperClass(baseclassname)) {
                // Outside the discover pass the base class is registered first, so the server
                // already knows it when this class is added.
                if (!discoverPass)
                    getClassAFTypeCode(baseclassname);
                interfaceString.append('B').append(getGTSClassName(baseclassname)).append(';');
            }

            com.zenvenix.Field[] fields = cinfo.getFields();
            if (fields != null) {
                for (int i = 0; i < fields.length; i++) {
                    field = (Field) fields[i];
                    field.encode(interfaceString, discoverPass);
                    if (field instanceof ClassField) {
                        ClassField cfield = (ClassField) field;
                        // Embedded class fields are registered after their encoding is written,
                        // and this happens in the discover pass as well.
                        if (cfield.isEmbedded())
                            getClassAFTypeCode(cfield.getTypeName());
                    }
                }
            }
            interfaceString.append('}');
        }
        return interfaceString.toString();
    }

    // encode Java dependent class type names (object, char, int, etc)
    static void encodeClassType(String classname, StringBuffer encoding, boolean discoverPass)
    {
        // Object, Long, Double and Number all share the plain O encoding; the other wrappers get W
        // followed by a letter.
        if (classname.equals("java.lang.Object") || // encode Object
            classname.equals("java.lang.Long") ||
            classname.equals("java.lang.Double") ||
            classname.equals("java.lang.Number")) {
            encoding.append('O');
        } else if (classname.equals("com.zenvenix.Persistent")) {
            // Persistent
            encoding.append('P');
        } else if (classname.equals("java.lang.Boolean")) {
            encoding.append("Wk");
        } else if (classname.equals("java.lang.Byte")) {
            encoding.append("Wb");
        } else if (classname.equals("java.lang.Short")) {
            encoding.append("Wd");
        } else if (classname.equals("java.lang.Character")) {
            encoding.append("Wl");
        } else if (classname.equals("java.lang.Integer")) {
            encoding.append("Wf");
        } else if (classname.equals("java.lang.Float")) {
            encoding.append("Wm");

        // encode CPlusPlus interface as a Java primitive
        } else if (classname.equals("com.zenvenix.jcpp.CPlusPlus")) {
            encoding.append('Q');

        // encode other classes by their G/T system specific name
        } else {
            // Every other class gets T, its server name and ;. Outside the discover pass,
            // ClassInfo.get is called for any such class except String, and its result is
            // discarded.
            if (!classname.equals("java.lang.String") && !discoverPass)
                ClassInfo.get(classname);
            classname = getGTSClassName(classname);
            encoding.append('T').append(classname).append(';');
        }
    }

    // encode Java dependent primitives (byte, char, int, etc)
    static void encodePrimitiveType(byte fieldprimType, StringBuffer encoding)
    {
        // The value indexes typeEncodings directly, so it must be 1 through 11. Index 0 holds
        // null, which StringBuffer appends as the text null, and any other value throws
        // ArrayIndexOutOfBoundsException.
        encoding.append(SchemaManager.typeEncodings[fieldprimType]);
    }

    // encode interface type
    static void encodeInterfaceType(String classname,
				    StringBuffer encoding)
    {
        // The name is appended as given, without translation through getGTSClassName.
        encoding.append('S').append(classname).append(';');
    }

    /**
     * Clears only this instance's four caches; the static Java/server name maps are kept.
     */
    protected void discardSchemaCache()
    {
        AFTtoClassInfo.clear();
        AVTtoAFN.clear();
        ClassInfoToAFT.clear();
        AFT_To_AVT.clear();
    }

    /**
     * Allows a pair only if neither name is mapped yet or this exact pair already exists. For
     * example, with A mapped to X, entering B and X fails in the first branch because X already
     * maps to A, and entering A and Y fails in the second because A already maps to X.
     */
    private static void JavaGTSClassMapChecks(String javaClassName, String GTSClassName)
    {
        Object jn = GTSToJavaClassNameMap.get(GTSClassName);
        Object gn = JavaToGTSClassNameMap.get(javaClassName);
        if (jn == null && gn == null)
            return;
        if (jn != null &&
            gn != null &&
            jn.equals(javaClassName) &&
            gn.equals(GTSClassName))
            return;

        // Only one-to-one mappings are allowed, i.e. class1 -> classA together with
        // class2 -> classA is rejected.
        if (jn != null) {
            throw new ObjectStoreException("There exists an incompatible mapping from the name \""
                                           + GTSClassName
                                           +"\" to the Java class name \""
                                           +(String)jn+"\".");
        } else {
            throw new ObjectStoreException("There exists an incompatible mapping from the "
                                           + "Java class name \""+javaClassName
                                           +"\" to the name \""+(String)gn+"\".");
        }
    }

    /**
     * Re-entering an existing pair passes the check and rewrites the same values.
     */
    public static synchronized void enterJavaGTSClassMapEntry(String javaClassName,
                                                              String GTSClassName)
    {
        JavaGTSClassMapChecks(javaClassName, GTSClassName);
        JavaToGTSClassNameMap.put(javaClassName, GTSClassName);
        GTSToJavaClassNameMap.put(GTSClassName, javaClassName);
    }

    /**
     * Removing a pair that is not mapped passes the check and changes nothing; a pair that clashes
     * with a different mapping throws.
     */
    public static synchronized void removeJavaGTSClassMapEntry(String javaClassName,
                                                               String GTSClassName)
    {
        JavaGTSClassMapChecks(javaClassName, GTSClassName);
        JavaToGTSClassNameMap.remove(javaClassName);
        GTSToJavaClassNameMap.remove(GTSClassName);
    }

    /**
     * Names without an entry map to themselves, so an empty map means identical Java and server
     * names.
     */
    public static String getJavaClassName(String gsName)
    {
        String jn = (String)GTSToJavaClassNameMap.get(gsName);
        if (jn == null)
            return gsName;
        return jn;
    }

    public static String getGTSClassName(String javaName)
    {
        String gn = (String)JavaToGTSClassNameMap.get(javaName);
        if (gn == null)
            return javaName;
        return gn;
    }

    /**
     * Unlike enter and remove, this is not synchronized.
     */
    public static void clearJavaGTSClassMapEntries()
    {
        GTSToJavaClassNameMap.clear();
        JavaToGTSClassNameMap.clear();
    }
    

    protected abstract int serverGetAVTypeCode(int aft);

    /**
     * Used by noteAFTypeCode and getTypeName; the result is mapped back to a Java name by
     * getJavaClassName.
     */
    protected abstract String serverGetGTSClassName(int aft);

    /**
     * Receives the text from getClassEncoding and returns the AF code that the caches then record
     * for the class.
     */
    protected abstract int serverAddClass(String clsrep);

    /**
     * linearRepSize reads entry 0 of the returned table as the instance size.
     */
    protected abstract int[] serverGetMappingTable(int aft);

    /**
     * Returns the reference map for a type code which must describe an object,
     * not a scalar.
     */
    protected abstract int[] getReferenceMap(int aft);

    /**
     * Picks how reference offsets inside a value are walked: arrays use a computed stride, and
     * other codes use the class's reference map.
     */
    public ObjectReferencesEnumeration getObjectReferencesEnumeration(int aft,
                                                                      int arrayElementCount)
    {
        // returns null when the object cannot contain any references
        
        if (Utilities.isArrayTypeCode(aft))
	    {
		int elementTypeCode = Utilities.arrayElementTypeCode(aft);
		// Empty arrays and flat primitive arrays hold no references, so there is nothing to
		// enumerate.
		if (arrayElementCount == 0 ||
		    (Utilities.isPrimitiveTypeCode(elementTypeCode) && Utilities.arrayDimensions(aft) == 1))
                    return null;

		return new ArrayObjectReferencesEnumeration(aft, arrayElementCount);
	    }
        
        if (Utilities.isPrimitiveOrWrapperTypeCode(aft))
            return null;

        // Builtin and class codes both use their reference map from getReferenceMap.
        return new SingletonObjectReferencesEnumeration(aft);
    }

    protected abstract void commitTransaction();

    /**
     * Gathers the class names listed by a summary and by every library summary it includes,
     * transitively. Names come out in Hashtable enumeration order, which is unspecified.
     */
    static String[] closeOverTypeSummary(PersistentTypeSummary pst)
    {
        Hashtable classList = new Hashtable();
        closeOverTypeSummary(pst, classList, new Hashtable());
        String result[] = new String[classList.size()];
        int idx = 0;
        for (Enumeration e = classList.keys(); e.hasMoreElements(); )
            result[idx++] = (String)e.nextElement();
        return result;
    }

    private static final void closeOverTypeSummary(PersistentTypeSummary pst,
                                                   Hashtable classList,
                                                   Hashtable summaryHashtable)
    {
        String[] classes = pst.getPersistentClasses();
        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                // Duplicate names across summaries are looked up through ClassInfo.get only once.
                if (classList.get(classes[i]) == null) {
                    ClassInfo cinfo = ClassInfo.get(classes[i]);
                    classList.put(classes[i], cinfo);
                }
            }
        }
 
        String[] summaries = pst.getIncludedLibrarySummaries();
        if (summaries != null) {
            for (int i = 0; i < summaries.length; i++) {
                String classname = summaries[i];
                // Each summary class is instantiated once; the table also stops cycles between
                // summaries that include each other.
                if (summaryHashtable.get(classname) == null) {
                    // Get the summary class
                    Class summaryClass = null;
                    PersistentTypeSummary summary = null;
                    try {
                        summaryClass = Class.forName(classname);
                    } catch (ClassNotFoundException e2) {
                        // Load, instantiation and cast failures are all rethrown as
                        // InvalidSummaryException carrying the summary class name.
                        throw new InvalidSummaryException(classname, e2.getMessage());
                    }
                    try {
                        summary = (PersistentTypeSummary)summaryClass.newInstance();
                    } catch (InstantiationException e2) {
                        throw new InvalidSummaryException(classname, e2.getMessage());
                    } catch (IllegalAccessException e2) {
                        throw new InvalidSummaryException(classname, e2.getMessage());
                    } catch (ClassCastException e2) {
                        throw new InvalidSummaryException(classname, e2.getMessage());
                    }
                    summaryHashtable.put(classname, summary);
                    closeOverTypeSummary(summary, classList, summaryHashtable);
                }
            }
        }
    }
    
    protected void adjustMapsForDeleteClass(int clsImplAfn)
    {
        // Called for its side effect: it makes sure the ClassInfo for this code is cached, so the
        // reverse entry can be found and removed below.
        getDefaultAVTypeCode(clsImplAfn);

        // extract specified class to be removed from various maps
        ClassInfo clsInfo = (ClassInfo) AFTtoClassInfo.get(clsImplAfn);
        ClassInfoToAFT.remove(clsInfo);
        AFTtoClassInfo.remove(clsImplAfn);
        // AVTtoAFN is keyed by the code passed to getMappingTable, which is the AF code.
        AVTtoAFN.remove(clsImplAfn);
        AFT_To_AVT.remove(clsImplAfn);
    }

    /**
     * After a class becomes another, the victim's code takes over the survivor's ClassInfo and
     * mapping table, and the survivor's code is dropped from three maps. For example, with victim
     * 300 and survivor 301, code 300 then maps to the survivor's info and table, and that info
     * maps back to 300.
     */
    protected void adjustMapsForClassBecome(int victimTypeCode, int survivorTypeCode)
    {
        // get class infos
        ClassInfo victimCinfo = (ClassInfo) AFTtoClassInfo.get(victimTypeCode);
        ClassInfo survivorCinfo = (ClassInfo) AFTtoClassInfo.get(survivorTypeCode);

        // update client side schema for the survivor
        AFTtoClassInfo.put(victimTypeCode, survivorCinfo);
        AFTtoClassInfo.remove(survivorTypeCode);
        // The victim's own ClassInfo keeps its old entry in ClassInfoToAFT, which still points at
        // the victim code.
        ClassInfoToAFT.put(survivorCinfo, new Integer(victimTypeCode));

        // update mapping tables for the survivor class
        int[] afnClsMappingTable = (int[]) AVTtoAFN.get(survivorTypeCode);
        AVTtoAFN.put(victimTypeCode, afnClsMappingTable);
        AVTtoAFN.remove(survivorTypeCode);

        // remove afn to avn mapping entry for the survivor type code
        AFT_To_AVT.remove(survivorTypeCode);
    }

    /**
     * A reference map entry keeps its kind in the top two bits and an offset or count in the low
     * 30. For example, makeLocalLazyRefMapEntry(24) gives 0x40000018; the type is 0x40000000 and
     * the offset 24.
     */
    static int getReferenceType(int info)
    {
        return info & refMapEntryMask;
    }

    // What this is referring to is a reference offset pointing at a complex object,
    // e.g. object, array
    static int getLazyReferenceOffset(int info)
    {
        // Clears the two kind bits, leaving the 30-bit offset.
        return info & ~refMapEntryMask;
    }

    /**
     * Same masking as the offset, read as an element count for array entries.
     */
    static int getArrayElementCount(int info)
    {
        return info & ~refMapEntryMask;
    }
    
    // Lazy reference for a local object.
    public static int makeLocalLazyRefMapEntry(int roffset)
    {
        // roffset must fit in 30 bits, or it would overwrite the kind bits.
        return localLazyRefMapEntry | roffset;
    }

    // Lazy reference for a full object.
    public static int makeFullLazyRefMapEntry(int roffset)
    {
        return fullLazyRefMapEntry | roffset;
    }

    /**
     * count must also fit in 30 bits.
     */
    public static int makeArrayMapEntry(int count)
    {
        return arrayMapEntry | count;
    }

    /**
     * Direct references have zero kind bits, so their entries are plain offsets and are returned
     * unchanged.
     */
    static final int dmaRefMapEntry = 0;
    static final int localLazyRefMapEntry = 0x40000000;
    /**
     * Bit pattern 10 in the top two bits; as an int constant it is negative.
     */
    static final int fullLazyRefMapEntry = 0x80000000;

    private static final int refMapEntryMask = 0xc0000000;
    /**
     * Array entries are the only kind with both top bits set, which is the same value as the mask.
     */
    static final int arrayMapEntry = 0xc0000000;

    /**
     * Classes loaded on first use by the code above; the lazy assignments are not synchronized.
     */
    static Class objectClass;
    static Class stringClass;
    static Class iPersistentClass;
    static Class persistentClass;
    static Class booleanClass;
    static Class byteClass;
    static Class characterClass;
    static Class shortClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;

    /**
     * A missing core class is reported as NoClassDefFoundError instead of a checked exception.
     */
    static Class loadClass(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // assume failure to find it is a bug
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * Walks the reference map of one object and returns byte offsets of its references. Entry 0 is
     * skipped, and entries from 1 up to the end are consumed in order. An array entry expands into
     * several offsets spaced by the reference size.
     */
    class SingletonObjectReferencesEnumeration implements ObjectReferencesEnumeration
    {
        /**
         * arrayElementCount is unused; the walk is driven entirely by the map.
         */
        public void initialize(int afn, int arrayElementCount)
        {
            refMap = getReferenceMap(afn);
            index = 0;
            pendingArrayCount = 0;
        }

        public void reset()
        {
            index = 0;
            pendingArrayCount = 0;
        }

        /**
         * True while array elements are pending or unread map entries remain.
         */
        public final boolean hasMoreElements()
        {
            return pendingArrayCount > 0 || index + 1 < refMap.length;
        }

        /**
         * isLocalLazyRef and isFullLazyRef describe the offset returned by the most recent call,
         * and every element of one array shares the kind of its first offset entry.
         */
        public final int nextElement()
        {
            if (pendingArrayCount > 0) {
                --pendingArrayCount;
                arrayElementOffset += referenceSize;
                return arrayElementOffset;
            }
	      
            // Pre-increment means index 0 is never returned and index marks the last entry
            // consumed.
            if (++index == refMap.length) {
                // last element designates the end of enumeration
                throw new NoSuchElementException("no more elements in enumeration");
            }
            
            int info = refMap[index]; // fetch next potentially yet undiscovered reference

            refType = getReferenceType(info);
            if (refType == dmaRefMapEntry)
                return info;

            if (refType != arrayMapEntry)
                return getLazyReferenceOffset(info);

            // an array entry is followed by the offset entry of its first element
            pendingArrayCount = getArrayElementCount(info) - 1;

            // Consumes a second entry: the first element's offset. For example, entries
            // arrayMapEntry|3 and then 16, with a reference size of 8, give 16, 24 and 32.
            arrayElementOffset = refMap[++index];
            refType = getReferenceType(arrayElementOffset);
            if (refType == dmaRefMapEntry) {
                // Direct array elements are spaced by the server's reference size.
                referenceSize = sv.om.objectAccess.referenceSize;
            } else
                if (refType == localLazyRefMapEntry || refType == fullLazyRefMapEntry) {
                    arrayElementOffset = getLazyReferenceOffset(arrayElementOffset);
                    // Lazy elements are 4 bytes apart, and their offset has the kind bits masked
                    // off.
                    referenceSize = 4;
                } else
                    throw new FatalInternalException("Bad map offset entry:"
                                                     + Integer.toHexString(arrayElementOffset));

            return arrayElementOffset;
        }

        public final boolean isLocalLazyRef()
        {
            return refType == localLazyRefMapEntry;
        }

        public final boolean isFullLazyRef()
        {
            return refType == fullLazyRefMapEntry;
        }
    
        SingletonObjectReferencesEnumeration(int aft)
        {
            initialize(aft, 0);
        }

        private int[] refMap;
        private int index;
        private int refType;
        private int pendingArrayCount;
        private int arrayElementOffset;
        private int referenceSize;
    }

    /**
     * Enumerates element slots of a reference array as byte offsets 0, refSize, 2*refSize and so
     * on, below arraySize. For example, 3 elements with refSize 8 give 0, 8 and 16.
     */
    class ArrayObjectReferencesEnumeration implements ObjectReferencesEnumeration
    {
        public final boolean hasMoreElements()
        {
            return index < arraySize;
        }

        public final int nextElement()
        {
            if (!hasMoreElements())
                throw new NoSuchElementException("No more object references.");
            int result = index;
            index += refSize;
            return result;
        }

        public final boolean isLocalLazyRef()
        {
            return elementsRefType == localLazyRefMapEntry;
        }

        public final boolean isFullLazyRef()
        {
            return elementsRefType == fullLazyRefMapEntry;
        }

        public final void reset()
        {
            index = 0;
        }

        /**
         * Does not reset index, so reusing an instance needs reset() as well as initialize().
         */
        public final void initialize(int aft, int arrayElementCount)
        {
            // Code 117 marks local lazy elements and 118 full lazy elements, both 4 bytes each;
            // any other code uses direct references of the server's reference size.
            if (aft == 117) {
                elementsRefType = localLazyRefMapEntry;
                refSize = 4;
            } else
                if (aft == 118) {
                    elementsRefType = fullLazyRefMapEntry;
                    refSize = 4;
                } else {
                    elementsRefType = dmaRefMapEntry;
                    refSize = sv.om.objectAccess.referenceSize;
                }

            // Integer.MAX_VALUE is kept as is, an unbounded size, instead of being multiplied,
            // which would overflow int.
            if (arrayElementCount == Integer.MAX_VALUE)
                arraySize = arrayElementCount;
            else
                arraySize = arrayElementCount * refSize;
        }
    
        ArrayObjectReferencesEnumeration(int aft, int arrayElementCount)
        {
            index = 0;
            initialize(aft, arrayElementCount);
        }

        private int arraySize;
        private int refSize;
        private int index = 0;
        private int elementsRefType;
    }
}
