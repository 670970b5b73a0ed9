package com.zenvenix.odmg;

import com.zenvenix.DatabaseException;

/**
 * Database Exception thrown if the database has been opened in read only
 * mode and the user is attempting to write to it.
 *
 * @see com.zenvenix.DatabaseException
 */
public class DatabaseIsReadOnlyException extends DatabaseException
{
        /**
         * Construct a database read only exception for the argument string.
         * @param message the error message for this exception
         */
        public DatabaseIsReadOnlyException(String message)
        {
                // The message is passed to DatabaseException unchanged.
                super(message);
        }
}
