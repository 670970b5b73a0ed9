package com.zenvenix.util.query;

import com.zenvenix.util.TypedMap;

/**
 * Gives each free variable of a query its value for one run of the query. The
 * value of a variable of primitive type is its wrapper, for example an
 * <code>Integer</code> for an <code>int</code>; that of a reference type may be null.
 *
 * @see Query
 * @see FreeVariables
 */
public class FreeVariableBindings extends TypedMap
{
  public FreeVariableBindings()
  {
    // Keys are variable names; values may be any object, including the wrappers of primitive
    // values.
    super(11, String.class, Object.class, false, true);
  }
}
