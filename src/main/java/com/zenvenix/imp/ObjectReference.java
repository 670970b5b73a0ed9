/*
 * Declares the operations of an object reference: equality and hashing, type code and array shape,
 * placement and location, plus a flag word and a transaction index that callers read and replace
 * as whole values.
 */
package com.zenvenix.imp;

import com.zenvenix.Placement;

public interface ObjectReference {

  /**
   * Flag masks for the short returned by getFlags. Each mask is a distinct bit, so they combine
   * with OR.
   */
  public interface Constants {
    int RB_BIT = 0x1;
    int WB_BIT = 0x2;
    int STALE_BIT = 0x4;
    int DESTROYED_BIT = 0x8;
    int NEW_BIT = 0x10;
    int NEWLY_EXPORTED_BIT = 0x20;
    int HAS_EXPORTED_FORM_BIT = 0x40;
    int CACHED_BIT = 0x80;
    short MAX_TXN_INDEX = (short)0xff;
    int SINGLETON_ARRAY_COUNT = -1;
    String nullOIDString = "<null>";
  }

  int hashCode();

  boolean equals(Object o);

  /**
   * Compares against a placement, location and hash code given separately rather than against
   * another reference.
   */
  boolean equals(Placement placement, int location, int hashCode);

  int getAFTypeCode();

  int getArrayDimensions();

  int getArrayElementCount();

  Placement getPlacement();

  int getLocation();

  short getFlags();

  void setFlags(short flags);

  short getTxnIndex();

  void setTxnIndex(short txnIndex);

  void saveElement0(Object o);

  void restoreElement0(Object o);

}
