package com.zenvenix;

/**
 * This is the subclass of ObjectStoreException that represents the case of a schema change that
 * could not be handled during schema evolution.
 */
public class SchemaEvolutionException extends ObjectStoreException {

/**
 * Create a SchemaEvolutionException.
 * @param msg The detail message.
 */
public SchemaEvolutionException(String msg) {
    super(msg);
}

}
