/*
 * Declares a Collection whose elements can be indexed by a field of a given class. Callers add and
 * drop indexes, optionally ordered, unique and placed, test for and fetch the IndexMap of a class
 * and field, list every index as an IndexDescriptorSet of IndexDescriptor objects, and keep
 * indexes current by adding, removing or updating the entries for an element.
 */
package com.zenvenix.util;

import com.zenvenix.Placement;

import java.util.Collection;

/**
 * The IndexedCollection interface indicates that a collection
 * supports generic indexing, and provides  basic index management methods.
 */

public interface IndexedCollection extends Collection {

    public void addIndex(Class indexedClass, String field);

    public void addIndex(Class indexedClass,
			 String field,
			 boolean ordered,
			 boolean unique);

    public void addIndex(Class indexedClass,
			 String field,
			 boolean ordered,
			 boolean unique,
			 Placement p);

    public boolean dropIndex(Class indexedClass, String field);

    public boolean hasIndex (Class indexedClass, String field, boolean ordered);

    public IndexMap getIndex (Class indexedClass, String field, boolean ordered);

    public IndexMap getSuperIndex (Class indexedClass, String field, boolean ordered);

    /**
     * Returns an IndexDescriptorSet whose elements are IndexDescriptor
     * instances.
     */

    public IndexDescriptorSet getIndexes();

    public void removeFromIndex(Object value);

    public void removeFromIndex(Class indexedClass,
				String field,
				Object value);

    public void addToIndex(Object value);

    public void addToIndex(Class indexedClass,
			   String field,
			   Object value);

    /**
     * Receives both the key the element was indexed under and the key it should be indexed under
     * now.
     */
    public void updateIndex(Class indexedClass,
			    String field,
			    Object value,
			    Object oldKey,
			    Object newKey);

}
