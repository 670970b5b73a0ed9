/*
 * Holds a query's evaluation node together with its free-variable types and the Methods instance
 * it needs, and runs the query. The public constructor computes the node's methods and gives an
 * unbound prototype tree. bind builds a separate bound tree: it checks the supplied bindings
 * against the free variables, clones and binds the Methods, and binds the node. A bound tree
 * answers one collection operation (pick, getSet or iterator), and a second call throws. At debug
 * level 1 or higher, index-lookup counts go to standard error after the operation; at level 5 or
 * higher, the whole tree is printed too.
 */
package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectStore;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.Transaction;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/** @exclude
    An evaluation tree for a particular query.
    An object of this class encapsulates the traversal information
    necessary to execute a query.  An unbound tree can be bound
    several times, to different free variable bindings or different
    collections.
*/
public final class QueryEvalTree {
    /**
     * Root evaluation node: in METHODS_COMPUTED state in a prototype tree, BOUND in a tree made by
     * bind.
     */
    private QueryEvalNode node;
    /**
     * Each bound tree gets its own clone, so binding one tree never changes the prototype's
     * Methods.
     */
    private Methods methods;
    private FreeVariables freeVariables;
    /**
     * Set by the first collection operation so that assertUnused rejects any later one.
     */
    private boolean used = false;
    /**
     * Null in a prototype tree; NodeIterator uses it to decide whether staleness checks apply.
     */
    Collection collection;


    /**
     * computeMethods asserts the node is still METHODS_NOT_COMPUTED, so a node can back only one
     * tree; it must run before createInstance so the generator holds every method the node tree
     * needs.
     */
    public QueryEvalTree(QPT qpt, QueryEvalNode node) {
        this.node = node;
        MethodsGenerator mg =
	      new MethodsGenerator(qpt.freeVariables, qpt.elementType);
        node.computeMethods(mg);
	methods = mg.createInstance(qpt.elementType.getClassLoader());
        this.freeVariables = qpt.freeVariables;
	if (Query.debugLevel() >= 5) {
            System.err.println("\nQuery debugging -- unbound evaluation tree:");
            PrintWriter out = new PrintWriter(System.err);
            this.print(out);
            out.flush();
	}
    }



    /**
    Construct a bound evaluation tree based on a query instance.
    */
    public QueryEvalTree bind(FreeVariableBindings fvb, Collection objs) {
        // The prototype is left as it was, so it can be bound again to other bindings or
        // collections.
        return new QueryEvalTree(this, fvb, objs);
    }



    /**
    Run a query.
    @return An Object that satisfies the query conditions 
        @throws NoSuchElementException If no element is found
    */
    public Object pick() {
        assertUnused();
        used = true;
	Object obj = null;
	// The exception is held instead of propagating so statistics and the debug dump still print
	// for an empty result, and it is rethrown afterwards.
	NoSuchElementException work = null;
	try {
	    obj = node.pick();
        } catch (NoSuchElementException e) {
	    work = e;
	}
        maybePrintStatistics();
	if (Query.debugLevel() >= 5) {
            System.err.println("\nQuery debugging -- bound evaluation tree:");
            PrintWriter out = new PrintWriter(System.err);
            this.print(out);
            out.flush();
	}
	if (work == null)
	    return obj;
	throw work;
    }



    public Set getSet() {
        assertUnused();
        used = true;
        // Passing true makes the node drop its reference, so the returned set belongs to the
        // caller alone.
        Set ret = node.getSet(true);
        maybePrintStatistics();
	if (Query.debugLevel() >= 5) {
            System.err.println("\nQuery debugging -- bound evaluation tree:");
            PrintWriter out = new PrintWriter(System.err);
            this.print(out);
            out.flush();
	}
        return ret;
    }



    /**
     Return an iterator which can be used to obtain all of the objects that
     match the query.  The objects will be returned in some indeterminate
     order.
     @return An iterator that can be used to obtain an object that matches the query.  An iterator is an object
     that lets you iterate through a collection of objects, one at a time,
     without having to know how the collection is implemented.
     */
    public Iterator iterator() {
        assertUnused();
        used = true;
        // Debug output for this path is delayed until the iterator runs out.
        return new NodeIterator();
    }



    public void print(PrintWriter out) {
        out.println(this + " {");
	out.println("  Free variables:");
	// Keys are variable names and values are their declared Classes.
	if (!freeVariables.isEmpty()) {
	    Enumeration names = freeVariables.keys();
	    while (names.hasMoreElements()) {
		String name = (String)names.nextElement();
		Class cls = (Class)freeVariables.get(name);
                out.println("    "+name + ": " + cls);
	    }
	} else {
	    out.println("    None");
	}
	out.println("  Evaluation node:");
	node.print(out, 2);
	out.println("}");
    }



    /**
     * The bindings are checked before any work is done, so bad bindings throw QueryException with
     * nothing bound. The node's bind requires METHODS_COMPUTED, so only a prototype tree can be
     * bound.
     */
    private QueryEvalTree(QueryEvalTree prototype, FreeVariableBindings fvb,
                          Collection objs) {
	freeVariables = prototype.freeVariables;
	checkBindings(fvb);
        methods = (Methods)prototype.methods.clone();
	methods.bind(fvb);
	node = prototype.node.bind(fvb, objs, methods);
	collection = objs;
    }



    private void assertUnused()
    {
        if (used)
            throw new FatalInternalException("Attempt to perform a" 
            + " second collection operation on a query evaluation tree.");
    }



    /**
     * All three kinds of problem are gathered before one QueryException is thrown. Example: free
     * variables {a, b} and bindings {a, c} report "b" as missing and "c" as extra.
     */
    private void checkBindings(FreeVariableBindings fvb) {
	// Look for variables that are missing.
	String missingNames = null;
	Enumeration names = freeVariables.keys();
	while (names.hasMoreElements()) {
	    String name = (String)names.nextElement();
	    if (!fvb.containsKey(name)) {
		missingNames = (missingNames == null ? "" :
                               missingNames + ", ") + name;
	    }
	}

        String extraNames = null;
        String badTypeNames = null;
	names = fvb.keys();
	while (names.hasMoreElements()) {
	    String name = (String)names.nextElement();
	    if (!freeVariables.containsKey(name)) {
		extraNames = (extraNames == null ? "" :
                                 extraNames + ", ") + name;
	    } else {
                Class cls = (Class)freeVariables.get(name);
                Object value = fvb.get(name);
                if (!goodVariableValue(cls, value)) {
                    badTypeNames = (badTypeNames == null ? "" :
                                        badTypeNames + ", ") + name;
                }
            }
	}

	if ((missingNames != null) || (extraNames != null) || (badTypeNames != null)){
            String message = "Problems detected in free variable bindings.";
	    if (missingNames != null) {
                message += "\nNo values were specified for the following"
                        + " variables: " + missingNames;
	    }
	    if (extraNames != null) {
                message += "\nValues were specified for the following"
                        + " variables, which were not free variables for"
                        + " the query: " + extraNames;
	    }
	    if (badTypeNames != null) {
                message += "\nValues with the wrong type were specified for"
                        + " the following variables: " + badTypeNames;
	    }
	    throw new QueryException(message);
	}
    }



    /**
     * A null value fits only a reference type. A primitive type needs exactly its wrapper class,
     * so an int variable accepts an Integer but rejects a Long. A reference type accepts any
     * assignable subclass.
     */
    private boolean goodVariableValue(Class cls, Object value) {
        if (value == null)
            return !cls.isPrimitive();
        Class c = value.getClass();

        if (!cls.isPrimitive()) 
            return cls.isAssignableFrom(c);

        if (cls == Boolean.TYPE)
            return c == (booleanClass != null ? booleanClass :
                        (booleanClass = classForName("java.lang.Boolean")));

        if (cls == Byte.TYPE)
            return c == (byteClass != null ? byteClass :
                        (byteClass = classForName("java.lang.Byte")));

        if (cls == Short.TYPE)
            return c == (shortClass != null ? shortClass :
                        (shortClass = classForName("java.lang.Short")));

        if (cls == Character.TYPE)
            return c == (characterClass != null ? characterClass :
                        (characterClass = classForName("java.lang.Character")));

        if (cls == Integer.TYPE)
            return c == (integerClass != null ? integerClass :
                        (integerClass = classForName("java.lang.Integer")));

        if (cls == Long.TYPE)
            return c == (longClass != null ? longClass :
                        (longClass = classForName("java.lang.Long")));

        if (cls == Float.TYPE)
            return c == (floatClass != null ? floatClass :
                        (floatClass = classForName("java.lang.Float")));

        if (cls == Double.TYPE)
            return c == (doubleClass != null ? doubleClass :
                        (doubleClass = classForName("java.lang.Double")));

        // Reached only for a primitive with no wrapper branch above, such as void.
        throw new FatalInternalException("Unexpected type: " + cls);
    }



    /**
     * Statistics are gathered into this tree's counters before they are printed.
     */
    void maybePrintStatistics() {
        if (Query.debugLevel() < 1)
	    return;
	node.collectStatistics(this);
	System.err.println("\nQuery debugging -- index usage:");
	System.err.println("  Indexed lookups: " + indexLookups);
	System.err.println("  Non-indexed lookups: " + nonIndexLookups);
    }



    /**
     * Counters, starting at zero, that are printed by maybePrintStatistics after collectStatistics
     * has been handed this tree.
     */
    int indexLookups, nonIndexLookups;

    class NodeIterator implements Iterator {

        private Iterator nodeIterator;
	private Transaction lastTransaction;
	private boolean debugInfoDone;


	NodeIterator() {
            // Iterates without an index.
            nodeIterator = node.iterator(false);
	    // A collection that is not persistent leaves lastTransaction null, so checkStale does
	    // nothing.
	    if (!ObjectStore.isPersistent(collection))
		return;

	    lastTransaction = Transaction.current();
	}


	public boolean hasNext() {
	    checkStale();
            boolean ret = nodeIterator.hasNext();
	    // Debug output is printed once, the first time the end of the results is seen.
	    if (!ret && !debugInfoDone)
	        maybePrintDebugInfo();
	    return ret;
	}

	public Object next() {
	    checkStale();
	    try {
                return nodeIterator.next();
	    } catch (NoSuchElementException e) {
	        if (!debugInfoDone)
	            maybePrintDebugInfo();
		throw e;
	    }
	}

	public void remove() {
	    throw new UnsupportedOperationException(
	            "The remove() method is not supported on this iterator.");
	}


	/**
	 * Throws StaleIteratorException if the creating transaction was aborted, or if the transaction
	 * has changed and the collection has become stale.
	 */
	private void checkStale() {
	    // This is not a persistent collection.
	    if (lastTransaction == null)
	        return;

	    if (lastTransaction.isAborted())
		throw new StaleIteratorException("Query");

	    if (lastTransaction.isActive())
	        // The transaction is the same one used at creation
		// time.
	    	return;

	    // The current transaction is recorded first, so later checks compare against it rather
	    // than the ended one.
	    lastTransaction = Transaction.current();

	    if (ObjectStore.isStale(collection))
		throw new StaleIteratorException("Query");
	}



        private void maybePrintDebugInfo() {
	    maybePrintStatistics();
	    if (Query.debugLevel() >= 5) {
                System.err.println(
                	"\nQuery debugging -- bound evaluation tree:");
                PrintWriter out = new PrintWriter(System.err);
                QueryEvalTree.this.print(out);
                out.flush();
	    }
	    debugInfoDone = true;
        }
    }

    /**
     * Turns a missing class into an error; the wrapper class fields below are filled lazily
     * through it on first use.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
	}
    }
    static Class booleanClass, byteClass, shortClass,
		 characterClass, integerClass, longClass,
		 floatClass, doubleClass;
}
