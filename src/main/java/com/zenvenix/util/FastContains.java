package com.zenvenix.util;

/**
 * Marker interface.
 */
public interface FastContains {
}
