package com.zenvenix.odmg;

/**
 * A Java binding of the ODMG <code>List</code> interface. The <code>List</code> provides an index into
 * the elements of a collection.
 *
 * The ODI implementation of List is <code>ListOfObject</code>
 *
 * @see com.zenvenix.odmg.Collection
 * @see com.zenvenix.odmg.ListOfObject
 */
public interface List extends Collection
{
        /**
         * Add this object to this list in the position specified by <code>index</code>.
         * @param index the index into the collection
         * @param object the object to be added
         */
        void add(int index, Object object ) throws ArrayIndexOutOfBoundsException;

        /**
         * Add this object to this list in the position specified by <code>index</code>.
         * Replace the <code>object</code> that was there with the new <code>object</code>.
         * @param index the index into the collection
         * @param object the object to be inserted into the collection
         * @exception ArrayIndexOutOfBoundsException if <code>index</code> is greater
         * then the number of items in the <code>List</code>
         */
        void put(int index, Object object ) throws ArrayIndexOutOfBoundsException;

        /**
         * Remove the object from this index.
         * @param index the index into the collection
         * @return the object at the specified index
         * @exception ArrayIndexOutOfBoundsException if <code>index</code> is greater
         * then the number of items in the <code>List</code>
         */
        Object remove( int index ) throws ArrayIndexOutOfBoundsException;

        /**
         * Retrieve the object from this index.
         * @param index the index into the collection
         * @return the object at the specified index
         * @exception ArrayIndexOutOfBoundsException if <code>index</code> is greater
         * then the number of items in the <code>List</code>
         */
        Object get( int index ) throws ArrayIndexOutOfBoundsException;

        /**
         * Return a new collection containing this list concatenated with the <code>aList</code>.
         * The result is a new list consisting of the contents of
         * this list followed by the contents of <code>aList</code>.
         * @param aList the <code>List</code> to be later added to the current one.
         */
        List concat(List aList);

        /**
         * Set the contents of this list collection to the contents of this list plus the
         * <code>aList</code>.
         * @param aList the <code>List</code> to be later added to the current one.
         */
        void append(List aList);
}
