package com.zenvenix;

/**
  Thrown when errors occur that relate to Clusters.
 */
public class ClusterException extends SegmentException {
  /**
   * The message is passed through unchanged.
   */
  public ClusterException(String s) {
    super(s);
  }
}
