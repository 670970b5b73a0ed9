package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.query.Methods;
import com.zenvenix.util.query.MethodsGenerator;
import com.zenvenix.util.query.QPT;

import java.io.Serializable;

/**
 * A class encapsulating a path expression.
 */

public class Path implements IPersistent, java.io.Serializable {
  static final long serialVersionUID = 2163990325894138269L;

  // Transient copies of the class object and the analyzed path.
  private transient Class theClass;
  private transient Class keyClass;
  private transient QPT qpt;

  private transient Methods methods;

  private transient int fieldIndex;

  private String classString;
  private String pathString;

  // ODI generated constants -- do not edit manually.
  private static final ClassInfo classinfo =
    ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.Path"));
  // ODI generated fields -- do not edit.
  private transient ObjectReference ref;
  public transient byte objectState;

  // ODI generated method -- do not edit.
  public void initializeContents(GenericObject object) {
    classString = object.getStringField(1, classinfo);
    pathString = object.getStringField(2, classinfo);
  }

  // ODI generated method -- do not edit.
  public void flushContents(GenericObject object) {
    object.setStringField(1, classString, classinfo);
    object.setStringField(2, pathString, classinfo);
  }

  // ODI generated method -- do not edit.
  public void clearContents() {
    classString = null;
    pathString = null;
  }

  public final ObjectReference ODIgetRef() { return ref; }

  public final void ODIsetRef(ObjectReference reference) { ref = reference; }

  public final byte ODIgetState() { return objectState; }

  public final void ODIsetState(byte state) { objectState = state; }

  // ODI generated constructor -- do not edit.
  public Path(ClassInfo ci) {
  }

  /**
   * Get the class name for an index path.  The class name will be
   * fully qualified, for example "com.foo.Employee"
   */
  public String getClassString() {
    ObjectStore.fetch(this);
    return classString;
  }

  /**
   * Get the class of the elements indexed by this path.
   */
  public Class getElementType() {
    ObjectStore.fetch(this);

    if (theClass == null)
      checkPath();
    return theClass;
  }


  /**
   * Get the path string for an index path. For example, "ranking.name"
   */
  public String getPathString() {
    ObjectStore.fetch(this);
    return pathString;
  }

  /**
   * Get the type of the keys indexed by this path.
   */
  public Class getKeyType() {
    ObjectStore.fetch(this);

    if (keyClass == null)
      checkPath();
    return keyClass;
  }

  private void checkPath() {
    if (qpt != null)
      return;
    try {
      theClass = Utilities.findRegisteredClass(classString);
    }
    catch (ClassNotFoundException _e) {
      throw new IndexException("class not found: " + classString);
    }

    // Cache the path in a QPT node for future reference.
    qpt = new QPT(theClass, pathString, null, 2);
    keyClass = qpt.getRoot().getResultType();
    theClass = qpt.getRoot().getThisClass();

    if (theClass == null)
      throw new IndexException("not a valid index path for this class: " + classString + "." + pathString);

    // If theClass is more derived than the string in classString,
    // change classString.
    if (!classString.equals(theClass.getName()))
      classString = theClass.getName();
  }

  // Create a Methods object to get fields along the path with.
  private void analyzePath() {
    ObjectStore.fetch(this);
    checkPath();
    MethodsGenerator mg =
      new MethodsGenerator(qpt.freeVariables, theClass);

    fieldIndex = mg.addGetField(qpt.getRoot());
    methods = mg.createInstance(theClass.getClassLoader());
  }

  /**
   * Get the key for this path from an object. The object must be an
   * instance of the indexed class.
   */
  public Object getKey(Object obj) {
    if (obj == null)
      Utilities.throwNullArgumentException("Path", "getKey", "obj");

    if (methods == null)
      analyzePath();

    if (obj instanceof IPersistent)
      ObjectStore.fetch((IPersistent) obj);
    return methods.getField(fieldIndex, obj);
  }

  /**
   * Construct a Path object.
   *
   * @param c The class containing the elements you wish to
   * index.
   * @param pathExpr  Starting with a member of c, define a path
   *    of member function references. It must end in a
   *    field value.
   *
   * @exception IndexException
   *   The class was not found, or the path expression does not
   *   represent a valid path.
   */
  public Path(Class c, String pathExpr) {
    this(c, pathExpr, true);
  }

  Path(Class c, String pathExpr, boolean check) {
    theClass = c;
    pathString = pathExpr;
    classString = theClass.getName();
    if (check)
      checkPath();
    // if this doesn't work, an exception will be raised. Ok to ignore the result.
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof Path))
      return false;
    Path other = (Path) obj;
    ObjectStore.fetch(this);
    ObjectStore.fetch(other);
    return classString.equals(other.classString) && pathString.equals(other.pathString);
  }

  public int hashCode() {
    ObjectStore.fetch(this);
    return classString.hashCode() + pathString.hashCode();
  }
}
