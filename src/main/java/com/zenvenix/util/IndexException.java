/*
 * Signals an index error as an ObjectStoreException carrying a message.
 */
package com.zenvenix.util;

import com.zenvenix.ObjectStoreException;

public class IndexException extends ObjectStoreException {

    public IndexException(String s)
    {
       super(s);
    }

}
