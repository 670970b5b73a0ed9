package com.zenvenix.odmg;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;

/**
 * A Java binding of the ODMG <code>List</code> interface. The <code>List</code> provides an index
 * into the elements of a collection.
 *
 * All operations are delegated to a list created by the server.
 *
 * @see com.zenvenix.odmg.Collection
 */
public class ListOfObject extends CollectionImpl implements List
{
        /**
         * Create an empty List in the specified database.
         * @param database the database to be used for storage
         */
        public ListOfObject( Database database )
        {
                /*
                 * Get a List from the server and store it in this object.
                 */
                coll = ObjectManager.assureCurrent().sv.serverCreateList( database );
                // The hash code is captured once at creation and persisted, so it stays stable
                // across loads.
                recomputeHashCode();
        }

        /**
         * A constructor required by the database layer.
         */
        ListOfObject()
        {
        }
        /**
         * A private constructor that connects with a new <code>ListOfObject</code> object.
         * @param newColl the new collection object
         */
        private ListOfObject( List newColl )
        {
                // Wraps the list returned by the server concat call as a new persistent
                // ListOfObject.
                coll = newColl;
                recomputeHashCode();
        }

        /**
         * Add this object to this list in the position specified by <code>i</code>.
         * @param i the index identifying where to add the object
         * @param obj the object to be added to the list
         */
        public void add ( int i, Object obj ) throws ArrayIndexOutOfBoundsException
        {
                // This wrapper is fetched first so coll is loaded, then coll is fetched before it
                // is used.
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ((List)coll).add( i, obj );
        }

        /**
         * Add this object to this list in the position specified by <code>i</code>.
         * Replace the <code>object</code> that was there with the new <code>object</code>.
         * @param i the index identifying where to put the object
         * @param obj the object to be inserted into the list
         * @exception ArrayIndexOutOfBoundsException if <code>i</code> is greater
         * then the number of items in the <code>List</code>
         */
        public void put( int i, Object obj ) throws ArrayIndexOutOfBoundsException
        {
                // Fetch order is the same as in add: the wrapper first, then coll. Index checking
                // is left to the underlying list.
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ((List)coll).put( i, obj );
        }

        /**
         * Remove the object from this index.
         * @param i the index of the object to remove
         * @return the object at the specified index
         * @exception ArrayIndexOutOfBoundsException if <code>i</code> is greater
         * then the number of items in the <code>List</code>
         */
        public Object remove( int i ) throws ArrayIndexOutOfBoundsException
        {
                // The index overload is chosen because of the int parameter.
                // Collection.remove(Object) removes by value instead.
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                return ((List)coll).remove( i );
        }

        /**
         * Retrieve the object from this index.
         * @param i the index of the object to retrieve
         * @return the object at the specified index
         * @exception ArrayIndexOutOfBoundsException if <code>i</code> is greater
         * then the number of items in the <code>List</code>
         */
        public Object get( int i ) throws ArrayIndexOutOfBoundsException
        {
                // This wrapper and coll are both fetched before the server list is read.
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                return ((List)coll).get( i );
        }

        /**
         * Return a new list consisting of the contents of this list followed by the contents of
         * <code>aList</code>.
         * @param aList the second list in a concatenation
         */
        public List concat( List aList )
        {
                // The wrapper and its coll are fetched before the concatenation is delegated.
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ObjectStore.fetch( aList );
                // aList must be a ListOfObject, or the cast throws ClassCastException. The result
                // is new, and this list is unchanged.
                List newColl = ((List)coll).concat( (List)((ListOfObject)aList).coll );
                return new ListOfObject( newColl );
        }

        /**
         * This list is set to the contents of this list plus the contents of
         * <code>aList</code>.
         * @param aList the second list in a concatenation
         */
        public void append( List aList )
        {
                // append changes this list in place, unlike concat. aList must be a ListOfObject.
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ObjectStore.fetch( aList );
                ((List)coll).append( (List)((ListOfObject)aList).coll );
        }

        /**
         * The metadata is registered in a static initializer when ListOfObject is loaded.
         */
        static ClassInfo LOOCI = ClassInfo.register( new ListOfObjectClassInfo() );
        /**
         * This constructor takes a ClassInfo argument and leaves coll null.
         */
        public ListOfObject( ClassInfo CICO )
        {
        }
}
