package com.zenvenix.odmg;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;

/**
 * A Java binding of the ODMG <code>Bag</code> interface. Similar to <code>Collection</code>, but
 * maintains the number of each item added.
 *
 * All operations are delegated to a bag created by the server.
 *
 * @see com.zenvenix.odmg.Collection
 */
public class BagOfObject extends CollectionImpl implements Bag
{
        /**
         * Create an empty Bag in the specified database.
         * @param database the database to be used for storage
         */
        public BagOfObject( Database database )
        {
                /*
                 * Get a Bag from the server and store it in this object.
                 */
                coll = ObjectManager.assureCurrent().sv.serverCreateBag( database );
                // The hash code is captured once here and persisted, so it stays stable across
                // fetches instead of depending on the identity of the in-memory object.
                recomputeHashCode();
        }

        /**
         * A constructor required by the database layer.
         */
        BagOfObject()
        {
        }

        /**
         * A private constructor that connects with a new<code>BagOfObject</code> object.
         * @param newColl the new collection object
         */
        private BagOfObject( Bag newColl )
        {
                // Wraps a collection returned by a server-side bag operation so the result is a
                // persistent BagOfObject with its own hash code.
                coll = newColl;
                recomputeHashCode();
        }

       /**
         * Returns a new <code>Bag</code> containing all elements present in this bag
         * and <code>otherBag</code>. Elements present in both this and
         * <code>otherBag</code> will appear multiple times, equal to the sum of
         * occurrences in this and <code>otherBag</code>.
         * @param otherBag the bag to be unioned into the current one
         */
        public Bag union( Bag otherBag )
        {
                // This wrapper is fetched before its coll field is read, then coll itself is
                // fetched before it is used.
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ObjectStore.fetch( otherBag );
                // otherBag must be a BagOfObject, or the cast throws ClassCastException; its
                // underlying coll is handed to the server bag, not the wrapper.
                Bag newColl = ((Bag)coll).union( (Bag)((BagOfObject)otherBag).coll );
                return new BagOfObject( newColl );
        }

       /**
         * Returns new object that contains the intersection of this bag and
         * <code>otherBag</code>. Elements present in both bags will appear multiple
         * times connected by the number of occurrences in this bag and
         * <code>otherBag</code>.
         * @param otherBag the bag to be included in the current one
         */
        public Bag intersection( Bag otherBag )
        {
                // Fetch order matters here as well: this wrapper first so coll is loaded, then
                // coll itself.
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ObjectStore.fetch( otherBag );
                // Like union, this needs otherBag to be a BagOfObject; any other Bag
                // implementation fails the cast.
                Bag newColl = ((Bag)coll).intersection( (Bag)((BagOfObject)otherBag).coll );
                return new BagOfObject( newColl );
        }

       /**
         * Returns new object that contains all elements in this bag minus all
         * elements in <code>otherBag</code>. Any element contained in
         * <code>otherBag</code> will have as many occurrences exactly subtracted in
         * the return value. If there are more occurrences in <code>otherBag</code>
         * than in this bag, zero occurrences will be present.
         * @param otherBag the bag to be substracted from the current one.
         */
        public Bag difference( Bag otherBag )
        {
                // This wrapper is fetched, then coll is fetched before the server bag computes the
                // difference.
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ObjectStore.fetch( otherBag );
                // otherBag must be a BagOfObject; the result is a new bag, and neither operand is
                // changed here.
                Bag newColl = ((Bag)coll).difference( (Bag)((BagOfObject)otherBag).coll );
                return new BagOfObject( newColl );
        }

        /**
         * Returns the number of occurrences of <code>object</code> in this <code>Bag</code>.
         * @param object the object to count in the bag
         */
        public int occurences( Object object )
        {
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                return ((Bag)coll).occurences( object );
        }

        /**
         * Registering the ClassInfo in a static initializer makes the metadata available once this
         * class is loaded.
         */
        static ClassInfo BOOCI = ClassInfo.register( new BagOfObjectClassInfo() );
        /**
         * This constructor takes a ClassInfo argument and leaves coll null.
         */
        public BagOfObject( ClassInfo CICO )
        {
        }
}
