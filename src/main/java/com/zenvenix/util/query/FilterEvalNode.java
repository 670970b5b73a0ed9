package com.zenvenix.util.query;

import com.zenvenix.util.OSHashSet;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Keeps only those elements of the child for which the predicate holds.
 */
public final
class FilterEvalNode extends QueryEvalNode {

    /**
      * Creates a FilterEvalNode.
      */
    public FilterEvalNode(QueryEvalNode child, QPT.Expr predicate) {
	this.child = child;
	this.predicate = predicate;
    }

    /**
     * Returns the child eval node of this node.
     */
    public QueryEvalNode getChild() {
	return(child);
    }

    /**
     * Sets the child node of this node.
     */
    public void setChild(QueryEvalNode child) {
	assertState((byte) 1);
	this.child = child;
    }

    /**
     * Returns the 'predicate' expression for this node.
     */
    public QPT.Expr getPredicate() {
	return(predicate);
    }

    /**
     * Sets the 'predicate' expression for this node.
     */
    public void setPredicate(QPT.Expr predicate) {
	assertState((byte) 1);
	this.predicate = predicate;
    }

    protected void computeMethodsInternal(MethodsGenerator methodsGenerator) {
	child.computeMethods(methodsGenerator);
	// The returned index is how predicate() finds this node's predicate in Methods, so
	// computeMethods must run before bind.
	predicateIndex = methodsGenerator.addPredicate(predicate);
    }

    protected QueryEvalNode bindInternal(FreeVariableBindings freevarBindings, Collection collection, Methods methods) {
	QueryEvalNode boundChild = child.bind(freevarBindings, collection, methods);
	FilterEvalNode result = new FilterEvalNode(boundChild, predicate);
	// The bound copy reuses the index from computeMethods and takes the Methods object passed to
	// bind.
	result.predicateIndex = predicateIndex;
	result.methods = methods;
	result.collectionType = predicate.qpt().elementType;
	return(result);
    }

    protected void collectStatisticsInternal(QueryEvalTree evalTree) {
	// just compute the statistics for the child
	child.collectStatistics(evalTree);
    }

    protected boolean hasFastContainsInternal() {
        return child.hasFastContains();
    }

    protected boolean containsInternal(Object element) {
	// The predicate is tested first, so child.contains runs only for elements that pass.
	return(predicate(element) && child.contains(element));
    }

    protected Iterator iteratorInternal(boolean isIndependent) {
        return(new NodeIterator(isIndependent));
    }

    public Set computeSet() {
	Object element = null;
	if (child.isSetComputed()) {
	    // The set returned by the child is filtered in place and returned as this node's set.
	    Set result = child.getSet(true);
	    for (Iterator iterator = result.iterator(); iterator.hasNext();) {
		element = iterator.next();
		if (!predicate(element))
		    iterator.remove();
	    }
	    return(result);
	} else {
	    // if the node below did not have a cache, this node probably does not
	    // either, set size to minimum.
	    Set result = new OSHashSet(1);
	    for (Iterator iterator = child.iterator(true); iterator.hasNext(); ) {
		element = iterator.next();
		if (predicate(element))
		    result.add(element);
	    }
	    return(result);
	}
    }

    public void estimateSize() {
	// The predicate may reject every element, so the minimum is zero and the maximum is the
	// child's maximum.
	minSize = 0;
	maxSize = child.getMaxSize();
    }

    String toPrintString() {
        return("{filter " + child.toPrintString() +
	        " where " + predicate.toPrintString() + "}");
    }

    public void print(PrintWriter out, int indent) {
        String temp = indentedString(indent, toPrintString());
	// arbitrary 80 character limit...
	if (temp.length() > 80) {
    	    // Long forms are split over several lines, with the child and predicate indented one
    	    // level further.
    	    out.println(indentedString(indent, "{filter"));
    	    child.print(out, indent + 1);
    	    out.println(indentedString(indent, "where"));
    	    predicate.print(out, indent + 1);
    	    out.println(indentedString(indent, "}"));
	} else
    	    out.println(temp);
    }

    boolean predicate(Object o) {
        // Works only on a bound node: methods stays null and predicateIndex stays -1 until bind
        // and computeMethods have set them.
        return(methods.predicate(predicateIndex, o));
    }

    public String toString() {
	return(identityToString() + ": child=" + child + ", "
	    + "predicate=" + predicate + ", "
	    + "methods=" + methods + ", "
	    + "predicateIndex=" + predicateIndex + ", "
	    + "collectionType=" + collectionType + ", "
	    + super.toString());
    }

    // inner class NodeIterator
    final
    class NodeIterator implements Iterator {
    	NodeIterator(boolean isIndependent) {
	    childIterator = getChild().iterator(isIndependent);
    	}

    	public boolean hasNext() {
	    // because hasNext() may be called multiple times prior to next() being called,
	    // next is initialized to a unique value (this), so its value can be changed
	    // here if needed. This way, the iterator.next() method is only called once,
	    // regardless of how many times hasNext() is called.
	    if (next != this)
		return(true);
	    else {
		Object current;
		// Child elements are skipped until one passes the predicate, and the match is held in next
		// until next() takes it.
		while(childIterator.hasNext()) {
		    current = childIterator.next();
		    if (predicate(current)) {
			next = current;
			return(true);
		    }
		}
		return(false);
	    }
    	}

    	public Object next() {
	    if (!hasNext())
		throw new NoSuchElementException("No next element");
	    else {
		Object tmp = next;
		// Reset to the marker so that the following hasNext() advances the child.
		next = this;
    		return(tmp);
	    }
    	}

    	public void remove() {
	    throw new UnsupportedOperationException(
	    "The remove() method is not supported on this iterator.");
    	}

	// private data
	private Iterator childIterator;
	private Object next = this;
    }

    // The child subquery which is the origin for elements in this collection.
    QueryEvalNode child;

    // A predicate expression on the element type of this collection.
    // If an element is placed in this collection, then predicate(element) will
    // be true.
    private QPT.Expr predicate;

    Methods methods;

    // Index for getting the predicate from the methods.
    int predicateIndex = -1;

    private Class collectionType;
}
