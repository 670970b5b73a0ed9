package com.zenvenix;

/**
 * This is a subclass of {@link com.zenvenix.odmg.DatabaseIsReadOnlyException} to indicate that an attempt
 * to modify an object in a database that was not opened for update has been made.
 */

public final class UpdateReadOnlyException extends com.zenvenix.odmg.DatabaseIsReadOnlyException{

/**
  Creates an UpdateReadOnlyException.
  @param d The database that was attempted to be modified.
 */
public UpdateReadOnlyException(Database d) {
  // The message reads d.getPath(), so d must not be null.
  super("An attempt was made to modify the contents of database: " + d.getPath() + " even though the database was not opened for update.");
}

/**
  Creates an UpdateReadOnlyException.
  @param msg The detail message.
 */
public UpdateReadOnlyException(String msg) {
  super(msg);
}

}
