package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * @exclude
 * Common behavior for nodes in an evaluation tree.
 * <p>
 * A node passes through three states: METHODS_NOT_COMPUTED while the
 * tree is built, METHODS_COMPUTED once <code>computeMethods</code> has
 * gathered the methods the node needs into a
 * <code>MethodsGenerator</code>, and BOUND for the copy returned by
 * <code>bind</code>, which is tied to the free variable bindings, the
 * source collection and a <code>Methods</code> instance.  Only bound
 * nodes can be evaluated.
 */

public abstract class QueryEvalNode extends PrintableNode {
    protected static final byte METHODS_NOT_COMPUTED = 1;
    protected static final byte METHODS_COMPUTED = 2;
    protected static final byte BOUND = 3;
    /**
     * A node only moves forward from METHODS_NOT_COMPUTED to METHODS_COMPUTED; BOUND is set only
     * on the copy that bind returns, never on the node itself.
     */
    protected byte state = METHODS_NOT_COMPUTED;
    /**
     * Cached result of computeSet; while it is non-null, contains, iterator and pickInternal use
     * it in place of the subclass logic.
     */
    private Set set;
    /**
     * -1 means not yet estimated; getMinSize and getMaxSize call estimateSize lazily, and getSet
     * replaces both with the exact size.
     */
    protected int minSize = -1, maxSize = -1;

    /**
        Get all methods that this collection and its children need.
        @param mg The MethodsGenerator class instance for the query
    */
    public final  void         computeMethods(MethodsGenerator mg) {
        // Throws if methods were already computed, so each node adds its methods to a generator
        // only once.
        assertState(METHODS_NOT_COMPUTED);
        state = METHODS_COMPUTED;
        computeMethodsInternal(mg);
    }

    /**
        Bind free variables and constant parameters 
        from the query instance to the set of pointers manipulated
        by the evaluator nodes.
        @param fvb The set describing bound free variables
        @param source The source collection
        @param methods The Methods instance for this query
        @return The bound node
    */
    public final  QueryEvalNode bind(FreeVariableBindings fvb,
                                    Collection source, Methods methods) {
        assertState(METHODS_COMPUTED);
        // The bound node is a fresh copy, so the unbound node stays METHODS_COMPUTED and can be
        // bound again with other bindings.
        QueryEvalNode copy = bindInternal(fvb, source, methods);
        copy.state = BOUND;
        return copy;
    }

    /**
        Pick some object that satisfies this collection.
    */
    public final  Object       pick() {
        // getMaxSize asserts BOUND, so pick on an unbound node fails with FatalInternalException.
        // A maximum of zero proves the node empty without iterating.
        if (getMaxSize() == 0)
            throw new NoSuchElementException("No elements found");
        return pickInternal();
    }

    /**
        Does this node support fast contains?
    */
    public final  boolean      hasFastContains() {
        return hasFastContainsInternal();
    }

    /**
        Has the set for this node been computed?
    */
    public final  boolean      isSetComputed() {
        assertState(BOUND);
        return set != null;
    }

    /**
        Get the set.
        @param release If true, the set is handed to the caller and no
            longer held by this node
    */
    public final  Set          getSet(boolean release) {
        assertState(BOUND);
        Set s = (set == null ? computeSet() : set);
        // With release true the caller gets the set and the node drops its reference, so the
        // caller may change it without affecting this node's contains or iterator.
        set = (release ? null : s);
        // The size is now exact, so both bounds equal it; for example a set of 7 elements gives
        // minSize = maxSize = 7.
        minSize = maxSize = s.size();
        return s;
    }

    /**
        Get the minimum size of the node.
    */
    public final int     getMinSize() {
        assertState(BOUND);
        if (minSize == -1)
             estimateSize();
        return minSize;
    }

    /**
        Get the maximum size of the node.
    */
    public final int     getMaxSize() {
        assertState(BOUND);
        if (maxSize == -1)
             estimateSize();
        return maxSize;
    }

    /**
        Does this node contain the object in question?
    */
    public final  boolean          contains(Object o) {
        // The size check also enforces the BOUND state before any containment test.
        if (getMaxSize() == 0)
            return false;
        return set != null ? set.contains(o) : containsInternal(o);
    }

    /**
        Get an iterator over this node.
        @param useIndex Use an index to perform the iteration
    */
    public final  Iterator         iterator(boolean useIndex) {
        assertState(BOUND);
        return set != null ? set.iterator() : iteratorInternal(useIndex);
    }

    /**
        Collect statistics on this query evaluation node
        into the given tree.
    */
    public final  void collectStatistics(QueryEvalTree parent) {
        assertState(BOUND);
        collectStatisticsInternal(parent);
    }

    protected abstract void computeMethodsInternal(MethodsGenerator mg);
    protected abstract QueryEvalNode bindInternal(FreeVariableBindings fvb,
                                    Collection source, Methods methods);

    protected abstract void collectStatisticsInternal(QueryEvalTree t);
    protected abstract boolean     hasFastContainsInternal();
    protected abstract boolean     containsInternal(Object o);
    protected abstract Iterator    iteratorInternal(boolean useIndex);
    protected abstract Set         computeSet();

    protected abstract void estimateSize();

    protected Object pickInternal() {
        // Takes the first element; the next call to iterator may return it again, since nothing is
        // removed.
        return set != null ? set.iterator().next()
                           : iteratorInternal(true).next();
    }

    protected final void assertState(byte expect) {
        if (state != expect)
            throw new FatalInternalException(
                        "State was "+state+" but should be "+expect);
    }

    String identityToString() {
        // Hash code in hexadecimal, for example 255 prints as ff.
        return getClass().getName() + "@" + 
            Integer.toString(hashCode(), 16);
    }

    public String toString() {
        String ss;

        switch (state) {
	case METHODS_NOT_COMPUTED:
	    ss = "state=" + "METHODS_NOT_COMPUTED";
            break;
	case METHODS_COMPUTED:
	    ss = "state=" + "METHODS_COMPUTED";
            break;
	case BOUND:
	    ss = "state=" + "BOUND";
            break;
        default:
	    ss = "state=" + state;
            break;
        }

        return ss + ", set=" + set + ", minSize=" + minSize + ", maxSize=" + maxSize;
    }

    abstract String toPrintString();
    public abstract void print(PrintWriter out, int indent);
}
