package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.io.Serializable;
import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * An index maintains a collection of <key,value> entries.
 * <P>
 * An index is ordered or unordered.
 * An ordered index lets you iterate through its entries in order.
 * <P>
 * An index supports key duplication, or not, depending on how
 * it is created.  If duplication is not supported and a program attempts to
 * insert a key for which an equivalent key is already in the index,
 * then an exception is raised.
 * <P>
 * The keys for an index are defined by a {@link Path}.
 */
public class BTreeIndex implements IPersistent, IPersistentHooks, Cloneable, IndexMap, Serializable {
    static final long serialVersionUID = -2560325264740659334L;

    /**
     * The index is represented as a BTree
     * containing the encoded keys and the values.
     */

    private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTreeIndex") );
    /**
     * keyType is transient and rebuilt in postInitializeContents from the path, so it is never
     * stored.
     */
    private transient int keyType;
    private transient ObjectManager om;
    private transient Cluster cluster;
    private BTree tree;
    private Path path;

    private boolean isOrdered;
    private boolean hasDuplicates;

    private transient ObjectReference ref;
    public transient byte objectState;

    /**
     * Field numbers 1 to 4 must match those used in flushContents.
     */
    public void initializeContents(GenericObject in) {
	this.tree
	  = (BTree)in.getClassField(1,classinfo);
	this.path
	  = (Path)in.getClassField(2,classinfo);
	this.isOrdered
	  = in.getBooleanField(3,classinfo);
	this.hasDuplicates
	  = in.getBooleanField(4,classinfo);
    }

    public void flushContents(GenericObject out) {
	out.setClassField(1,tree,classinfo);
	out.setClassField(2,path,classinfo);
	out.setBooleanField(3,isOrdered,classinfo);
	out.setBooleanField(4,hasDuplicates,classinfo);
    }

    public void clearContents() {
	this.tree
	  = null;
	this.path
	  = null;
	this.isOrdered
	  = false;
	this.hasDuplicates
	  = false;
    }

    public void preDestroyPersistent() {
	// The index is fetched first so tree and path are loaded before they are destroyed with it.
	ObjectStore.fetch(this);
	ObjectStore.destroy(tree);
	ObjectStore.destroy(path);
    }

  public void postInitializeContents() {
	cluster = Cluster.of(this);
	om = (ObjectManager) cluster.getSession();
	// Rebuilds the transient key type from the stored path once the object's session is known.
	keyType = MapKeys.keyType(path.getKeyType(),om);
	MapKeys.keySize(keyType);
    }

  public void preFlushContents() {}

  public void preClearContents() {}

  public final ObjectReference ODIgetRef() {
    return ref;
  }

  public final void ODIsetRef(ObjectReference ref) {
    this.ref = ref;
  }

  public final byte ODIgetState() {
    return objectState;
  }

  public final void ODIsetState(byte objectState) {
    this.objectState = objectState;
  }    

  /**
   * Because {@link ClassInfo} insists on this
   * constructor, but we don't set all
   * the fields.
   */
  public BTreeIndex(ClassInfo x) {
  }

  /**
   * Construct a new btree-based index.
   * @param path The index is based on a path,
   *   that specifies what the index keys are for values being added
   *   to this index.
   * @param ordered Should the index iterate in order of its keys.
   * @param hasDuplicates Normally, an index does 
   * not allow duplicate keys.  Which means, that if you 
   * <dl>
   * <dd> <code> put(x) </code>
   * </dl>
   * a value that maps to an existing key, then a
   * DuplicateKeyException is raised.
   * If this is set to true, then duplicates
   * are allowed.  
   * @param placement Defines where the
   * index itself is placed.
   * @param valueContainment Passed on when migrating the index.
   */
    BTreeIndex(Path path, boolean ordered,
		boolean hasDuplicates,
		Placement placement, boolean valueContainment) {
	this.hasDuplicates = hasDuplicates;
	this.path = path;
	Class pathType = this.path.getKeyType();
	om = (ObjectManager) placement.getSession();
	keyType = MapKeys.keyType(pathType,om);

	// Object (9) and hash-code (10) keys cannot be ordered.
	if (keyType==9 
	    || keyType==10) {
	    if (ordered)
		throw new IndexException(pathType.getName()+" cannot be used as an index key in an ordered index");
	    isOrdered = false;
	} else {
	    isOrdered = true;
	}

	int BTreeKeySize = MapKeys.keySize(keyType);
	boolean fixedSize = MapKeys.fixedSizeKeys(keyType);

	int BTreeFlags = 0;
	if (fixedSize)  BTreeFlags |= BTree.FIXED_SIZE_KEYS;
	// Hash-code keys can collide between distinct objects, so the tree must accept repeated keys
	// even when the index does not.
	if (hasDuplicates || keyType==10) {
	    BTreeFlags |= BTree.DUPLICATE_KEYS;
	}

	// Hash-code mode requires duplicate support
	tree = BTree.create(placement, BTreeKeySize, BTreeFlags);
	// Size is not maintained by default, so size() may have to count entries.
	tree.maintainSize(false);
	// Migration happens after the tree is built so the tree field is set when the index becomes
	// persistent; the cluster is read only after that.
	ObjectStore.migrate(this, placement, valueContainment);
	cluster = Cluster.of(this);
    }

    /**
     * Understand if this index is ordered.
     */
    public boolean ordered() {
	ObjectStore.fetch(this);
	return isOrdered;
    }

    /**
     * Understand if this index allows duplicate keys.
     */
    public boolean duplicates() {
	ObjectStore.fetch(this);
	return hasDuplicates;
    }
    
    /**
     * Return the underlying path expression that
     * defines the keys in this index.
     */
    public Path getPath() {
	ObjectStore.fetch(this);
	return path;
    }

    /** 
     * This returns the number of entries in this index.
     * @return current number of entries in this index.
     */
    public int size() {
	ObjectStore.fetch(this);
	return tree.size();
    }

    /**
     * Return <code>true</code>
     * if this index 
     * contains no entries.
     */
    public boolean isEmpty() {
	return size()==0;
    }

    /**
     * Return <code>true</code> if this index
     * contains an entry for the given key.
     */
    public boolean containsKey(Object key) {
	ObjectStore.fetch(this);
	boolean rc;
	if (keyType==10) {
	    // Hash-code keys need the value's own key checked, since a matching hash alone may belong
	    // to another object.
	    rc = getLocationHashCodeKey(key)!=null;
	} else {
	    // A null byte key means a transient object key that cannot be in the tree, so the answer
	    // is false without a lookup.
	    byte[] bytekey = keyToByteArray(key,false);
	    if (bytekey==null)
		rc = false;
	    else
		rc = tree.containsKey(bytekey);
	} 
	return rc;
    }

    boolean contains(Object value) {
	ObjectStore.fetch(this);
	Object key;
	try {
	    key = path.getKey(value);
	} catch (ClassCastException x) {
	    // Some of the values have the wrong type
	    return false;
	}
	byte[] bytekey = keyToByteArray(key,false);
	if (bytekey==null) {
	    return false;

	} else {
	    // For hash-code keys the pair check is skipped, and the values found under the hash are
	    // compared.
	    if (keyType!=10)
		// Most keyTypes have enough info in the keys
		if (tree.contains(bytekey, value)) { 
		    return true;
		}
	    Object o;
	    try {
		o = tree.get(bytekey);
	    } catch (BTreeEntryNotFoundException x) {
		return false;
	    }
	    if (value.equals(o)) {
		return true;

	    } else {
		{
		    // Scan the entries sharing this key
		    int keylen = bytekey.length;
		    byte[] buf = new byte[keylen];
		    BTreeIterator iter = tree.iterator(bytekey);
		    while (iter.hasNext()) {
			iter.advance();
			buf = iter.currentKey(buf);
			if (BTree.compareKeys(bytekey,0,keylen,
					      buf,0,buf.length) == 0) {
			    o = iter.currentValue();
			    if (value.equals(o)) {
				return true;
			    }

			} else {
			    return false;
			}
		    }
		    return false;
		}

	    }

	}

    }

    /**
     * Retrieve the value
     * associated with an entry matching a given key.
     * If no entries match the key, then
     * return null.
     * @return An Object, or null.
     */
    public Object get(Object key) {
	ObjectStore.fetch(this);
	if (keyType==10) {
	    return getLocationHashCodeKey(key);
	}
	try {
	    byte[] bytekey = keyToByteArray(key,false);

	    if (bytekey==null)
		return null;
	    else {
		return tree.get(bytekey);
	    }
	} catch (BTreeEntryNotFoundException x) {
	    return null;
	}
    }

      // Hash codes may collide, so find the entry whose value maps to this very key
      private Object getLocationHashCodeKey(Object key) {
	  // Passing true migrates a transient key, so the lookup never returns null for the byte key.
	  byte[] bytekey = keyToByteArray(key,true);
	  if (!tree.containsKey(bytekey))
	      return null;
	  int keylen = bytekey.length;
	  byte[] buf = new byte[keylen];
	  BTreeIterator iter = tree.iterator(bytekey);
	  while (iter.hasNext()) {
	      iter.advance();
	      buf = iter.currentKey(buf);
	      if (BTree.compareKeys(bytekey,0,keylen,
				    buf,0,buf.length) == 0) {
		  Object o = iter.currentValue();
		  Object keyval = path.getKey(o);
		  // Keys are matched by identity, not equals, so only the very object that produced the
		  // hash is accepted.
		  if (key==keyval) {
		      return o;
		  }
	      } else {
		  return null;
	      }
	  }
	  return null;
      }

    /**
     * Insert an entry into the index, mapping
     * a key to a value.
     * @exception DuplicateKeyException The key already
     * exists in the index, and
     * the index does not allow duplicates.
     */
    public void put(Object key, Object newValue) {
	if (newValue==null)
          Utilities.throwNullArgumentException("BTreeIndex","put","value");
	// With duplicates every put adds a new entry, even when the same key and value are already
	// present.
	if (duplicates()) {
	    tree.insertKnownNewValue(keyToByteArray(key,true),newValue);
	} else {
	    Object m = putInternal(key, newValue);
	    // Putting the same value again for its key is not a duplicate; only a different existing
	    // value raises the exception.
	    if (m != null && m != newValue) {
		throw new DuplicateKeyException("Duplicate key "+key+" on index path "+getPath().getPathString());
	    }
	}
    }

    /**
     * Insert an entry into the index, mapping
     * a key to a value, without duplicates.
     * @return the existing value for the key, or null
     * if the new entry was inserted.
     */
    Object putInternal(Object key, Object newValue) {
	byte[] bytekey = keyToByteArray(key,true);
	if (keyType!=10) {
	    return tree.insertUniqueKey(bytekey,newValue);

	} else {
	    // Handle collisions on hashcode keys
	    Object m = get(key);
	    // For hash-code keys the insert happens only when no value maps to this exact key, so
	    // colliding hashes still get separate entries.
	    if (m == null) {
		tree.insertKnownNewValue(bytekey,newValue);
	    }
	    return m;
	}
    }

    /**
     * Given a value, determine the path applied to the value
     * to find the key, then add the value to the index.
     */
    public void put(Object value) {
	if (value==null)
          Utilities.throwNullArgumentException("BTreeIndex","put","value");
	ObjectStore.fetch(this);
	Object key;
	try {
	    // A value whose key cannot be computed is silently not indexed.
	    key = path.getKey(value);
	} catch (ClassCastException x) {
	    // Can't find key, so no insertion
	    return;
	} catch (NullPointerException x) {
	    // Can't find key, so no insertion
	    return;
	}
	put(key, value);
    }
			
    /**
     * Remove the entry matching a given key/value combination. If no entry
     * matches, then {@link NoSuchElementException} is thrown.
     * @exception NoSuchElementException An entry for key
     * cannot be found.
     */
    public void remove(Object key, Object value) {
	ObjectStore.fetch(this);
	try {
	    // Passing false keeps a transient object key from being migrated just to remove it; such a
	    // key cannot match anything.
	    byte[] bytekey = keyToByteArray(key,false);

	    if (bytekey==null)
		throw new NoSuchElementException();

	    else
		tree.remove(bytekey, value);

	} catch (BTreeEntryNotFoundException x) {
	    throw new NoSuchElementException();

	} catch (NullPointerException x) {
	    throw new NoSuchElementException();

	}
    }

    /**
     * Remove the entry matching a value.
     * The key is calculated from the value.
     * If no entry
     * matches, then {@link NoSuchElementException} is thrown.
     * @exception NoSuchElementException An entry for key
     * cannot be found.
     */
    public void remove(Object value) {
	ObjectStore.fetch(this);
	if (value==null)
          Utilities.throwNullArgumentException("BTreeIndex","remove","value");
	try {
	    // Key lookup failures are reported as a missing entry, the same as an absent key.
	    remove(path.getKey(value), value);
	} catch (ClassCastException x) {
	    throw new NoSuchElementException();
	} catch (NullPointerException x) {
	    throw new NoSuchElementException();
	}
    }

    /** 
     * This removes all entries in this index
     */
    public void clear() {
	ObjectStore.fetch(this);
	tree.clear();
    }

    /**
     * Add all the objects in a collection
     * to this index.  Null objects and objects
     * whose key cannot be determined are skipped.
     */
    public void putAll(Collection t) {
	ObjectStore.fetch(this);
	for (Object o : t) {
	    Object key;
	    if (o == null) {
		continue;
	    }
	    try {
		key = path.getKey(o);
	    } catch (ClassCastException x) {
		// Any values of the wrong type are
		// just ignored.
		continue;
	    } catch (NullPointerException x) {
		continue;
	    }
	    put(key, o);
	}
    }

    /**
     * Returns an iterator ranging over the index.
     * @see IndexIterator
     * @return A new iterator for the index.
     */
    public IndexIterator iterator() {
	ObjectStore.fetch(this);
	return new BTreeIndexIterator(this, tree.iterator(), MapKeys.keySize(keyType));
    }

    /**
     * Return an iterator ranging over a portion of the index.
     * The iterator starts at the specified key.
     * @see IndexIterator
     * @return A new iterator for the index.
     */
    public IndexIterator iterator(Object key) {
	ObjectStore.fetch(this);
	// A transient object key starts the iterator at the beginning of the index.
	byte[] bytekey = keyToByteArray(key,false);
	return new BTreeIndexIterator(this,
				      bytekey==null
				      ? tree.iterator()
				      : tree.iterator(bytekey),
				      MapKeys.keySize(keyType));
    }
    

    /**
     * Internal method to turn keys into byte arrays.
     * Returns null for a transient object key unless
     * transientKeyOK is set, in which case the key is migrated.
     */
    byte[] keyToByteArray(Object key, boolean transientKeyOK) {
	ObjectStore.fetch(this);
	byte[] rc;
	switch(keyType) {
	  case 1: // boolean
	      rc = MapKeys.intToByteArray((((Boolean)key).booleanValue()) ? 1 : 0,null);
	      break;
	  case 2: // char
            rc = MapKeys.intToByteArray(((Character)key).charValue(),null);
	    break;
	  case 3: // int
	    rc = MapKeys.intToByteArray(((Number)key).intValue(),null);
	    break;
	  case 4: // float
	    rc = MapKeys.floatToByteArray(((Number)key).floatValue(),null);
	    break;
	  case 5: // long
	    rc = MapKeys.longToByteArray(((Number)key).longValue(),null);
	    break;
	  case 6: // double
	    rc = MapKeys.doubleToByteArray(((Number)key).doubleValue(),null);
	    break;
	  case 7: // String
	    {
	        String mkey = (String)key;
		// A null string encodes the same as an empty string.
		int len = mkey==null ? 0 : mkey.length();
		rc = MapKeys.stringToByteArray(getChars(mkey, len),len,null);
	    }
	    break;
	  case 8: // byte[]
	    rc = (byte[])key;
	    break;

	  case 9: // object
	      if (key==null) {
		  // A null object key is stored as -1, which byteArrayToKey turns back into null.
		  rc = MapKeys.intToByteArray(-1,null);

	      } else {
		  if (!ObjectStore.isPersistent(key)) {
		      if (!transientKeyOK) {
			  return null;
		      }
		      // Transient keys are made persistent in the index's cluster
		      ObjectStore.migrate(key, cluster, false);
		  }
		  // Object keys are encoded by their local lazy reference in this index's session, so they
		  // only decode within it.
		  rc = MapKeys.intToByteArray(om.getLocalLazyRef(key),null);
	      }
	    break;
	  case 10: // hash code
	    // A null key is encoded as hash -1, the same bytes as any object whose hash code is -1.
	    rc = MapKeys.intToByteArray(key==null ? -1 : key.hashCode(),null);
	    break;
	  default:
	    throw new IndexException("keytype encoding parameter not recognized: keymap error "+keyType);
	}
	return rc;
    }

    Object byteArrayToKey(byte[] bytekey) {
	ObjectStore.fetch(this);
	switch(keyType) {
	  case 1: // boolean
	    return new Boolean(MapKeys.byteArrayToInt(bytekey)==0 ? false : true);

	  case 2: // char
	    return new Character((char)MapKeys.byteArrayToInt(bytekey));

	  case 3: // int
	    return new Integer(MapKeys.byteArrayToInt(bytekey));

	  case 4: // float
	    return new Float(MapKeys.byteArrayToFloat(bytekey));

	  case 5: // long
	    return new Long(MapKeys.byteArrayToLong(bytekey));

	  case 6: // double
	    return new Double(MapKeys.byteArrayToDouble(bytekey));

	  case 7: // String
	    return MapKeys.byteArrayToString(bytekey, new char[bytekey.length]);
	   
	  case 8: // byte[]
	    return bytekey;

	  case 9: // object
	      {
		  int lazyRef = MapKeys.byteArrayToInt(bytekey);
		  if (lazyRef==-1) {
		      return null;
		      
		  } else {
		      // Qualifiers are implicit only when the tree holds no peer keys.
		      boolean implicitQualifiers = !tree.getContainsPeers();
		      return 
			om.resolveLocalLazyRef(cluster,
					       lazyRef,
					       implicitQualifiers);
		  }
	      }

	  case 10: // hash code
	    // A hash code cannot be turned back into its object, so the raw hash is returned.
	    return new Integer(MapKeys.byteArrayToInt(bytekey));

	  default:
	    throw new IndexException("keytype decoding parameter not recognized: keymap error "+keyType);
	}
    }

      public BTree getBTree() {
	  return tree;
      }

    private char[] getChars(String s, int count) {
	if (s==null)
	    return null;
	char[] rc = new char[count];
	s.getChars(0,count,rc,0);
	return rc;
    }

    int sizeEstimate() {
	ObjectStore.fetch(this);
	return tree.sizeEstimate();
    }

    boolean isSizeMaintained() {
	ObjectStore.fetch(this);
	return tree.isSizeMaintained();
    }

    void maintainSize(boolean flag) {
	ObjectStore.fetch(this);
	tree.maintainSize(flag);
    }

    int getKeyType() {
	ObjectStore.fetch(this);
	return keyType;
    }

    int getModifications() {
	ObjectStore.fetch(this);
	return tree.getModifications();
    }
}
