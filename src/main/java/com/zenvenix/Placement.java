/*
 * Abstract accessors naming the database, segment, cluster and session where objects reside.
 */
package com.zenvenix;

public abstract class Placement {

public abstract Database getDatabase();
public abstract Segment getSegment();
public abstract Cluster getCluster();
public abstract Session getSession();

}
