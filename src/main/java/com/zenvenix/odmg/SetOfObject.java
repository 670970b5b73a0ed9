package com.zenvenix.odmg;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectManager;

/**
 * A Java binding of the ODMG <code>Set</code> interface. A Set is an unordered collection that
 * does not allow duplicates.
 *
 * All operations are delegated to a set created by the server.
 *
 * @see com.zenvenix.odmg.Collection
 */
public class SetOfObject extends CollectionImpl implements Set
{
        /**
         * Create an empty Set in the specified database.
         * @param database the database to be used for storage
         */
        public SetOfObject( Database database )
        {
                /*
                 * Get a Set from the server and store in this object.
                 */
                coll = ObjectManager.assureCurrent().sv.serverCreateSet( database );
                // The hash code is captured once at creation and persisted with the set.
                recomputeHashCode();
        }

        /**
         * A constructor required by the database layer.
         */
        SetOfObject()
        {
        }

        /**
         * A private constructor that connects with a new <code>SetOfObject</code> object.
         * @param newColl the new collection object
         */
        private SetOfObject( Set newColl )
        {
                // Wraps a set returned by a server set operation as a new persistent SetOfObject.
                coll = newColl;
                recomputeHashCode();

        }

        /**
         * Returns a new set object containing all elements in this set or <code>otherSet</code>.
         * Elements present in both sets are only added once.
         * @param otherSet the <code>Set</code> to be unioned with this <code>Set</code>
         */
        public Set union( Set otherSet )
        {
                // The wrapper is fetched before coll is read, and coll is fetched before it is
                // used.
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ObjectStore.fetch( otherSet );
                // otherSet must be a SetOfObject, or the cast throws ClassCastException. The
                // result is a new set.
                Set newColl = ((Set)coll).union( (Set)((SetOfObject)otherSet).coll );
                return new SetOfObject( newColl );
        }

        /**
         * Returns new object that contains the elements present both in this set and in
         * <code>otherSet</code>.
         * @param otherSet the <code>Set</code> to be intersected with this <code>Set</code>
         */
        public Set intersection( Set otherSet )
        {
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ObjectStore.fetch( otherSet );
                // otherSet must be a SetOfObject; its underlying coll is what gets intersected.
                Set newColl = ((Set)coll).intersection( (Set)((SetOfObject)otherSet).coll );
                return new SetOfObject( newColl );
        }

        /**
         * Returns new object containing all elements in this set minus all elements in
         * <code>otherSet</code>
         * @param otherSet the <code>Set</code> that we are subtracting from this <code>Set</code>
         */
        public Set difference ( Set otherSet )
        {
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ObjectStore.fetch( otherSet );
                // The difference is computed by the server set and returned as a new wrapper.
                // Neither operand changes.
                Set newColl = ((Set)coll).difference( (Set)((SetOfObject)otherSet).coll );
                return new SetOfObject( newColl );
        }

        /**
         * Checks whether this set is a subset of <code>otherSet</code> or not.
         * @param otherSet the <code>Set</code> to compare with this <code>Set</code>
         */
        public boolean subsetOf( Set otherSet )
        {
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ObjectStore.fetch( otherSet );
                // These comparisons need otherSet to be a SetOfObject, because they use its coll.
                return ((Set)coll).subsetOf( (Set)((SetOfObject)otherSet).coll );
        }

        /**
         * Checks whether this set is a proper subset of the <code>otherSet</code> or not. Returns
         * true if this set is a proper subset of <code>otherSet</code>, otherwise it returns false.
         * @param otherSet the <code>Set</code> to compare with this <code>Set</code>
         */
        public boolean properSubsetOf( Set otherSet )
        {
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ObjectStore.fetch( otherSet );
                // The proper-subset test is delegated, and this wrapper adds no equality check of
                // its own.
                return ((Set)coll).properSubsetOf( (Set)((SetOfObject)otherSet).coll );
        }

        /**
         * Checks whether this set is a superset of <code>otherSet</code> or not.
         * @param otherSet the <code>Set</code> to compare with this <code>Set</code>
         */
        public boolean supersetOf( Set otherSet )
        {
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ObjectStore.fetch( otherSet );
                // This wrapper and coll are fetched before the superset test is delegated.
                return ((Set)coll).supersetOf( (Set)((SetOfObject)otherSet).coll );
        }

        /**
         * Checks whether this set is a proper superset of <code>otherSet</code> or not. Returns
         * true if this set is a proper superset of <code>otherSet</code>, otherwise it returns
         * false.
         * @param otherSet the <code>Set</code> to compare with this <code>Set</code>
         */
        public boolean properSupersetOf( Set otherSet )
        {
                ObjectStore.fetch( this );
                ObjectStore.fetch(coll);
                ObjectStore.fetch( otherSet );
                // The proper-superset test is delegated to the server set.
                return ((Set)coll).properSupersetOf( (Set)((SetOfObject)otherSet).coll );
        }

        /**
         * The metadata is registered when SetOfObject is loaded.
         */
        static ClassInfo SCI = ClassInfo.register( new SetOfObjectClassInfo() );
        /**
         * This constructor takes a ClassInfo argument and leaves coll null.
         */
        public SetOfObject( ClassInfo CICO )
        {
        }
}
