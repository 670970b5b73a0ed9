/*
 * Supplies Pool with new elements when a bucket's free list is empty.
 */
package com.zenvenix.imp;

public interface PoolElementFactory {
  PoolElement createObject(Object auxData);
}
