package com.zenvenix.odmg;

import com.zenvenix.DatabaseException;

/**
 * Database Exception thrown if the database was not found.
 *
 * @see com.zenvenix.DatabaseException
 */
public class DatabaseNotFoundException extends DatabaseException
{
        /**
         * Construct a database not found exception for the argument string.
         * @param message the error message for this exception
         */
        public DatabaseNotFoundException(String message)
        {
                // The message is passed to DatabaseException unchanged.
                super(message);
        }
}
