package com.zenvenix;

/**
 * This class contains static methods that upgrade the format of a database.
 */

public abstract class Upgrade {

	/** 
	 * Upgrades the string hashes of the database at the given path.
	 <P>
	 * @param filepath     - The file path of the database to be upgraded.
     */

public static void upgradeDatabaseStringHash(String filepath, boolean statsMode, boolean initialTransactionPages) {
  // This only delegates to the implementation class of the same name.
  com.zenvenix.imp.Upgrade.upgradeDatabaseStringHash (filepath, statsMode, initialTransactionPages);
}

	/** 
	 * Upgrades the database at the given path to R6 format.
     *
	 * @param filepath     - The file path of the database to be upgraded.
     */

public static void upgradeDatabaseR6(String filepath) {
  // This only delegates to the implementation upgrade routine.
  com.zenvenix.imp.Upgrade.upgradeDatabaseR6 (filepath);
}

}
