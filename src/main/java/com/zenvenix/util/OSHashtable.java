package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.ReferencedObjectNotFoundException;

import java.io.IOException;

/**
 An instance <tt>osh = OSHashtable()</tt> maps a set of keys to a set
 of values.  This class is like java.util.Hashtable, but the prefix "OS"
 indicates that Hashtables are "Object Store-aware", i.e. they are fully
 persistable.  Neither keys nor values may be <code>null</code>.
 <p>
 Lookups fetch every entry of the bucket chain they walk, so keys that
 collide in the same bucket cause additional fetches.
 <p>
 Iteration over the key set ({@link #keySet keySet}), the value
 collection ({@link #values values}), and the entry set
 ({@link #entrySet entrySet}) can be performed using a
 for-each loop (for (Type t: obj.keySet())...) or Iterator.
*/

public class OSHashtable extends com.zenvenix.util.OSDictionary
	implements Cloneable, java.io.Serializable, com.zenvenix.IPersistentHooks, com.zenvenix.imp.IPersistentCacheHooks
{
	static final long serialVersionUID = -4154870047818990379L;

	// View kinds used by the iterators and views
	static final int KEYS = 0;
	/**
	 * These codes match the literal 0, 1 and 2 passed as viewWhat to OSHashtableIterator and to
	 * the views below, so renumbering them changes what every view returns.
	 */
	static final int VALUES = 1;
	static final int ENTRIES = 2;
	
	/**
	The hash table data
	*/
	OSHashtableEntry table[];
	/**
	Number of entries in the allocated table.
	If the value is >= 0, then the table is allocated.
	If the value is < 0, then the table is lazily allocated and the
	value is minus the number of slots it will get.
	*/
	private int nTableEntries;

	/**
	Number of entries at which point the hash table should be grown.
	*/
	private int reorgThreshold;

	/**
	An alternate implementation of the OSDictionary interface.
	When set, the dictionary operations are delegated to it.
	*/
	private OSDictionary altRep;

	// default load factor
	private static final float loadFactorDefault = 10.0f;

    /**
     * Read only by the constructors that take no lazy argument, at construction time, so changing
     * it later does not affect existing tables.
     */
    private static boolean lazyAllocationDefault = false; // see getLazyAllocationDefault() method

	// --------------------------------
	// static initialization
	// --------------------------------
	private static final ClassInfo OSHI =
		ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashtable"));

	// ------------------------------------------------------------------------ 
	// Functions implementing Persistable
	//-------------------------------------------------------------------------

	public void initializeContents(com.zenvenix.GenericObject go)
	{
		// Field numbers 1 to 4 must match those written in flushContents; the superclass reads its
		// own fields afterwards.
		table = (OSHashtableEntry [])go.getArrayField		(1, OSHI);
		nTableEntries =			go.getIntField		(2, OSHI);
		reorgThreshold=			go.getIntField		(3, OSHI);
		altRep = (OSDictionary)			go.getClassField(4, OSHI);
		super.initializeContents(go);

		// Force eager fetch if we're not lazy allocated.
		if (table != null){
			// The bucket array is fetched here, so lookups can index it directly; each entry is
			// still fetched on its own as chains are walked.
			com.zenvenix.ObjectStore.fetch(table);
		}
	}

	int getTick()
	{
		return -1;
	}
	
	public void flushContents(com.zenvenix.GenericObject go)
	{
		go.setArrayField	(1, table, OSHI);
		go.setIntField		(2, nTableEntries, OSHI);
		go.setIntField		(3, reorgThreshold, OSHI);
		go.setClassField	(4, altRep, OSHI);
		super.flushContents(go);
	}

	/**
	 * This leaves table null with nTableEntries 0, which reads as an empty, unallocated table
	 * until initializeContents runs again.
	 */
	public void clearContents()
	{
		table = null;
		nTableEntries = 0;
		reorgThreshold = 0;
		altRep = null;
		super.clearContents();
	}

	public synchronized void destroy()
	{
		com.zenvenix.ObjectStore.destroy(this);
	}
	
	/**
	 * ref is null when this object was never stored, so there is nothing persistent to destroy;
	 * otherwise every entry chain and the bucket array go with it.
	 */
	public void preDestroyPersistent()
	{
		//we have not been stored
		if (ref == null)
			return;

		//make sure the table is loaded
		fetch();
		
		//the table is not allocated
		if (table == null)
			return;

		//go through all the buckets in the table
		for (int i=0; i<table.length; i++) {
			//skip empty buckets
			if (table[i]==null)
				continue;
			//destroy all the table entries in the bucket chain
			table[i].destroyChain();
		}

		//destroy the table
		com.zenvenix.ObjectStore.destroy(table);

		//altRep is not destroyed here
	}

	// No-op hooks.
	public void preFlushContents() {}
	public void preClearContents() {}
	public void postInitializeContents() {}
	public void preFlushContentsToCache() {};
	/**
	 * Same eager fetch as in initializeContents, for objects restored from the cache.
	 */
	public void postInitializeContentsFromCache()
	{
		// Force eager fetch of the table when we're loaded from cache.
		if (table != null){
			com.zenvenix.ObjectStore.fetch(table);
		}
	}

	//-------------------------------------------------------------------------
	// Helper methods
	//-------------------------------------------------------------------------

	private float loadFactor(){
		// The load factor is not stored; it is derived from the threshold and the slot count.
		// Because the threshold is truncated, it can drift: 7 slots at 0.75 give threshold 5,
		// which reads back as about 0.714.
		int n = table == null ? -nTableEntries : table.length;
		return reorgThreshold/(float)n;
	}

	// Return the "best" table size for the specified number of elements and
	// load factor.
	private static int recommendedSlots(int n, float loadFactor){
		/* The result is the next prime after n/loadFactor, but at least
		   11 when the load factor is below 1 and at least 5 otherwise. */
		return Math.max(loadFactor < 1.0 ? 11 : 5, com.zenvenix.imp.Primes.nextPrime((int)(n/loadFactor)));
}

	// Grow the table so that it fits one and a half times the current entries.
	private void grow(){
		float loadFactor = loadFactor();
		// The same load factor is kept. For example, 530 entries at 10.0 ask for 795 entries, so
		// the prime search starts from 795/10 = 79.
		int newSize = recommendedSlots(nTableEntries*3/2, loadFactor);
		reorg(newSize, false, loadFactor);
	}

	// Reorganize the hashtable.
	private void reorg(int newSize, boolean recompute, float loadFactor){
		// Called before the threshold and the table change, so both are written back.
		dirty();
		
		//recompute the growth threshold
		reorgThreshold = (int)(newSize * loadFactor);

		//last table we will destroy
		OSHashtableEntry oldTable[] = table;
		//temp new table
		OSHashtableEntry newTable[] = new OSHashtableEntry[newSize];

		//there is an old table
		if (oldTable != null){
			//iterate through all old hashtable indicies
			for (int i=0; i<oldTable.length; i++){
				
				//go through all its entries
				OSHashtableEntry o = oldTable[i];
				// Entries are relinked, not copied. Only the old bucket array is destroyed, and
				// the entry objects move to the new array.
				while (o != null){
					
					//preserve pointer to rest of single linked list so we can move forward
					OSHashtableEntry nextEntry = o.getNext();
				
					// Re-compute the in-memory hash instance variable
					if (recompute) o.rehash();

					// find the entry location
					int idx = (o.hash & 0x7FFFFFFF) % newTable.length;
					
					// add the entry to the new table
					o.setNext(newTable[idx]);
					// Each entry is pushed onto the front of its new bucket, so order within a
					// chain can reverse; chain order carries no meaning in this class. Without
					// recompute, the hash cached at insertion is reused.
					newTable[idx] = o;
					
					// move on the list (saved it because we changed the link)
					o = nextEntry;
				}
			}

			//SYSNOTE: to destroy only the table and not the elements inside the table
			com.zenvenix.ObjectStore.destroy(oldTable);
		}

		//update the live table reference
		this.table = newTable;
	}

	private void allocateLazyTable(){
		// loadFactor() must be taken while table is still null and nTableEntries still holds minus
		// the slot count. reorg then installs the table, and the count becomes 0.
		reorg(-nTableEntries, false, loadFactor());
		nTableEntries = 0;
	}

	/**
	Locates the entry for the given key, or returns <tt>null</tt>.
	If an entry of the bucket refers to a destroyed object and no
	match is found, a ReferencedObjectNotFoundException is thrown.
	*/
	private OSHashtableEntry findEntry(Object key)
	{
		int hash = key.hashCode();
		// Masking the sign bit keeps the index non-negative for negative hash codes. For example,
		// hash -7 becomes 2147483641, which is 6 modulo 11.
		int index = (hash & 0x7FFFFFFF) % table.length;
		// The first ObjectNotFoundException is remembered and the walk goes on, because a later
		// entry may still match. It is reported only when nothing matches. The caller must ensure
		// table is allocated and key is not null.
		ObjectNotFoundException e = null;
		for (OSHashtableEntry entry = table[index]; //the linked list entry
			entry != null;					//there is an element in the bucket
			entry = entry.next)				//go forward in the linked list
		{
			try
			{
				// matchEntry compares the cached hash first, so equals runs only for entries with
				// the same hash.
				if (matchEntry(entry, key, hash))
					return entry;
			}
			catch (ObjectNotFoundException e3)
			{
				if (e == null) e = e3;
			}
		}
		if (e != null){
			throwReferencedObjectNotFoundException(e, true);
		}
		return null;
	}

	/**
	Attempts to perform an equivalency test between the supplied key
	and the "entry location".
	@return true if it was a match.
	*/
	private boolean matchEntry(OSHashtableEntry entry, Object key, int hash)
	{
		//the entry is connected to the store, so make sure it is fetched
		if (ref != null)
			com.zenvenix.ObjectStore.fetch(entry);

		//equal hash and equivalent keys
		return (
			entry.hash == hash
			&&
			key.equals(entry.key)
		);
	}
	
	/**
	Checks <tt>value</tt> to see if it is <tt>null</tt>, and
	if so throws java.lang.NullPointerException.
	@param name the argument's name, used in the exception message
	@param method the calling method's name, used in the exception message
	*/
	private static void checkNull(Object value, String name, String method){
		if (value == null){
			throw new NullPointerException("The " + name + " argument to " +
										   "OSHashtable." + method + " is null.");
		}

	}

	/*!
 Constructor used by the persistence layer; the contents are
	initialized later.
	*/
	public OSHashtable(ClassInfo info)
	{
	}

	/*!
 Create a new OSHashtable that is initially empty, with room for
	the given number of entries and the default load factor.
	@param initialCapacity the expected number of entries
	*/
	public OSHashtable(int initialCapacity)
	{
	  this (initialCapacity, lazyAllocationDefault, loadFactorDefault);
	}

    /*!
 Create a new OSHashtable that is initially empty, with room for
	the given number of entries and the default load factor.
	@param initialCapacity the expected number of entries
	 @param lazy if true the table is not allocated until the first entry is added
	*/
    public OSHashtable(int initialCapacity, boolean lazy)
	{
	  this (initialCapacity, lazy, loadFactorDefault);
	}    

    /*!
 Create a new OSHashtable that is initially empty, with room for
	the given number of entries and the given load factor governing
	growth when the number of entries exceeds loadFactor * table size.
	@param initialCapacity the expected number of entries
	 @param lazy if true the table is not allocated until the first entry is added
	 @param loadFactor nominal number of elements stored in the hashtable per bucket
	*/
    public OSHashtable(int initialCapacity, boolean lazy, float loadFactor)
	{
		if (initialCapacity <= 0)
			throw new IllegalArgumentException("OSHashtable initialCapacity");

		if (loadFactor <= 0)
			throw new IllegalArgumentException("OSHashtable loadFactor");

		// With the defaults (50 entries, factor 10.0), 50/10 = 5, so the table gets a prime slot
		// count of at least 5.
		int newSize = recommendedSlots(initialCapacity, loadFactor);
		
		if (lazy){
			// The threshold is set now so that loadFactor() can recover the factor from
			// -nTableEntries once allocation happens.
			nTableEntries = -newSize; // lazy
			reorgThreshold = (int)(newSize * loadFactor);
			return;
		}
		else
			reorg(newSize, false, loadFactor);
	}

	/*!
 Create a new OSHashtable that is initially empty, with an initial
	capacity of 50 entries and the default load factor.
	*/
	public OSHashtable()
	{
		this(50);
	}

	//-------------------------------------------------------------------------
	// Start of functions implementing OSDictionary
	//
	// Methods declared non-final and synchronized in OSHashtable can be
	// overridden by an implementation that needs more complicated
	// synchronization semantics.
	//-------------------------------------------------------------------------

	/** Return the number of elements in the hastable */
	public int size () {
		fetch(); // in case we're not in memory...
	
		//if negative the lazy allocation has not occurred
		if (nTableEntries < 0) {
			// A negative count means the table was never allocated, so this reports 0 entries.
			return 0;
		} else	if (altRep != null) {
			return altRep.size();
		} else {
			return nTableEntries;
		}
	}

	/**
	 Return <tt>true</tt> if the hashtable is empty
	 */
	public boolean isEmpty ()
	{
		fetch(); // in case we're not in memory...

		if (altRep != null)
			return altRep.isEmpty();

		// An unallocated table is empty whatever nTableEntries holds.
		return (table == null) ? true : nTableEntries == 0;
	}

	/** Return an enumeration of the hashtable's keys */
	public synchronized IndexIterator keys()
	{
		fetch(); // in case we're not in memory...
		
		if (altRep != null)
			return altRep.keys();

		return (table == null)
			? EmptyIterator.theEmptyIterator
			: new OSHashtableIterator (this, 0); //keys
	}

	/** Return an enumeration of the hashtable's values.  */
	public synchronized IndexIterator elements()
	{
		fetch(); // in case we're not in memory...
		
		if (altRep != null)
			return altRep.elements();

		return (table == null)
			? EmptyIterator.theEmptyIterator
			: new OSHashtableIterator (this, 1); //values
	}

	/*!
 Tests whether value is contained in the hashtable
	@param value an object to look for in the hashtable
	@return <code>true</code> if and only if the value argument
			is a value that is mapped to by a key stored in this hashtable.
	*/
	public synchronized boolean contains(Object value)
	{
		// Null is rejected before fetch, so the check does not depend on the object being loaded.
		checkNull(value, "value", "contains");
		
		fetch(); // in case we're not in memory...
		
		if (altRep != null)
			return altRep.contains(value);

		if (table == null)
			return false;

		// This is a full scan of every bucket. An unreadable entry is reported only if no other
		// entry holds the value.
		ObjectNotFoundException e = null;
		for (int i = 0; i < table.length; i++) {
			//get the bucket
			OSHashtableEntry entry = table[i];
			while (entry != null) {
				//make sure the entry is fetched
				if (ref != null)
					com.zenvenix.ObjectStore.fetch(entry);

				try {
					if (entry.element.equals(value))
						return true;
				} catch (ObjectNotFoundException e3) {
					if (e == null) e = e3;
				}
				entry = entry.next;
			}
		}	

		if (e != null) 
			throwReferencedObjectNotFoundException(e, false);

		return false;
	}

	/**
	Tests whether the given object is a key value in this table
	@param key an object to look for in the hashtable
	@return <code>true</code> if and only if the argument
			is a key stored in this hashtable.
	*/
	public boolean containsKey(Object key)
	{
		return containsKey(key, false);
	}

	/*!
 Tests whether the given object is a key value in this table
	@param key an object to look for in the hashtable
	@param evict when done evict the found entry from the cache
	@return <code>true</code> if and only if the argument
			is a key stored in this hashtable.
	*/
	public synchronized boolean containsKey(Object key, boolean evict)
	{
		checkNull(key, "key", "containsKey");
		
		fetch();
		
		if (altRep != null)
			return altRep.containsKey(key);

		if (table == null)
			return false;

		//look up the entry for the key
		OSHashtableEntry entry = findEntry(key);

		boolean rc = (entry != null);
		
		// The result is computed before eviction.
		if (evict)
			com.zenvenix.ObjectStore.evict(entry, ObjectStore.RETAIN_HOLLOW);

		return rc;
	}

	/*!
 Returns the value to which the specified key is mapped in this
	hash table.
	@param   key   a key in the hash table.
	@return  the value to which the key is mapped in this hash table;
		<code>null</code> if the key is not mapped to any value in
		this hash table.
	@see     #put(java.lang.Object, java.lang.Object)
	*/
	public Object get(Object key)
	{
		return get(key, false);
	}

	/*!
 Returns the value to which the specified key is mapped in this
	hash table.
	@param   key   a key in the hash table.
	@param evict evict the found entry from the cache
	@return  the value to which the key is mapped in this hash table;
		<code>null</code> if the key is not mapped to any value in
		this hash table.
	@see     #put(java.lang.Object, java.lang.Object)
	*/
	public synchronized Object get(Object key, boolean evict)
	{
		checkNull(key, "key", "get");
		
		fetch();

		if (altRep != null)
			return altRep.get(key);

		if (table == null)
			return null;

		//look up the entry for the key
		OSHashtableEntry entry = findEntry(key);
		if (entry == null)
			return null;

		// The element is read before the entry is evicted.
		Object rc = entry.element;
		if (evict)
			com.zenvenix.ObjectStore.evict(entry, ObjectStore.RETAIN_HOLLOW);

		return rc;
	}

	/*!
 Returns the stored key that is equal to the specified key in this
	hash table.
	
	@param   key   a key in the hash table.
	@return  the stored key equal to the argument;
		<code>null</code> if the key is not in this hash table.
	@see     #put(java.lang.Object, java.lang.Object)
	@see #get(java.lang.Object)
	*/
	public Object getKey(Object key)
	{
		return getKey(key, false);
	}

	/*!
 Returns the stored key that is equal to the specified key in this
	hash table.
	
	@param   key   a key in the hash table.
	@param evict evict the found entry from the cache
	@return  the stored key equal to the argument;
		<code>null</code> if the key is not in this hash table.
	@see     #put(java.lang.Object, java.lang.Object)
	@see #get(java.lang.Object)
	*/
	public synchronized Object getKey(Object key, boolean evict)
	{
		checkNull(key, "key", "getKey");
		
		fetch();
		
		if (altRep != null)
			return altRep.getKey(key);

		if (table == null)
			return null;

		//look up the entry for the key
		OSHashtableEntry entry = findEntry(key);
		if (entry == null)
			return null;

		Object rc = entry.key;
		if (evict)
			com.zenvenix.ObjectStore.evict(entry, ObjectStore.RETAIN_HOLLOW);

		return rc;
	}

	/*!
 Maps the specified <code>key</code> to the specified
	<code>element</code> in this hashtable. Neither the key nor the
	value can be <code>null</code>. <p>

	The value can be retrieved by calling the <code>get</code> method
	with a key that is equal to the original key. 
	<p>
	If the hashtable already contains a mapping for a key equal 
	to the key argument, the old value is replaced by the new one.
	@param   key     the hashtable key.
	@param   element the value.
	@return  the previous value of the specified key in this hashtable,
			 or <code>null</code> if it did not have one.
	@exception  NullPointerException  if the key or value is  
	<code>null</code>.
	@see     java.lang.Object#equals(java.lang.Object)
	@see     #get(java.lang.Object)
	*/
	public synchronized Object put(Object key, Object element)
	{
		checkNull(key, "key", "put");
		checkNull(element, "value", "put");

		// get the data for this host object
		fetch();

		if (altRep != null)
			return altRep.put(key, element);

		//lazily allocate the table, if we've never been used yet
		if (table == null)
			allocateLazyTable();

		// Check if the hash element identified by key is in the table.
		int hash = key.hashCode();
		// This index is valid only for the current table length; it is recomputed if the table
		// grows.
		int index = (hash & 0x7FFFFFFF) % table.length;
		Object oldElement = null;

		// check to see if the element is already in the table
		ObjectNotFoundException e = null;
		OSHashtableEntry entry = table[index]; //this is the head of the bucket chain
		while (entry != null) {
			boolean isMatch = false;
			try {
				// An unreadable entry does not stop the walk; a later match still gets its value
				// replaced.
				isMatch = matchEntry(entry, key, hash);
			} catch (ObjectNotFoundException e3){
				if (e == null)
					e = e3;
			}
			
			//the key matched, so we replace the old value	
			if (isMatch) {
				// The entry is a persistent object of its own, so it must be dirtied before its
				// element changes.
				if (ref != null)
					com.zenvenix.ObjectStore.dirty(entry);

				//old element
				oldElement = entry.element;
				entry.element = element;
				return oldElement;
			}
			entry = entry.next;
		}

		// Insertion is refused when an unreadable entry exists in the chain, since that entry
		// could hold this key and a duplicate would result.
		if (e != null)
			throwReferencedObjectNotFoundException(e, true);

		//grow the table once the threshold is reached
		if (nTableEntries >= reorgThreshold) {
			// Growth is checked only for new keys and happens before linking, so the bucket index
			// must be recomputed against the new length. At factor 10.0 the threshold is ten times
			// the slot count.
			grow();
			index = (hash & 0x7FFFFFFF) % table.length;
		}

		//we have new data, so we need dirty
		dirty();

		//new entry in table
		++ nTableEntries;

		//create the new entry
		entry = new OSHashtableEntry(key, element, hash);

		// insert after the head of the bucket, or as the head of an empty bucket
		Object p = table[index];
		// The new entry is spliced in after the head, so only the head entry is dirtied. An empty
		// bucket instead dirties the bucket array, since a slot of it changes.
		if (p != null) {
			if (ref != null)
				com.zenvenix.ObjectStore.dirty(p);

			entry.next = ((OSHashtableEntry)p).next;
			((OSHashtableEntry)p).next = entry;
		} else {
			if (ref != null)
				com.zenvenix.ObjectStore.dirty(table);

			entry.next = null;
			table[index] = entry;
		}
		// A new key always returns null.
		return null;
	}

	/*!
 Removes the key (and its corresponding value) from this
	hashtable. This method does nothing if the key is not in the hashtable.
	@param   key   the key that needs to be removed.
	@return  the value to which the key had been mapped in this hashtable,
			 or <code>null</code> if the key did not have a mapping.
	*/
	public synchronized Object remove(Object key)
	{
		checkNull(key, "key", "remove");

		// get the data for this host object
		fetch();

		if (altRep != null)
			return altRep.remove(key);

		if (table == null)
			return null;

		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % table.length;
		ObjectNotFoundException e = null;
		for (OSHashtableEntry entry = table[index],
								prev = null;
			 entry != null;
			 prev = entry,
			 entry = entry.getNext())
		{
			boolean isMatch = false;
			try {
				isMatch = matchEntry(entry, key, hash);
			} catch (ObjectNotFoundException e3){
				if (e == null)
					e = e3;
			}
		
			if (isMatch) {
				Object element = entry.element;
				// Unlinking the head changes a slot of the bucket array; otherwise only the
				// previous entry's link changes.
				if (prev == null) {
					if (ref != null)
						com.zenvenix.ObjectStore.dirty(table);
					table[index] = entry.next;
				} else {
					if (ref != null)
						com.zenvenix.ObjectStore.dirty(prev);
					prev.next = entry.next;
				}

				// The unlinked entry object is destroyed, then the count is written back through
				// dirty().
				com.zenvenix.ObjectStore.destroy(entry);
				dirty();
				nTableEntries --;
				return element;
			}
		}

		if (e != null)
			throwReferencedObjectNotFoundException(e, true);
		return null;
	}

	/*!
 Removes the first entry with the given value from this
	hashtable.  This function is linear O(N) since no index is kept
	from values to keys.
	@param   value   the value that needs to be removed.
	@return  <code>true</code> if an entry was removed
	*/
	public synchronized boolean removeValue(Object value){
		checkNull(value, "value", "removeValue");

		// get the data for this host object
		fetch();

		if (altRep != null)
			return altRep.removeValue(value);

		if (table == null)
			return false;

		ObjectNotFoundException e = null;
		//for each bucket
		for (int i = 0; i < table.length; i++) {
			//init the previous to null for each bucket
			OSHashtableEntry prev = null;

			//Get the entry (which may be null)
			OSHashtableEntry entry = table[i];

			//While we have entries in this bucket
			while (entry != null) {
				//make sure the entry is fetched
				if (ref != null)
					com.zenvenix.ObjectStore.fetch(entry);

				//The live element matches the target value
				try {
					// Only the first match in bucket order is removed. Which of several keys
					// sharing a value goes first depends on their hash layout.
					if (entry.element.equals(value)) {
						Object element = entry.element;
						
						if (prev == null) {
							if (ref != null)
								com.zenvenix.ObjectStore.dirty(table);
							table[i] = entry.next;
						} else {
							if (ref != null)
								com.zenvenix.ObjectStore.dirty(prev);
							prev.next = entry.next;
						}
						
						com.zenvenix.ObjectStore.destroy(entry);
						dirty();

						nTableEntries--;
						return true;
					}
				} catch (ObjectNotFoundException e3) {
					if (e == null) e = e3;
				}
				prev  = entry;
				entry = entry.next;
			}
		}
		if (e != null)
			throwReferencedObjectNotFoundException(e, false);

		return false;
	}

	/*!
 Clears this hashtable so that it contains no keys.
	@see     java.util.Dictionary#isEmpty()
	*/
	public synchronized void clear()
	{
		// This table is dirtied even when the work is delegated to altRep.
		dirty();

		if (altRep != null){
			altRep.clear();
			return;
		}

		if (table == null)
			return;

		// The bucket array is kept at its current size; its slots are nulled.
		if (ref != null)
			com.zenvenix.ObjectStore.dirty(table);

		for (int i = 0; i < table.length; i++) {
			if (table[i] != null) {
				table[i].destroyChain();
			}
			table[i] = null;
		}
		nTableEntries = 0;
	}

	/*!
 Clears this hashtable of the entries whose key or element
	has been destroyed, i.e. fetching it throws an
	<tt>ObjectNotFoundException</tt>.  This
	method will prevent future exceptions from occurring
	from elements that have been destroyed.
	@see com.zenvenix.ObjectStore#fetch(Object)
	@see ObjectNotFoundException
	*/
	public synchronized void clearDestroyed() {

		//get the data for this host object
		fetch();

		//no table, no side effect
		if (table == null)
			return;

		//The element is the head of a linked list
		for (int i = 0; i < table.length; i++) {
			OSHashtableEntry prev = null;
			OSHashtableEntry next = null;
			for (OSHashtableEntry entry = table[i];
				 entry != null;
					entry = next)
			{
				if (ref != null)
					com.zenvenix.ObjectStore.fetch(entry);

				// next is saved before the entry can be unlinked and destroyed.
				next = entry.next;
				// An entry is kept only when both its key and its element can be fetched.
				if ((objectIsDestroyed(entry.key) ||
					objectIsDestroyed(entry.element)) == false)
				 	{ prev = entry; continue; }

				if (prev == null) {
					if (ref != null)
						com.zenvenix.ObjectStore.dirty(table);
					table[i] = next;
				} else {
					// prev is not advanced past a removed entry, so consecutive destroyed entries
					// are unlinked correctly.
					prev.setNext(next);
				}
					
				com.zenvenix.ObjectStore.destroy(entry);
				dirty();
				nTableEntries --;
			}
		}	
	}

	/*!
 Recomputes the hash codes of all entries and redistributes
	them over a table of the same size.
	*/
	public synchronized void rehash()
	{
		// get the data for this host object
		fetch();

		// The slot count stays the same; only the cached hashes are recomputed and the entries
		// redistributed.
		if (table != null)
			reorg(table.length, true, loadFactor());
	}

	/*!
 Reorganizes this hashtable's size to support at least newCapacity
	entries (and at least the current number of entries).
	@param newCapacity the number of entries to make room for
	*/
	public synchronized void resize(int newCapacity)
	{
		if (newCapacity < 0)
			throw new IllegalArgumentException("negative newCapicity");

		fetch();

		// The current entry count is a floor. For example, with 53 slots a reorganization happens
		// only if the new size is below 35 or above 79.
		int newSize = recommendedSlots(Math.max(newCapacity, size()), loadFactor());

		if (table == null){
			reorgThreshold = (int)(newSize * loadFactor());
			nTableEntries = -newSize;
		}
		else if (newSize < table.length*2/3 || newSize > table.length*3/2){
			// Only reallocate if the new size is well below or above
			// the existing size.
			reorg(newSize, false, loadFactor());
		}
	}
	
	/*!
 Changes this hashtable's load factor, reorganizing the internal
	table if the growth threshold changes.
	@param loadFactor the nominal number of elements per bucket.
	*/
	public synchronized void setLoadFactor(float loadFactor){
		if (loadFactor <= 0.0F){
			throw new IllegalArgumentException("loadFactor <= 0");
		}

		fetch();

		if (table == null){
			// An unallocated table has no entries to move, so only the threshold is updated.
			reorgThreshold = (int)(-nTableEntries * loadFactor);
		}
		else if (reorgThreshold != (int)(table.length * loadFactor)){
			reorg(table.length, false, loadFactor);
		}
	}

	/*!
 Creates a shallow copy of this hashtable. The keys and 
	values themselves are not cloned.
	@return  a clone of the hashtable.
	*/
	public synchronized Object clone()
	{
		//Make sure the table is loaded
		fetch();

		try	{
			// The shallow copy shares the bucket array, so a new array is built below. A lazy
			// table can share the null array as it is.
			OSHashtable t = (OSHashtable)super.clone();

			if (altRep == null) {
				//We don't have a table, simple return no entries clone
				if (table == null)
					return t;

				//Clone the table and all the table's elements
				t.table = new OSHashtableEntry[table.length];
				for (int i = 0; i < table.length; i++) {
					if (table[i] != null) {
						// Only bucket heads are cloned here; how far the copy reaches down a chain
						// is up to OSHashtableEntry.clone.
						t.table[i] = (OSHashtableEntry)(table[i].clone());
					}
				}
			} else {
				t.altRep = (OSDictionary)altRep.clone();
			}
			return t;
		} catch (CloneNotSupportedException e) {
			// Unexpected, since this class implements Cloneable.
			throw new FatalInternalException("Attempt to clone OSHashtable failed");
		}
	}

	public synchronized String toString(){
		//make sure we're in memory.
		fetch();

		//ask our altRep, it knows
		if (altRep != null)
			return altRep.toString();

		java.util.Iterator e = keys();
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		while (e.hasNext()) {
			Object key = e.next();
			// Keys and values may be unloaded persistent objects, so each is fetched before
			// toString.
			com.zenvenix.ObjectStore.fetch(key);
			Object value = get(key);
			com.zenvenix.ObjectStore.fetch(value);
			sb.append("[");
			sb.append(key.toString());
			sb.append(",");

			// Special case a mapping to itself, so that printing a
			// OSHashtable that contains mappings to itself doesn't cause infinite
			// recursion.
			if (value == this)
				sb.append("this");
			else
				sb.append(value.toString());
			sb.append("]");
		}
		sb.append("]");
		return sb.toString();
	}

	//-------------------------------------------------------------------------
	// Object-store-specific methods
	//-------------------------------------------------------------------------
	
	/*!
 Helper method used by {@link #clearDestroyed} to
	look to see if an object can be fetched in the data store.
	@param key an object to test existence against the object store
	@return true if the object is null or destroyed
	@see #clearDestroyed
	*/
	private boolean objectIsDestroyed(Object key) {
		//a null reference counts as destroyed
		if (key == null)
			return true;
		try {
			com.zenvenix.ObjectStore.fetch(key);
			return false;
		} catch (com.zenvenix.ObjectNotFoundException e) {
		}
		return true;
	}

	private static void throwReferencedObjectNotFoundException(ObjectNotFoundException cause, boolean isKey){
		// Build a stack trace string for the exception we caught.
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		java.io.PrintWriter writer = new java.io.PrintWriter(baos);
		// The original exception reaches the caller only as stack-trace text inside the message.
		cause.printStackTrace(writer);	
		writer.flush();
		
		String keyOrValue = isKey ? "key" : "value";
		
		throw new ReferencedObjectNotFoundException(
			"A " + keyOrValue + " object referenced by this OSHashtable was " +
			"was not found.  This object may have been destroyed by an " +
			"earlier operation.  You can use the clearDestroyed() method to "+
			"clear any entries from this OSHashtable which reference " +
			"destroyed objects.\n" +
			"Stack trace at point of original failure:\n" +
			"*****************************************\n" +
			baos + "*****************************************\n");
	}
	//-------------------------------------------------------------------------
	// Serialization
	//-------------------------------------------------------------------------
	private void writeObject(java.io.ObjectOutputStream out) throws IOException{
		// Serialization reads fields directly, so everything must already be loaded through
		// deepFetch.
		if (Persistent.hasReadBarrier(this)){
			throw new ObjectStoreException(
				"OSHashtable.writeObject() invoked without a " +
				"preceding call to ObjectStore.deepFetch()");
		}
		
		// The stream holds the table length, entry count, threshold and altRep, followed by one
		// key and value pair per entry. A lazy table writes length 0 and its negative count.
		out.writeInt(table != null ? table.length : 0);
		out.writeInt(nTableEntries);
		out.writeInt(reorgThreshold);
		out.writeObject(altRep);

		if (table == null){
			return;
		}

        // Serialize the hash table entries.
		int nElements = 0;
		
		// serialize the values and keys
		for (int i = 0; i < table.length; i++){
			OSHashtableEntry o = table[i];
			while (o != null){
				out.writeObject(o.key);
				out.writeObject(o.element);
				nElements++;
				o = o.next;
			}
		}
		
		// A mismatch means some chain was not loaded when it was walked.
		if (nElements != nTableEntries){
			throw new ObjectStoreException(
				"OSHashtable.writeObject() seems to have been invoked without " +
				"a preceding call to ObjectStore.deepFetch(), since its cached " +
				"element count (" + nTableEntries + ") != computed count (" +
				nElements + ")");
		}
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		// first we read the table size
		int tableSize = in.readInt();
		// next we read the entry count
		int tableCount = in.readInt();
		reorgThreshold = in.readInt();
		altRep = (OSDictionary)in.readObject();
		
		//The table was serialized lazily
		if (tableCount < 0) {
			// The negative count keeps both the lazy state and the slot count.
			nTableEntries = tableCount;
			return;
		}

        // Reconstruct the regular table.
		table = new OSHashtableEntry[tableSize];
		// put increments the count, so it starts at 0. Entries are rehashed in this JVM, and put
		// may grow the table beyond tableSize.
		nTableEntries = 0;
		for (int i = 0; i < tableCount; i++) {
			Object key = in.readObject();
			Object value = in.readObject();
			put(key, value);
		}
	}

	// --------------------------------
	// OSHashtable-specific methods
	// --------------------------------

    /**
       Lazy allocation of storage for instances of OSHashtable.
       If !lazy, storage is allocated when the object
       is constructed; if lazy, storage is not allocated until the first element is
       added.
       
       @param lazy Determines if storage is allocated at object construction
       time or the point in time when a element is first added.
    */
    public static void setLazyAllocationDefault(boolean lazy) {
	 lazyAllocationDefault = lazy;
    }

    // Return the default lazy allocation policy.
    public static boolean getLazyAllocationDefault() {
	 return lazyAllocationDefault;
    }

    /**
       Return true if a lazily-allocated table has not yet been instantiated
    */
    public boolean isLazy() {
		fetch();
		return table == null;
    }

    // Return <tt>true</tt> if this hashtable maps one or more keys to this value.
    public boolean containsValue(Object value){
        // Alias of contains(); the cost is a full scan.
        return contains(value);
    }

	public synchronized void putAll(java.util.Map map)
    {
		java.util.Set entries = map.entrySet();
		for (java.util.Iterator i=entries.iterator();i.hasNext();) {
			java.util.Map.Entry e = (java.util.Map.Entry)i.next();
			// A null key or value stops the copy with an exception, leaving earlier entries
			// already added.
			put(e.getKey(), e.getValue());
		}
	}

    public synchronized java.util.Set keySet() {
		if (altRep != null) {
			return altRep.keySet();
		} else {
			// The views are live: they read and change this hashtable rather than a copy.
			return new OSHashtableSetView (this, 0); //keys
		}
    }

    public synchronized java.util.Collection values() {
		if (altRep != null) {
			return altRep.values();
		} else {
			return new OSHashtableCollectionView (this, 1); //values
		}
    }

    public synchronized java.util.Set entrySet(){
		if (altRep != null) {
			return altRep.entrySet();
		} else {
			return new OSHashtableSetView (this, 2); //entrySet
		}
	}

	public synchronized java.util.Set entries(){
		return entrySet();
	}

}
