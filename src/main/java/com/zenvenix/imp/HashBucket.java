/*
 * Declares an entry that holds a key and an element, links to two separate next entries and to a
 * doubly linked chain, and moves between writable, readable, cached and hollow states.
 */
package com.zenvenix.imp;

public interface HashBucket {
   public Object getKey();
   public Object getElement();
   public HashBucket getNext();
   public void setNext(HashBucket bucket);
   public HashBucket getNext2();
   public void setNext2(HashBucket bucket);
   public void makeWritable(HashBucket eltHint);
   public void makeReadable(HashBucket eltHint);
   public void makeCached(HashBucket eltHint);
   public void makeHollow();
   public void unchain();
   public HashBucket getNextInChain();
   public void setNextInChain(HashBucket bucket);
   public HashBucket getPrevInChain();
   public void setPrevInChain(HashBucket bucket);
   public void clearWeakReference();
}
