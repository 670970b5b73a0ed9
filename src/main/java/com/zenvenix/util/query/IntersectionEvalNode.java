package com.zenvenix.util.query;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * Yields the elements found in every child. One child chosen by getIterationChildren is iterated,
 * and the rest are checked with contains.
 */
public final
class IntersectionEvalNode extends VectorOfChildrenEvalNode {
    public IntersectionEvalNode(Vector children) {
	super(children);
    }

    protected VectorOfChildrenEvalNode newCopy() {
	return(new IntersectionEvalNode());
    }

    private IntersectionEvalNode() {
	super();
    }

    String operatorImage() {
	return("intersect");
    }

    // The element is in the result if this node contains it.
    protected boolean containsInternal(Object element) {
	// When contains is not fast, this node's own iteration is scanned for the same object.
	if (!hasFastContainsInternal()) {
	    // The rest of the operations are equally difficult in this case.
	    for (Iterator iterator = iterator(true); iterator.hasNext();)
	    if (iterator.next() == element)
		return(true);
	    return(false);
	} else {
	    // Otherwise every child must contain the element, and the first miss ends the check.
	    for (Enumeration elements = children.elements(); elements.hasMoreElements();)
		if (!((QueryEvalNode)elements.nextElement()).contains(element))
		    return(false);
	    return(true);
	}
    }

    // Creates and iterator for this node.
    protected Iterator iteratorInternal(boolean isIndependent) {
	return(new NodeIterator(isIndependent));
    }

    // Computes the set for this node, and tricks the children into doing the same.
    protected Set computeSet() {
	QueryEvalNode [] allchildren = getIterationChildren();

	// The chosen child's set is pruned in place: an element is removed as soon as one other child
	// lacks it.
	Set firstSet = allchildren[0].getSet(true);
	Iterator iterator = firstSet.iterator();
	while(iterator.hasNext()) {
	    Object tmp = iterator.next();
	    for (int i = 1; i < allchildren.length; i++) {
		if (!allchildren[i].contains(tmp)) {
		    iterator.remove();
		    break;
		}
	    }
	}
	return(firstSet);
    }

    protected void estimateSize() {
	// The children may not share any element, so the minimum is zero.
	minSize = 0;
	// Starting from MAX_VALUE lets the first child's maximum replace it. The result is the
	// smallest child maximum, since an intersection cannot be larger than any child.
	maxSize = Integer.MAX_VALUE;
	int size = children.size();
	for (int i = 0; i < size; i++) {
	    QueryEvalNode child = (QueryEvalNode)children.elementAt(i);
	    maxSize = Math.min(maxSize, child.getMaxSize());
	}
    }

    // Choose the best one for iteration and place it in position 0.
    // contains() must be done on everything else, hopefully
    // most will have a fast contains.
    // The size of a node is taken as the average of its min and max sizes.
    QueryEvalNode[] getIterationChildren() {
	QueryEvalNode [] allchildren = new QueryEvalNode[children.size()];
	children.copyInto(allchildren);
	int index = 0;

	// If all the children are fast contains, then look for the smallest size,
	// preferring children with a computed set.
	// Otherwise, choose among the children without fast contains: an empty
	// one if there is one, else the one with the largest size.
	if (hasFastContainsInternal()) {
	    // Look for the best with a cached set;
	    boolean hasPreCached = false;
	    // Start with an enormous value for bestSize.
	    int bestSize = Integer.MAX_VALUE;
	    for(int i = 0; i < allchildren.length; i++) {
		QueryEvalNode child = allchildren[i];
		// The average of min and max, e.g. min 10 and max 30 give 20.
		int size = (child.getMinSize() + child.getMaxSize())/2;
		if (child.isSetComputed()) {
		    // A child with a computed set always beats one without, and among computed ones the
		    // smaller size wins.
		    if (!hasPreCached || size < bestSize) {
			bestSize = size;
			index = i;
			hasPreCached = true;
		    }
		} else {
		    // Children without a computed set count only while no computed one has been seen.
		    if (!hasPreCached && size < bestSize) {
			index = i;
			bestSize = size;
		    }
		}
	    }
	} else {
	    // Look for the child without fast contains with the highest size
	    int bestSize = 0;
	    for(int i = 0; i < allchildren.length; i++) {
		QueryEvalNode child = allchildren[i];
		if (!child.hasFastContains()) {
		    int preferred = child.getMaxSize();
		    // A slow child with maximum size 0 ends the search, because iterating it yields
		    // nothing.
		    if (preferred == 0) {
			index = i;
			break;
		    } else {
		    	preferred = (child.getMinSize() + preferred)/2;
			// If no slow child has a positive size, index stays 0.
			if (preferred > bestSize) {
			    index = i;
			    bestSize = preferred;
			}
		    }
		}
	    }
	}
	// Swap with the zeroth place.
	QueryEvalNode tmp = allchildren[index];
	allchildren[index] = allchildren[0];
	allchildren[0] = tmp;
	return(allchildren);
    }

    public String toString() {
	return(identityToString() + ": " + super.toString());
    }

    // Inner class NodeIterator
    final
    class NodeIterator implements Iterator {
    	NodeIterator(boolean isIndependent) {
	    // The child order is fixed when the iterator is created: children[0] is iterated and the
	    // rest are checked.
	    children = getIterationChildren();
	    childIterator = children[0].iterator(isIndependent);
    	}

    	public boolean hasNext() {
	    // because hasNext() may be called multiple times prior to next() being called,
	    // next is initialized to a unique value (this), so its value can be changed
	    // here if needed. This way, the iterator.next() method is only called once,
	    // regardless of how many times hasNext() is called.
	    if (next != this)
		return(true);
	    else {
		while(childIterator.hasNext()) {
		    // Loop through the child's iterator and return the next thing.
		    Object current = childIterator.next();
		    boolean allOk = true;
		    for (int i = 1; i < children.length; i++) {
			if (!children[i].contains(current)) {
			    allOk = false;
			    break;
			}
		    }
		    if (allOk) {
			next = current;
			return(true);
		    }
		}
		// If we get here, we are all done.
		return(false);
	    }
    	}

    	public Object next() {
	    if (!hasNext())
		throw new NoSuchElementException("No next element");
	    else {
		Object tmp = next;
		// Reset to the marker so that the following hasNext() searches again.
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
	private QueryEvalNode children[];
    }
}
