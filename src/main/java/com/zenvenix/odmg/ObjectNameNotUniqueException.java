package com.zenvenix.odmg;

import com.zenvenix.DatabaseException;

/**
 * A database exception thrown when there was an attempt to create a database root using an
 * existing root name.
 *
 * @see com.zenvenix.DatabaseException
 */
public class ObjectNameNotUniqueException extends DatabaseException
{
        /**
         * Construct a not unique object name exception for the argument string.
         * @param message the error message for this exception
         */
        public ObjectNameNotUniqueException(String message)
        {
                // The message is passed to DatabaseException unchanged.
                super(message);
        }
}
