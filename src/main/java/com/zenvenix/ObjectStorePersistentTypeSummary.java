/*
 * Supplies a fixed list of utility class names to PersistentTypeSummary through a no-argument
 * constructor, so those classes can be installed into a database schema without the caller naming
 * each one.
 */
package com.zenvenix;

/**
 *
 * This is a simple utility class that can be used to install the ObjectStore
 * Java Interface utility classes into the schema of a database.
 *
 * @see PersistentTypeSummary
 * @see Schema
 *
 */

public class ObjectStorePersistentTypeSummary extends PersistentTypeSummary
{
  /**
   * Fully qualified class names, given as strings rather than Class objects. The array is static,
   * package-visible and not final, and the same array is passed to every instance. Adding a
   * utility class to the installed schema means adding its name here.
   */
  static String osjiUtilClasses[] =  {
    "com.zenvenix.util.BTree",
    "com.zenvenix.util.BTreeImpl",
    "com.zenvenix.util.BTreeIndex",
    "com.zenvenix.util.BTreeNode",
    "com.zenvenix.util.BTreeNode28ByteVariableKey",
    "com.zenvenix.util.BTreeNode28ByteVariableKeyFullReferences",
    "com.zenvenix.util.BTreeNode4ByteKey",
    "com.zenvenix.util.BTreeNode4ByteKeyFullReferences",
    "com.zenvenix.util.BTreeNode8ByteKey",
    "com.zenvenix.util.BTreeNode8ByteKeyFullReferences",
    "com.zenvenix.util.BTreeNodeVariableKey",
    "com.zenvenix.util.DynamicPersistent",
    "com.zenvenix.util.FastContains",
    "com.zenvenix.util.HashPersistent",
    "com.zenvenix.util.IndexMap",
    "com.zenvenix.util.OSDictionary",
    "com.zenvenix.util.OSHashBag",
    "com.zenvenix.util.OSHashMap",
    "com.zenvenix.util.OSHashSet",
    "com.zenvenix.util.OSHashtable",
    "com.zenvenix.util.OSHashtableEntry",
    "com.zenvenix.util.OSSmallMap",
    "com.zenvenix.util.OSSmallSet",
    "com.zenvenix.util.OSTreeMap",
    // Array variation of TreeMap.
    "com.zenvenix.util.OSTreeMapByteArray",
    "com.zenvenix.util.OSTreeMapDouble",
    "com.zenvenix.util.OSTreeMapFloat",
    "com.zenvenix.util.OSTreeMapInteger",
    "com.zenvenix.util.OSTreeMapLong",
    "com.zenvenix.util.OSTreeMapString",
    "com.zenvenix.util.OSTreeSet",
    "com.zenvenix.util.OSVector",
    "com.zenvenix.util.OSVectorEntry",
    "com.zenvenix.util.OSVectorList",
    "com.zenvenix.util.Path"
  };

  /**
   * Takes no arguments, so every instance is built from the static name list alone.
   */
  public ObjectStorePersistentTypeSummary()
  {
    // The class-name array goes in as the first argument and null as the second.
    super(osjiUtilClasses, null);
  }
}
