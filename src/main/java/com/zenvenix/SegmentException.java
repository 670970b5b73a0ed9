package com.zenvenix;

/**
 * This is the superclass of all exceptions related to segments.
 */
public class SegmentException
extends ObjectStoreException {

/**
 * Creates a SegmentException.
 * @param msg The detail message.
 */
public SegmentException(String msg) {
  super(msg);
}

};
