package com.zenvenix.odmg;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

import java.util.Enumeration;

/**
 * A Java binding of the ODMG <code>Collection</code> interface, allowing the
 * searching of <code>Collection</code> through the use of <code>OQL</code>.
 *
 * The ListOfObject, SetOfObject, BagOfObject, VArrayOfObject are all implemented as subclasses of
 * <code>CollectionImpl</code>. The common <code>Collection</code> operations are done in this class
 * by delegating to the underlying collection.
 *
 * @see com.zenvenix.odmg.ListOfObject
 * @see com.zenvenix.odmg.VArrayOfObject
 * @see com.zenvenix.odmg.BagOfObject
 * @see com.zenvenix.odmg.SetOfObject
 *
 */
public class CollectionImpl implements Collection
{
        /** The hash code stored with this object */
        private int theHashCode;
        /** The actual underlying database object */
        protected com.zenvenix.odmg.Collection coll;

        /**
         * Return the size of this collection by fetching the coll and invoking <code>size</code>
         * on coll.
         * @return the size of this collection
         */
        public int size()
        {
                // Every delegating method fetches this wrapper before reading coll, because coll
                // is only valid once the persistent fields are loaded.
                ObjectStore.fetch(this);
                // coll is itself persistent and must be fetched before it is called. If it is
                // null, for example after clearContents, the call throws NullPointerException.
                ObjectStore.fetch(coll);
                return coll.size();
        }

        /**
         * Return true if this collection is empty, otherwise false.
         * @return true if this collection is empty
         */
        public boolean isEmpty()
        {
                ObjectStore.fetch(this);
                ObjectStore.fetch(coll);
                return coll.isEmpty();
        }

       /**
         * Add this object to this collection.
         * @param object the object to be added to the collection
         */
        public void add(Object object )
        {
                ObjectStore.fetch(this);
                ObjectStore.fetch(coll);
                // Delegates to the underlying collection, which decides whether duplicates are
                // kept. For example, a bag keeps them and a set does not.
                coll.add( object );
        }

        /**
         * Remove this object from this collection.
         * @param object the object to be removed from the collection
         */
        public Object remove(Object object)
        {
                ObjectStore.fetch(this);
                ObjectStore.fetch(coll);
                return coll.remove(object);
        }

        /**
         * Return true if the specified object is in this collection.
         * @param object the object to look for in the collection
         */
        public boolean contains( Object object )
        {
                ObjectStore.fetch(this);
                ObjectStore.fetch(coll);
                return coll.contains(object);
        }

        /**
         * Get an enumeration object through which you can walk through
         * all the elements in the collection.
         * @return an Enumeration for elements in this collection
         */
        public Enumeration elements()
        {
                ObjectStore.fetch(this);
                ObjectStore.fetch(coll);
                // The enumeration comes straight from the underlying collection; this wrapper does
                // not copy it.
                return coll.elements();
        }

        /**
         * Return the first object that matches the specified query whose
         * result may be a sequence of collections (or any collection if
         * the query returns a collection). If multiple elements qualify
         * then the one returned is chosen non-deterministically.
         * @param query the query expression to be used in the select statement
         * @return an object in this collection that meets the specified query
         * @see #query
         */
        public Object selectElement(String query)
        {
                ObjectStore.fetch(this);
                ObjectStore.fetch(coll);
                // The query string is passed through unchanged, and the underlying collection
                // evaluates it.
                return coll.selectElement(query);
        }

        /**
         * Query this collection to find all objects that match the query.
         * @param query the query expression to be used in the select statement
         * @return an Enumeration of objects in this collection that meet the
         * specified query
         */
        public Enumeration select(String query)
        {
                ObjectStore.fetch(this);
                ObjectStore.fetch(coll);
                return coll.select(query);
        }

        /**
         * Query this collection to find all objects that match the query.
         * @param query the query expression to be used in the query
         * @return a Collection of objects in this collection that meet the
         * specified query
         */
        public Collection query(String query)
        {
                ObjectStore.fetch(this);
                ObjectStore.fetch(coll);
                return coll.query(query);
        }

        /**
         * Check whether any element of this collection matches the specified query.
         * @param query the query expression to be evaluated
         * @return true if an element meets the specified query
         */
        public boolean existsElement(String query)
        {
                ObjectStore.fetch(this);
                ObjectStore.fetch(coll);
                return coll.existsElement(query);
        }

        /**
         * Convenience function for keeping track of the hash code. The
         * hash code is used as return value for all subclasses.
         */
        protected void recomputeHashCode()
        {
                // Object.hashCode is taken once and stored, so the value persists with the object
                // rather than changing each time the object is loaded.
                theHashCode = super.hashCode();
        }

        /**
         * Return the hash code associated with this collection.
         * @return the hash code of this object
         */
        public int hashCode()
        {
       // The object is fetched so that theHashCode is loaded from storage before it is returned.
       ObjectStore.fetch(this);
                return theHashCode;
        }

        /**
         * Initialize the persistent fields of this class from a GenericObject.
         * @param go the GenericObject containing the field data of this class
         */
        public void initializeContents(GenericObject go)
        {
                // Field numbers 1 and 2 must match the order in CollectionImplClassInfo.fields,
                // which lists theHashCode and then coll.
                theHashCode = go.getIntField(1, CICO);
                coll = (com.zenvenix.odmg.Collection) go.getClassField(2, CICO);
        }

        /**
         * Write the persistent fields of this class to a GenericObject.
         * @param go the GenericObject to store the field data of this class
         */
        public void flushContents(GenericObject go)
        {
                // This writes the same field numbers that initializeContents reads. Changing one
                // side without the other corrupts stored objects.
                go.setIntField(1, theHashCode, CICO );
                go.setClassField(2, coll, CICO );
       }

        /**
         * Clear the contents of this class by dropping the reference to the underlying collection.
         */
        public void clearContents()
        {
                // After this call, every delegating method throws NullPointerException until the
                // contents are initialized again.
                coll =null;
        }

        /** Database reference for this object */
        private transient ObjectReference ref;
        /** State of this object in the database */
        public transient byte objectState;

        /**
         * Get the database reference object that identifies the persistent storage.
         * @return the Database reference object
         */
        public ObjectReference ODIgetRef()
        {
                // ref and objectState are transient, so they are never part of the persisted
                // fields.
                return ref;
        }

        /**
         * Set the database reference object that identifies the persistent storage.
         * @param ref the Database reference object
         */
        public void ODIsetRef(ObjectReference ref)
        {
                this.ref = ref;
        }

        /**
         * Retrieve the current state of the object.
         * @return the current state of the object
         */
        public byte ODIgetState()
        {
                return objectState;
        }

        /**
         * Set the current state of the object.
         * @param state the new state
         */
        public void ODIsetState(byte state)
        {
                objectState = state;
        }
        /**
         * Static registration of the metadata. CICO is also passed to the GenericObject field
         * accessors.
         */
        static ClassInfo CICO = ClassInfo.register( new CollectionImplClassInfo() );
       /**
        * This constructor takes a ClassInfo argument and leaves all fields at their defaults.
        */
       public CollectionImpl( ClassInfo CICO ){}
       public CollectionImpl(){}
}
