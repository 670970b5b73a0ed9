package com.zenvenix.util;

import java.util.NoSuchElementException;

/**
 * An instance of this class is a trivial iterator over the characters
 * in a string; each instance can iterate over the characters of a single
 * string.
 */

public final class StringCharIterator extends CharIterator {

  private int pos;
  private int length;
  /**
   * An array of the characters in the string.
   */
  private char[] chars = new char[128];
  private boolean isNull;

  /**
   * Create a StringCharIterator positioned at the beginning of the specified
   * string.
   * @param value the string to iterate over
   */
  public StringCharIterator(String value) {
    reset(value);
  }

  /**
   * Reset an existing StringCharIterator to the beginning of a new
   * string; reusing a StringCharIterator will generally be much
   * lower overhead than creating a new StringCharIterator
   * @param value the string to iterate over
   */
  public void reset(String value) {
    pos = 0;

    if (value == null) {
      length = 0;
      // A null string iterates as empty; isNull is what tells it apart from "".
      isNull = true;
    }
    else {
      length = value.length();
      isNull = false;
      if (length > chars.length)
        chars = new char[length + 127 & ~127];
      // Characters beyond length may be left over from an earlier, longer string, so reads are
      // bounded by length.
      value.getChars(0, length, chars, 0);
    }
  }

  /**
   * Returns true if there is at least one more value to iterate
   * over, else false;
   */
  public boolean hasNext() {
    return pos < length;
  }

  /**
   * Returns the next value in the iteration.
   */
  public char next() {
    if (pos < length)
      return chars[pos++];
    throw new NoSuchElementException();
  }

  /**
   * Returns true if the string over which this class is iterating
   * is a null string, else returns false.
   */
  public boolean isNull() {
    return isNull;
  }
}
