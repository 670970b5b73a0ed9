package com.zenvenix.imp;

/**
 * Provides the JCPP specific database, segment, and cluster id of a
 * placement.
 */

public interface IPlacement {
    /**
     * The database, segment and cluster ids are reported separately, each as an int.
     */
    public int getJcppDatabaseId();
    public int getJcppSegmentId();
    public int getJcppClusterId();
}
