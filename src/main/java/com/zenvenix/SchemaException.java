package com.zenvenix;

/**
 * This class is the superclass of all schema-related exceptions.
 */

public class SchemaException extends ObjectStoreException {

/**
 * Create a SchemaException.
 * @param msg The detail message.
 */
public SchemaException(String msg) {
    super(msg);
}

}
