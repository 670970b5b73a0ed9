package com.zenvenix.util.query;

import com.zenvenix.util.TypedMap;

/**
 * Declares the free variables of a query: each name is mapped to the variable's
 * type, which may be primitive, for example <code>put("minAge", int.class)</code>.
 * The values are given later, for each run of the query, by a
 * <code>FreeVariableBindings</code>.
 *
 * @see Query
 * @see FreeVariableBindings
 */
public class FreeVariables extends TypedMap
{
  public FreeVariables()
  {
    // Keys are variable names; values are Class objects, int.class and the like included.
    super(11, String.class, Class.class, false, false);
  }
}
