package com.zenvenix.odmg;

/**
 * An exception thrown if a lock cannot be granted.
 */
public class LockNotGrantedException extends ODMGRuntimeException
{
        /**
         * Construct an exception for this operation.
         */
        public LockNotGrantedException()
        {
                // The no-argument form supplies a default message.
                super("The lock could not be granted");
        }

        /**
         * Constructor specifying a message.
         * @param message error message to explain this exception
         */
        public LockNotGrantedException(String message)
        {
                // This is a runtime exception, so callers are not forced to catch it.
                super(message);
        }
}
