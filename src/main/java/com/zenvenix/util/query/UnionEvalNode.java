package com.zenvenix.util.query;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/** @exclude
 
    An evaluation node for a union of a set of collection expressions.
 */

public final class UnionEvalNode extends VectorOfChildrenEvalNode {
    public UnionEvalNode(Vector children) {
	super(children);
    }

    /** A new UnionEvalNode which is a copy of this one without any children */
    protected VectorOfChildrenEvalNode newCopy() {
        return new UnionEvalNode();
    }

    private UnionEvalNode() {}

    String operatorImage() {
        return "union";
    }

    protected boolean containsInternal(Object o) {
        // Without a fast contains on every child, the union is scanned and matched by identity,
        // not by equals.
        if (!hasFastContainsInternal()) {
	    // Some child lacks a fast contains, so iterate over the
	    // union looking for a match.
            Iterator iter = this.iterator(true);
            boolean result = false;
            while (iter.hasNext())
                if (iter.next() == o) {
                    result = true;
                    break;
                }
            return result;
        }
        // Each child is asked in turn, and the first match ends the search.
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            if (((QueryEvalNode)e.nextElement()).contains(o))
                return true;
        }
        return false;
    }

    protected Iterator iteratorInternal(boolean useIndex) {
        // With useIndex false the full set is built and cached, which removes duplicates; the
        // chained child iterator can return an object once for each child that holds it.
        return useIndex 
            ? (Iterator)(new NodeIterator())
            : getSet(false).iterator();
    }

    final class NodeIterator implements Iterator {
        private QueryEvalNode[] children;
        private Iterator childIterator;
        private int childIndex = 0;

        NodeIterator() {
            // Assumes at least one child, since the first child's iterator is opened at once.
            children = new QueryEvalNode[UnionEvalNode.this.children.size()];
            UnionEvalNode.this.children.copyInto(children);
            childIterator = children[0].iterator(true);
        }

        public boolean hasNext() {
            // Moves on past empty children until one has elements or the last child is used up.
            while (!childIterator.hasNext()) {
                if (childIndex >= children.length-1)
                    return false;
                childIterator = children[++childIndex].iterator(true);
            }
            return true;
        }

        public Object next() {
            if (!hasNext())
                throw new NoSuchElementException("No next element");
            return childIterator.next();
        }

        public void remove() {
            throw new UnsupportedOperationException(
                            "The remove() method is not supported on this iterator.");
        }
    }

    protected Set computeSet() {
    	QueryEvalNode[] orderedChildren = getIterationChildren();
        // Start from the set of the first child and add the rest.
        Set ret = orderedChildren[0].getSet(true);
    	for (int i = 1; i < orderedChildren.length; i++) {
    		Iterator iter = orderedChildren[i].iterator(true);
            while (iter.hasNext())
                ret.add(iter.next());
        }
        return ret;
    }

    /**
     * For example, children with sizes from 2 to 5 and from 3 to 4 give minSize 3 and maxSize 9.
     */
    protected void estimateSize() {
        minSize=0;
    		/*  minSize will reflect the max of any child */
        maxSize = 0;
    		/*  maxSize will reflect the sum of the children */

        int size = children.size();
        for (int i = 0; i < size; i++) {
            QueryEvalNode node = (QueryEvalNode)children.elementAt(i);
            minSize = Math.max(minSize, node.getMinSize());
            maxSize += node.getMaxSize();
        }
    }

    /** Order the children so that the one the union should start
     *   from comes first. */
    QueryEvalNode[] getIterationChildren() {
        int best = 0;
        QueryEvalNode[] orderedChildren = new QueryEvalNode[children.size()];
        children.copyInto(orderedChildren);
        	/*  We are copying all of the children to our local array */
        if (hasFastContainsInternal()) {
            // Prefer a computed set; otherwise use the largest
            // estimated size.
	    int bestSize = 0;
            boolean isChosenSet = false;
            for (int i = 0; i < orderedChildren.length; i++) {
                QueryEvalNode node = orderedChildren[i];
                // Uses the midpoint of the size range as the estimate; a range from 4 to 10 gives
                // 7.
                int midPointSetSize = (node.getMinSize() + node.getMaxSize())/2;
		// A child with a computed set outranks any child without one, whatever their sizes.
		if (node.isSetComputed()) {
                    if (!isChosenSet || midPointSetSize > bestSize) {
                        best = i;
                        isChosenSet = true;
		        bestSize = midPointSetSize;
		    }
		} else if (!isChosenSet && midPointSetSize > bestSize) {
                    best = i;
		    bestSize = midPointSetSize;
                }
            }
        } else {
            // Find the biggest child without a fast contains.
	    int bestSize = 0;
            for (int i = 0; i < orderedChildren.length; i++) {
                QueryEvalNode node = orderedChildren[i];
                // A child with a fast contains is skipped; if all are skipped, or all sizes are
                // zero, child 0 stays first.
                if (node.hasFastContains())
                    continue;
                int midPointSetSize = (node.getMinSize() + node.getMaxSize())/2;
                if (midPointSetSize > bestSize) {
                    best = i;
                    bestSize = midPointSetSize;
                }
            }
        }
        // Exchange elements 0 and 'best'
        QueryEvalNode t = orderedChildren[best];
        orderedChildren[best] = orderedChildren[0];
        orderedChildren[0] = t;
        return orderedChildren;
    }


    public String toString() {
        return identityToString()+": "+super.toString();
    }
}
