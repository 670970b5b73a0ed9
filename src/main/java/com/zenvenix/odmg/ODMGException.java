package com.zenvenix.odmg;

import com.zenvenix.ObjectStoreException;

/**
 * A base class for a series of ODMG exceptions.
 *
 * @see com.zenvenix.ObjectStoreException
 * @see com.zenvenix.odmg.ODMGRuntimeException
 */
public class ODMGException extends ObjectStoreException
{
        /**
         * Constructor specifying a message.
         */
        public ODMGException(String message)
        {
                // The message is passed to ObjectStoreException unchanged.
                super(message);
        }
}
