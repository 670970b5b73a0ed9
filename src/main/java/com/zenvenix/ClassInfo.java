package com.zenvenix;

import com.zenvenix.imp.SchemaManager;
import com.zenvenix.imp.Utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Describes the persistent fields of a persistence-capable class, and keeps the
 * registry of these descriptions by class name.
 *
 * <p>A persistence-capable class <code>X</code> registers its description when it
 * is initialized:
 * <pre>
 *   static ClassInfo CI = ClassInfo.register(new XClassInfo());
 * </pre>
 * where <code>XClassInfo</code> lists the fields that <code>X</code> itself declares,
 * in the order of their field numbers (the first is 1). Or it lets the fields be
 * found by reflection:
 * <pre>
 *   static ClassInfo CI = ClassInfo.register(ClassInfo.getDynamic("X"));
 * </pre>
 */
public abstract class ClassInfo
{
  /**
   * The number of persistent fields that the persistent superclasses declare;
   * added to this class's own field numbers to find a field in the mapping table.
   * Set by <code>initialize</code>.
   */
  public int fieldNumberOffset;

  /**
   * Keyed by Class.getName(), so nested classes use the '$' form.
   */
  private static final Hashtable registry = new Hashtable();

  static {
    // These classes are not IPersistent, so their description's create returns null. They are
    // registered once, when ClassInfo is initialized.
    register(new DynamicClassInfo(java.util.Locale.class, new Field[] {
      Field.createString("language"),
      Field.createString("country"),
      Field.createString("variant") }));
    register(new DynamicClassInfo(java.math.BigInteger.class, new Field[] {
      Field.createByteArray("magnitude", 1) }));
    register(new DynamicClassInfo(java.math.BigDecimal.class, new Field[] {
      Field.createClass("unscaledValue", "java.math.BigInteger"),
      Field.createInt("scale") }));
  }

  protected ClassInfo() {}

  /**
   * Creates an empty instance of the described class, whose contents are filled
   * in later through <code>initializeContents</code>.
   */
  public abstract IPersistent create();

  /**
   * The described class.
   */
  public abstract Class getClassDescriptor() throws ClassNotFoundException;

  /**
   * The persistent fields that the described class itself declares, in the
   * order of their field numbers; null if it declares none.
   */
  public abstract Field[] getFields();

  /**
   * The fully qualified name of the described class.
   */
  public String getName()
  {
    try {
      return getClassDescriptor().getName();
    } catch (ClassNotFoundException e) {
      // Turned into an Error so that callers need no throws clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Whether instances of the described class may be queried by other
   * applications; if so, their strings are never stored as immediate values.
   */
  public boolean getAllowsPeerQueries()
  {
    return false;
  }

  /**
   * Sets <code>fieldNumberOffset</code> from the fields of the persistent
   * superclasses, and that of the superclasses' descriptions, which an
   * instance uses for their fields. Called before the first access to an
   * instance's fields.
   */
  public void initialize()
  {
    // Stays 0 when there is no persistent superclass. Example: superclass A declares 2 fields and
    // has an offset of 3, so this class gets an offset of 3 + 2 = 5.
    int offset = 0;
    try {
      Class c = getClassDescriptor().getSuperclass();
      // Built-in types such as BigInteger never look up a description of their superclass.
      if (c != null && !SchemaManager.isPredefinedSuperClass(c.getName()) &&
          !Utilities.isBuiltinTypeName(getName())) {
        ClassInfo sup = get(c.getName());
        // Recursion sets the offsets up the chain first. Calling it again assigns the same value.
        sup.initialize();
        Field[] fields = sup.getFields();
        // A superclass that declares no fields (null) adds 0.
        offset = sup.fieldNumberOffset + (fields == null ? 0 : fields.length);
      }
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    fieldNumberOffset = offset;
  }

  /**
   * Registers <code>ci</code> under the name of the class it describes.
   *
   * @return ci
   */
  public static ClassInfo register(ClassInfo ci)
  {
    // A later registration under the same name replaces the earlier one.
    registry.put(ci.getName(), ci);
    return ci;
  }

  /**
   * Finds the description of the named class. A class that is not registered
   * yet is loaded, so that it can register itself.
   *
   * @exception ClassNotRegisteredException if no description is found
   */
  public static ClassInfo get(String className)
  {
    ClassInfo ci = (ClassInfo) registry.get(className);
    if (ci != null)
      return ci;
    try {
      // A ClassNotFoundException is ignored here; it shows up as ClassNotRegisteredException
      // below.
      Utilities.findClass(className);
    } catch (ClassNotFoundException e) {
    }
    ci = (ClassInfo) registry.get(className);
    if (ci == null)
      throw new ClassNotRegisteredException(className);
    return ci;
  }

  /**
   * Builds the description of the named class by reflection: its persistent
   * fields are the fields it declares that are neither static nor transient,
   * in the order of their declaration. Instances are created through the
   * class's public constructor that takes a <code>ClassInfo</code>.
   */
  public static ClassInfo getDynamic(String className)
  {
    Class c = loadClass(className);
    // Only this class's own fields are read; those of superclasses are reached through
    // fieldNumberOffset.
    java.lang.reflect.Field[] declared = c.getDeclaredFields();
    Vector fields = new Vector();
    for (int i = 0; i < declared.length; i++) {
      java.lang.reflect.Field f = declared[i];
      // A field that is static or transient, or both, is left out.
      if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0)
        fields.addElement(fieldFor(f.getName(), f.getType()));
    }
    Field[] result = new Field[fields.size()];
    fields.copyInto(result);
    return new DynamicClassInfo(c, result);
  }

  /**
   * Builds the description of the named class with the given fields.
   * Instances are created through the class's public constructor that takes
   * a <code>ClassInfo</code>.
   */
  public static ClassInfo getDynamic(String className, Field[] fields)
  {
    return new DynamicClassInfo(loadClass(className), fields);
  }

  private static Class loadClass(String className)
  {
    try {
      return Utilities.findClass(className);
    } catch (ClassNotFoundException e) {
      throw new ClassNotRegisteredException(className);
    }
  }

  /**
   * Maps a Java type to a Field. Example: int[][] has 2 dimensions and element int, so it gives
   * createIntArray(name, 2). String[] gives createStringArray(name, 1).
   */
  private static Field fieldFor(String name, Class type)
  {
    if (type.isPrimitive()) {
      switch (Field.getPrimFieldTypeEnum(type)) {
      case Field.ByteType: return Field.createByte(name);
      case Field.CharType: return Field.createChar(name);
      case Field.ShortType: return Field.createShort(name);
      case Field.IntType: return Field.createInt(name);
      case Field.LongType: return Field.createLong(name);
      case Field.FloatType: return Field.createFloat(name);
      case Field.DoubleType: return Field.createDouble(name);
      // A field's type is never void, so the only primitive left is boolean.
      default: return Field.createBoolean(name);
      }
    }
    if (type.isArray()) {
      int dimensions = 0;
      Class element = type;
      for (; element.isArray(); element = element.getComponentType())
        dimensions++;
      if (element.isPrimitive()) {
        switch (Field.getPrimFieldTypeEnum(element)) {
        case Field.ByteType: return Field.createByteArray(name, dimensions);
        case Field.CharType: return Field.createCharArray(name, dimensions);
        case Field.ShortType: return Field.createShortArray(name, dimensions);
        case Field.IntType: return Field.createIntArray(name, dimensions);
        case Field.LongType: return Field.createLongArray(name, dimensions);
        case Field.FloatType: return Field.createFloatArray(name, dimensions);
        case Field.DoubleType: return Field.createDoubleArray(name, dimensions);
        default: return Field.createBooleanArray(name, dimensions);
        }
      }
      if (element == String.class)
        return Field.createStringArray(name, dimensions);
      if (element.isInterface())
        return Field.createInterfaceArray(name, element.getName(), dimensions);
      return Field.createClassArray(name, element.getName(), dimensions);
    }
    if (type.isInterface())
      return Field.createInterface(name, type.getName());
    // Any other class, whether persistence-capable or not, is described by its name.
    return Field.createClass(name, type.getName());
  }

  /**
   * The description built by <code>getDynamic</code>, and that of the Java classes
   * that are stored field by field although they aren't persistence-capable
   * (see <code>imp.Utilities.encodeBuiltinObject</code>), which create nothing.
   */
  private static final class DynamicClassInfo extends ClassInfo
  {
    private final Class described;
    private final Field[] fields;

    DynamicClassInfo(Class described, Field[] fields)
    {
      this.described = described;
      this.fields = fields;
    }

    public IPersistent create()
    {
      // Built-in descriptions create nothing.
      if (!IPersistent.class.isAssignableFrom(described))
        return null;
      try {
        Constructor c;
        try {
          // The constructor taking a ClassInfo is preferred and gets this description; otherwise
          // the no-argument one is used. setAccessible also admits non-public constructors.
          c = described.getDeclaredConstructor(new Class[] { ClassInfo.class });
          c.setAccessible(true);
          return (IPersistent) c.newInstance(new Object[] { this });
        } catch (NoSuchMethodException e) {
          c = described.getDeclaredConstructor(new Class[0]);
          c.setAccessible(true);
          return (IPersistent) c.newInstance(new Object[0]);
        }
      } catch (InvocationTargetException e) {
        // Unwraps the failure, so callers see the constructor's own unchecked exception or error.
        // Checked ones are wrapped.
        Throwable t = e.getTargetException();
        if (t instanceof RuntimeException)
          throw (RuntimeException) t;
        if (t instanceof Error)
          throw (Error) t;
        throw new ObjectStoreException("Could not create an instance of " + described.getName()
                                       + ": " + t);
      } catch (ReflectiveOperationException e) {
        throw new ObjectStoreException("Could not create an instance of " + described.getName()
                                       + ": " + e);
      }
    }

    public Class getClassDescriptor()
    {
      return described;
    }

    public Field[] getFields()
    {
      return fields;
    }
  }

}
