/*
 * Supplies new GCBuffer instances to a pool; the constructor ignores the parameter passed on.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.imp.PoolElement;
import com.zenvenix.imp.PoolElementFactory;

class GCBufferFactory implements PoolElementFactory
{
    /**
     * Create a GC buffer.
     */
    public PoolElement createObject(Object newParam)
    {
	return new GCBuffer(newParam);
    }
}
