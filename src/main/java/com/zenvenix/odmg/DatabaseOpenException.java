package com.zenvenix.odmg;

import com.zenvenix.DatabaseException;

/**
 * Database Exception thrown if an attempt is made to open
 * a Database that is already open.
 *
 * @see com.zenvenix.DatabaseException
 */
public class DatabaseOpenException extends DatabaseException
{
        /**
         * Construct a database open exception for the argument string.
         * @param message the error message for this exception
         */
        public DatabaseOpenException(String message)
        {
                // The message is passed to DatabaseException unchanged.
                super(message);
        }
}
