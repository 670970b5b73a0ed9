package com.zenvenix.odmg.pro;

import com.zenvenix.ObjectStore;
import com.zenvenix.odmg.Collection;
import com.zenvenix.odmg.ODMGException;
import com.zenvenix.util.OSVector;

/**
* Collection for supporting class ODMG Collection.
*/
class CollectionImpl implements Collection {
  
  public CollectionImpl() {
    super();
  }

  /**
  * Returns true if this collection contains no elements.
  */
  public boolean isEmpty() {
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    return vect.isEmpty();
  }

  /**
  * Returns the number of elements in this collection.
  */
  public int size() {
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    return vect.size();
  }

  /**
  * Adds an element to this Collection.
  */
  public void add(Object element) {
    // Every method fetches this before reading vect, then vect itself, because vect is a separate
    // persistent object.
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    // With duplicates disallowed, adding a reference already present is silently ignored.
    if (allowDuplicates) {
      vect.addElement(element);
    } else {
      if (!contains(element)) {
        vect.addElement(element);
      }
    }
  }

  /**
  * Removes an element from this Collection, return element if successfully
  * removed and null otherwise.
  */
  public Object remove(Object element) {
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    boolean success = false;
    // Only the first match is removed; the loop stops once success is set. Since the argument is
    // returned, removing null gives null either way.
    for (int i = 0; i < vect.size() && !success; i++) {
      if (vect.elementAt(i) == element) {
        success = true;
        vect.removeElementAt(i);
      }
    }
    if (success) {
      return element;
    } else {
      return null;
    }
  }

  /**
  * Returns true if this Collection contains the specified element.
  */
  public boolean contains(Object element) {
    // Matching is reference identity (==), never equals(), so an equal but distinct object counts
    // as absent.
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    boolean found = false;
    for (int i = 0; i < vect.size() && !found; i++) {
      if (vect.elementAt(i) == element) {
        found = true;
      }
    }
    return found;
  }

  /**
  * Returns an Enumeration over the elements in this Collection.
  */
  public java.util.Enumeration elements() {
    ObjectStore.fetch(this);
    ObjectStore.fetch(vect);
    return vect.elements();
  }
  
  /**
  * Select an element from the collection according to a query.
  */
  public Object selectElement(String predicate) {
    throw new ODMGException("ODMG queries are not yet supported.");
  }

  /**
  * Select elements from the collection according to a query.
  */
  public java.util.Enumeration select(String predicate) {
    throw new ODMGException("ODMG queries are not yet supported.");
  }

  /**
  * Returns a Collection satisifying this Query.
  */
  public Collection query(String predicate) {
    throw new ODMGException("ODMG queries are not yet supported.");
  }

  /**
  * Returns true if the element exists in this Collection.
  */
  public boolean existsElement(String predicate) {
    throw new ODMGException("ODMG queries are not yet supported.");
  }

  /**
  * Vector containing the contents of this collection.
  */
  protected OSVector vect;

  /**
  * Boolean indicating if duplicates are allowed in this collection.
  */  
  protected boolean allowDuplicates;
  
  /**
  * Resets the object reference and state.
  */
  protected void defaultValues() {
    ref = null;
    objectState = 0;
  }

  /**
   * Set once through recomputeHashCode and stored as field 1, so the value is kept when the object
   * is written and read back.
   */
  private int theHashCode;
  
  protected void recomputeHashCode() {
    // super is Object, so this is the identity hash of this instance at the time of the call.
    theHashCode = super.hashCode();
  }
  
  public int hashCode() {
    // Fetched because theHashCode is a persistent field.
    ObjectStore.fetch(this);
    return theHashCode;
  }
  
  public CollectionImpl(com.zenvenix.ClassInfo ci) {
  }

  /**
   * Field numbers 1 to 3 must match the order of the field table in CollectionImplClassInfo.
   */
  public void initializeContents(com.zenvenix.GenericObject gen) {
    theHashCode = gen.getIntField(1, CICO);
    vect = (OSVector)gen.getClassField(2, CICO);
    allowDuplicates = gen.getBooleanField(3, CICO);
  }

  public void flushContents(com.zenvenix.GenericObject gen) {
    gen.setIntField(1, theHashCode, CICO);
    gen.setClassField(2, vect, CICO);
    gen.setBooleanField(3, allowDuplicates, CICO);
  }

	/**
	 * Only vect is cleared; theHashCode and allowDuplicates keep their values.
	 */
	public void clearContents() {
    vect = null;
  }

	/**
	 * transient, and not written by flushContents, so the reference and state are never stored
	 * with the fields.
	 */
	private transient com.zenvenix.imp.ObjectReference ref;

  public com.zenvenix.imp.ObjectReference ODIgetRef() {
    return ref;
  }

  public void ODIsetRef(com.zenvenix.imp.ObjectReference lref) {
    ref = lref;
  }

	public transient byte objectState;

  public byte ODIgetState() {
    return objectState;
  }

  public void ODIsetState(byte lstate) {
    objectState = lstate;
  }
	
  /**
   * CICO is the descriptor passed to every field accessor above.
   */
  static com.zenvenix.ClassInfo CICO = com.zenvenix.ClassInfo.register(new CollectionImplClassInfo());
}
