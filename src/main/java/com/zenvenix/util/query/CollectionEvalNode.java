/*
 * Query evaluation leaf that uses a plain Collection as its source of elements. Binding builds a
 * new node that holds the collection. Contains calls, iteration and set building all go to that
 * collection, and each element touched is counted in lookups. collectStatisticsInternal adds that
 * count to the tree's nonIndexLookups. The size estimate is exact because the collection's size is
 * known.
 */
package com.zenvenix.util.query;

import com.zenvenix.util.FastContains;
import com.zenvenix.util.OSHashSet;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final
class CollectionEvalNode
extends QueryEvalNode {
    public CollectionEvalNode() {
	super();
    }

    /**
     * Stays null on an unbound node; toPrintString reports that case.
     */
    private Collection collection;

// this reflects how many times elements of collection have been looked at
    private int lookups;

    protected void computeMethodsInternal(MethodsGenerator methodsGenerator) {
	// no methods required
    }

    protected QueryEvalNode bindInternal(FreeVariableBindings bindings,
				    Collection collection,
				    Methods methods) {
	// Returns a fresh node with lookups at zero, leaving this template unbound; the bindings and
	// methods are not used.
	CollectionEvalNode result = new CollectionEvalNode();
	result.collection = collection;
	return(result);
    }

    protected void collectStatisticsInternal(QueryEvalTree evalTree) {
        evalTree.nonIndexLookups += lookups;
    }

    /**
     * Fast contains is claimed only when the collection implements the FastContains marker.
     */
    protected boolean hasFastContainsInternal() {
	if (collection instanceof FastContains)
	    return(true);
	else
	    return(false);
    }

    protected boolean containsInternal(Object element) {
	lookups++;
	return(collection.contains(element));
    }

    protected Iterator iteratorInternal(boolean isIndependent) {
	return(new NodeIterator(collection.iterator()));
    }

    protected Set computeSet() {
	// An empty collection gives a one-slot set and adds no lookups; otherwise each element is
	// counted once, so a five-element collection adds 5.
	if (collection.isEmpty())
	    return(new OSHashSet(1));
	else {
	    Set result = new OSHashSet(collection.size());
	    result.addAll(collection);
	    lookups += collection.size();
	    return(result);
	}
    }

    protected void estimateSize() {
	// Min and max are both the exact collection size.
	minSize = maxSize = collection.size();
    }

    public String toString() {
        return(identityToString() + ": collection=" + collection + ", "
		+ super.toString());
    }

    // Returns a printable form of this node.
    String toPrintString() {
        if (collection == null)
            return("{unbound collection}");
	else
            return("{collection of " + collection.size()
	    + " elements"
	    + ((lookups != 0) ? (", lookups=" + lookups) : "")
	    + "}");
    }

    // Print this node.
    public void print(PrintWriter out, int indent) {
        out.println(indentedString(indent, toPrintString()));
    }

    final
    class NodeIterator
    implements Iterator {
        NodeIterator(Iterator iterator) {
	    this.iterator = iterator;
	}

    	public boolean hasNext() {
    	    return(iterator.hasNext());
    	}

    	public Object next() {
    	    Object result = iterator.next();
    	    // Each element handed out counts as a lookup, so a full pass over n elements adds n.
    	    lookups++;

    	    return(result);
    	}

    	public void remove() {
	    // Removal goes to the bound collection's own iterator.
	    iterator.remove();
    	}

	private Iterator iterator;
    }
}
