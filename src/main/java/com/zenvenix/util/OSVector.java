package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * OSVector is an implementation of the behavior of java.util.Vector
 * that is extended to reflect the fact that it is persistent.
 *
 *
 * Performance:
 * ============
 *
 * OSVector is implemented as a vector of buckets
 * (a table of OSVectorEntry instances).
 *
 * Each bucket holds entryTableSize data elements. Grouping the items into
 * buckets lets the vector grow by adding buckets instead of copying its
 * elements, and reduces the number of objects the session has to keep
 * track of.
 *
 *
 * Lazy Behavior: Lazily Allocated Vectors
 * =====================================================
 *
 * OSVector can be created lazily allocated, either per instance through
 * one of the constructors or through setLazyAllocationDefault.
 * A lazy OSVector only records the number of buckets it will need; the
 * table of buckets is not allocated until something is inserted.
 * Until then elementCount holds the negated number of buckets and
 * size() returns 0.
 */

public class OSVector implements Collection, IPersistent, IPersistentHooks, Cloneable, Serializable  {
 
    static final long serialVersionUID = 2271938799889113703L;
    private int ODITheHashCode;
    private transient ObjectReference ref;
    public transient byte objectState;	
    private  OSVectorEntry[] elementEntryData; // array of of OSVectorEntry objects
    protected int elementCount;		// number of elements in this Vector, or -(number of buckets) while a lazy vector is still unallocated.

    int bucketIncrement;		// number of buckets to add to this Vector when it needs to be grown.
    int entryTableSize;		// size of the element data array of each bucket (OSVectorEntry).

    private static boolean lazyAllocationDefault=false;

    public void initializeContents(GenericObject source)
    {
      // Field numbers 1..5 must match flushContents. Renumbering either side breaks loading of
      // stored vectors.
      ODITheHashCode = source.getIntField(1, OSVI);
      elementEntryData = (OSVectorEntry[]) source.getArrayField(2, OSVI);
      this.elementCount = source.getIntField(3, OSVI);
      bucketIncrement = source.getIntField(4, OSVI);
      entryTableSize = source.getIntField(5, OSVI);
    }
    
    public void flushContents(GenericObject target)
    {
      target.setIntField(1, ODITheHashCode, OSVI);
      target.setArrayField(2, elementEntryData, OSVI);
      target.setIntField(3, elementCount, OSVI);
      target.setIntField(4, bucketIncrement, OSVI);
      target.setIntField(5, entryTableSize, OSVI);
    }
    
    public void clearContents()
    {    
      ODITheHashCode = 0;
      elementEntryData = null;
      this.elementCount = 0;
      bucketIncrement = 0;
      entryTableSize = 0;
    }
    
    public void postInitializeContents()
    {
    }
    
    public void preFlushContents()
    {
    }
    
    public void preClearContents()
    {
    }
    
    /**
     * Returns the object's ref.
     * @return The handle refering to the persistent storage used by this object.
     * @see #ODIsetRef
     */
    public final ObjectReference ODIgetRef()
    {
      return ref;
    }
    
    /**
     * Sets the object's ref.
     * @param ref The new ref
     * @see #ODIgetRef
     */ 
    public final void ODIsetRef(ObjectReference ref)
    {
      this.ref = ref;
    }
    
    /**
     * Returns the object's state.
     * @return The object's current state.
     * @see #ODIsetState
     */
    public final byte ODIgetState()
    {
      return objectState;
    }
    
    /**
     * Sets the object's state.
     * @see #ODIgetState
     */
    public final void ODIsetState(byte state)
    {
      objectState = state;
    }
    
    private void fetch() 
    {
      // Every read path calls this first so the fields below are loaded.
      if ((objectState < 0))
      {
        ObjectManager.fetch(this);
      }  
    }

    private void dirty() 
    {
	// ObjectManager is told only when the bit with value 2 is set. A clone has state 0 and never
	// reports.
	if (((objectState & 2) != 0))
	{
	ObjectManager.dirty(this);
	}
    }
    
    private static final ClassInfo OSVI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVector"));

    /* elementEntryData is the table of buckets (OSVectorEntry objects).
       Each bucket holds entryTableSize elements. When the table needs to
       grow, it is replaced by a larger one with at least bucketIncrement
       more buckets.

       elementCount holds the number of elements in the vector when
       non-negative, or the negated number of buckets to allocate while
       a lazy vector is still unallocated. */

    static final int TINY_ENTRY_TABLE_SIZE =  8;
    static final int SMALL_ENTRY_TABLE_SIZE = 32;
    static final int MEDIUM_ENTRY_TABLE_SIZE= 64;
    static final int LARGE_ENTRY_TABLE_SIZE = 128;

    /* this function returns the index of the bucket in elementEntryData
       that contains the element identified by index */

    final int GetElementEntryIndex(int index) 
    {
	// Example: index 70 with entryTableSize 32 is bucket 2. Index -1 gives bucket 0, because Java
	// division truncates toward zero.
	return index / entryTableSize;
    }

    /* this function returns the position inside its bucket of the element
       identified by index */

    final int GetElementDataIndex(int index) 
    {
	// Example: index 70 with entryTableSize 32 is slot 6 of its bucket.
	return index % entryTableSize;
    }

    private Object[]  fetchTableAndBucket(int bucketIndex)
    {
	// If this vector is persistent, we assume it is not lazily allocated
	if (ref != null)
	    {
		// The table, the bucket object and its array are separate persistent objects. They are
		// fetched in this order because each is reached through the one before. A transient vector
		// skips fetching.
		ObjectStore.fetch(elementEntryData);
		ObjectStore.fetch(elementEntryData[bucketIndex]);
		ObjectStore.fetch(elementEntryData[bucketIndex].elementData);
	    }
	return elementEntryData[bucketIndex].elementData;
    }

    /* Fetches only the bucket; the caller must already have fetched
       the table. */
    private Object[] fetchBucket(int bucketIndex)
    {
	// If this is persistent, we assume its not lazy.
	if (ref != null)
	    {
		ObjectStore.fetch(elementEntryData[bucketIndex]);
		ObjectStore.fetch(elementEntryData[bucketIndex].elementData);
	    }
	return elementEntryData[bucketIndex].elementData;
    }
    
    private Object[] dirtyBucket(int bucketIndex)
    {
	Object[] res = fetchTableAndBucket(bucketIndex);
	// Only the element array is marked dirty. Element writes change neither the bucket object nor
	// the table.
	if (ref != null)
	    ObjectStore.dirty(res);
	return res;
    }
    

    /**
     * Destroys this collection.
     *
     * @see com.zenvenix.ObjectStore#destroy
     */
    public synchronized void destroy()
    {
	ObjectStore.destroy(this);
    }


    /* this gets called once during the destroy process;
       it destroys the buckets and the table of buckets */
    public void preDestroyPersistent() 
    {
        if (ref == null)
            return;         // this vector is a transient instance

        fetch();                // make sure I've been brought back in.

        // Is this a lazy vector?
        if (elementEntryData == null)
            return;         // no buckets have been allocated

        ObjectStore.fetch(elementEntryData);        // must look at each element of elementEntryData

	// Each bucket destroys its own element array. The table is destroyed last because the loop
	// reads through it.
	for (int i=0; i<elementEntryData.length;i++)
	{
            /* Tell Entry to destroy itself, since that hasn't happened yet. */
            elementEntryData[i].destroy(); 
	}

        ObjectStore.destroy(elementEntryData);                /* destroy the whole table of entry tables. */
    }


    /**
     *  Appends the specified element to the end of this Vector.
     *
	@exception
NoSessionException 
     *
	@see com.zenvenix.util.OSVector#addElement
     */
    public synchronized void addElement(Object obj)
    {
	int elementEntryIndex, elementDataIndex;
	Object[] ei;		/* Element Data */

	dirty();		// let the session know that we are doing things to this vector

	/* Check for laziness */
	if (elementEntryData == null)
	{
	    // allocate a non-lazy vector from the 
	    // negated number of buckets kept in elementCount
	    allocateBuckets(-elementCount);
	}
	else		/* if the vector is full of items, make it bigger */
	{
	    ensureCapacity(elementCount +1);
	}
	
	elementEntryIndex = GetElementEntryIndex(elementCount);	// which bucket will we use
	elementDataIndex = GetElementDataIndex(elementCount);	// which element of that bucket

	ei = dirtyBucket(elementEntryIndex);	/* get dirty array */	 
	ei[elementDataIndex] = obj;
	elementCount = elementCount + 1;
    }

    /**
     * Returns the number of elements this Vector can hold without 
     * needing to allocate more storage to it. 
     *
	@exception
NoSessionException
     *
	@see #isEmpty
     */
    public final synchronized int capacity()
    {
	fetch();   	// make sure I've been brought back in.
	// A lazy vector reports the capacity it has reserved. Example: elementCount -2 with
	// entryTableSize 32 gives 64.
	return elementEntryData == null ? -elementCount*entryTableSize
	: elementEntryData.length * entryTableSize;
    }

    /**
     * Tests if the supplied object is contained in this collection.
     *
     * @param obj The object to compare with the elements in this Vector.
     * @return true if one of the elements in this collection is equal to the input
     * object; false otherwise.
     *
     * @see #indexOf
	@exception
NoSessionException
     */
    public final boolean contains(Object obj)
    {
	return indexOf(obj, 0) >= 0;
    }

    /**
     * Copies the components of this Vector into the specified array.
     *
	@exception
  NoSessionException
     */
    public final synchronized void copyInto(Object[] anArray)
    {
	int  elementEntryIndex, elementDataIndex;
	Object[]   ei;
	int        iaa;
	fetch();		// make sure I've been brought back in.
	// A lazy vector copies nothing and leaves anArray untouched.
	if (elementEntryData == null) return;

	if (anArray == null && elementCount > 0)
	{
	    throw new NullPointerException("The anArray argument to OSVector.copyInto is null.");
	}

	if (ref != null)
		ObjectStore.fetch(elementEntryData);
	ObjectStore.dirty(anArray);
	iaa = 0;

	// anArray must hold at least elementCount elements. The inner loop stops at the bucket end or
	// at elementCount, so a partly filled last bucket copies only its used slots.
	while(iaa < elementCount)
	{
	    elementEntryIndex = GetElementEntryIndex(iaa);
	    ei = fetchBucket(elementEntryIndex);

	    for (int k = 0; k<entryTableSize && iaa<elementCount; k++, iaa++)
	    {
		anArray[iaa] = ei[k];
	    }
	}
    }

    /**
     * Returns the component at the specified <code>index</code> in this 
     * OSVector object.
     *
     * @param      index   an index into this Vector.
     * @return     the component at the specified index.
     * @exception  NoSessionException if no session is current
     * @exception  ArrayIndexOutOfBoundsException if <code> index < 0 </code> or <code> index >= size() </code>.
     * @see        #setElementAt
     */
    public final synchronized Object elementAt(int index)
    {
	fetch();		// make sure I've been brought back in.
	if (elementEntryData == null || index >= elementCount || index < 0) {
	    throw new ArrayIndexOutOfBoundsException("elementAt("+index+")");
	}
	return fetchTableAndBucket(GetElementEntryIndex(index))
		[GetElementDataIndex(index)];
    }

    /**
     * Returns the first component (the item at index <code> 0) of this 
     * OSVector object.
     *
    @return     the first component of this OSVector object.
    @exception NoSessionException if no session is current.
    @exception NoSuchElementException if this Vector has no components.
    @see        #setElementAt

    */
    public final synchronized Object firstElement()
    {
	fetch();		// make sure I've been brought back in.
	// The <= test also covers a lazy vector's negative count.
	if (elementCount <= 0)
	{
	    throw new NoSuchElementException();
	}
	return fetchTableAndBucket(0)[0];
    }

    /**
     * Increases the capacity of this Vector, if necessary, to ensure  
     * that it can hold at least the number of components specified by 
     * the minimum capacity argument.
     *
	@exception NoSessionException if no session is current
	@see #size
     */
    public final synchronized void ensureCapacity(int minCapacity)
    {
	int minEEI;
	// capacity() fetches this vector first. For a lazy vector it compares against the reserved
	// capacity.
	if (minCapacity <= capacity())
	{
	    return;		/* we have enough */
	}
	dirty();
	// A lazy vector is not allocated here. It only re-picks entryTableSize for minCapacity and
	// stores the bucket count negated. Example: minCapacity 100 gives entryTableSize 128 and
	// elementCount -1.
	if (elementEntryData == null)
	{
	    // a lazy vector only records the number of buckets it will need
	    entryTableSize = computeEntryTableSize(minCapacity);
	    elementCount = -((minCapacity-1)/entryTableSize+1);
	}
	else
	{
	    // grow by bucketIncrement buckets, or more if minCapacity needs it

	    // we need minEEI buckets for minCapacity elements.
	    minEEI = (minCapacity-1)/entryTableSize+1;
	    // fetch the old table, copy it into a larger one, then destroy it
	    if (ref != null)
		ObjectStore.fetch(elementEntryData);
	    // Existing buckets move into the new table by reference, so no element is copied. Only the
	    // old table array is destroyed afterwards.
	    OSVectorEntry[] oldELD = elementEntryData;
	    // Grows by bucketIncrement buckets, or to minEEI buckets if that is more. Example: 2
	    // buckets of 32 with bucketIncrement 1, and minCapacity 130 needs (130-1)/32+1 = 5, so the
	    // table becomes 5 long.
	    int newSize = elementEntryData.length+bucketIncrement;
	    if (newSize < minEEI)
		{
		    newSize = minEEI;		    
		}
	    elementEntryData = new OSVectorEntry[newSize];
	    // Copy the old OSVectorEntries
	    System.arraycopy(oldELD, 0, elementEntryData, 0, oldELD.length);
	    // Allocate the rest of the new entries
	    for (int i = oldELD.length; i<newSize; i++)
	    {
		elementEntryData[i] = new OSVectorEntry(entryTableSize);
	    }
	    //destroy the old entry array
	    ObjectStore.destroy(oldELD);
	}
    }

    /**
     * Searches for the first occurence of the given argument, testing 
     * for equality using the equals method.
     *
     * @return     the index of the first occurrence of the argument in this Vector; returns -1 if the object is not found.
    @exception NoSessionException if no session is current

    @see        #equals
    */

    public final int indexOf(Object obj)
    {
	return indexOf(obj, 0);
    }

    /**
     * Searches for the first occurence of the given argument, beginning 
     * the search at index,  and testing for equality using the equals method.
     *
     * @param obj the object of interest
     * @param start the starting element in the collection. The first element has index 0.
     *
     * @return the index of the first occurrence of the argument in this
     * Vector at position index or later in the Vector; returns -1 if
     * the object is not found.
	@exception NoSessionException if no session is current
     * @see        #equals
     */
    public final synchronized int indexOf(Object obj, int start)
    {
	fetch();		// make sure I've been brought back in.
	// A lazy vector reports not found for start 0 instead of allocating its buckets. Any other
	// start is out of range, as for an empty vector.
	if (elementEntryData == null) {
	    if (start == 0) return -1;
	    // Don't prematurely instantiate the persistent vector.
	    throw new IndexOutOfBoundsException("indexOf("+start+")");
	}
	// start may equal elementCount, which searches nothing, but may not exceed it.
	if (start < 0 || start > elementCount) {
	    throw new IndexOutOfBoundsException("indexOf("+start+")");
	}
	else if (start == elementCount) {
	    return -1; // This test is inherent in the following code,
		// but we do it here to avoid dereferencing of start when
		// (start == elementCount).
	}

	if (obj != null)
	    ObjectStore.fetch(obj);
	int startElementEntryIndex = GetElementEntryIndex(start);	// Index of the bucket the first element will be in.
	int startElementDataIndex  = GetElementDataIndex(start);

	int lastElementEntryIndex  = GetElementEntryIndex(elementCount-1);	// the last bucket  will be in
	int ei = startElementEntryIndex;
	if (ref != null)
		ObjectStore.fetch(elementEntryData);
	int l = entryTableSize;		/* the number of elements we'll do */
	while (ei <= lastElementEntryIndex)
	{
	    /* If its before the last one it must have entryTableSize elements */
	    Object[] ee = fetchBucket(ei);
	    /* We don't know how many elements are in the last one */
	    if (ei == lastElementEntryIndex) {
		// Only the last used bucket can be partly filled. Example: 70 elements with entryTableSize
		// 32 end in bucket 2, which holds (70-1) % 32 + 1 = 6 elements.
		l = GetElementDataIndex(elementCount-1) + 1;
	    }
	    for (int e=startElementDataIndex; e<l; e++)
	    {
		// obj and each non-null element are fetched before equals runs, so the comparison works on
		// fetched objects.
		if (ee[e] != null)
			ObjectStore.fetch(ee[e]);
		if ((obj == null && ee[e] == null) ||
		    (obj != null && obj.equals(ee[e]))) {
		    // Turns bucket and slot back into a vector index. Example: bucket 2, slot 5 with
		    // entryTableSize 32 is 69.
		    return e+ei*entryTableSize;
		}
	    }
	    // Only the first bucket scanned starts mid-way; later buckets start at slot 0.
	    startElementDataIndex = 0; /* for now l == entryTableSize */
	    ei++;
	}
	/* Did not find ...*/
	return -1;
    }

    /**
     * Returns the index of the last occurrence of the specified object 
     * in this Vector.
     * If the object is not in the vector it returns -1.
     *
     * @param      obj   the object desired.
     * @return     the index of the last occurrence of the specified object in this Vector, that is, the largest value k such that obj.equals(elementAt(k)) is true;
     returns -1 if the object is not found.
    @exception NoSessionException if no session is current

    @see        #equals
    */
    public final int lastIndexOf(Object obj)
    {
	fetch();
	// A lazy vector passes 0, so the search returns -1 without allocating buckets.
	return lastIndexOf(obj, elementEntryData == null ? 0 : elementCount);
    }

    /**
     * Searches backwards for the specified object, starting from the 
     * specified index, and returns an index to it.
     *
     * @param    obj the desired component.
     * @param index the index to start searching from.
     * @return     the index of the last occurrence of the specified object in this Vector at position less than index in the vector; 
     *             -1 if the object is not found.
     * @exception  IndexOutOfBoundsException if index is negative or greater than the current size of this vector.
	@exception NoSessionException if no session is current
     * @see        #equals
     */
    public final synchronized int lastIndexOf(Object obj, int start)
    {
	fetch();		// make sure I've been brought back in.
	// A lazy vector accepts only start 0. Any other start throws, just as for an empty vector.
	if (elementEntryData == null) {
	    if (start == 0) return -1;
	    throw new IndexOutOfBoundsException("lastIndexOf("+start+")");
	}
	if (start < 0 || start > elementCount) {
	    throw new IndexOutOfBoundsException("lastIndexOf("+start+")");
	}

	// start is exclusive, so only indices below start are searched. With start 0 this is -1 and
	// the loop below never runs.
	int iaa = start-1;
	
	if (obj != null)
	    ObjectStore.fetch(obj);
	int startElementEntryIndex = GetElementEntryIndex(iaa);	// Index of the bucket the first element will be in.
	int startElementDataIndex  = GetElementDataIndex(iaa);
	
	if (ref != null)
	    ObjectStore.fetch(elementEntryData);
	while (iaa >= 0)
	{
	    Object[] ee = fetchBucket(startElementEntryIndex);
	    
	    for (int e=startElementDataIndex; e>=0; e--)
	    {
		if (ee[e] != null)
			ObjectStore.fetch(ee[e]);
		if ((obj == null && ee[e] == null) ||
		    (obj != null && obj.equals(ee[e])))
		{
		    return e+startElementEntryIndex*entryTableSize;
		}
	    }
	    // Steps iaa back past the slots just scanned. Example with entryTableSize 32 and start 40:
	    // bucket 1 slots 7..0 are scanned, iaa drops from 39 to 31, and the next pass scans bucket
	    // 0 from slot 31.
	    iaa = iaa-(startElementDataIndex+1);	// only go back up to the last element in previous bucket
	    startElementDataIndex = entryTableSize-1; // for now, all buckets are full
	    startElementEntryIndex--;		// move back one bucket
	}
	/* if the object was not found */
	return -1;
    }

    /**
     * Returns the last component of the vector.
     *
     * @return  the last component of the vector, i.e., the component at index 
     * <code>size() - 1</code>.
     * @exception  NoSessionException if no session is current
     * @exception  NoSuchElementException if this Vector is empty.
     */
    public final synchronized Object lastElement()
    {
        fetch();                // make sure I've been brought back in.
	if (elementEntryData == null || elementCount==0) throw new NoSuchElementException();
        return fetchTableAndBucket(GetElementEntryIndex(elementCount-1))
                [GetElementDataIndex(elementCount-1)];
    }

    /**
     * Sets the size of this Vector.
     * If the new size is greater than the current size, new null items are added to the end of the Vector. If the new size is less than the current size, all components beyond the new size are discarded.
    @exception NoSessionException if no session is current

    */
    public synchronized void setSize(int newSize) 
    {
	int aFirstStart, aFirstElemIntIndex, aLastStart;
	Object[] anEntry;
	int startIBE, iBE;

	dirty();

	// A lazy vector is allocated first, so elementCount below is a real element count.
	if (elementEntryData == null)
	    allocateBuckets(-elementCount);

	if (newSize <= elementCount)
	{
	    // clear every slot from newSize up to the end of the last used bucket
	    aFirstStart = GetElementEntryIndex(newSize);
	    aFirstElemIntIndex = GetElementDataIndex(newSize);
	    // With elementCount 0 this is bucket 0, because -1/entryTableSize truncates to 0.
	    aLastStart = GetElementEntryIndex(elementCount - 1);
	    if (ref != null)
		ObjectStore.fetch(elementEntryData);
	    // Example: 70 elements shrunk to 40 with entryTableSize 32 clears bucket 1 from slot 8 and
	    // all of bucket 2.
	    for (startIBE = aFirstStart; startIBE <= aLastStart; startIBE++)
	    {
		anEntry = dirtyBucket(startIBE);
		for (iBE = aFirstElemIntIndex; iBE < entryTableSize; iBE++)
		    anEntry[iBE] = null;
		aFirstElemIntIndex = 0;
	    }
	}
	else
	    ensureCapacity(newSize);
	// Growing relies on slots at or past elementCount already being null, so the added elements
	// read as null. setSize, removeElementAt and removeAllElements null those slots, and new
	// buckets start empty.
	elementCount = newSize;
    }
    
    /**
     * Returns the number of elements in this vector.
     *
     * @return  the number of elements in this Vector.
     * @exception NoSessionException if no session is current
     */
    public final int size()
    {
        fetch();                // make sure I've been brought back in.
	return elementEntryData == null ? 0 : elementCount;
    }

    /**
     * Tests if this Vector has no components.
     *
     * @return  <code>true</code> if and only if this Vector has no components, that is, if its size is zero; <code>false</code> otherwise.
     * @exception NoSessionException if no session is current
     * @see        #size
     */
    public final boolean isEmpty()
    {
        fetch();                // make sure I've been brought back in.
	// A lazy vector's negative count also counts as empty, without allocating.
	return elementCount <= 0;
    }

    /** 
     * Reduces to the minimum necessary tho hold this Vector's items 
     * the capacity of this Vector.
     *
     * This method destroys any entry tables that are no longer needed.
     *
     * If the internal table is too large (too many entries) it will
     * make it the right size for the current contents.
     *
     * @exception NoSessionException if no current session
     *
    */
    public final synchronized void trimToSize()
    {
	// Example: 70 elements with entryTableSize 32 need 3 buckets. An empty vector still keeps 1.
	int		bucketsNeeded = (size()-1)/entryTableSize+1;
	if (elementEntryData == null)
	{
	    // A lazy vector is not allocated. Its reservation drops to one bucket of 8.
	    elementCount = -1;
	    entryTableSize = computeEntryTableSize(0);
	    return;
	}
	if (bucketsNeeded < elementEntryData.length)
	{
	    dirty();
	    // The shorter table keeps the needed buckets by reference. Surplus buckets are destroyed
	    // along with their arrays, then the old table is destroyed.
	    OSVectorEntry[] oldELD = new OSVectorEntry[bucketsNeeded];
	    if (ref != null)
		ObjectStore.fetch(elementEntryData);
	    System.arraycopy(elementEntryData, 0, oldELD, 0, bucketsNeeded);
	    /* destroy the bucket we don't need*/
	    for(int ie = bucketsNeeded; ie < elementEntryData.length; ie++)
		elementEntryData[ie].destroy();
	    /* destroy the old entry table*/
	    ObjectStore.destroy(elementEntryData);
	    /* move in the new entry table*/
	    elementEntryData = oldELD;
	}
    }

    /** 
     * Returns an enumeration of the components of this Vector, in ascending order.
     *
     * Avoid modifying this OSVector while the enumeration is in use;
     * even the removal of one element can disturb the enumeration.
     *
     * @return  an enumeration of the components of this Vector.
     *
     * @see        java.util.Enumeration
     */
    public final synchronized Enumeration elements()
    {
        return new OSVectorIterator(this);
    }

    /**
     * Sets the component at the specified index of this Vector.
     *
     * @param      obj     what the component is to be set to.
     * @param      index   the specified index.
     *
	@exception
NoSessionException if no session is current
     *
     * @exception  IndexOutOfBoundsException if index is negative or not less than the current size of this Vector.
     */
    public synchronized void setElementAt(Object obj, int index)
    {
        fetch();                // make sure I've been brought back in.
	if (elementEntryData == null || index >= elementCount || index < 0) {
	    throw new IndexOutOfBoundsException("setElementAt("+index+")");
	}
	if (ref != null)
		ObjectStore.fetch(elementEntryData);
	Object ei[] = dirtyBucket(GetElementEntryIndex(index));
	ei[GetElementDataIndex(index)] = obj;
    }

    /**
     * Removes the element at the specified position in this Vector. 
     * Shifts any subsequent elements to the left (subtracts one from 
     * their indices). 
     *
     * The size of this Vector is decremented by 1.
     *
     * @param index the index of the element to be removed.
     * @exception  NoSessionException if no session is current
     * @exception  IndexOutOfBoundsException if index is negative or not less than the current size of this Vector.
	@see #insertElementAt
	@see #removeElement
    */
    public synchronized void removeElementAt(int index)
    {
	fetch();
	int elementDataIndex;
	Object ei[],ee1[];
	if (elementEntryData == null || index >= elementCount || index < 0) {
	    throw new IndexOutOfBoundsException("removeElementAt("+index+")");
	}
	dirty();	// let the session know that we are doing things to this vector

	elementDataIndex = GetElementDataIndex(index);
	// Example: 10 elements with entryTableSize 8 give bucket 1, plus one, so the loop ends at 2.
	int ei1 = GetElementEntryIndex(elementCount-1)+1;	// one past the last used bucket

	if (ref != null)
		ObjectStore.fetch(elementEntryData);
	// Shifts every used bucket, from the one holding index onward, one slot left. Example with
	// entryTableSize 8, 10 elements, remove index 3: bucket 0 slots 4..7 move to 3..6, bucket 1
	// slot 0 moves to bucket 0 slot 7, bucket 1 slots 1..7 move to 0..6, and bucket 1 slot 7 is
	// then nulled.
	for (int ite = GetElementEntryIndex(index);
	     ite<ei1; ite++)
	{
	    // The previous bucket must receive ei[0] before the shift below overwrites it. That bucket
	    // was dirtied on the previous pass.
	    ei = dirtyBucket(ite);
	    // If we are not on the first, then we need to push an element 
	    // into the end of the before bucket, before we shift this one.
	    if (ite != GetElementEntryIndex(index))
		ee1 = elementEntryData[ite-1].elementData;
	    else 
		ee1 = null;
	    // The first entry of this bucket goes into the end of ee1
	    if (ee1 !=null) 
		ee1[entryTableSize - 1] = ei[0];
	    // Now shift the elements
	    int numberToCopy = entryTableSize-elementDataIndex-1;
	    if (numberToCopy > 0) {
		System.arraycopy(ei, elementDataIndex + 1, ei,
				 elementDataIndex, numberToCopy);
	    }
	    elementDataIndex = 0;	// for the next buckets we start from 0
	}
	/* last element LastBucket is now empty */
	ee1 = elementEntryData[ei1-1].elementData; // Already dirty from last pass
	// Slots at or past elementCount are kept null. After the shift, this one slot is the only one
	// that needs clearing to restore that.
	ee1[entryTableSize-1] = null;
	elementCount = elementCount - 1;
    }

    /**
     * Inserts the specified object as a component in this Vector at the specified index.
     *
     * @param      obj   the component to insert.
     * @param      index   where to insert the new component.
	@exception NoSessionException if no session is current
     * @exception  IndexOutOfBoundsException if index is negative or greater than the current size of this Vector.
	@see #removeElementAt
	@see #clear
     */
    public synchronized void insertElementAt(Object obj, int index)
    {
	int firstBucket, lastBucket;
	int lastEntryStart, firstEntryStart;
	int indInBucket;
	Object ei1[];

	fetch();
	if (elementEntryData == null) {
	    dirty();
	    allocateBuckets(-elementCount);
	}

	if (index > elementCount || index < 0) {
	    throw new IndexOutOfBoundsException("insertElementAt("+index+")");
	}


	dirty();				// let the session know that we are doing things to this vector

	/* Find out which buckets our elements will be inside */
	firstBucket = GetElementEntryIndex(index); // bucket of the item after the one to be inserted
	// These indices are computed before ensureCapacity. They stay valid because growing a non-lazy
	// vector never changes entryTableSize. lastBucket may be a bucket that ensureCapacity has yet
	// to add.
	lastBucket  = GetElementEntryIndex(elementCount);
	// object will go into the buckets firstBucket..lastBucket;
	/* Calculate where those elements will be stored inside those 
	   buckets*/
	lastEntryStart = GetElementDataIndex(elementCount);
	firstEntryStart = GetElementDataIndex(index);
	/* Make space in buckets, add new buckets if needed */
	ensureCapacity(elementCount + 1);
 	// Note - since the vector might need to grow if we need to add a bucket,
	// it needs to already be dirty

	if (ref != null)
		ObjectStore.fetch(elementEntryData);
	/* Make Space, working back from the last bucket */
	indInBucket = 0;
	// Walks from the last bucket back to the first. Each bucket's last element is copied into the
	// next bucket before this bucket shifts right and overwrites it. Example with entryTableSize
	// 8, 10 elements, insert at 3: bucket 1 moves slots 0..1 to 1..2, then bucket 0 slot 7 moves
	// to bucket 1 slot 0 and slots 3..6 move to 4..7.
	for (int ite=lastBucket;ite>=firstBucket;ite--)
	{
	    ei1 = dirtyBucket(ite);	// bucket to change
	    // Bucket ite+1 was dirtied on the previous pass, so writing its slot 0 directly is still
	    // recorded.
	    if (ite != lastBucket) 
	    {
		// the last element of this bucket moves to the front of the next one
		elementEntryData[ite+1].elementData[0] = ei1[entryTableSize-1];
	    }
	    // For the last bucket this is the count of used slots, elementCount % entryTableSize. For
	    // earlier buckets it is entryTableSize-1, because their last slot has already been copied
	    // out. The first bucket only shifts from firstEntryStart on.
	    int numberToCopy = lastEntryStart;
	    if (ite == firstBucket) {
		numberToCopy -= firstEntryStart;
		indInBucket = firstEntryStart;
	    }
	    if (numberToCopy > 0) {
		System.arraycopy(ei1, indInBucket, ei1, indInBucket + 1, 
				 numberToCopy);
	    }
	    lastEntryStart = entryTableSize-1;
	}
	// No dirtyBucket call is needed here. The loop always runs at least once, and its last pass
	// dirtied firstBucket.
	elementEntryData[firstBucket].elementData[firstEntryStart] = obj;
	elementCount++;
	return;
    }

    /**
     * Removes the first (lowest-indexed) occurrence of the argument from this vector. 
     * If the object is found in this vector, each component in the vector with an index greater or equal to the object's index is shifted downward to have an index one smaller than the value it had previously. 
     *
     * @param      obj   the component to be removed.
    @exception NoSessionException if no session is current
    @return $code$ true $end code$ if the object was removed; 
	    $code$false$end code$ if it was not found.

     * @see        #remove
     * @see        #removeElementAt
     */
    public final synchronized boolean removeElement(Object obj)
    {
	int index = indexOf(obj);
	if (index >= 0)
	{
	    removeElementAt(index);
	    return true;
	}
	return false;
    }

    /**
     * Removes all components from this Vector and sets its size to zero.
     * 
     * This dirties any buckets that contain elements and clears the size counter.
     * The buckets themselves are kept.
     *
     * @exception NoSessionException if no session is current
     * @see        #setSize
     */
    public synchronized void removeAllElements() 
    {
	int nuSize = 0;
	Object anE[];
	dirty();			// let the session know that we are doing things to this vector
	// A lazy vector returns here without allocating.
	if (elementEntryData == null) return;
	if (ref != null)
	    ObjectStore.fetch(elementEntryData);
	// Only used buckets are cleared, and the buckets are kept, so capacity is unchanged. With
	// elementCount 0 the bound is 1, because -1/entryTableSize truncates to 0.
	for (int aIBE = 0; aIBE < GetElementEntryIndex(elementCount - 1)+1; aIBE++)
	{
	    anE = dirtyBucket(aIBE);
	    for (int aII = 0; aII < entryTableSize; aII++)
		anE[aII] = null;
	}
	elementCount = nuSize;
    }

    /**
     * Returns a hash code value for the Vector.
     *
    @exception NoSessionException if there is no session.
    @return     a hash code value for this Vector.
    @see        #equals
    @see        java.lang.Object#hashCode
    */
    public int hashCode() 
    {
	try {
	    fetch();
	} catch (NoSessionException e) {
	    // If the debugHashCodes property is not set true, then we
	    // want to simply propagate the exception.
	    if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
		throw e;
	    }
	}
	// The code comes from a field set at construction and stored by flushContents, so it stays the
	// same across fetches and does not follow the contents. With com.zenvenix.debugHashCodes true, a
	// failed fetch returns the field as it stands.
	return ODITheHashCode;
    }

    public synchronized Object clone()
    {
	fetch();
	try {
	    OSVector newV = (OSVector) super.clone();
	    // The copy gets its own hash code, no ref and state 0, so it is a transient vector apart
	    // from this one's storage.
	    newV.recomputeHashCode();	// make sure i'm new
	    newV.ODIsetRef(null);
	    newV.ODIsetState((byte)0);
	    // A lazy original yields a lazy clone with the same negated count and entryTableSize.
	    if (elementEntryData == null) {
		return newV;
	    }
	    // otherwise, we need to clone our buckets
	    if (ref != null)
		ObjectStore.fetch(elementEntryData);
	    newV.elementEntryData = new OSVectorEntry[elementEntryData.length];
	    for (int i=0; i<elementEntryData.length; i++)
	    {
		// Each bucket is cloned with its own array, so setting slots in one vector does not show
		// in the other. The elements themselves are shared.
		newV.elementEntryData[i] = (OSVectorEntry) elementEntryData[i].clone();
	    }
	    return newV;
	} catch (CloneNotSupportedException e) {
	    throw new FatalInternalException("Attempt to clone OSVector failed");
	}
    }

    /**
    * Computes a String that represents the contents of the 
    * vector. Based on the toString for Vector.
    @exception NoSessionException if no current session
    */
    public final synchronized String toString()
    {
	StringBuffer Vstr = new StringBuffer();
	Object o;

	fetch();
	Vstr.append("[");
	// A lazy vector's negative count skips the loop and gives "[]". Null elements print as
	// "(null)".
	for (int aI = 0; aI < elementCount; aI++)
	{
	    if (aI > 0) Vstr.append(", ");
	    o = elementAt(aI);
	    if (o == null) {
		Vstr.append("(null)");
	    } else {
		// Make sure that we have fetched the toString canidate
		ObjectStore.fetch(o);
		Vstr.append(o.toString());
	    }
	}
	Vstr.append("]");
	return Vstr.toString();
    }

    private void recomputeHashCode()
    {
	// super.hashCode is the identity-based Object hash code.
	ODITheHashCode = super.hashCode();
    }

    private int computeEntryTableSize(int minCapacity)
    {
	// Picks the smallest of 8, 32, 64 or 128 that holds minCapacity. Anything above 64 gets 128
	// with more buckets. Example: 33 gives 64.
	if (minCapacity <= TINY_ENTRY_TABLE_SIZE)
	{
	    return TINY_ENTRY_TABLE_SIZE;
	}
	else if (minCapacity <= SMALL_ENTRY_TABLE_SIZE)
	{
	    return SMALL_ENTRY_TABLE_SIZE;
	}
	else if (minCapacity <= MEDIUM_ENTRY_TABLE_SIZE)
	{
	    return MEDIUM_ENTRY_TABLE_SIZE;
	}
	return LARGE_ENTRY_TABLE_SIZE;
    }

    /**
    Construct an empty Vector with the specified initial capacity and 
    capacity increment.
    */
    public OSVector(int initialCapacity, int capacityIncrement)
    {
	// The static default is read when the vector is built. Changing it later does not affect
	// existing vectors.
	this(initialCapacity, capacityIncrement, lazyAllocationDefault);
    }

    public OSVector(int initialCapacity, int capacityIncrement, boolean lazyInitialization)
    {
	super();
	recomputeHashCode();
	// entryTableSize is picked before initialCapacity is clamped, so 0 or a negative value gives
	// the size 8.
	entryTableSize = computeEntryTableSize(initialCapacity);
	// Keeps the bucket count at least 1, so a lazy vector stores a negative elementCount and later
	// allocates at least one bucket.
	if (initialCapacity < 1) initialCapacity = 1;
	// Example: initialCapacity 10 gives entryTableSize 32 and (10-1)/32+1 = 1 bucket; 100 gives
	// entryTableSize 128 and 1 bucket.
	int ieA = (initialCapacity-1)/entryTableSize+1; /* How many buckets we will need */	
	// Rounded up to whole buckets. A capacityIncrement of 0 still gives 1, because -1/32 truncates
	// to 0 in Java.
	bucketIncrement = (capacityIncrement -1)/entryTableSize+1; /* How many buckets are added on each growth.*/	

	if (lazyInitialization)
	{
	    elementCount = - ieA;		// this is going to be a negative number - since -0 = 0, make sure it's non-zero 
	}
	else
	{
	    allocateBuckets(ieA);
	}
    }

    // allocate size empty buckets
    private void allocateBuckets(int size)
    {
	// Sets elementCount to 0, replacing the negated bucket count. Callers pass that count as the
	// argument, read before the call.
	elementEntryData = new OSVectorEntry[size];
	for (int ite = 0; ite < size; ite++) {
	    elementEntryData[ite] = new OSVectorEntry(entryTableSize);
	}
	elementCount = 0;
    }

    public OSVector(int initialCapacity)
    {
	this(initialCapacity, initialCapacity);
    }

    /*
     * Construct an empty vector.
     */
    public OSVector()
    {
	// Ten elements fit in one bucket of 32, and the vector grows one bucket at a time.
	this(10);
    }

    /* Constructors that do not allocate any buckets. */
    protected OSVector(char c) {};
    /**
     * Leaves every field at its default: no buckets, hash code 0, entryTableSize 0.
     */
    public OSVector(ClassInfo c) {};

    /** Deterine whether this vector is lazy or non-lazy
     * @see #OSVector
     */
    public boolean isLazy()
    {
	// Also true after clearContents, which nulls the table.
	return elementEntryData == null;
    }

    /**
    Set the default allocation for the OSVector constructors,
     * specifying whether the initialCapacity & capacityIncrement 
     * constructors should make lazily allocated Vectors or not.
    */
    public static void setLazyAllocationDefault(boolean lazyDefault)
    {
	lazyAllocationDefault = lazyDefault;
    }

    /**
     * Return the current default lazy allocation behavior
     * @see #setLazyAllocationDefault
     */
    public static boolean getLazyAllocationDefault()
    {
	return lazyAllocationDefault;
    }

    ////////////////////////////////////////////////////////////////////////
    // Below here are additional methods needed to make OSVector support
    // Collection and the List operations.  These are either wrappers for
    // the methods of the same name in Vector, or general functions.
    ////////////////////////////////////////////////////////////////////////

    /**
     * Returns an iterator over the elements in this collection.
     *
     * @return an iterator over the elements in this collection
     */
    public synchronized Iterator iterator()
    {
	return new OSVectorIterator(this);
    }

    /**
     * Returns an array containing all the elements in this collection,
     * in the order they have in the vector. The returned array's component
     * type is object. For more control over the type of the result, use
     * {@link #toArray(Object[])}.
     *
     * @return object[] an array containing all the elements in this collection
     */
    public synchronized Object[] toArray()
    {
	Object[] third = new Object[size()];
	copyInto(third);
	return third;
    }

    /**
     * Returns an array containing all the elements in this collection
     * whose runtime type is that of the specified array.  If
     * the array is large enough to hold the elements, it is filled and
     * returned.  Otherwise, a new array is allocated with the runtime type of
     * the specified array and the size of this collection.
     *
     * <p>If this collection fits in the specified array with room
     * to spare (i.e., the array has more elements than this collection), the
     * element in the array immediately following the end of the collection is
     * set to null.  This is useful in determining the length of this
     * collection <em>only</em> if the caller knows that this collection does
     * not contain any null elements.</p>
     *
     * @param array the array into which the elements of this collection are to
     *              be stored, if it is big enough; otherwise, a new array of
     *              the same runtime type is allocated for this purpose
     * @return an array containing the elements of this collection
     * @throws ArrayStoreException the runtime type of the specified array is
     *                       not a super type of the runtime type of every
     *                       element in this collection
     * @throws NullPointerException if the array is null
     */
    public Object[] toArray(Object[] array)
    {
	int elems = size();
	if (array.length < elems)
	{
	    array = (Object[]) Array.newInstance(
		array.getClass().getComponentType(), elems);
	}
	Iterator itr = iterator();
	for (int i = 0; i < elems; i++)
	{
	    array[i] = itr.next();
	}
	// Null-padding per the contract
	if (array.length > elems)
	{
	    // Only the one slot after the last element is nulled.
	    array[elems] = null;
	}
	return array;
    }

    /**
     * Add an object to this collection.
     * Implementation note: Objects are appended to the end of the list
     *
     * @param o the object to add
     * @return true
     */
    public boolean add(Object o)
    {
	addElement(o);
	return true;
    }

    /**
     * Removes an object from the collection.  This tests for
     * <code>o == null ? null : o.equals(element)</code>
     * @param o the object to remove
     * @return true if the remove operation modified this collection
     */
    public boolean remove(Object o)
    {
	return removeElement(o);
    }

    /**
     * Tests whether this list contains all the elements in a given collection.
     * This is false if the given collection contains any element that is
     * not found in this collection.
     *
     * See contains().
     *
     * @param c the given collection
     * @return true if this list contains every element in the given collection
     */
    public synchronized boolean containsAll(Collection c)
    {
	Iterator itr = c.iterator();
	while (itr.hasNext())
	{
	    if (!contains(itr.next()))
	    {
		return false;
	    }
	}
	return true;
    }

    /**
     * Adds all the elements in a given collection into this list.
     * @param c the given collection
     * @throws NullPointerException if the collection is null
     * @return true returns true if the operation modified this list
     */
    public synchronized boolean addAll(Collection c)
    {
	// An empty c leaves the vector untouched; a lazy vector stays unallocated.
	if (c.size() == 0)
	    return false;
	Iterator itr = c.iterator();
	while (itr.hasNext())
	{
	    add(itr.next());
	}
	return true;
    }

    /**
     * For each element of a given collection, removes its last occurrence
     * from this list.
     * @param c the given collection
     * @return true true if this list was modified as a result of this operation
     */
    public synchronized boolean removeAll(Collection c)
    {
        boolean modified = false;
        for (Iterator itr = c.iterator(); itr.hasNext(); ) {
	    // Each element of c removes at most one occurrence, the last one. An element listed twice
	    // in c removes two occurrences.
	    int idx = lastIndexOf(itr.next());
	    if (idx != -1) {
		modified = true;
		removeElementAt(idx);
            }
        }
        return modified;
    }

    /**
     * Retains only the elements in this list that are contained in the given
     * collection. In other words, removes from this
     * collection all collection elements that are not in that collection.
     * @param c the given collection
     * @throws Exception any exception thrown by
     *         <code>contains()</code> will be thrown by
     *         this method.
     * @return true true if this list was modified as a result of this operation
     */
    public synchronized boolean retainAll(Collection c)
    {
	boolean modified = false;
	Iterator e = iterator();
	while (e.hasNext())
	{
	    if (!c.contains(e.next()))
	    {
		modified = true;
		e.remove();
	    }
	}
	return modified;
    }

    /**
     * Removes all objects from this Collection.
     * The collection will be empty after this call returns.
     */
    public void clear()
    {
	removeAllElements();
    }
    
    ////////////////////////////////////////////////////////////////////
    // The List methods

    /**
     * Get the element at a given index in this list.
     *
     * @param index the index of the element to be returned
     * @throws IndexOutOfBoundsException
     *         if index &lt; 0 || index &gt;= size()
     * @return the element at index in this list
     */
    public Object get(int index)
    {
	return elementAt(index);
    }

    /**
     * Replace an element of this list with another object.
     * This changes this list rather than returning a new one.
     *
     * @param index the position in this list of the element to be replaced
     * @param o the object to replace it with
     * @return the object previously at the index
     * @throws IndexOutOfBoundsException
     *         if index &lt; 0 || index &gt;= size()
     */
    public synchronized Object set(int index, Object o)
    {
	// elementAt checks the bounds before anything is changed.
	Object oo = elementAt(index);
	setElementAt(o,index);
	return oo;
    }

    /**
     * Insert an object at a given position in this list.
     * This shifts the element currently at that position (if any) and any
     * subsequent elements to the right (adds one to their indices).
     *
     * @param index the position in this list to place the new element
     * @param o the new object to insert
     * @throws IndexOutOfBoundsException
     *         if index &lt; 0 || index &gt; size()
     */
    public void add(int index, Object o)
    {
	insertElementAt(o, index);
    }

    /**
     * Remove the object at a given position from this list.
     * Subsequent elements are shifted one position to the left.
     *
     * @param index the position of the object to remove
     * @return the object removed
     * @throws IndexOutOfBoundsException
     *         if index &lt; 0 || index &gt;= size()
     */
    public synchronized Object remove(int index)
    {
	// elementAt checks the bounds before anything is removed.
	Object o = elementAt(index);
	removeElementAt(index);
	return o;
    }

    /**
     * Remove a collection of elements from this list.
     *
     * @param first index where to begin deleting
     * @param last index where to stop deleting
     * @throws IndexOutOfBoundsException
     *         if (first &lt; 0 || first &gt;= size() || last &gt; size() ||
     *                                                 last &lt; first)
     */
    public synchronized void removeRange(int first, int last)
    {
	// An empty range starting at size() is rejected, because first must be below size().
	if (first < 0 || first >= size() ||
	    last > size() || last < first)
	{
	    throw new IndexOutOfBoundsException("removeRange("+first+","+last+")");
	}
	for (int i = first; i < last; i++)
	{
	    // Removes at first each time because later elements shift left, so last-first elements are
	    // removed.
	    removeElementAt(first);
	}
    }

    /**
     * OSVector's version of addAll, which allows the addition of all
     * elements from a collection at a certain index of itself.
     *
     * @param index the position at which the first element is inserted
     * @param c the collection of elements to be added to this list
     * @throws NullPointerException if the collection is null
     * @throws IndexOutOfBoundsException
     *         if index &lt; 0 || index &gt; size()
     */
    public synchronized boolean addAll(int index, Collection c)
    {
	if (index < 0 || index > size())
	{
	    throw new IndexOutOfBoundsException("addAll("+index+",...)");
	}
	if (c.size() == 0) return false;
	Iterator itr = c.iterator();
	while (itr.hasNext())
	{
	    // Incrementing index keeps c's elements in their order at consecutive positions.
	    insertElementAt(itr.next(),index++);
	}
	return true;
    }
    
    /**
     * Returns a List view of a portion of this list. The view is backed by
     * this list.
     *
     * @param fromIndex the low endpoint (inclusive) of the subList
     * @param toIndex the high endpoint (exclusive) of the subList
     * @return the subList view
     */
    public List subList(int fromIndex, int toIndex)
    {
	return new SubList(this, fromIndex, toIndex);
    }

    /**
     * Returns a ListIterator over the elements in this collection,
     * starting from index zero.
     *
     * @return an iterator over the elements in this collection
     * @see SubList
     */
    public synchronized ListIterator listIterator()
    {
	return new OSVectorIterator(this);
    }

    /**
     * Like the <code>listIterator()</code> operation, this also returns an
     * iterator over the elements in this collection, although it starts the
     * iterator from the specified index.
     *
     * @return an iterator over the elements in this collection
     * @throws IndexOutOfBoundsException the index specified is wrong
     */
    public synchronized ListIterator listIterator(int from)
    {
	if (from < 0 || from > size())
	    throw new IndexOutOfBoundsException("listIterator("+from+")");
	return new OSVectorIterator(this, from);
    }

} /* OSVector */
