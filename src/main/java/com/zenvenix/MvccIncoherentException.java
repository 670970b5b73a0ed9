/*
 * Exception specialising RestartableAbortException that carries only a message.
 */
package com.zenvenix;

public final class MvccIncoherentException extends RestartableAbortException
{
      public MvccIncoherentException (String s)
        { super(s); }
}
