package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.Placement;
import com.zenvenix.Segment;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.concurrent.ReentrantWriterPreferenceReadWriteLock;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
**	<P align=left><b>OSTreeSet</b> provides a thread-safe, persistent implementation of the <code>java.util.Set</code> interface.
**	<b>OSTreeSet</b> is implemented by a persistent BTree keyed by the hash codes of its elements.
**	<b>OSTreeSet</b> also supports indexes based on a contained object's Java fields (using a public getter method or public field name).
**  To create a secondary index based on a contained object's Java field, use the <code>addIndex(java.lang.Class, java.lang.String)</code> method
**  specifying the type of the containing object and the name of the getter method or field name. The created indexes are persistent
**  and are maintained when elements are added to or removed from the <code>OSTreeSet</code>.
**
**	<P align=left><b>OSTreeSet</b> imposes several requirements on elements it contains:
**  <LI>Each element should properly override <code>equals()</code> and <code>hashCode()</code>.  If the fields on which an index is based are modified in-place,
**  the indexes must be updated (e.g. with <code>updateIndex()</code>) to remain consistent.
**
**  <P align=left>A unique index can be made the primary index of the set by calling <code>setPrimaryIndex(java.lang.Class, java.lang.String)</code>;
**  the primary index then replaces the internal BTree.
**/
public class OSTreeSet extends OSAbstractSet implements IPersistent, Cloneable, Set, FastContains, IndexedCollection, Serializable
{
static final long serialVersionUID = -6192346414638832232L;
private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic(
  "com.zenvenix.util.OSTreeSet")
);

transient ReentrantWriterPreferenceReadWriteLock lock = new ReentrantWriterPreferenceReadWriteLock();	// not persistent

private BTree 			tree;			// if primary index exists, this is not used

private	OSDictionary	indexes;	// OSDictionary<IndexMap>

public void initializeContents(GenericObject in)
{
	tree = (BTree) in.getClassField(1, classinfo);
	indexes = (OSDictionary) in.getClassField(2, classinfo);
}

public void flushContents(GenericObject out)
{
	out.setClassField(1, tree, classinfo);
	out.setClassField(2, indexes, classinfo);
}

public void clearContents()
{
	tree = null;
	indexes = null;
}

/** destroys the tree and all indexes along with this set */
public void preDestroyPersistent()
{
	// The tree and the index table are destroyed before this set. The tree may be null when a
	// primary index holds the elements.
	ObjectStore.fetch(this);
	ObjectStore.destroy(tree);
	if (indexes != null)
	{
		Iterator it = indexes.elements();
		while (it.hasNext())
			ObjectStore.destroy(it.next());
		ObjectStore.destroy(indexes);
	}
}

/** create via class */
public OSTreeSet(ClassInfo c)
{
}

/**
**	Constructs a new, empty persistent tree set with the specified <i>placement</i>.
**/
public OSTreeSet(Placement placement)
{
	// 4 and 3 are the BTree creation parameters, used the same way wherever this class creates a
	// tree.
	tree = BTree.create(placement, 4, 3);
	indexes = null;
	ObjectStore.migrate(this, placement, false);
}

/**
**	Constructs a new, empty persistent tree set with the specified <i>placement</i>;
**	<i>export</i> is passed on to <code>ObjectStore.migrate()</code>.
**/
public OSTreeSet(Placement placement, boolean export)
{
	tree = BTree.create(placement, 4, 3);
	indexes = null;
	ObjectStore.migrate(this, placement, export);
}

/**
**	Constructs a new, empty persistent tree set and creates a <i>primary index</i>
**	with the specified <i>placement</i>, <i>primaryIndexElementType</i>, and <i>primaryIndexPath</i>.
**/
public OSTreeSet(Placement placement, Class primaryIndexElementType, String primaryIndexPath)
{
	if (placement == null)					Utilities.throwNullArgumentException("OSTreeSet", "OSTreeSet", "placement");
	if (primaryIndexElementType == null)	Utilities.throwNullArgumentException("OSTreeSet", "OSTreeSet", "primaryIndexElementType");
	if (primaryIndexPath == null)			Utilities.throwNullArgumentException("OSTreeSet", "OSTreeSet", "primaryIndexPath");

	// A null tree marks primary-index mode, and hasPrimaryIndex() checks this.
	tree = null;		// the primary index holds the elements
	ObjectStore.migrate(this, placement, false);

	Path path = new Path(primaryIndexElementType, primaryIndexPath);
	ObjectStore.migrate(path, Cluster.of(this), false);

	BTreeIndex pi = new BTreeIndex(path, false, false, placement, false);
	pi.maintainSize(true);

	// The primary index is also an ordinary entry under its path, so index operations and lookups
	// find it.
	indexes = new IndexesWithPrimary(5, pi);
	((IndexesWithPrimary) indexes).put(path, pi);
}

/**
**	Returns the number of elements in this set.
**
**	@return		The number of objects in this collection.
**/
public int size()
{
	try {
	lock.readLock().acquire();
	ObjectStore.fetch(this);
	if (!hasPrimaryIndex())
	{
		int i = tree.size();
		return i;
	}
	else
	{
		BTreeIndex pi = getPrimaryIndexInternal();
		int i = pi.size();
		return i;
	}
	}
	finally
	{
		lock.readLock().release();
	}
}

/**
**	Returns an estimate of the number of elements in this set.
**
**	@return		An estimate of the number of objects in this collection.
**/
public int sizeEstimate()
{
	try {
	lock.readLock().acquire();
	ObjectStore.fetch(this);
	if (!hasPrimaryIndex())
	{
		int i = tree.sizeEstimate();
		return i;
	}
	else
	{
		BTreeIndex pi = getPrimaryIndexInternal();
		int i = pi.sizeEstimate();
		return i;
	}
	}
	finally
	{
		lock.readLock().release();
	}
}

/**
**	Returns whether the persistent occupancy of this set is maintained.
**
**	@return		true if the persistent occupancy of this set is maintained.
**/
public boolean isSizeMaintained()
{
	try {
	lock.readLock().acquire();
	ObjectStore.fetch(this);
	if (!hasPrimaryIndex())
	{
		boolean ism = tree.isSizeMaintained();
		return ism;
	}
	else
	{
		BTreeIndex pi = getPrimaryIndexInternal();
		boolean ism = pi.isSizeMaintained();
		return ism;
	}
	}
	finally
	{
		lock.readLock().release();
	}
}

/**
**	Controls whether this set maintains a persistent occupancy
**  field of its current number of elements.
**
**	@param		isSizeHeld true if the persistent occupancy of this set should be maintained.
**/
public void maintainSize(boolean isSizeHeld)
{
	try {
	lock.writeLock().acquire();
	ObjectStore.fetch(this);
	if (!hasPrimaryIndex())
	{
		tree.maintainSize(isSizeHeld);
	}
	else
	{
		BTreeIndex pi = getPrimaryIndexInternal();
		pi.maintainSize(isSizeHeld);
	}
	}
	finally
	{
		lock.writeLock().release();
	}
}

/**
**	Returns true if this collection contains exactly no elements.
**
**	@return	True if this collection contains exactly no elements.
**/
public boolean isEmpty()
{
	// size() takes the read lock again. This depends on the lock being reentrant.
	try {
		lock.readLock().acquire();
		return size() == 0;
	}
	finally
	{
		lock.readLock().release();
	}
}

/**
**	Returns true if this collection contains the specified element.
**  Membership is tested with <code>equals()</code>; a <code>null</code> element is never contained.
**
**	@param	o	The element whose presence in this collection is to be tested.
**	@return	True if this collection contains the specified element.
**/
public boolean contains(Object o)
{
	try {
	lock.readLock().acquire();
	ObjectStore.fetch(this);
	if (o == null)
	{
		return false;
	}
	else if (hasPrimaryIndex())
	{
		boolean b = getPrimaryIndexInternal().contains(o);
		return b;
	}
	else
	{
		// Without a primary index, the BTree key is the element's hashCode() as a 4-byte array.
		// Unequal elements can share a key, so a match on the key alone is not proof of
		// membership.
		byte[] key = MapKeys.intToByteArray(o.hashCode(), null);
		byte[] temp=new byte[4];
		// This is a fast path that matches key and value together. A miss still leaves the case
		// where equal elements sit under a duplicate key.
		if (tree.contains(key, o)) return true;// optimization if no duplicates, in general only return if found
		// it wasn't found. Possibly the key was not found, OR the key was found, but the value was not eq to o.
		try {
			Object found = tree.get(key);
			if (o.equals(found))
				return true;
		} catch (BTreeEntryNotFoundException e) {
			return false;	// no entry with this key
		}
		// there must be duplicate keys. go look for 'o' in them.
		BTreeIterator it = tree.iterator(key);
		while (it.hasNext())
		{
			it.advance();
			temp = it.currentKey(temp);
			if (BTree.compareKeys(key,0,key.length,temp,0,temp.length)!=0)
				return false;	// ran past the duplicate keys without finding this value
			if (o.equals(it.currentValue()))
				return true;
		}
		return false;
	}
	}
	finally
	{
		lock.readLock().release();
	}
}

/**
**  Returns an iterator over the elements in this collection.
**  To find out whether there are elements available use the method
**	<code>hasNext()</code> on the resulting iterator, and use
**	<code>next()</code> to return each element.
**
**	@return	An iterator over the elements in this collection.
**/
public Iterator iterator()
{
	// The lock is released on return, so the returned iterator is not protected by the lock while
	// in use.
	try {
	lock.readLock().acquire();
	ObjectStore.fetch(this);
	final Iterator bti;
	if (!hasPrimaryIndex())
	{
		bti = tree.iterator();
	}
	else
	{
		BTreeIndex pi = getPrimaryIndexInternal();
		bti = pi.iterator();
	}
	// Removal through the iterator also takes the element out of the indexes.
	return new Iterator() {
		Object last;
		public boolean hasNext() { return bti.hasNext(); }
		public Object next() { return last = bti.next(); }
		public void remove() { bti.remove(); removeFromIndexInternal(last); }
	};
	}
	finally
	{
		lock.readLock().release();
	}
}

/**
**	Returns an array of the elements in this collection.
**
**	@return		An array of the elements in this collection.
**/
public Object[] toArray()
{
	try {
	lock.readLock().acquire();
	// Taking the read lock here keeps the size and the iteration consistent, because size() and
	// iterator() reacquire it reentrantly.
	Object[] os = new Object[size()];
	Iterator i = iterator();
	int x = 0;
	while (i.hasNext())
	{
		os[x++] = i.next();
	}

	return os;
	}
	finally
	{
		lock.readLock().release();
	}
}

/**
**	Adds the specified element to this set if it is not already present.
**
**	@param	o	The element to be added to this set
**	@return		True if the element did not already exist in this set; otherwise false.
**/
public boolean add(Object o)
{
	try {
	lock.writeLock().acquire();
	ObjectStore.fetch(this);
	if (o == null)
		Utilities.throwNullArgumentException("OSTreeSet", "add", "o");
	byte[] key = null;
	BTreeIndex pi2=null;
	if (!hasPrimaryIndex())
	{
		// insertUniqueKey returns the value already stored under this hash key, or null if it
		// inserted o. A non-null result that is not equal to o means a hash collision, so the
		// duplicate-key entries are scanned before o is added as another entry under the same key.
		key= MapKeys.intToByteArray( o.hashCode(), null );
		Object result=tree.insertUniqueKey( key, o);
		if (o.equals(result))	// if result exists & equals, not added
			return false;
		// there must be duplicate keys. go look for 'o' in them.
		if (result!=null)
		{
			BTreeIterator it = tree.iterator(key);
			byte[] temp=new byte[4];
			while (it.hasNext())
			{
				it.advance();
				it.currentKey(temp);
				// Keys are always 4 bytes here, because MapKeys.intToByteArray is given an int
				// hash code.
				if (BTree.compareKeys(key,0,4,temp,0,4)!=0)
					break;	// ran past the duplicate keys without finding this value,  just add
				if (o.equals(it.currentValue()))
					return false;
			}
			tree.put(key,o);	// and add the dup key,value
		}
	}
	else
	{
		pi2 = getPrimaryIndexInternal();
		Object okey;
		try {
			// The primary index stores elements under their path key. A second element with the
			// same key but not equal to o is rejected with DuplicateKeyException, because the
			// primary index is unique.
			okey = pi2.getPath().getKey(o);
		} catch (ClassCastException cce) {
			throw new IndexException(
				"Attempt to add an object that is not an instance of the element type of the OSTreeSet's primary index.\n" +
				"The object is an instance of " + o.getClass().getName() +
				", and the element type of the primary index is " +
				pi2.getPath().getElementType() + ".");
		}
		// The primary index is updated here, so pi2 is passed below to skip it when the other
		// indexes are updated.
		Object result = pi2.putInternal( okey, o );
		if (result!=null)
		{
			if (result.equals(o))
				return false;	// already in map
			else
				throw new DuplicateKeyException("Duplicate key " + pi2.getPath().getKey(o) + " on index path "
					+ pi2.getPath().getPathString() );
		}
	}
	// If a secondary unique index rejects o, o is removed again from the tree or primary index.
	// The set and its indexes then stay consistent, and the exception still reaches the caller.
	try {
		addToIndexInternal(o, pi2);
	} catch (DuplicateKeyException e) {
		if (!hasPrimaryIndex())	tree.remove(key,o);
		else					pi2.remove(o);
		throw e;
	}

	return true;
	}
	finally
	{
		lock.writeLock().release();
	}
}

/**
**	Removes the specified element from this set if it is present.
**
**	@param	o	The element to be removed from this set.
**	@return		True if the element was present in this set.
**/
public boolean remove(Object o)
{
	try {
	lock.writeLock().acquire();
	if (o == null)
		return false;

	ObjectStore.fetch(this);
	boolean result;
	// With a primary index, removing from all indexes also removes the element from the set. The
	// result reports whether the primary index held the element.
	if (hasPrimaryIndex())
	{
		BTreeIndex pi = getPrimaryIndexInternal();
		result = pi.contains(o) && removeFromIndexInternal(pi.get(pi.getPath().getKey(o)));
	}
	else
	{
		byte[] key = MapKeys.intToByteArray(o.hashCode(), null);
		try {
			// This succeeds only when the entry under this exact key holds o. If it is missing,
			// the scan below looks through the entries that share the hash key.
			tree.remove( key, o );
			removeFromIndexInternal(o);
			return true;
		} catch (BTreeEntryNotFoundException e)
		{
		}
		// it wasn't found. Possibly the key was not found, OR the key was found, but the value was not eq to o.
		byte[] temp=new byte[4];
		// there must be duplicate keys. go look for 'o' in them.
		BTreeIterator it = tree.iterator(key);
		while (it.hasNext())
		{
			it.advance();
			temp = it.currentKey(temp);
			if (BTree.compareKeys(key,0,key.length,temp,0,temp.length)!=0)
				return false;	// ran past the duplicate keys without finding this value
			if (o.equals(it.currentValue()))
			{
				removeFromIndexInternal(it.currentValue());
				it.remove();
				return true;
			}
		}
		return false;
	}

	return result;
	}
	finally
	{
		lock.writeLock().release();
	}
}

/**
**	Removes all of the elements from this collection (optional operation).
**/
public void clear()
{
	try {
	lock.writeLock().acquire();
	ObjectStore.fetch(this);
	if (!hasPrimaryIndex())
	{
		// Clearing the tree is needed only without a primary index. With a primary index, the loop
		// below clears it along with the other indexes.
		tree.clear();
	}
	// a primary index is cleared along with the other indexes
	if (indexes==null)
		return;
	Iterator it = indexes.elements();
	while (it.hasNext())	((IndexMap) it.next()).clear();
	}
	finally
	{
		lock.writeLock().release();
	}
}

public BTree getBTree()
{
	return tree;
}
/**
** 	Re-inserts the elements whose stored hash key no longer matches their current hash code.
*/
public void rehash()
{
	try {
	lock.writeLock().acquire();

	ObjectStore.fetch(this);

	// Elements whose hash changed are collected first and reinserted after iteration ends, so the
	// tree is not modified beyond the iterator's own remove().
	Set reins = new OSHashSet();
	if (!hasPrimaryIndex())
	{
		BTreeIterator it = tree.iterator();
		byte[] temp=new byte[4];
		while (it.hasNext())
		{
			try {
				Object o = it.next();
				if (o!=null)
				{
					temp = it.currentKey(temp);
					// The stored key is the element's hash at insert time. A mismatch means the
					// element's hashCode() changed, so lookups under the new hash would miss it.
					if (MapKeys.byteArrayToInt(temp) != o.hashCode())
					{
						reins.add(o);
						it.remove();
					}
				}
			} catch (ObjectNotFoundException e){		// skip objects that can no longer be found
			}
		}
	}

	if (indexes!=null)
		for (Iterator iti = indexes.values().iterator(); iti.hasNext();)
		{
			BTreeIndex i = (BTreeIndex) iti.next();
			// Only indexes with key type 10 are rechecked for stale keys. The other indexes are
			// not rescanned here.
			if (i.getKeyType()==10)
			{
				IndexIterator it = i.iterator();
				while (it.hasNext())
				{
					it.advance();
					try {
						if ( it.compareKey(it.currentKey()) !=0 )
						{
							reins.add(it.currentValue());
							it.remove();
						}
					} catch (ObjectNotFoundException e) {
					}
				}
			}
		}
	// Reinsertion goes through addAll, so every index is updated again, including ones the element
	// was removed from above.
	addAll(reins);
	}
	finally
	{
		lock.writeLock().release();
	}
}


/**
**	Creates an unordered secondary persistent index that permits duplicates for the <i>persistent collection</i>
**	based on the specified <i>elementType</i> and <i>path</i>.
**	Calling this method is exactly equivalent to calling
**	<code>addIndex(elementType, path, false, true);</code>
**
**	@param		elementType The type of the persistent objects in the collection
**	@param		path     The path of fields from the objects in the collection to the field to be indexed
**	@exception	DuplicateIndexException if an index already exists with the specified <i>path</i>.
**	@see 		#dropIndex(java.lang.Class, java.lang.String) dropIndex
**	@see 		#getIndex(java.lang.Class, java.lang.String, boolean) getIndex
**	@see 		#getIndexes() getIndexes
**	@see 		#getSuperIndex(java.lang.Class, java.lang.String, boolean) getSuperIndex
**	@see 		#hasIndex(java.lang.Class, java.lang.String, boolean) hasIndex
**	@see 		#setPrimaryIndex(java.lang.Class, java.lang.String) setPrimaryIndex
**/
public void addIndex(Class elementType, String path)
{
	try {
	lock.writeLock().acquire();
	addIndex(elementType, path, false, true);
	}
	finally
	{
		lock.writeLock().release();
	}

}

/**
**	Creates a secondary persistent index for the <i>persistent collection</i> based on the
**	specified <i>elementType</i>, <i>path</i> and <i>ordered</i> and <i>duplicates</i> values.
**	The index is allocated from the same <i>cluster</i> as the <i>persistent collection</i>.
**
**	@param		elementType		The type of the persistent object contained in the <i>persistent collection</i>.
**	@param		path     		The path of fields from the objects in the collection to the field to be indexed.
**	@param		ordered  		<code>true</code> if the index is ordered (i.e. based on Comparable.compareTo), <code>false</code> otherwise.
**	@param		duplicates 		<code>true</code> if duplicate index entries should be allowed, <code>false</code> otherwise.
**	@exception	DuplicateIndexException if an index already exists with the specified <i>path</i>.
**	@see 		#dropIndex(java.lang.Class, java.lang.String) dropIndex
**	@see 		#getIndex(java.lang.Class, java.lang.String, boolean) getIndex
**	@see 		#getIndexes() getIndexes
**	@see 		#getSuperIndex(java.lang.Class, java.lang.String, boolean) getSuperIndex
**	@see 		#hasIndex(java.lang.Class, java.lang.String, boolean) hasIndex
**	@see 		#setPrimaryIndex(java.lang.Class, java.lang.String) setPrimaryIndex
**/
public void addIndex(Class elementType, String path, boolean ordered, boolean duplicates)
{
	try {
	lock.writeLock().acquire();
	addIndex(elementType, path, ordered, duplicates, Cluster.of(this));
	}
	finally
	{
		lock.writeLock().release();
	}
}

/**
**	Creates a secondary persistent index for the <i>persistent collection</i>
**	based on the specified <i>elementType</i>, <i>path</i>, <i>ordered</i>, <i>duplicates</i>,
**	and <i>placement</i> values.
**
**	@param		elementType	The type of the persistent object contained in the <i>persistent collection</i>.
**	@param		path     	The path of fields from the objects in the collection to the field to be indexed.
**	@param		ordered  	<code>true</code> if the index is ordered (i.e. based on Comparable.compareTo), <code>false</code> otherwise.
**	@param		duplicates 	<code>true</code> if duplicate index entries should be allowed, <code>false</code> otherwise.
**	@param		placement	Where the	index structure (i.e. the BTree elements that hold the index) shall be allocated.
**	@exception	DuplicateIndexException if an index already exists with the specified <i>path</i>.
**	@exception	DuplicateKeyException if the index does not permit duplicates and the elements have duplicate keys.
**	@see 		#dropIndex(java.lang.Class, java.lang.String) dropIndex
**	@see 		#getIndex(java.lang.Class, java.lang.String, boolean) getIndex
**	@see 		#getIndexes() getIndexes
**	@see 		#getSuperIndex(java.lang.Class, java.lang.String, boolean) getSuperIndex
**	@see 		#hasIndex(java.lang.Class, java.lang.String, boolean) hasIndex
**	@see 		#setPrimaryIndex(java.lang.Class, java.lang.String) setPrimaryIndex
**
**/
public void addIndex(Class elementType, String path, boolean ordered, boolean duplicates, Placement placement)
{
	try {
	lock.writeLock().acquire();
	if (elementType == null)
		Utilities.throwNullArgumentException("OSTreeSet", "addIndex", "elementType");
	if (path == null)
		Utilities.throwNullArgumentException("OSTreeSet", "addIndex", "path");

	IndexMap index=null;
	Path unorderedPath = new Path(elementType, path);

	ObjectStore.fetch(this);

	// Only one index is allowed per element type and path pair, whatever the ordered or duplicates
	// flags are.
	if (indexes != null && indexes.get(unorderedPath) != null)
		throw new DuplicateIndexException("Duplicate index on path " + path );

	// we have a path and seg. Move entry and segs as needed
	boolean wereOnSeparateSegments = placement.getSegment() != Segment.of(this);
	ObjectStore.migrate(unorderedPath, Cluster.of(this), wereOnSeparateSegments);

	index = new BTreeIndex(unorderedPath, ordered, duplicates, placement, wereOnSeparateSegments);
	// The index table is created on first use and this set is marked dirty, because the indexes
	// field itself changes.
	if (indexes==null)	{	ObjectStore.dirty(this);	indexes=new OSHashtable(5); }
	indexes.put(unorderedPath, index);
	try {
		// The new index is filled from the current elements. If a unique index finds two elements
		// with the same key, the index is unregistered and the exception is rethrown.
		index.putAll(this);
	} catch (DuplicateKeyException e) {
		indexes.remove(unorderedPath);
		throw e;
	}
	}
	finally
	{
		lock.writeLock().release();
	}
}

/**
**	Drops the index on the specified <i>path</i> if it exists.
**
**	@param		elementType	the type of the persistent object contained in the <i>persistent collection</i>.
**	@param		path	     	The path of the index to be dropped.
**	@return	true if the collection contained the index specified.
**	@see 		#addIndex(java.lang.Class, java.lang.String) addIndex
**	@see 		#addIndex(java.lang.Class, java.lang.String, boolean, boolean) addIndex
**	@see 		#getIndex(java.lang.Class, java.lang.String, boolean) getIndex
**	@see 		#getIndexes() getIndexes
**	@see 		#getSuperIndex(java.lang.Class, java.lang.String, boolean) getSuperIndex
**	@see 		#hasIndex(java.lang.Class, java.lang.String, boolean) hasIndex
**	@see 		#setPrimaryIndex(java.lang.Class, java.lang.String) setPrimaryIndex
**
**/
public boolean dropIndex(Class elementType, String path)
{
	try {
	lock.writeLock().acquire();
	if (elementType == null)
		Utilities.throwNullArgumentException("OSTreeSet", "dropIndex", "elementType");
	if (path == null)
		Utilities.throwNullArgumentException("OSTreeSet", "dropIndex", "path");

	IndexMap index = null;
	Path p = null;
	// A path that cannot be built cannot name an existing index, so false is returned.
	try { p = new Path(elementType, path); } catch (IndexException e) { return false; }

	ObjectStore.fetch(this);

	if (indexes == null)
		return false;

	index = (IndexMap) indexes.remove(p);

	if (index==null)
		return false;

	// If the primary index is being dropped, the elements are moved into a new BTree first. It is
	// already out of the table, so replaceIndexes does not carry it over.
	if (index == getPrimaryIndex())	// dropping primary index is same as noPrimary
	{
		noPrimaryIndex();
	}
	ObjectStore.destroy(index);

	return true;
	}
	finally
	{
		lock.writeLock().release();
	}
}

/**
**	Determines whether an index exists for the specified <i>elementType</i>, <i>path</i>,
**	and <i>ordered</i> values.
**	This method is equivalent to testing the result of
**	<code>getIndex(java.lang.Class, java.lang.String, boolean)</code> for <code>null</code>.
**
**	@param		elementType	The type of the persistent object contained in the <i>persistent collection</i>.
**	@param		path     		The path of fields from the objects in the collection to the field to be indexed.
**	@param		ordered  		<code>true</code> if an ordered map is desired, <code>false</code> otherwise.
**	@return	<code>true</code> if the index exists, <code>false</code> otherwise.
**	@see 		#addIndex(java.lang.Class, java.lang.String) addIndex
**	@see 		#addIndex(java.lang.Class, java.lang.String, boolean, boolean) addIndex
**	@see 		#dropIndex(java.lang.Class, java.lang.String) dropIndex
**	@see 		#getIndex(java.lang.Class, java.lang.String, boolean) getIndex
**	@see 		#getIndexes() getIndexes
**	@see 		#getSuperIndex(java.lang.Class, java.lang.String, boolean) getSuperIndex
**	@see 		#setPrimaryIndex(java.lang.Class, java.lang.String) setPrimaryIndex
**
**/
public boolean hasIndex(Class elementType, String path, boolean ordered)
{
	try {
	lock.readLock().acquire();
	return getIndex(elementType, path, ordered) != null;
	}
	finally
	{
		lock.readLock().release();
	}
}

/**
**	Returns the index for the <i>persistent collection</i> based on the
**	specified <i>elementType</i>, <i>path</i>, and <i>ordered</i> values. If no such index exists, null is returned.
**
**	@param		elementType	The type of the persistent object contained in the <i>persistent collection</i>.
**	@param		path     		The path of fields from the objects in the collection to the field to be indexed.
**	@param		ordered  		<code>true</code> if an ordered map is desired, <code>false</code> otherwise.
**	@return					The matching index, or null if no index exists with the given parameter values.
**	@see 		#addIndex(java.lang.Class, java.lang.String) addIndex
**	@see 		#addIndex(java.lang.Class, java.lang.String, boolean, boolean) addIndex
**	@see 		#dropIndex(java.lang.Class, java.lang.String) dropIndex
**	@see 		#getIndexes() getIndexes
**	@see 		#getSuperIndex(java.lang.Class, java.lang.String, boolean) getSuperIndex
**	@see 		#hasIndex(java.lang.Class, java.lang.String, boolean) hasIndex
**	@see 		#setPrimaryIndex(java.lang.Class, java.lang.String) setPrimaryIndex
**
**/
public IndexMap getIndex(Class elementType, String path, boolean ordered)
{
	try {
	lock.readLock().acquire();
	return getMatchingIndex(elementType, path, ordered, true);
	}
	finally
	{
		lock.readLock().release();
	}
}

/**
**	Returns an existing index on the <i>persistent collection</i> with the same <i>path</i> and <i>ordered</i>
**	parameters as the requested index specified by <i>elementType</i>, <i>path</i>, and <i>ordered</i>,
**	and whose element type is the same class as or a superclass of the specified <i>elementType</i>.
**
**	@param		elementType	The type of the persistent object contained in the <i>persistent collection</i>.
**	@param		path     		The path of fields from the objects in the collection to the field to be indexed.
**	@param		ordered  		<code>true</code> if an ordered map is desired, <code>false</code> otherwise.
**	@return				A matching index, or null if there is none.
**	@see 		#addIndex(java.lang.Class, java.lang.String) addIndex
**	@see 		#addIndex(java.lang.Class, java.lang.String, boolean, boolean) addIndex
**	@see 		#dropIndex(java.lang.Class, java.lang.String) dropIndex
**	@see 		#getIndex(java.lang.Class, java.lang.String, boolean) getIndex
**	@see 		#getIndexes() getIndexes
**	@see 		#hasIndex(java.lang.Class, java.lang.String, boolean) hasIndex
**	@see 		#setPrimaryIndex(java.lang.Class, java.lang.String) setPrimaryIndex
**
**/
public IndexMap getSuperIndex(Class elementType, String path, boolean ordered)
{
	try {
	lock.readLock().acquire();
	return getMatchingIndex(elementType, path, ordered, false);
	}
	finally
	{
		lock.readLock().release();
	}
}

/**
**	getIndex/getSuperIndex workhorse
**
**	With returnIfNameAndSortMatch the element type must match exactly, otherwise
**	an index on a superclass of elementType also matches;
**	ie you can't find a subclass index on the superclass
*/
private IndexMap getMatchingIndex(Class elementType, String path, boolean ordered, boolean returnIfNameAndSortMatch)
{
	if (elementType == null)
		Utilities.throwNullArgumentException("OSTreeSet", "getIndex", "elementType");
	if (path == null)
		Utilities.throwNullArgumentException("OSTreeSet", "getIndex", "path");

	ObjectStore.fetch(this);

	if (indexes == null)
		return null;

	// This is a fast path keyed on the exact type and path. The ordered check still applies,
	// because an unordered index cannot serve a request for an ordered one.
	Object o = indexes.get(new Path(elementType, path, false));
	if (o!=null)
	{
		IndexMap m = (IndexMap) o;
		if (!ordered || m.ordered())	// must be ordered if an ordered index is requested
			return m;
	}
	// if not found, check for strays on this name and sort
	Iterator ni = indexes.elements();
	while (ni.hasNext())
	{
		IndexMap m = (IndexMap) ni.next();
		if (!ObjectStore.isPersistent(m))
		{
			// An index entry whose map is no longer persistent is skipped while the scan
			// continues.
			continue;		// this shouldn't normally happen. look out.
		}
		Path ip = m.getPath();
		// Exact matching requires the same element type. The super variant also accepts an index
		// declared on a superclass of elementType, but never on a subclass.
		if (path.equals(ip.getPathString()) && (!ordered || m.ordered()) &&
		(returnIfNameAndSortMatch ? ip.getElementType() == elementType : ip.getElementType().isAssignableFrom(elementType)))
			return m;
	}
	return null;
}

/**
**	Returns the <code>IndexDescriptorSet</code> of the indexes for the <i>persistent collection</i>.
**
**	@return	The <code>IndexDescriptorSet</code> of the indexes for the <i>persistent collection</i>, or
**		<code>null</code> if no indexes currently exist.
**	@see 		#addIndex(java.lang.Class, java.lang.String) addIndex
**	@see 		#addIndex(java.lang.Class, java.lang.String, boolean, boolean) addIndex
**	@see 		#dropIndex(java.lang.Class, java.lang.String) dropIndex
**	@see 		#getIndex(java.lang.Class, java.lang.String, boolean) getIndex
**	@see 		#getSuperIndex(java.lang.Class, java.lang.String, boolean) getSuperIndex
**	@see 		#hasIndex(java.lang.Class, java.lang.String, boolean) hasIndex
**	@see 		#setPrimaryIndex(java.lang.Class, java.lang.String) setPrimaryIndex
**
**/
public IndexDescriptorSet getIndexes()
{
	try {
	lock.readLock().acquire();

	ObjectStore.fetch(this);

	IndexDescriptorSet allIndexes = null;
	if (indexes!=null && indexes.size()!=0)
	{
		allIndexes = new IndexDescriptorSet(indexes.size());
		Iterator it = indexes.keys();
		while (it.hasNext())
		{
			Path p = (Path) it.next();
			IndexMap m = (IndexMap) indexes.get(p);
			allIndexes.add( new IndexDescriptor(p,m.ordered(), m.duplicates()) );
		}
	}
	return allIndexes;
	}
	finally
	{
		lock.readLock().release();
	}
}

/**
**	Removes the specified element from all indexes of this <i>persistent collection</i>.
**
**	@param		element		The element of this collection to be removed from the indexes.
**	@see 		#removeFromIndex(Class,String,Object) removeFromIndex(java.lang.Class, java.lang.String, java.lang.Object)
** 	@see 		#addToIndex(Object) addToIndex(java.lang.Object)
** 	@see 		#addToIndex(Class,String,Object) addToIndex(java.lang.Class, java.lang.String, java.lang.Object)
**   @exception    NoSuchElementException if <i>element</i> is not a member of this collection
**/
public void removeFromIndex(Object element)
{
	try {
	lock.writeLock().acquire();
	if (!contains(element))
		 throw new NoSuchElementException();
	removeFromIndexInternal(element);
	}
	finally
	{
		lock.writeLock().release();
	}
}

/**
** 	True if the element was removed from the primary index
**/
private boolean removeFromIndexInternal(Object element)
{
	ObjectStore.fetch(this);

	if (indexes == null)		// no indexes at all
		return false;

	IndexIterator it = indexes.keys();
	BTreeIndex pi = hasPrimaryIndex() ? getPrimaryIndexInternal() : null;
	boolean foundPrimaryIndex = false;
	while (it.hasNext())
	{
		it.advance();
		IndexMap i = (IndexMap) it.currentValue();
		try {
		    i.remove(element);
		    if (i == pi)
		    {
			    foundPrimaryIndex = true;
		    }
		} catch (NoSuchElementException nsee)
		{
			// didn't have that element, try the next
		}
	}

	return foundPrimaryIndex;
}

/**
**	Removes the specified element from the specified index of this <i>persistent collection</i>.
**
**	@param		elementType	The type of the persistent object contained in the <i>persistent collection</i>.
**	@param		indexName	The name of the index to be updated
**	@param		element		The element of this collection to be removed from the index.
**	@see 		#removeFromIndex(java.lang.Object) removeFromIndex(java.lang.Object)
** 	@see 		#addToIndex(Object) addToIndex(java.lang.Object)
** 	@see 		#addToIndex(Class,String,Object) addToIndex(java.lang.Class, java.lang.String, java.lang.Object)
**/
public void removeFromIndex(Class elementType, String indexName, Object element)
{
	try {
	lock.writeLock().acquire();
	if (!contains(element))
		 throw new NoSuchElementException();
	IndexMap i = getIndex(elementType,indexName,false);
	if (i==null)
		return;
	i.remove(element);
	}
	finally
	{
		lock.writeLock().release();
	}
}

/**
**	Adds the specified element to all indexes of this <i>persistent collection</i>.
**
**	@param		element		The element of this collection to be added to the indexes.
**	@see 		#removeFromIndex(java.lang.Object) removeFromIndex(java.lang.Object)
** 	@see 		#removeFromIndex(Class,String,Object) removeFromIndex(java.lang.Class, java.lang.String, java.lang.Object)
** 	@see 		#addToIndex(Class,String,Object) addToIndex(java.lang.Class, java.lang.String, java.lang.Object)
**/
public void addToIndex(Object element)
{
	try {
	lock.writeLock().acquire();
	ObjectStore.fetch(this);
	// With a primary index, the membership check is skipped. Elements live only in indexes, and
	// the element may have been removed from them all.
	if (!hasPrimaryIndex() && !contains(element))
		 throw new NoSuchElementException();
	addToIndexInternal(element,null);
	}
	finally
	{
		lock.writeLock().release();
	}
}

/**
 * unreIndex is the index the caller has already updated, usually the primary index. It is skipped
 * both when adding and when undoing.
 */
private void addToIndexInternal(Object element, IndexMap unreIndex)		// unreIndex is skipped
{
	ObjectStore.fetch(this);

	if (indexes == null)	// can happen if no indexes and no PI
		return;

	Iterator it = indexes.elements();
	int added=0;
	try {
		while (it.hasNext())
		{
			IndexMap i = (IndexMap) it.next();
			if (i!=unreIndex)
				i.put(element);
			// The count includes the skipped index, so the undo loop below walks the same prefix
			// of the table in the same order.
			added++;
		}
	} catch(DuplicateKeyException e)
	{
		// undo the indexes already updated
		it = indexes.elements();
		// Undoes only the indexes visited before the failure, assuming elements() returns the same
		// order again. Indexes that never held the element are ignored.
		for (int x=0; it.hasNext() && added > x; x++)
		{
			IndexMap i = (IndexMap) it.next();
			try {
				if (i!=unreIndex)
					i.remove(element);
			} catch (NoSuchElementException nsee)
			{
			}
		}
		throw e;
	}
}

/**
**	Adds the specified element to the specified index of this <i>persistent collection</i>.
**
**	@param		elementType	The type of the persistent object contained in the <i>persistent collection</i>.
**	@param		indexName	The name of the index to be updated
**	@param		element		The element of this collection to be added to the specified index.
**/
public void addToIndex(Class elementType, String indexName, Object element)
{
	try {
	lock.writeLock().acquire();
	if (!contains(element))
		 throw new NoSuchElementException();
	IndexMap i = getIndex(elementType,indexName,false);
	if (i==null)
		return;
	i.put(element);
	}
	finally
	{
		lock.writeLock().release();
	}
}

/**
**	Replaces the entry of <i>element</i> under <i>oldKey</i> in the specified index
**	with an entry under <i>newKey</i>. Nothing is done if the index does not exist.
**
**	@param		elementType	The type of the persistent object contained in the <i>persistent collection</i>.
**	@param		indexName	The name of the index to be updated
**	@param		element		The element of this collection to be updated in the specified index.
**	@param		oldKey		The old value to be replaced in the index
**	@param		newKey		The new value to be added to the specified index.
**	@exception	NoSuchElementException if the old key/element entry does not exist
**/
public void updateIndex(Class elementType, String indexName, Object element, Object oldKey, Object newKey)
{
	try {
	lock.writeLock().acquire();
	IndexMap i = getIndex(elementType,indexName,false);
	if (i==null)
		return;
	try {
		// The old entry is removed before the new one is put, so when oldKey equals newKey the
		// entry is not removed after being added.
		i.remove(oldKey,element);	// do remove and add separately in case old key same as new
	} catch (BTreeEntryNotFoundException btenfe)
	{
		// the oldKey/element entry was not found
		throw new NoSuchElementException();
	}
	i.put(newKey, element);
	}
	finally
	{
		lock.writeLock().release();
	}
}

/**
**	Makes the existing unique index for the specified <i>elementType</i> and <i>path</i>
**	the primary index of this <i>persistent collection</i>.
**
**	@param 		elementType 	the type of the elements in the set.
**	@param		path     		the path of fields from the objects in the collection to the indexed field.
**	@exception	IndexException if the index does not exist, permits duplicates, or does not
**                contain all the elements of the set.
**
**	@see 		#dropIndex(java.lang.Class, java.lang.String) dropIndex
**	@see 		#getIndexes() getIndexes
**	@see 		#hasIndex(java.lang.Class, java.lang.String, boolean) hasIndex
**	@see 		#hasPrimaryIndex() hasPrimaryIndex
**	@see 		#getPrimaryIndex() getPrimaryIndex
**	@see 		#noPrimaryIndex() noPrimaryIndex
**
**/
public void setPrimaryIndex(Class elementType, String path)
{
	try {
	lock.writeLock().acquire();
	if (elementType == null)
		Utilities.throwNullArgumentException("OSTreeSet", "setPrimaryIndex", "elementType");
	if (path == null)
		Utilities.throwNullArgumentException("OSTreeSet", "setPrimaryIndex", "path");

	ObjectStore.fetch(this);

	BTreeIndex pi = (BTreeIndex) getIndex(elementType,path, false);
	if (pi==null)
		throw new IndexException("The index was not found.");
	if (pi.duplicates())
	   	throw new IndexException("The index permits duplicates.");
	// A primary index replaces the tree as the store of elements. It must therefore already hold
	// every element, or elements would be lost.
	if (pi.size() != size())
	    throw new IndexException("The index does not contain all the elements of the set.");

	if (!hasPrimaryIndex())
	{
		ObjectStore.dirty(this);
		// The size-maintenance setting moves with the role of primary store. The tree is destroyed
		// only after the primary index has taken it over.
		pi.maintainSize(tree.isSizeMaintained());
		// A plain OSHashtable cannot record the primary index, so the table is rebuilt as
		// IndexesWithPrimary with the same entries.
		replaceIndexes(new IndexesWithPrimary(indexes.size(), pi));
		ObjectStore.destroy(tree);
		tree = null;
		return;
	}
	else
	{
		BTreeIndex pi2 = getPrimaryIndexInternal();
		if (pi2 == pi)		// already a primary index on this path
		{
			return;
		}
		// switch to the new primary index
		else
		{
			ObjectStore.dirty(this);
			// The new primary index takes over size maintenance and the old one gives it up. The
			// old index stays in the table as a secondary index.
			pi.maintainSize(pi2.isSizeMaintained());
			pi2.maintainSize(false);
			((IndexesWithPrimary) indexes).setPrimaryIndex(pi);
		}
	}
	}
	finally
	{
		lock.writeLock().release();
	}
}

/**
**	Breaks the relationship of the primary index on the object for a <i>persistent collection</i>.
**  Calls to methods like size, iterator, and ... should work exactly as before, but behind
**  the scenes the primary index will be replaced with a B-Tree.
**  This method is for use with the <code>setPrimaryIndex(java.lang.Class, java.lang.String)</code>
**  method.
**/
public void noPrimaryIndex()	// removes primary attachment to this collection
{
	try {
	lock.writeLock().acquire();
	ObjectStore.fetch(this);

	if (!hasPrimaryIndex())
		return;

	// make a new btree
	ObjectStore.dirty(this);
	// Rebuilds the BTree with the same 4-byte hash keys that add() uses. The temp buffer is reused
	// for each key.
	tree = BTree.create(Cluster.of(this), 4, 3);
	BTreeIndex oldIndex = getPrimaryIndexInternal();
	tree.maintainSize(oldIndex.isSizeMaintained());
	oldIndex.maintainSize(false);

	// populate it from the index
	Iterator ii = oldIndex.iterator();
	byte[] temp=new byte[4];
	while (ii.hasNext())
	{
		Object o = ii.next();
		byte[] b = MapKeys.intToByteArray(o.hashCode(), temp);
		// put is used rather than the unique insert because equal hash codes must be able to
		// coexist as duplicate keys.
		tree.put( b, o );
	}
	// A plain table drops the primary marker while keeping every index, the old primary one
	// included. Math.max makes the table capacity at least 1, even when there are no indexes.
	replaceIndexes(new OSHashtable(Math.max(1, indexes.size())));
	}
	finally
	{
		lock.writeLock().release();
	}
}

/**
**	Returns the primary index for <i>persistent collection</i> if a primary
**  index has been set.
**	@return					the primary index for the set if present, <code>null</code> otherwise.
**
**	@see 		#dropIndex(java.lang.Class, java.lang.String) dropIndex
**	@see 		#getIndexes() getIndexes
**	@see 		#hasIndex(java.lang.Class, java.lang.String, boolean) hasIndex
**	@see 		#hasPrimaryIndex() hasPrimaryIndex
**	@see 		#setPrimaryIndex(java.lang.Class, java.lang.String) setPrimaryIndex
**	@see 		#noPrimaryIndex() noPrimaryIndex
**
**/
public IndexMap getPrimaryIndex()
{
	try {
	lock.readLock().acquire();
	ObjectStore.fetch(this);
	if (hasPrimaryIndex())
		return getPrimaryIndexInternal();
	else
		return null;
	}
	finally
	{
		lock.readLock().release();
	}
}

private BTreeIndex getPrimaryIndexInternal()
{
	return ((IndexesWithPrimary)indexes).getPrimaryIndex();
}

protected boolean hasPrimaryIndex()
{
	// A null tree is the only marker of primary-index mode. Every constructor and mode switch
	// keeps the tree and the IndexesWithPrimary table in step.
	return tree==null;
}

/* copies all indexes into newIndexes and destroys the old table */
private void replaceIndexes(OSDictionary newIndexes)
{
	// The old table object is destroyed after copying. The index maps themselves are carried over,
	// not destroyed.
	IndexIterator ii = indexes.elements();
	while (ii.hasNext())
	{
		ii.advance();
		newIndexes.put( ii.currentKey(), ii.currentValue() );
	}
	ObjectStore.destroy(indexes);
	indexes = newIndexes;
}

/**************************************************************************************************************************************************/
/** Index table that also records the primary index */
public static class IndexesWithPrimary extends OSHashtable
{
private BTreeIndex	primaryIndex;
private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic(
  "com.zenvenix.util.OSTreeSet$IndexesWithPrimary")
);
public void initializeContents(GenericObject in)
{
	super.initializeContents(in);
	primaryIndex = (BTreeIndex)in.getClassField(1,classinfo);
}

public void flushContents(GenericObject out)
{
	super.flushContents(out);
	out.setClassField(1, primaryIndex, classinfo);
}

public void clearContents()
{
	super.clearContents();
	primaryIndex = null;
}
public IndexesWithPrimary(ClassInfo c)
{
}

/**
 * The primary index is recorded here, but the caller must also put it into the table under its
 * path.
 */
IndexesWithPrimary(int size, BTreeIndex primaryIndex)
{
	super(size);
	this.primaryIndex 	= primaryIndex;
}

final BTreeIndex getPrimaryIndex()
{
	ObjectStore.fetch(this);
	return primaryIndex;
}

/**
 * The table is marked dirty so the new primary reference is written back.
 */
final void setPrimaryIndex( BTreeIndex primaryIndex )
{
	ObjectStore.dirty(this);
	this.primaryIndex = primaryIndex;
}

}

/**************************************************************************************************************************************************/

/**
** Custom serialization:
**	write all members
**	describe the primary index, if any
**	describe the other indexes so they can be re-created
*/
private void writeObject(ObjectOutputStream out) throws IOException
{
	// Serialized layout: either the size alone, or -1, size, the size flag, true, the path string,
	// the element class name and the ordered flag. The elements follow, then the secondary-index
	// count and their descriptors. readObject depends on this exact order.
	try {
	lock.readLock().acquire();

	// Fails rather than writing elements that have not been fetched. The caller is expected to
	// deepFetch the set first.
	if (Persistent.hasReadBarrier(this))
	{
		throw new ObjectStoreException("OSTreeSet.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");
	}

	Class ec=null;					// if primary, here is the pathelement remembered
	String pathString=null;

	if (!hasPrimaryIndex())
	{
		out.writeInt(size());
	}
	else
	{
		out.writeInt(-1);		// marks the format with a primary index
		out.writeInt(size());
		out.writeBoolean(isSizeMaintained());
		out.writeBoolean(true);
		BTreeIndex pi = getPrimaryIndexInternal();
		Path path = pi.getPath();
		ec = path.getElementType();
		pathString = path.getPathString();
		out.writeUTF(pathString);
		out.writeUTF(ec.getName());
		out.writeBoolean(pi.ordered());
	}
	Iterator i = iterator();
	while (i.hasNext())
	{
		Object o = i.next();
		ObjectStore.deepFetch(o);
		out.writeObject(	o	);
	}

	IndexDescriptorSet ids = getIndexes();
	if (ids==null)
	{
		out.writeInt(0);
		return;
	}
	// When a primary index exists, it appears in getIndexes() but is written separately above. The
	// count is therefore one less, for example 3 descriptors in total give 2 written.
	if (ec!=null)
		out.writeInt(ids.size() -1);
	else
		out.writeInt(ids.size());
	i = ids.iterator();

	while (i.hasNext())
	{
		IndexDescriptor id=(IndexDescriptor) i.next();
		// Skips only the descriptor that matches the primary index's element class and path. Every
		// other descriptor is written, so the number written matches the count above.
		if (!(id.elementClass()==ec && id.pathString().equals(pathString)))
			out.writeObject( id );
	}
	}
	finally
	{
		lock.readLock().release();
	}
}

/**
 * Rebuilds the set from the stream that writeObject produces. A leading -1 selects the
 * primary-index layout, and any other value is the member count. Elements go back in through
 * add(), so hash keys are recomputed from the current hashCode() values. Secondary indexes are
 * recreated only after the elements are loaded, so each one is filled from the finished set.
 */
private void readObject	(ObjectInputStream in)
	throws IOException, ClassNotFoundException
{
	// The lock is transient and field initializers do not run during deserialization, so it must
	// be created here before add() and addIndex() try to acquire it.
	lock = new ReentrantWriterPreferenceReadWriteLock();
	Placement placement = ObjectManager.getPlacementForSerialization(true);
	int memberCount = in.readInt();
	int indexCount = 0;

	// if it is a primary index master item, all this should be valid
	boolean maintainSize=true;
	boolean primaryIndex=false;
	// -1 is the marker writeObject writes before the real count when a primary index exists, for
	// example -1, 3, true, true, then the path. Any other value is already the member count.
	if (memberCount==-1)
	{
		memberCount = in.readInt();
		maintainSize = 	in.readBoolean();
		primaryIndex = 	in.readBoolean();
	}
	// Only the -1 layout can set this to true. The plain layout always rebuilds a BTree, with the
	// size flag left at its default of true.
	if (primaryIndex)	// make primary index
	{
		tree = null;		// no tree before or after

		String pathString = in.readUTF();
		String classString = in.readUTF();
		boolean ordered = in.readBoolean();
		Class c;
		try {
			c = Utilities.findClass(classString);
		} catch (ClassNotFoundException e) {
			throw new IndexException ("Class not found: " + classString);
		}
		Path path = new Path(c, pathString);

		// The primary index is always rebuilt without duplicates, because setPrimaryIndex refuses
		// indexes that permit them.
		BTreeIndex pi = new BTreeIndex(path, ordered, false, placement, false);
		pi.maintainSize(maintainSize);

		indexes = new IndexesWithPrimary(5, pi);
		((IndexesWithPrimary) indexes).put(path, pi);
	}
	else
	{
		tree = BTree.create(placement, 4, 3);
		tree.maintainSize(maintainSize);
		indexes = null;
	}
	// The set is migrated before elements are added, so add() and the index creation below work on
	// a persistent object in the chosen placement.
	ObjectStore.migrate(this, placement, false);

	// load elements
	for (int x=0; x< memberCount; x++)
	{
		Object o = in.readObject();
		add(o);			// add members
	}
	// then re-create the indexes
	indexCount = in.readInt();
	for (int x=0; x< indexCount; x++)
	{
		IndexDescriptor id = (IndexDescriptor) in.readObject();
		addIndex( id.elementClass(), id.pathString(), id.ordered(), id.duplicates() );
	}
}
}
