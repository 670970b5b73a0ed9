package com.zenvenix;

/**
 * 
 * An exception thrown when a cluster does not exist.
 */
public class ClusterNotFoundException extends ClusterException {

	/**
	 * Creates a new ClusterNotFoundException.
	 * @param message
	 */
	public ClusterNotFoundException(String message) {
		// The message is passed through unchanged.
		super(message);
	}
	
	/**
	 * Creates a new ClusterNotFoundException.
	 */
	public ClusterNotFoundException(Database db, int segId, int clto) {
		// Builds the message from db's path, so db must be non-null. Example: cluster 5 of segment
		// 2 gives "Cluster 5 of Segment 2 was not found in the database ...".
		super("Cluster " + clto + " of Segment " + segId + " was not found in the database \"" + db.getPath() + "\".");
	}

}
