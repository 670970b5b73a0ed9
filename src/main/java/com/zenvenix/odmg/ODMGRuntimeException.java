package com.zenvenix.odmg;

import com.zenvenix.ObjectStoreException;

/**
 * A base class for a series of runtime exceptions.
 *
 * @see com.zenvenix.ObjectStoreException
 * @see com.zenvenix.odmg.ODMGException
 * @see com.zenvenix.odmg.LockNotGrantedException
 */
public class ODMGRuntimeException extends ObjectStoreException
{
        /**
         * Constructor specifying a message.
         */
        public ODMGRuntimeException(String message)
        {
                // The message is passed to ObjectStoreException unchanged.
                super(message);
        }
}
