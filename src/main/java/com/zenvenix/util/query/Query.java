package com.zenvenix.util.query;

import com.zenvenix.FatalApplicationException;
import com.zenvenix.Session;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.IndexDescriptorSet;
import com.zenvenix.util.IndexedCollection;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

/**
 * The <code>Query</code> class provides the ability to execute a query
 * against a specified <code>java.util.Collection</code> of objects.
 * The query can be executed as many times as desired, and can be run against
 * any number of different collections.<p>
 * 
 * Query performance is optimized by maintaining indexes in a
 * <code>com.zenvenix.util.IndexedCollection</code> prior to executing the query.
 * If the collection is not an <code>IndexedCollection</code>, the query
 * is executed without indexes.<p>
 *
 * See also: <code>com.zenvenix.util.IndexedCollection</code>,
 * <code>com.zenvenix.util.IndexDescriptorSet</code>
 *
 */
public class Query
{
  // query parse tree
  private QPT qpt;

  // query expression
  private QPT.Expr node;

  // runtime query eval tree
  private QueryEvalTree tree;

  // optimized
  private boolean optimized;

  // index lookups count
  private int indexLookups;

  // no index lookups count
  private int nonIndexLookups;

  // QPT available ?
  private static boolean isPSE;

  // initialize flag
  static { isPSE = true;
    // is qpt available ?
    try {
        // Loading QPT by name decides whether queries are available; if it is absent, isPSE stays
        // true and every constructor fails.
        Class.forName("com.zenvenix.util.query.QPT");
        isPSE = false;
    } catch (ClassNotFoundException cnfe) { }
  }

  /**
   * Constructs a new query.<p>
   *
   * @param elementType the class (or superclass) of objects that will make
   *    up the collections that this query will be run against
   * @param queryExpression the query expression to be parsed
   * @param freeVariables name/value pairs for free variables in the query;
   *    null can be specified if there are none
   */
  public Query(Class elementType, String queryExpression, FreeVariables freeVariables)
  {
    initialize(elementType, queryExpression, freeVariables);
  } 

  /**
   * Constructs a new query without free variables.
   *
   * @param elementType the class (or superclass) of objects that will make
   *    up the collections that this query will be run against
   * @param queryExpression the query expression to be parsed
   */
  public Query(Class elementType, String queryExpression)
  {
    initialize(elementType, queryExpression, null);
  } 

  // initialization
  private void initialize(Class elementType, String queryExpression,
			  FreeVariables freeVariables) {

    // check query parser
    if ( isPSE ) {
      throw new FatalApplicationException("\ncom.odi.util.query.Query not available.");
    }
    // check arguments
    if (elementType == null) {
      Utilities.throwNullArgumentException("Query", "Query", "elementType");
    }
    if (queryExpression == null) {
        Utilities.throwNullArgumentException("Query", "Query", "queryExpression");
    }
    // A new query has no evaluation tree; the first bind builds one for the indexes of the
    // collection it gets.
    tree = null;
    qpt = new QPT(elementType, queryExpression, freeVariables, 1);
    optimized = false;
  }

  /**
   * Executes this query against the specified
   * <code>java.util.Collection</code>, returning a set of the
   * matching elements.<p>
   *
   * If the collection is an instance of
   * <code>com.zenvenix.util.IndexedCollection</code>, then this method makes use
   * of any available indexes to optimize query execution.<p>
   *
   * @param coll the collection against which the query will be executed
   * @param freeVariableBindings bindings for the free variables of the
   *    query, or null if there are none
   *
   * @return a java.util.Set containing the matching elements
   */
  public Set select(Collection coll, FreeVariableBindings freeVariableBindings) 
  {
    // check arguments
    if ( coll == null ) {
       Utilities.throwNullArgumentException
         ("Query", "select", "coll");
    }
    // This query's lookup counts grow by the counts the tree holds after evaluation.
    QueryEvalTree tree = bind(coll, freeVariableBindings);
    Set result = tree.getSet();
    indexLookups += tree.indexLookups;
    nonIndexLookups += tree.nonIndexLookups;
    return(result);
  }

  /**
   * Executes this query against the specified
   * <code>java.util.Collection</code> without free variable bindings,
   * returning a set of the matching elements.
   *
   * @param coll the collection against which the query will be executed
   *
   * @return a java.util.Set containing the matching elements
   */
  public Set select(Collection coll) 
  {
    return select(coll, null);
  }

  /**
   * Executes this query against the specified
   * <code>java.util.Collection</code> and returns one matching element.<p>
   *
   * If the collection is an instance of
   * <code>com.zenvenix.util.IndexedCollection</code>, then this method makes use
   * of any available indexes to optimize query execution.<p>
   *
   * @param coll the collection against which the query will be executed
   * @param freeVariableBindings bindings for the free variables of the
   *    query, or null if there are none
   *
   * @return a matching element
   *
   * @exception NoSuchElementException if no element found
   */
  public Object pick(Collection coll, FreeVariableBindings freeVariableBindings) 
  {
    // check arguments
    if ( coll == null ) {
       Utilities.throwNullArgumentException
         ("Query", "pick", "coll");
    }
    QueryEvalTree tree = bind(coll, freeVariableBindings);
    Object result = null;
    NoSuchElementException exc = null;
    // The exception is held so the lookup counts are added even when nothing matches, then
    // rethrown.
    try {
      result = tree.pick();
    } catch (NoSuchElementException e) {
      exc = e;
    }
    indexLookups += tree.indexLookups;
    nonIndexLookups += tree.nonIndexLookups;
    if (exc != null)
      throw exc;
    return(result);
  }

  /**
   * Executes this query against the specified
   * <code>java.util.Collection</code> without free variable bindings,
   * and returns one matching element.
   *
   * @param coll the collection against which the query will be executed
   *
   * @return a matching element
   *
   * @exception NoSuchElementException if no element found
   */
  public Object pick(Collection coll) 
  {
    return pick(coll, null);
  }

  /**
   * Constructs and returns an iterator which can be used to
   * iterate over the elements returned by the query.<p>
   *
   * @param coll the collection against which the query will be executed
   * @param freeVariableBindings bindings for the free variables of the
   *    query, or null if there are none
   *
   * @return an iterator over the set returned by the query
   */
  public Iterator iterator (Collection coll, FreeVariableBindings freeVariableBindings)
  {
    // check arguments
    if ( coll == null ) {
       Utilities.throwNullArgumentException
         ("Query", "iterator", "coll");
    }
    QueryEvalTree tree = bind(coll, freeVariableBindings);
    Iterator iter = tree.iterator();
    indexLookups += tree.indexLookups;
    nonIndexLookups += tree.nonIndexLookups;
    return(iter);
  }

  /**
   * Constructs and returns an iterator which can be used to
   * iterate over the elements returned by the query, without free
   * variable bindings.
   *
   * @param coll the collection against which the query will be executed
   *
   * @return an iterator over the set returned by the query
   */
  public Iterator iterator(Collection coll) 
  {
    return iterator(coll, null);
  }

  /**
   * Bind a java.util.Collection to the query prior to execution.<p>
   *
   */
  private synchronized QueryEvalTree bind(Collection coll,
      FreeVariableBindings freeVariableBindings) {

    // free variable bindings
    if (freeVariableBindings == null)
      freeVariableBindings = new FreeVariableBindings(); 

    // build QET with available indexes
    if (tree == null) { // not initialized

      // optimize for indexes of specified collection
      IndexDescriptorSet newIndexes = getIndexes(coll);
      // The first bind optimizes for this collection's indexes, and later binds reuse the result.
      tree = new QueryEvalTree(qpt, qpt.optimize(newIndexes));
    } else { // tree built

      // required indexes not available in collection
      IndexDescriptorSet reqIndexes = qpt.getRequiredIndexes();
      IndexDescriptorSet newIndexes = getIndexes(coll);
      // The cached tree is reused unless it requires indexes this collection lacks; a collection
      // that is not indexed lacks all of them.
      if (reqIndexes != null && reqIndexes.size() > 0 &&
	  (newIndexes == null || !newIndexes.isSupersetOf(reqIndexes))) {
        // if in optimize mode, throw exception
        if ( optimized ) {
          // After an explicit optimize, a missing index is an error rather than a silent
          // re-optimization.
          throw new QueryIndexMismatchException("This query was optimized for indexes that are not present on the specified collection.");
        }
	// otherwise optimize query for this collection's indexes
	tree = new QueryEvalTree(qpt, qpt.optimize(newIndexes));
      }
    }
    // maybe print debugging info
    maybePrintIndexInfo();
    // bind collection to query 
    return(tree.bind(freeVariableBindings, coll));
  }

  /**
   * Optimizes query for particular index set.<p>
   *
   */
  public synchronized void optimize(IndexDescriptorSet indexes)
  {
     // Replaces any tree built by bind; later binds then throw for a collection lacking the
     // required indexes.
     tree = new QueryEvalTree(qpt, qpt.optimize(indexes));
     optimized = true;
  }

  /**
   * Is query in "optimized" mode...
   */
  public boolean isOptimized()
  {
    return optimized;
  }

  /**
   * Returns collection's available indexes, if any
   */
  private static IndexDescriptorSet getIndexes(Collection coll)
  {
      // Only IndexedCollection supplies indexes; any other collection gives null.
      if (coll instanceof IndexedCollection)
      	  return ((IndexedCollection)coll).getIndexes();
      else 
      	  return null;
  }

  /**
   * Creates an independent copy of this query object, which has its own state.
   * 
   * @param query the query from which to copy the internals
   *
   */
  public Query(Query query) {

    // initialization
    initialize(query.qpt.elementType,
               query.qpt.queryExpression,
               query.qpt.freeVariables);
  }

  /**
   * Returns the Java class of the elements in the collections intended to be
   * processed by this query.
   * 
   * @return the class passed to the constructor
   */
  public Class getElementType() {
    return(qpt.elementType);
  }

  /**
   * Returns the query expression provided in the constructor.<p>
   * 
   * @return the query expression passed to the constructor
   */
  public String getQueryExpression() {
    return(qpt.queryExpression);
  }

  /**
   * Returns the indexes that would be useful for optimizing this query.
   * 
   * @return set of desirable indexes
   */
  public IndexDescriptorSet getDesirableIndexes() {
    return(qpt.getDesirableIndexes());
  }
  
  /**
   * Returns the indexes required by the current optimization of this query.
   * 
   * @return set of required indexes
   */
  public IndexDescriptorSet getRequiredIndexes() {
    return(qpt.getRequiredIndexes());
  }

  /**
   * Returns Java Properties holding this query's counts of index and
   * non-index lookups (<code>com.zenvenix.indexLookups</code> and
   * <code>com.zenvenix.nonIndexLookups</code>). Each instance of Query maintains
   * separate counts, optionally reset by calling with true as the
   * argument.
   */

 public Properties getCounters(boolean reset) {
    // The counts are copied before an optional reset, so the returned values are those from before
    // the reset.
    Properties result = new Properties();
    result.put("com.zenvenix.indexLookups",
      Integer.toString(indexLookups));
    result.put("com.zenvenix.nonIndexLookups",
      Integer.toString(nonIndexLookups));

    if (reset) {
      indexLookups = nonIndexLookups = 0;
    }
    return(result);
  }

  // debugging
  //
  static int debugLevel() {
    // A current session's property takes precedence; otherwise the level comes from
    // Utilities.getProperty with default 0. A non-numeric session value makes parseInt throw
    // NumberFormatException.
    ObjectManager session = (ObjectManager)Session.getCurrent();
    if (session != null) {
      String l = session.getProperty("com.zenvenix.queryDebugLevel", null);
      return(l == null ? 0 : Integer.parseInt(l));
    } else {
      return(Utilities.getProperty(null, "com.zenvenix.queryDebugLevel", 0));
    }
  }

  // debugging
  //
  private void maybePrintIndexInfo() {
    // Runs on every bind, and prints only at level 1 or above.
    if (debugLevel() < 1)
      return;
    System.err.println("\nQuery debugging -- required indexes:");
    IndexDescriptorSet index = qpt.getRequiredIndexes();
    if (!index.isEmpty()) {
      Iterator iter = index.iterator();
      while (iter.hasNext())
        System.err.println("  " + iter.next());
    } else {
      System.err.println("  None");
    }
    System.err.println("\nQuery debugging -- desirable indexes:");
    index = qpt.getDesirableIndexes();
    if (!index.isEmpty()) {
      Iterator iter = index.iterator();
      while (iter.hasNext())
        System.err.println("  " + iter.next());
    } else {
      System.err.println("  None");
    }
  }

}   // end of Query class
