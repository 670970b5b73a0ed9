package com.zenvenix.odmg;

import com.zenvenix.DatabaseException;

/**
 * Database Exception thrown if database has been closed.
 *
 * @see com.zenvenix.DatabaseException
 */
public class DatabaseClosedException extends DatabaseException
{
        /**
         * Construct a database closed exception for the argument string.
         * @param message the error message for this exception
         */
        public DatabaseClosedException(String message)
        {
                // The message is passed to DatabaseException unchanged.
                super(message);
        }
}
