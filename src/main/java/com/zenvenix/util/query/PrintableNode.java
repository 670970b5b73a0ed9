package com.zenvenix.util.query;

import java.io.PrintWriter;

///////////////////////////////////////////////////////////////////////////
//
//  PRINTABLE NODE
//
///////////////////////////////////////////////////////////////////////////

/**
 * Abstract class from which query printable nodes are derived.
 */
abstract class PrintableNode
{
  private static final String INDENT_STRING =
  "                                                                                "
; /**
   * Indentation size.
   */
  private static final int INDENT_SIZE = 2;
  
  protected static final int INDENT_MAX = 80;
  
  //
  // Printing Methods
  //

  /**
   * Returns <i>msg</i> prefixed by <i>indent</i> levels of indentation.
   */
  protected String indentedString (int indent, String msg)
  {
    // indent * INDENT_SIZE must not exceed the length of INDENT_STRING, or substring throws;
    // indent 3 gives 6 spaces.
    return INDENT_STRING.substring(0, indent * INDENT_SIZE) + msg;
  }
  
  abstract String toPrintString ();

  abstract void print (PrintWriter out, int indent);
}
