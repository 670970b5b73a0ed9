/*
 * Declares a single delete operation for implementing types.
 */
package com.zenvenix.imp;

public interface ICPlusPlus {
    public void delete();
}
