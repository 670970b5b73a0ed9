package com.zenvenix.imp;

/**
 * nextElement returns a location, not a reference object, and should follow a true
 * hasMoreElements. After completion, reset must run before the enumeration is reused.
 */
public interface ObjectReferencesEnumeration
{
    /**
     * Determine if there are more references in the object.
     * @return If there are more references in the enumeration.
     */
    boolean hasMoreElements();
  
    /**
     * Retrieve the next object reference in the enumeration.
     * @return The location of the next reference.
     */
    int nextElement();
  
    /**
     * Initialize the enumeration to where the specified reference
     * is to be found.
     * @param location the reference number in the enumeration.
     * @param itemsFromEnd the number of objects remaining in the
     * enumeration.
     */
    void initialize(int location, int itemsFromEnd);
  
    /**
     * After the completion of the enumeration the enumeration object
     * may be reset so that it can be used again.
     */
    void reset();
  
  /**
   *
   * Whether the current reference is a local lazy reference.
   */
  public boolean isLocalLazyRef();
  
  
  /**
   * 
   * Whether the current reference is a full lazy reference.
   */
  public boolean isFullLazyRef();
}
