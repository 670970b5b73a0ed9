package com.zenvenix.odmg;

/**
 * A Java binding of the ODMG <code>VArray (Variable Array)</code> interface.
 * <code>VArray</code>'s are <code>Collections</code> that provide an index into the
 * elements of a collection.
 *
 * The ODI implementation of exists as <code>VArrayOfObject</code>
 *
 * @see com.zenvenix.odmg.Collection
 * @see com.zenvenix.odmg.VArrayOfObject
 */
public interface VArray extends Collection
{
        /**
         * Set the length of this <code>VArray</code> object.
         * @param size size of the new array
         */
        void resize( int size );

        /**
         * Add this object to this array in the position specified by <code>index</code>.
         * @param index the index into the collection
         * @param object the object to be added to the collection
         */
        void add(int index, Object object ) throws ArrayIndexOutOfBoundsException;

        /**
         * Add this object to this array in the position specified by <code>index</code>.
         * Replace the <code>object</code> that was there with the new <code>object</code>.
         * @param index the index into the collection
         * @param object the <code>object</code> to insert into the array
         * @exception ArrayIndexOutOfBoundsException if <code>index</code> is greater
         * then the number of items in the <code>VArray</code>
         */
        void put(int index, Object object ) throws ArrayIndexOutOfBoundsException;

        /**
         * Remove the object from this index.
         * @param index the index into the collection
         * @return the object at the specified index
         * @exception ArrayIndexOutOfBoundsException if <code>index</code> is greater
         * then the number of items in the <code>VArray</code>
         */
        Object remove( int index ) throws ArrayIndexOutOfBoundsException;

        /**
         * Retrieve the object from this index.
         * @param index the index into the collection
         * @return the object at the specified index
         * @exception ArrayIndexOutOfBoundsException if <code>index</code> is greater
         * then the number of items in the <code>VArray</code>
         */
        Object get( int index ) throws ArrayIndexOutOfBoundsException;
}
