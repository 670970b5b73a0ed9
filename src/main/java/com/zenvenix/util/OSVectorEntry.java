package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;

import java.io.Serializable;

/**
 *
 * OSVectorEntry is one bucket of an OSVector.
 *
 * It stores a fixed-size array of elements.
 *
 */

public class OSVectorEntry extends Persistent implements Cloneable, Serializable 
{
    static final long serialVersionUID = 1113010541121785281L;
    /** 
      The elements of this bucket. The array size is 
      specified in the constructor.
     */

    protected Object[] elementData;

    /* OSVectorEntry */
    public void initializeContents(GenericObject source)
    {
      // Field number 1 must match flushContents.
      elementData = (Object[]) source.getArrayField(1, OSVEI);
    }
    
    public void flushContents(GenericObject target)
    {
      target.setArrayField(1, elementData, OSVEI);
    }
    
    public void clearContents()
    {
      elementData = null;
    }

    public synchronized Object clone() throws CloneNotSupportedException
    {
	// The entry and its array are both fetched before elementData is read for the copy.
	Persistent.fetch(this);
	Persistent.fetch(elementData);
	try {
	    OSVectorEntry newE = (OSVectorEntry) super.clone(); //shallow clone
	    // We also need to copy elementData
	    Object[] newEd = new Object[elementData.length];
	    // Copies the array so the clone has its own slots. The elements themselves are shared.
	    System.arraycopy(elementData, 0, newEd, 0, elementData.length);
	    newE.elementData = newEd;
	    return newE;
	} catch (CloneNotSupportedException x) {
	    throw new FatalInternalException(
		"Attempt to clone OSVectorEntry failed");
	}
    }

    private static final ClassInfo OSVEI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVectorEntry"));
    public OSVectorEntry(ClassInfo ci) {
    }
    OSVectorEntry() { 	};

    /**
     * Creates an OSVectorEntry object with a backing array of size size.
     * @param size The size of the backing array (Does not dynamicly increase)
     */
    public OSVectorEntry(int size) {
	// The length is fixed. OSVector grows by adding buckets and never resizes this array.
	elementData = new Object[size];
    }

    /**
     *  Destroys this OSVectorEntry object 
     *  and its backing array.
     *
     *	@see com.zenvenix.ObjectStore#destroy
     */
  
    public void destroy() 
    {   
	// The entry must be loaded so elementData refers to its array. The array is destroyed first,
	// then the entry.
	Persistent.fetch(this);
	ObjectStore.destroy(elementData);
	ObjectStore.destroy(this);
    }

     /**     
      * Returns a hash code value for the OSVectorEntry.
     */
    public int hashCode() 
    {
	return super.transientHashCode();
    }
}
