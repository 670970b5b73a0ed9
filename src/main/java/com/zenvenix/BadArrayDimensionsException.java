package com.zenvenix;

/**
 Thrown when a schema definition specifies a type referencing an array class with dimensions
 larger than the maximum supported by the implementation; indicates that a class
 definition or a field within a class definition is invalid.
 */
public final class BadArrayDimensionsException extends SchemaException {

  /**
    Creates a <code>BadArrayDimensionsException</code> with an error message describing the
    number of dimensions that exceeds the implementation limit.
   *
   * @param arrayDimensions the array number of dimensions
   */
  public BadArrayDimensionsException(int arrayDimensions) {
    // The message embeds the rejected count, for example "dimensions:300 exceeds"; there is no
    // space before the number.
    super("An array of the specified array dimensions:" + 
          Integer.toString(arrayDimensions) + 
          " exceeds the implementation limit.");
  }
}
