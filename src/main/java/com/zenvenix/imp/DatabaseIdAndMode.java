/*
 * Mutable pair of database id and open mode, both -1 until set stores them together.
 */
package com.zenvenix.imp;

public class DatabaseIdAndMode {

	private int databaseId = -1;
	private int openMode = -1;

	DatabaseIdAndMode() {
	}

	public void set(int inputDatabaseId, int inputOpenMode) {
		databaseId = inputDatabaseId;
		openMode = inputOpenMode;
	}

	public int getDatabaseId() {
		return databaseId;
	}

	public int getOpenMode() {
		return openMode;
	}
}
