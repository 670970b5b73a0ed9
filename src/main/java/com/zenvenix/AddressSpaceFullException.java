package com.zenvenix;

/**
 An <code>AddressSpaceFullException</code> is thrown when the virtual address space of a computer
 is completely allocated for by objects in a persistent dataset.
 */
public class AddressSpaceFullException extends ObjectStoreException {

  /**
    Creates an <code>AddressSpaceFullException</code> with the supplied error message.
   *
   * @param message the cause of this exception
   */
  public AddressSpaceFullException(String message) {
    // Carries only the supplied message; no cleanup happens here.
    super(message);
  }
}
