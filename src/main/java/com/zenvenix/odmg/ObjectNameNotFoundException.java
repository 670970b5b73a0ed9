package com.zenvenix.odmg;

import com.zenvenix.DatabaseException;

/**
 * DatabaseException thrown when an attempt was made to access a
 * database root object and the database root was not found in the database.
 *
 * @see com.zenvenix.DatabaseException
 */
public class ObjectNameNotFoundException extends DatabaseException
{
        /**
         * Construct a object name not found exception for the argument string.
         * @param message the error message for this exception
         */
        public ObjectNameNotFoundException(String message)
        {
                // The message is passed to DatabaseException unchanged.
                super(message);
        }
}
