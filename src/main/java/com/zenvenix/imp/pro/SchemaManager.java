package com.zenvenix.imp.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.DatabaseUpgradeException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IncompatibleClassException;
import com.zenvenix.SchemaEvolutionException;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.SimpleHashtable;
import com.zenvenix.imp.Utilities;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final
class SchemaManager extends com.zenvenix.imp.SchemaManager {
  static private final int MAX_CLASS_AFT = Short.MAX_VALUE;
  private Stack           AFTToPos       = new Stack();

  private final Hashtable classNameToAFT = new Hashtable(50);

  private String committedSchemaString;
  private final StringBuffer newSchemaString = new StringBuffer();

  private int committedClassCount;
  private int newClassCount;

  private Database databaseForSchema;

  // Mapping tables
  private SimpleHashtable AVTtoReferenceMap = new SimpleHashtable(31);
  private SimpleHashtable AVTtoFieldMap     = new SimpleHashtable(31);

  private boolean evolved = false;

  // Constructor
  SchemaManager(Server sv) {
    this.sv = sv;
  }

  void doRenameClass(String currentClassName, String newClassName) {

    int                  aft        = 0;
    // Upgrade type 2 skips the registration check, and the code comes from the name table, where
    // it may be missing and left as 0.
    final boolean        upgrading  = ((Server)sv).objectTable.getUpgradeType() == 2;
    boolean              newExists;

    if (!upgrading) {
      // See if the class exists by trying to get classInfo.
      // If it exists then it was loaded, so do not allow renaming to this
      // name
      newExists = true;
      try {
        ClassInfo.get(newClassName);
      }
      catch(ClassNotRegisteredException e) {
        newExists = false;
      }
      if (newExists) {
        throw new SchemaEvolutionException("The class name "+newClassName+" is already registered.");
      }
      aft = getClassAFTypeCode(currentClassName);
    }
    else {
      final Object value = classNameToAFT.get(currentClassName);
      if (value != null) {
        aft = ((Integer)value).intValue();
      }
    }

    // The first schema change in a transaction copies the committed string to the front of the
    // pending buffer, so from then on the buffer holds the whole schema, not just appended
    // classes.
    if (!evolved) {
      // copy the schema string to the tmp buffer
      evolved = true;
      newSchemaString.insert(0, committedSchemaString);
    }

    // rename in new schema string
    final String ss = SEMethods.renameClassInString(newSchemaString.toString(), currentClassName, newClassName);
    newSchemaString.setLength(0);
    newSchemaString.insert(0,ss);
    recomputePositions();

    classNameToAFT.remove(currentClassName);
    // A code of 0 means the name had no entry, so no mapping is added for the new name.
    if (aft != 0) {
      classNameToAFT.put(newClassName, new Integer(aft));
    }
  }

  void doDeleteClass(String classToDelName) {
    doDeleteClass(classToDelName, true, true);
  }

  void doDeleteClass(String classToDelName, boolean verify, boolean setClassNameToAFT) {

    final int classToDelAFT = getClassAFTypeCode(classToDelName);

    // Verify the uses of the class prior to deleting
    String ss = newSchemaString.toString();
    // Before any schema change the pending buffer holds only classes appended after the committed
    // string, so both parts are joined for the check.
    if (!evolved) {
      ss = committedSchemaString + ss;
    }
    if (verify && SEMethods.checkBaseAndField(ss,classToDelName)) {
      throw new SchemaEvolutionException("The class "+classToDelName+" cannot be deleted since it is needed in the definition of another class.");
    }

    if (!evolved) {
      // copy the schema string to the tmp buffer
      evolved = true;
      newSchemaString.insert(0, committedSchemaString);
    }

    // delete in new schema string
    ss = newSchemaString.toString();

    // get old class definition
    final String classEncoding = SEMethods.getClassEncodingFromString(ss,classToDelName);
    // The deleted definition is replaced in place by a placeholder rather than removed, so the
    // class codes of later classes stay valid; their positions are recomputed below.
    int pos = ss.indexOf(classEncoding);

    // make 'fake class definition'
    final String fakeClassEncoding = SEMethods.markClassAsDeleted(classEncoding);

    // This is the text after the old definition, which is kept unchanged.
    final String x1 = ss.substring(pos+classEncoding.length());

    newSchemaString.setLength(pos);
    newSchemaString.append(fakeClassEncoding).append(x1);
    recomputePositions();

    // Adjust the hashtable
    if (setClassNameToAFT) {
      classNameToAFT.remove(classToDelName);
      adjustMapsForDeleteClass(classToDelAFT);
    }
  }

  void doClassBecome(Hashtable hash) {

    Enumeration keys;

    // verify each class is registered
    for ( keys = hash.keys() ; keys.hasMoreElements() ; ) {
      final String s1 = (String) keys.nextElement();
      final String s2 = (String) hash.get(s1);
      ClassInfo.get(s1);
      ClassInfo.get(s2);
    }

    // outer loop does conversions

    for( keys = hash.keys(); keys.hasMoreElements(); ) {

      final String s1 = (String) keys.nextElement();
      final String s2 = (String) hash.get(s1);

      if (s1.equals(s2))
        continue;

      final int nameAFT   = getClassAFTypeCode(s1);
      final int becomeAFT = getClassAFTypeCode(s2);

      // Give the key class the fields of the value class
      if (!evolved) {
        // copy the schema string to the tmp buffer
        evolved = true;
        newSchemaString.insert(0, committedSchemaString);
      }
      final String ss = newSchemaString.toString();

      final String become_classname_classdef  = SEMethods.getClassEncodingFromString(ss,s1);
      final String become_classname_realclass = SEMethods.getClassEncodingFromString(ss,s2);

      // The key class keeps its own name but takes the value class's body, everything from the
      // first ';' on.
      final int pos = become_classname_realclass.indexOf(";");
      final String replacement_string = "C"+s1 + become_classname_realclass.substring(pos);

      // replace class defintion in new schema string

      final int pos1 = ss.indexOf(become_classname_classdef);

      final String x1 = ss.substring(0,pos1);
      final String x2 = ss.substring(pos1+become_classname_classdef.length());
      final String x3 = x1 + replacement_string + x2;

      newSchemaString.setLength(0);
      newSchemaString.insert(0, x3);

      // Delete the value class from the schema string
      doDeleteClass(s2, false, false);

      classNameToAFT.remove(s2); // delete the value class mapping

      // Cached maps for the value class move to the key class's code before the name is rewritten.
      adjustMapsForClassBecome(nameAFT,becomeAFT);

      // Rename references to the value class to the key class
      final String renamed = SEMethods.renameClassInString(newSchemaString.toString(), s2, s1);
      newSchemaString.setLength(0);
      newSchemaString.insert(0, renamed);
      recomputePositions();

    }
  }

  protected void adjustMapsForDeleteClass(int deleteAFT) {
    AVTtoReferenceMap.remove(deleteAFT);
    AVTtoFieldMap.remove(deleteAFT);
    super.adjustMapsForDeleteClass(deleteAFT);
  }

  protected void adjustMapsForClassBecome(int nameAFT, int becomeAFT) {

    // Get the old afts
    int[] become_referenceMap = (int[]) AVTtoReferenceMap.get(becomeAFT);
    AVTtoReferenceMap.put(nameAFT, become_referenceMap);
    AVTtoReferenceMap.remove(becomeAFT);

    int[] become_fieldMap     = (int[]) AVTtoFieldMap.get(becomeAFT);
    AVTtoFieldMap.put(nameAFT, become_fieldMap);
    AVTtoFieldMap.remove(becomeAFT);
    super.adjustMapsForClassBecome(nameAFT,becomeAFT);
  }

  protected int serverGetAVTypeCode(int gtsClassCode) {
    // Since no GTS in PSE just return the AFT type code
    return gtsClassCode;
  }

  protected String serverGetGTSClassName(int gtsClassCode) {
    // Since no GTS in PSE just return the class name based on the AFT type code
    final int pos   = getPos(gtsClassCode)+1; // add one to skip the type character
    final String ss = getCurrentSchemaString();
    final int end   = ss.indexOf(';',pos);
    final String classname = ss.substring(pos,end);
    return classname;
  }

  /** Adds a schema definition to the currently open database. The definition
   *  is not permanent until{@link #commitTransaction} is called:
   *
   *  As a side-effect,
   *  if the specified schema is already defined in a compatible form, then
   *  its previous Class Type Code is returned.
   *
   * @return the database specific class type code for the schema definition
   *  (not the same as the GTS class code).
   *
   * @param schema the schema definition in the database schema defn format.
   */
  protected int serverAddClass(String schema) {

    // get the class name from the schema string
    String objectSchemaString = validateTypeSyntax(schema);

    // built-in types are not expected here
    if (Utilities.isBuiltinTypeName(objectSchemaString)) {
      throw new FatalInternalException("serverAddClass() should never be called with a builtin type.");
    }

    final Integer classid;

    // Check if already defined
    classid = (Integer)classNameToAFT.get(objectSchemaString);
    if (classid != null) {
      // Class is already defined, so check that they are the same
      final int currentPos = getPos(classid.intValue());
      // A repeated definition must match the stored text exactly, character for character, or it
      // is rejected as incompatible.
      if (getCurrentSchemaString().regionMatches(currentPos,schema,0,schema.length())) {
        return classid.intValue();
      }
      else {
        final int endpos = committedSchemaString.indexOf('}', currentPos)+1;
        throw new IncompatibleClassException("The class definition for " + objectSchemaString +
                                             " is incompatible with the database definition.");
      }
    }

    // Does not already exist,
    // so create a new entry for it in our string buffer.

    final int classCode = 200+committedClassCount+newClassCount;
    checkMaxClassAFT(classCode);

    // The recorded position is an offset into the current schema string: the committed string
    // followed by the pending buffer, or the buffer alone once a schema change has filled it.
    final int pos = evolved ? newSchemaString.length() : committedSchemaString.length() + newSchemaString.length();
    putPos(classCode, pos);
    classNameToAFT.put(objectSchemaString, new Integer(classCode));

    // Append the new schema to the schema string buffer
    newSchemaString.append(schema);

    // Increment the number of classes in the schema
    newClassCount++;

    return classCode;

  }

  private int skipType(String classtype, int currIndex)
  {
    char data = classtype.charAt(currIndex);
    while( (data == '[') || (data == ']') )
    {
      currIndex++;
      data = classtype.charAt(currIndex);
    }

    if((data == 'T') || (data == 'S')) {
        currIndex = classtype.indexOf(';', currIndex);
    } else if(data == 'W'){
        currIndex++;
    }

    return(currIndex+1);
  }

/**
 * Check whether an objectSchemaString has already been defined.
 *
 * @param objectSchemaString the schema definition in the database schema
 *    def format.
 *
 * @return true if the schema is a forward reference; that is, a class was
 *    added which either we haven't seen, or which we have seen, but whose
 *    definition we haven't yet been given.
 */

  private boolean isForwardClass(String objectSchemaString) {
    // Does the class name exist in the 'gts defined class' cache

    final Integer classid = (Integer)classNameToAFT.get(objectSchemaString);
    if (classid == null) {
      return true;
    }

    // real classdefs start with a 'C' character; refs to classes
    // as the type within a class are either 'S', or 'T'

    final int currentPos = getPos(classid.intValue());
    // A name that is only referenced as a field type has an entry starting with 'S' or 'T' rather
    // than a full 'C' definition.
    final char c = getCurrentSchemaString().charAt(currentPos);
    if (c != 'C') {
      return true;
    }

    return false;
  }

  protected int[] serverGetMappingTable(int localTypeCode) {
    int[] map = (int[]) AVTtoFieldMap.get(localTypeCode); // See if we have a table already created
    if (map != null) {
      return map;
    } else {
      return lookupFieldMapForClass(localTypeCode,
                                    new FieldToOffsetMap(sv.getObjectAccess()), AVTtoFieldMap);
    }
  }

  /**
   * Given a typeCode, build a field map using the supplied 'MapBuilder' object,
   * store it in the cache and return it.
   */
  private int[] lookupFieldMapForClass(int typeCode, MapBuilder offsets2, SimpleHashtable cache)
  {
    int[] map;

    if(!Utilities.isBuiltinTypeCode(typeCode)) {

        computeMap(typeCode, offsets2);
        final Vector offsets = offsets2.offsets;

        // Slot 0 holds the total size in bytes of the class's fields, and the remaining slots hold
        // the offsets or entries in the order they were found.
        map = new int[offsets.size() + 1];
        map[0] = offsets2.currOffset;
        for (int x=0; x < offsets.size(); x++) {
          map[x+1] = ((Integer)offsets.elementAt(x)).intValue();
        }
    } else {
      map = Utilities.getBuiltinMappingTable(typeCode, sv.getObjectAccess().referenceSize);
    }

    cache.put(typeCode, map);
    return map;
  }

  public void beginTransaction(Database database) {
    // make sure the database open is really the one for this schema manager

    if ((database != databaseForSchema) ||
        (committedClassCount != database.getSchemaClassCount()) ||
        (newClassCount > 0) || evolved) {
      refreshSchemaCache(database);
    }
  }

  protected void commitTransaction() {
    if ((newClassCount > 0) || evolved) {

      // copy the schema string to the tmp buffer
      if (!evolved) {
        // When classes were only appended, the buffer holds just the new classes, so the committed
        // text is put in front before it becomes the committed string.
        newSchemaString.insert(0, committedSchemaString);
      }

      // set committed schema string
      committedSchemaString = newSchemaString.toString();

      // set committed class count
      committedClassCount += newClassCount;

      // remove trailing deleted classes
      removeTrailingDeletedClasses();

      // have to clear out uncommitted buffers
      newSchemaString.setLength(0);
      newClassCount = 0;

      // set database schema string and class count
      databaseForSchema.setSchemaString(committedSchemaString);
      databaseForSchema.setSchemaClassCount(committedClassCount);

      // reset evolve flag
      if (evolved) {
        evolved = false;
      }
    }
  }

  private void removeTrailingDeletedClasses() {

    // If a class schema has been evolved, clean up
    // by removing trailing 'deleted class' defs from the schema string

    if (evolved) {
      // find the last class def for this db
      int rindex;
      // Only placeholders at the very end are dropped, one class and one stack slot per pass, so
      // the codes of the remaining classes still equal their stack indexes plus 200; the scan
      // stops at the first real class from the end.
      while ((rindex = committedSchemaString.lastIndexOf("}C")) != -1) {

        // 1+ so rindex + 1 has the 'C'
        if (SEMethods.isDeletedClassEncoding(committedSchemaString.substring(rindex+1))) {
          committedSchemaString = committedSchemaString.substring(0,rindex+1);
          committedClassCount--;
          AFTToPos.pop();
          // Note: classNameToAFT table has already had it removed
        } else {
          // quit, we've got all good info
          return;
        }
      }
    }
  }

  private void refreshSchemaCache(Database database) {
    discardSchemaCache();
    committedClassCount = database.getSchemaClassCount();
    // The committed count becomes the largest code that checkMaxClassAFT checks, and it caps the
    // number of classes at Short.MAX_VALUE.
    checkMaxClassAFT(committedClassCount);
    newClassCount = 0;
    databaseForSchema = database;
    evolved = false;
    committedSchemaString = database.getSchemaString();
    newSchemaString.setLength(0);
    // Reset the AFT to pos mapping
    while(!AFTToPos.isEmpty()) {
      AFTToPos.pop();
    }
    // Reset the class name to AFT mapping
    classNameToAFT.clear();

    // Reset mapping tables
    AVTtoReferenceMap.clear();
    AVTtoFieldMap.clear();

    if (committedSchemaString != null) {
      initializeCache(committedSchemaString);
    }
  }

  private void initializeCache(String schemaString) {
    int pos         = 0;
    int classCode   = 0;
    final String ss = schemaString;
    // A 'C' entry runs to its closing '}', while an 'S' or 'T' reference entry ends at its first
    // ';'. Every entry, including deleted ones, takes the next code, so codes match positions in
    // the string.
    final boolean checkForBadDatabase = ((Server)sv).objectTable.getUpgradeType() != 2;

    while (pos < ss.length()) {
      final char type = ss.charAt(pos);
      final int startPos = pos;
      pos++;

      // find the class def
      final int end;
      end = ss.indexOf(';', pos);
      try {

        String className = ss.substring(startPos+1, end);

        // get the end of the class def
        final int nextSemiColon;
        if (type == 'C') {
          // find the end of the class def
          nextSemiColon = ss.indexOf('}', end+1);
        }
        else {
          nextSemiColon = end;
        }

        // classCode 0 maps to aft 200 and so on
        final int aft = classCode + 200;
        putPos(aft, startPos);
        if (!SEMethods.isDeletedClass(className)) {
          // Outside upgrade mode, a class name in the old upper-case package means the database
          // needs an upgrade.
          if(checkForBadDatabase && className.startsWith("COM.odi.")) {
            throw new DatabaseUpgradeException("The database was created before PSE Pro 6.0 and needs to be upgraded.");
          }
          // class is not deleted
          classNameToAFT.put(className, new Integer(aft));
        }

        classCode++;
        pos = nextSemiColon+1;
      }
      catch(StringIndexOutOfBoundsException sioobex) {
        throw new FatalInternalException("The database schema definition is corrupted");
      }
    }

    // The number of entries parsed must equal the stored class count, otherwise the schema string
    // is treated as corrupt.
    if (classCode != committedClassCount) {
      throw new FatalInternalException("The database schema definition is corrupted.");
    }

  }

  /**
   * Check to make sure a schema definition was correctly formatted.
   */
  private static String validateTypeSyntax(String schemaString) {
    // A reference entry must end right after its ';'. A 'C' entry must have '{' right after the
    // ';' and end with '}'. The shortest accepted form is three characters, such as "Sx;".
    if (schemaString.length() >= 3) {
      final char code = schemaString.charAt(0);
      if (code == 'C' || code == 'S' || code == 'T') {
        final int idx = schemaString.indexOf(';', 1);
        if (idx > 0) {
          if ((code == 'S' || code == 'T') && (schemaString.length() == idx+1)) {
            return schemaString.substring(1,idx);
          }
          else if (code == 'C' && (schemaString.charAt(idx+1) == '{') &&
                   (schemaString.charAt(schemaString.length()-1) == '}')) {
            return schemaString.substring(1,idx);
          }
        }
      }
    }
    throw new FatalInternalException("The class encoding is invalid");
  }

  private static void checkMaxClassAFT(int classCode) {
    if (classCode > MAX_CLASS_AFT) {
      throw new FatalApplicationException("Attempt to exceed the maximum of "+MAX_CLASS_AFT+" classes per database.");
    }
  }

  /** Retrieve a reference map for the specified (database) Class Type
   *  encoding.  The map is formatted as specified in {@link ObjectAccess}.
   *
   * @param AFTypeCode The database Class Type Code of the class to
   *    examine.
   */
  protected int[] getReferenceMap(int AFTypeCode) {

    int[] map = (int[]) AVTtoReferenceMap.get(AFTypeCode);
    if (map != null) {
      return map;
    } else {
      return lookupFieldMapForClass(AFTypeCode,
                                    new OffsetReferencesList(sv.getObjectAccess()),
                                    AVTtoReferenceMap);
    }
  }

  /**
   * Returns the names of all classes defined in the database.
   */
  public String[] getAllClasses() {
    // Deleted classes have no name entry, so they are not listed; the order follows the Hashtable
    // and is not defined.
    final String[] result = new String[classNameToAFT.size()];
    final Enumeration keys = classNameToAFT.keys();
    int classCode = 0;
    while (keys.hasMoreElements()) {
      result[classCode++] = (String)keys.nextElement();
    }
    return result;
  }

  /**
   * Returns the names of all defined classes plus all classes referenced
   * as field types in the schema string.
   */
  String[] getDirectAndIndirectClasses() {

    final String[] classNames = getAllClasses();
    final Vector classNamesVector = new Vector();
    for (int i=0; i < classNames.length; i++) {
      classNamesVector.addElement(classNames[i]);
    }

    // go through the schema string find all classes used
    final String sc = getCurrentSchemaString();

    final String findme = ";T";
    // first find all direct references
    int pos = 0;
    // The ";T" and "]T" markers find class names used as plain field types and as array element
    // types.
    while ((pos = sc.indexOf(findme,pos)) >= 0) {
      pos+=findme.length();
      final int end = sc.indexOf(";",pos);
      final String name = sc.substring(pos,end);
      if (!classNamesVector.contains(name)) {
        classNamesVector.addElement(name);
      }
    }

    // next find all indirect references (in arrays)
    final String findme2 = "]T";
    pos = 0;
    while ((pos = sc.indexOf(findme2,pos)) >= 0) {
      pos+=findme2.length();
      final int end = sc.indexOf(";",pos);
      final String name = sc.substring(pos,end);
      if (!classNamesVector.contains(name)) {
        classNamesVector.addElement(name);
      }
    }

    final int size = classNamesVector.size();
    final String[] result = new String[size];
    for (int i=0; i < size; i++) {
      result[i] = (String) classNamesVector.elementAt(i);
    }

    return result;
  }

  public int getClassCount() {
    return committedClassCount+newClassCount;
  }

  /**
   * Returns the entire schema string.
   *
   * @return a coded string of the entire schema.
   */
  public String getCurrentSchemaString() {
    return evolved ? newSchemaString.toString() : committedSchemaString + newSchemaString.toString();
  }

  public void upgradeSchema(String[] ssv)
  {
    throw new FatalInternalException("upgradeSchema is not implemented.");
  }

  /**
   *  Constructs an offset list for a class from its schema definition.
   *  The resulting map is cached per class.
   */
  abstract class MapBuilder {
    Stack offsets = new Stack();

    int currOffset = 0;

    final ObjectAccess8ByteObjRefFormat objectAccess;
    MapBuilder(ObjectAccess objectAccess) {
      this.objectAccess = (ObjectAccess8ByteObjRefFormat) objectAccess;
    }

    abstract int[] getMap(int typeCode);

    //Adds the fields of a base class to the offset list, unless the
    //base class is com.zenvenix.Persistent.
    void doBaseClass(String name) {
        if (!name.equals("com.zenvenix.Persistent")) {
            embedFields(name);
        }
    }


    void doField(char fieldType, int fieldCount) {
      //1.  Deal with the field offset.
      final byte typeSize = objectAccess.typeSizes[fieldType];
      if (typeSize == 0) {
        throw new FatalInternalException("Missing size entry for:" +fieldType);
      }
      // An array field takes its element size times the count, and a scalar field takes one
      // element size.
      currOffset += typeSize*((fieldCount > 0)?fieldCount:1);
    }

    void embedFields(String embeddedClassName) {

        // The AFT code of the embeddedClassName is looked up so we can get its
        // field map, which tells us where its fields are found in its own object
        // instance.  This map is then added to our map, shifted by the current
        // offset, which 'embeds' the field offsets into the current map.

        final int clazz = getClassAFTypeCode(embeddedClassName);
        final int[] submap = getMap(clazz);

        // Entries from the embedded class's map are shifted by the current offset, and element 0,
        // its size, advances the offset.
        for (int x=1; x < submap.length; x++) {
            offsets.push(new Integer(submap[x]+currOffset));
        }
        currOffset += submap[0];
    }

    abstract void doEmbeddedFieldClass(String embeddedClassName);
  }

  //This is a field offset map that is used by the server for speeding up field accesses.
  class FieldToOffsetMap extends MapBuilder {
    FieldToOffsetMap(ObjectAccess objectAccess) {
      super(objectAccess);
    }

    protected int[] getMap(int typeCode) {
      final int[] map = serverGetMappingTable(typeCode);
      return map;
    }

    void doField(char fieldType, int fieldCount) {
      // mark offset in list
      offsets.push(new Integer(currOffset));
      super.doField(fieldType,fieldCount);
    }

    void doEmbeddedFieldClass(String embeddedClassName) {
      // Record the field offset, then skip the size of the embedded object
          offsets.push(new Integer(currOffset));
          final int clazz = getClassAFTypeCode(embeddedClassName);
          final int[] submap  = getMap(clazz);
          currOffset += submap[0];
    }
  }

  class OffsetReferencesList extends MapBuilder {

    OffsetReferencesList(ObjectAccess objectAccess) {
      super(objectAccess);
    }
    /**
     *  Calls the parent schema manager's getReferenceMap() method.
     **/
    int[] getMap(int typeCode) {
      return getReferenceMap(typeCode);
    }


    /**
     *  Embedded classes must have their fields parsed out
     *  and into the offset list so that the proper offsets are returned when
     *  hitting a reference field inside of an embedded class.
     */
    void doEmbeddedFieldClass(String embeddedClassName) {
      embedFields(embeddedClassName);
    }

    public void doField(char fieldType, int fieldCount) {
      //1. Add reference array map element.
      if (fieldType == 'L') {
        // For a reference field with more than one element, the array entry is pushed before the
        // field's offset entry.
        if (fieldCount > 1) {
          offsets.push(new Integer(SchemaManager.makeArrayMapEntry(fieldCount)));
        }
        offsets.push(new Integer(SchemaManager.makeLocalLazyRefMapEntry(currOffset)));
      }
      else if (fieldType == 'K') {
        // Should not be any full lazy refs in PSE
        throw new FatalInternalException("No full lazy refs in PSE.");
      }
      else if (fieldType == 'T' || fieldType == 'S' ||
               fieldType == 'O' || fieldType == 'P' ||
               fieldType == 'W' || fieldType == '[')
      {
        // If the field is an array, write the count into the list
        if (fieldCount > 1) {
          offsets.push(new Integer(SchemaManager.makeArrayMapEntry(fieldCount)));
        }

        //2. Record the offset of the reference field.
        offsets.push(new Integer(currOffset));
      }

      super.doField(fieldType,fieldCount);
    }
  }

  /**
   * Parses the class definition for the given type code and feeds its base
   * class and fields into the passed map builder.
   */
  private void computeMap(final int typeCode, MapBuilder mapTable) {

    // Set the current schema string based on whether this type is in the commited schema
    // or in the uncommited extensions
    int pos;

    pos = getPos(typeCode);

    String s = committedSchemaString;
    // Once a schema change has filled the pending buffer, positions index it directly. Otherwise a
    // position at or past the committed length belongs to a class added in this transaction, so
    // it is rebased to the start of the pending buffer; with a committed length of 120 and a
    // position of 130, the class starts at index 10 of the buffer.
    if (evolved) {
      s = newSchemaString.toString();
    } else if (pos >= s.length()) {
      // Use the uncommitted schema string, relative to its start
      pos -= s.length();
      s = newSchemaString.toString();
    }

    int index       = s.indexOf('{', pos) + 1;

    //This piece of code fills in the base class information
    if (s.charAt(index) == 'B') {
        int startIndex = index+1;
        index = s.indexOf(';', startIndex);
        //Go into the base class
        mapTable.doBaseClass(s.substring(startIndex, index));
    }

    final int limit = s.indexOf('}', index);

    char data;
    while (index < limit) {

      // Find the next field, marked by 'M' or 'I', whichever comes first
      int M_index = s.indexOf('M', index);
      final int I_index = s.indexOf('I', index);
      // The next field starts at whichever of 'M' or 'I' comes first; a marker found past the
      // closing '}' belongs to another class and ends the loop.
      if ((I_index != -1 && I_index < M_index) || M_index == -1) {
        M_index = I_index;
      }

      if (M_index == -1 || M_index >= limit) {
        break;
      }

      index = s.indexOf(';', M_index) + 1;

      data = s.charAt(index);
      if (data == 'E') {
        // Embedded
        index += 1;
        data = s.charAt(index);

        // embedded fields can be classes or arrays
        if (data == '[') {
          // An embedded array is written as count, then ']', then the element type, so the type
          // character follows the ']'.
          int startIndex = index+1;
          index = s.indexOf(']', index);
          final String S_count = s.substring(startIndex,index);
          final int count = Integer.parseInt(S_count);
          mapTable.doField(s.charAt(index+1),count);
        } else if (data == 'T') {
          int startIndex = index+1;
          index = s.indexOf(';', index);
          mapTable.doEmbeddedFieldClass(s.substring(startIndex, index));
        } else {
          throw new FatalInternalException("Embedded type not recognized:" + data);
        }
      } else {
        mapTable.doField(data,0);
      }

      // skip array markers and class names
      data = s.charAt(index);
      while (data == '[' || data == ']') {
        index += 1;
        data = s.charAt(index);
      }

      if (data == 'T' || data == 'S') {
        index = s.indexOf(';', index);
      }
    }
  }

  private int getPos(int classCode) {
    // Class codes start at 200 and each one is a stack index plus 200, so code 203 reads element
    // 3; a code below 200 or beyond the stack size throws.
    return ((Integer)AFTToPos.elementAt(classCode-200)).intValue();
  }

  private void putPos(int classCode, int pos) {
    // Positions must be pushed in class-code order, one per code, so the next code must equal 200
    // plus the current stack size; a gap or repeat would desynchronize getPos.
    if (classCode-200 != AFTToPos.size()) {
      throw new FatalInternalException("AFT/STACK mismatch "+classCode+" "+AFTToPos.size());
    }
    AFTToPos.push(new Integer(pos));
  }

  private void recomputePositions() {
    final String ss = newSchemaString.toString();
    int pos = 0;
    for (int i = 0; i < AFTToPos.size(); i++) {
      AFTToPos.setElementAt(new Integer(pos), i);
      final int end = ss.indexOf(';', pos+1);
      pos = ((ss.charAt(pos) == 'C') ? ss.indexOf('}', end+1) : end) + 1;
    }
  }

/**
 * Methods for manipulating schema definition strings for schema evolution.
 */
  static class SEMethods
  {
    public static String renameClassInString(String ss, String currentClassName,
                                             String newClassName) {
    int pos = 0;
    while (((pos = ss.indexOf(currentClassName,pos)) >= 0) ) {
      // found that it exists, verify it exists at a correct place
      // either as a superclass or field (embedded or otherwise)
      if (isValidClass(ss,currentClassName,pos)) {

        ss = ss.substring(0, pos)
              + newClassName
              + ss.substring(pos + currentClassName.length(), ss.length());

        pos+= newClassName.length();
      }
      else {
        pos+= currentClassName.length();
      }
    }
    return ss;
    }

    public static boolean isValidClass(String defn,String classname, int pos)
    {
      // A name counts only when ';' follows it and it comes right after "}C", ";T", "{B", "]T", or
      // a 'C' at the start of the string, which keeps longer names or substrings from matching.
      if (defn.charAt(pos+classname.length())==';') {
          if (((defn.charAt(pos-1)=='C') && (pos==1)) ||
              (defn.regionMatches(pos-2,"}C",0,2))    ||
              (defn.regionMatches(pos-2,";T",0,2))    ||
              (defn.regionMatches(pos-2,"{B",0,2))    ||
              (defn.regionMatches(pos-2,"]T",0,2))) {
          return true;
          }
      }
      return false;
    }
    public static boolean checkBaseAndField(String ss,String classToDelName)
    {
      // verify the class is not a superclass or field
      int pos = 0;
      while ((pos = findBaseOrField(ss,classToDelName,pos)) >= 0) {
        if (isField(ss,pos)) {
          // verify is valid field
          if (!checkValidField(ss,classToDelName,pos)) {
            return true; // a reference to a field
          }
        }
        else {
          return true; // a reference to a base class
        }
        pos+=classToDelName.length();
      }
      return false;
    }
    public static int findBaseOrField(String ss,String classToDelName, int pos)
    {
      //This simply finds the next occurance of classToDelName that could be either a base or field
      while ((pos = ss.indexOf(classToDelName, pos)) != -1) {
        if (isBaseClass(ss,pos) || isField(ss,pos)) {
          return pos;
        }
        pos+=classToDelName.length();
      }
      return -1;
    }
    public static String markClassAsDeleted(String classEncoding)
    {
      // Every deleted class becomes the same placeholder, whose name starts with '-'.
      return "C-;{}";
    }
    public static boolean isDeletedClass(String s)
    {
      return s.charAt(0)=='-';
    }
    public static boolean isDeletedClassEncoding(String s)
    {
      return s.charAt(1)=='-';
    }
    public static boolean isField(String ss,int pos)
    {
      if (pos < 4) return false;
      return( (ss.regionMatches(pos-2,";T",0,2)) ||
              (ss.regionMatches(pos-2,"]T",0,2))
            );
    }
    public static boolean isBaseClass(String ss,int pos)
    {
      if (pos < 3) return false;
      return (ss.regionMatches(pos-2,"{B",0,2));
    }
    public static boolean checkValidField(String ss,String classToDelName,int pos)
    {
      final int posStartClassDef = ss.lastIndexOf("}C", pos);
      // A reference found inside the deleted class's own definition does not block the deletion.
      final String chunk = ss.substring(posStartClassDef+2, ss.indexOf(";",posStartClassDef+2));
      if (chunk.equals(classToDelName)) {
        return true;
      }
      return false;
    }
    public static String getClassEncodingFromString(String s1, String classToEvolve)
    {
      // This finds the first definition with that exact name and returns it through its first '}',
      // or null when the class is not defined.
      final int pos = s1.indexOf("C"+classToEvolve+";");
      if (pos==-1) return null;
      return s1.substring(pos,s1.indexOf("}", pos)+1);
    }
  }
}
