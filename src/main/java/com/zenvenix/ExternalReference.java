package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
 * 
 * An ExternalReference value indicates a long-term reference to a persistent object.
 *
 */
public class ExternalReference implements Cloneable {
    /**
     * NULL values
     */
    private static final int NULL_SEGMENTID = -1;  
    /**
     * isNull requires all three ids to be -1 and the database to be null.
     */
    private static final int NULL_CLUSTERID = -1; 
    private static final int NULL_LOCATION = -1;

    /**
     * The External reference itself. 
     */
    private Database database = null;
    private int segmentId = NULL_SEGMENTID;
    private int clusterId = NULL_CLUSTERID;        
    private int location = NULL_LOCATION;


    /**
     * Compares two External references.
     */
    public boolean equals(Object obj) {
        // instanceof is already false for null, so the null check is redundant but harmless.
        if (obj != null && obj instanceof ExternalReference) {
            ExternalReference extRef = (ExternalReference) obj;
            // If the database references differ, extRef.database is dereferenced, so it must be
            // non-null when this database is not. Paths are compared, not identities.
            if (extRef.segmentId == segmentId &&
                extRef.clusterId == clusterId &&
                extRef.location == location    &&
                (extRef.database == database ||
                 extRef.database.getPath().equals(database.getPath())) ) {
                return true;
            } else {
                return false;
            }
        }
        return false;  // not same object
    }

    /**
     * Compute the hash code for an ExternalReference.
     */
    public int hashCode() {
      // Casts to the implementation class and dereferences it; a null database hashes as 0.
      // clusterId is left out of the hash, which still agrees with equals.
      return (this.database == null ? 0 : ((com.zenvenix.imp.Database)this.database).getDatabaseId()) ^ segmentId ^ location;
    }
    
    /**
     * Get the Database of the external reference.
     */
    public Database getDatabase() {
        return database;
    }

    /**
     * Get the segment id of the external reference.
     */
    public int getSegmentId() {
        return segmentId;
    }

    /** FOR INTERNAL USE ONLY. */
    public int getClusterId() {
        return clusterId;
    }

    /**
     * Get the location of a external reference.
     */
    public int getLocation() {
        return location;
    }

    /**
     * Set the Database of the external reference.
     */
    public void setDatabase(Database database) {
        this.database = database;
    }

    /**
     * Set the segment number of the external reference.
     */
    public void setSegmentId(int segmentId) {
        this.segmentId = segmentId;
    }

    /** FOR INTERNAL USE ONLY. */
    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }

    /**
     * Set the location of a external reference.
     */
    public void setLocation(int location) {
        this.location = location;
    }

    /**
     * Create a NULL External reference.
     */
    public ExternalReference() {
        // Leaves the object manager to fill in the fields for a null object.
        setObject(null);
    }

    /**
     * Create a external reference initialized to a given pobject
     */
    public ExternalReference(Object obj) {
      setObject(obj);
    }

    /**
     * Create a external reference in the given <code>db,segment,cluster,location</code>.
     */
    public ExternalReference(Database db,
                             int segmentId,
                             int clusterId,
                             int location) {
        // Fields are stored without validation; fromString is where checks are made.
        this.database = db;
        this.segmentId = segmentId;
        this.clusterId = clusterId;
        this.location = location;
    }

    /**
     * Returns the pobject of an ExternalReference in the current session.
     */
    public Object getObject() {
      // Resolution happens in the current session, so the same reference may yield different
      // objects in different sessions.
      return ObjectManager.getExtRef(this);
    }
    
    /**
     * Sets the pobject of an ExternalReference in the current session.
     */
    public void setObject(Object obj) {
      // Resets all fields first. The object manager is still called afterwards, even for null.
      if (obj == null) {
        setNull();
      }
      ObjectManager.setExtRef(obj,this,false);
    }

    /**
     * Returns a string representation of the reference 
     *
     */
    public String toString() {
        // A null reference encodes as "NULL", which fromString decodes back to a null reference.
        if (database == null) return "NULL";
        String dbName = database.getPath();
        // '|' separates the path from the ids, so a path containing it could not be parsed back.
        if (dbName.indexOf('|') != -1)
          throw new ObjectStoreException("Cannot encode a pathname with a | in it: " + dbName);
        // Compact form: with segment 0 and cluster 0, "db|42"; with segment 0 and a nonzero
        // cluster, the full form "db|0 7 42" is written so the cluster is kept.
        if (segmentId == 0) {
          if (clusterId == 0) {
            return dbName+"|"+location;
          } else {
            return dbName+"|"+segmentId+" "+clusterId+" "+location;
          }
        } else {
          // Full form, for example "db|3 7 42": segment 3, cluster 7, location 42.
          return dbName+"|"+segmentId+" "+clusterId+" "+location;
        }
    }

    /**
     * Creates an ExternalReference from a string representation.
     * @exception IllegalArgumentException
     */
    public static ExternalReference fromString(String encodedString) {
        // The string must be non-null, because equals is called on it.
        if (encodedString.equals("NULL")) return new ExternalReference();
        // The first '|' ends the path, so a path containing '|' would be cut short.
        int firstChar = encodedString.indexOf('|');
        if (firstChar == -1) {
            throw new IllegalArgumentException("Invalid encoded ExternalReference (there is no |): "+encodedString);
        }
        String dbPath = encodedString.substring(0,firstChar);
        
        // Segment and cluster default to 0 when omitted, matching the compact forms written by
        // toString.
        int segmentId = 0;
        int clusterId = 0;
        int location;

        int numStart = firstChar+1;
        // The search starts after the '|', so spaces inside the path are not mistaken for
        // separators.
        int spaceAfterSegment = encodedString.indexOf(' ',firstChar+1);
        if (spaceAfterSegment >= 0) {
          try {
            segmentId = Integer.parseInt(encodedString.substring(
               firstChar+1,spaceAfterSegment));
          } catch (NumberFormatException nfe) {
              throw new IllegalArgumentException("Invalid encoded ExternalReference (the segment id is not a number): "+encodedString);
          }
          // Negative segment ids are rejected, so the -1 used for a null reference never comes out
          // of parsing.
          if (segmentId < 0)
            throw new IllegalArgumentException(
              segmentId+" is not a valid segment ID");
          // With one space, the remainder is the location, as in "db|3 42".
          numStart = spaceAfterSegment+1;
          int spaceAfterCluster = encodedString.indexOf(' ',spaceAfterSegment+1);
          if (spaceAfterCluster >= 0) {
            try {
              clusterId = Integer.parseInt(encodedString.substring(
                spaceAfterSegment+1,spaceAfterCluster));
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Invalid encoded ExternalReference (the cluster id is not a number): "+encodedString);
            }
            // -4 is accepted as a special cluster id
            if (clusterId < 0 && clusterId != -4)
              throw new IllegalArgumentException(clusterId+" is not a valid cluster ID");
            // With two spaces, the remainder after the second space is the location.
            numStart = spaceAfterCluster+1;
          }
        }
        try {
            // The rest of the string must be a plain integer; a third space or trailing text
            // throws.
            location = Integer.parseInt(encodedString.substring(numStart));
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Invalid encoded ExternalReference (the location is not a number): "+encodedString);
        }
        // Opens the database with mode DEFAULT, which is not one of Database's named open modes, as
        // a side effect of decoding.
        return new ExternalReference(Database.open(dbPath,ObjectStore.DEFAULT),
                                     segmentId,
                                     clusterId,
                                     location);
    }
    
    /**
     * Returns true if this ExternalReference is null.
     */
    public boolean isNull() {
      // This is true only if all four fields still hold their null values; a partially set
      // reference is not null.
      return (database == null &&
              segmentId == NULL_SEGMENTID &&
              clusterId == NULL_CLUSTERID &&
              location == NULL_LOCATION);
    }

    /**
     * Sets this ExternalReference to null
     */
    public void setNull() {
      // Restores exactly the state that isNull tests for.
      database = null;
      segmentId = NULL_SEGMENTID;
      clusterId = NULL_CLUSTERID;
      location = NULL_LOCATION;
    }
}
