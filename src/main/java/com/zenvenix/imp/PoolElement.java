/*
 * Element handed out and taken back by Pool, chained through next in size-bucketed free lists.
 */
package com.zenvenix.imp;

public interface PoolElement {
  void initialize(int size);
  PoolElement getNext();
  void setNext(PoolElement object);
  int getSize();
  void setSize(int size);
  byte[] getData();
  void setData(byte[] data);
  Object getAuxData();
  void setAuxData(Object auxData);
}
