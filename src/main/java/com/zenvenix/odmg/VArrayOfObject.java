package com.zenvenix.odmg;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;

/**
 * A Java binding of the ODMG <code>Variable Array</code> interface.
 * <code>Variable Array</code>s provide an index into the elements of a collection.
 *
 * All operations are delegated to a variable array created by the server.
 *
 * @see com.zenvenix.odmg.Collection
 * @see com.zenvenix.odmg.VArray
 */
public class VArrayOfObject extends CollectionImpl implements VArray
{
        /**
         * Create an empty VArray in the specified database.
         * @param database the database to be used for storage
         */
        public VArrayOfObject( Database database )
        {
                /*
                 * Get a VArray from the server and store it in this object.
                 */
                coll = ObjectManager.assureCurrent().sv.serverCreateVArray( database );
                // The hash code is captured once at creation and persisted with the array.
                recomputeHashCode();
        }

        /**
         * A constructor required by the database layer.
         */
        VArrayOfObject()
        {
        }


        /**
         * Add this object to this array in the position specified by <code>i</code>.
         * @param i the index into the collection
         * @param obj the object to be added to the collection
         */
        public void add ( int i, Object obj ) throws ArrayIndexOutOfBoundsException
        {
                // The wrapper is fetched before coll is read, and coll is fetched before it is
                // used.
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ((VArray)coll).add( i, obj );
        }

        /**
         * Add this object to this array in the position specified by <code>i</code>
         * Replace the <code>object</code> that was there with the new <code>object</code>.
         * @param i the index into the collection
         * @param obj the <code>object</code> to insert into the array
         * @exception ArrayIndexOutOfBoundsException if <code>i</code> is greater
         * then the number of items in the <code>VArray</code>
         */
        public void put( int i, Object obj ) throws ArrayIndexOutOfBoundsException
        {
                // Fetch order matches add. Index checking is left to the server array.
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ((VArray)coll).put( i, obj );
        }

        /**
         * Remove the object from this index.
         * @param i the index into the collection
         * @return the object at the specified index
         * @exception ArrayIndexOutOfBoundsException if <code>i</code> is greater
         * then the number of items in the <code>VArray</code>
         */
        public Object remove( int i ) throws ArrayIndexOutOfBoundsException
        {
                // The int parameter selects the index overload rather than
                // Collection.remove(Object).
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                return ((VArray)coll).remove( i );
        }

        /**
         * Retrieve the object from this index.
         * @param i the index into the collection
         * @return the object at the specified index
         * @exception ArrayIndexOutOfBoundsException if <code>i</code> is greater
         * then the number of items in the <code>VArray</code>
         */
        public Object get( int i ) throws ArrayIndexOutOfBoundsException
        {
                // This wrapper and coll are both fetched before the element is read.
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                return ((VArray)coll).get( i );
        }

        /**
         * Set the length of this <code>VArray</code> object.
         * @param s the size of the new array
         */
        public void resize ( int s )
        {
                // The resize is delegated. What happens to elements past a smaller size depends on
                // the server array.
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ((VArray)coll).resize( s );
        }

        /**
         * The metadata is registered when VArrayOfObject is loaded.
         */
        static ClassInfo VAOOCI = ClassInfo.register( new VArrayOfObjectClassInfo() );
        /**
         * This constructor takes a ClassInfo argument and leaves coll null.
         */
        public VArrayOfObject( ClassInfo CICO )
        {
        }
}
