/*
 * Walks an index's underlying BTree through a BTreeIterator, decoding its stored byte keys back
 * into index keys through the owning BTreeIndex. Every call except remove first compares the
 * modification count captured at construction with the index's current count, and throws
 * ConcurrentModificationException if they differ. remove deletes through the tree iterator and
 * then re-reads that count.
 */
package com.zenvenix.util;

import com.zenvenix.FatalInternalException;

import java.util.ConcurrentModificationException;

class BTreeIndexIterator implements IndexIterator {
  private BTreeIndex btreeIndex;
  private BTreeIterator treeIter;
  private byte[] buffer;
  private MapKeys.ByteToCharIterator stringKeyCharIterator;
  private transient int modificationTick;

  BTreeIndexIterator(BTreeIndex index, BTreeIterator iter, int keySize) {
      this.btreeIndex = index;
      this.treeIter = iter;
      // Reused by every currentKey call as the destination for the raw key bytes.
      this.buffer = new byte[keySize];
      this.modificationTick = btreeIndex.getModifications();
  }

  //----- implements java.util.Iterator -----

  public boolean hasNext() {
      checkTick();
      return treeIter.hasNext();
  }

  //----- implements java.util.Enumeration -----

  public boolean hasMoreElements() {
      checkTick();
      return treeIter.hasNext();
  }

  //----- java.util.Iterator and java.util.Enumeration -----

  public Object next() {
      checkTick();
      return treeIter.next();
  }

  public Object nextElement() {
      checkTick();
      return treeIter.next();
  }
  
  public void remove() {
      // There's no need to checkTick().
      // Removing through this iterator resynchronizes the tick.
      treeIter.remove();
      // Re-reading the count after deleting keeps this iterator's own removal from failing the
      // next checkTick.
      modificationTick = btreeIndex.getModifications();
  }

  //----- implements com.zenvenix.util.IndexIterator -----

  public Object currentKey() {
      checkTick();
      // Key type 10 stores only hash codes, which cannot be turned back into a key, so the index
      // path is applied to the current value instead.
      if (btreeIndex.getKeyType()==10) {
	  // Hash-code keys can't be decoded, so derive the key from the value
	  return btreeIndex.getPath().getKey(treeIter.currentValue());

      } else {
	  byte[] key = treeIter.currentKey(buffer);
	  return btreeIndex.byteArrayToKey(key);
      }
  }

    public int compareKey(Object key) {
	checkTick();
	byte[] bytes = btreeIndex.keyToByteArray(key,false);
	// keyToByteArray yields null for a transient object key when transient keys are not allowed,
	// so -1 is returned without consulting the tree.
	if (bytes==null) {
	    return -1;
	} else {
	    return treeIter.compareKey(bytes);
	}
    }

  public CharIterator currentStringKeyCharIterator() {
      checkTick();
      // The char iterator is built once and then reset onto each new key's bytes, so repeated
      // calls return the same object, and the String-key check runs only on first creation.
      if (stringKeyCharIterator==null) {
	  if (btreeIndex.getKeyType()!=7) {
	      throw new FatalInternalException("Index does not have String keys");
	  }
	  stringKeyCharIterator
	    = new MapKeys.ByteToCharIterator(treeIter.currentKeyByteIterator());
      } else {
	  stringKeyCharIterator.reset(treeIter.currentKeyByteIterator());
      }
      return stringKeyCharIterator;
  }

  public Object currentValue() {
      checkTick();
      return treeIter.currentValue();
  }

  public void advance() {
      checkTick();
      treeIter.advance();
  }

  private void checkTick() {
      if (modificationTick != btreeIndex.getModifications()) {
	  throw new ConcurrentModificationException("BTreeIndex modified while iterating");
      }

  }

  /**
   * Move forward to the first match of the specified substring
   * after the current position.
   * If ignoreCase is true then the substring will match any
   * case.
   */
    public boolean advanceToSubstringMatch(String substring,
					   boolean ignoreCase) {
	if (btreeIndex.getKeyType()!=7) {
	      throw new FatalInternalException("cannot be called with non-string keys.");
	  }
	checkTick();
  	return treeIter.advanceToSubstringMatch(substring,
						ignoreCase);
    }
}
