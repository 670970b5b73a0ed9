package com.zenvenix.odmg;

import com.zenvenix.IPersistent;

import java.util.Enumeration;

/**
 * A Java binding of the ODMG <code>Collection</code> interface Collection constitutes the
 * root type and supports read and write operations.
 *
 * The ODI implementation of this interface is <code>CollectionImpl</code>.
 *
 * @see com.zenvenix.odmg.CollectionImpl
 */
public interface Collection extends IPersistent, Cloneable
{
     /**
       * Returns the number of elements in the collection.
       * @return the size of this collection
       */
     public int size();
     /**
       * Return true if this collection is empty, otherwise false.
       * @return true if this collection is empty
       */
    public boolean isEmpty();

    /**
     * Add this object to this collection.
     * @param object the object to be added to the collection
     */
    public void add( Object object );

    /**
     * Remove this object from this collection.
     * @param object the object to be removed from the collection
     */
    public Object remove( Object object );

    /**
     * Return true if the specified object is in this collection.
     * @param object the object to look for in the collection
     * @return true if the specified object is in this collection
     */
    public boolean contains( Object object );

    /**
     * Get an enumeration object through which you can walk through
     * all the elements in the collection.
     * @return an Enumeration for elements in this collection
     */
    public Enumeration elements();

    /**
     * Return the first object that matches the specified query whose
     * result may be a sequence of collections. If multiple elements
     * qualify then the one returned is chosen non-deterministically.
     * @param query the query expression to be used in the select statement
     * @return an object in this collection that meets the specified query
     */
    public Object selectElement( String query );

    /**
     * Query this collection to find all objects that match the query.
     * @param expression the query expression to be used in the select statement
     * @return an Enumeration of objects in this collection that meet the
     * specified query
     * @see #query
     */
    public Enumeration select( String expression );

    /**
     * Query this collection to find all objects that match the query.
     * @param expression the query expression to be used in the query
     * @return a Collection of objects in this collection that meet the
     * specified query
     * @see #select
     */
    public Collection query( String expression );

    /**
     * Check whether any element of this collection matches the specified query.
     * @param query the query expression to be evaluated
     * @return true if an element meets the specified query
     */
    public boolean existsElement( String query );
}
