package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;

/**
 * Holds a query's expressions, fields and predicates, which are addressed by integer index.
 */
public abstract class Methods implements Cloneable {

    /**
     * Binds the methods to specific free variables.
     */
    public abstract void bind(FreeVariableBindings freevarBindings);

    /**
     * Retrieves an expression that was added to this Methods object.
     */
    public abstract Object expression(int i);

    /**
     * Retrieves a field used in an expression that was added to this Methods
     * object.
     */
    public abstract Object getField(int i, Object o);

    /**
     * Evaluates a predicate that was added to this Methods object.
     */
    public abstract boolean predicate(int i, Object o);

    /**
     * Returns a shallow copy. The class implements Cloneable, so the catch is not expected to run.
     */
    public synchronized Object clone() {
        try {
	    return(super.clone());
	} catch (CloneNotSupportedException e) {
	    throw new FatalInternalException("Attempt to clone Methods failed");
	}
    }

    protected static
    void noSuchIndex(int index) {
        throw new FatalInternalException("Method index "
        	+ index + " was not found.");
    }
}
