/*
 * Holds a byte array as an element of a pool, chained to the next element; initialize swaps in a
 * fresh n-byte array, while size changes and auxiliary data are ignored.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.imp.PoolElement;

class GCBuffer implements PoolElement
{
    byte[] bytes;
    PoolElement next;

    public GCBuffer(Object newParam)
    {
    }

    public void initialize(int n)
    {
	bytes = new byte[n];
    }

    public PoolElement getNext()
    {
	return next;
    }

    public void setNext(PoolElement next)
    {
	this.next = next;
    }

    /**
     * bytes stays null until initialize or setData runs, so one must come first.
     */
    public int getSize()
    {
	return bytes.length;
    }
	
    public void setSize(int n)
    {
    }

    public byte[] getData()
    {
	return bytes;
    }

    public void setData(byte[] bytes)
    {
	this.bytes = bytes;
    }

    public Object getAuxData()
    {
	return null;
    }

    public void setAuxData(Object auxData)
    {
    }
}
