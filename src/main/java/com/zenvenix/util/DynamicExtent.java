package com.zenvenix.util;

import com.zenvenix.Cluster;
import com.zenvenix.Database;
import com.zenvenix.DatabaseSegmentEnumeration;
import com.zenvenix.ObjectNotPersistenceCapableException;
import com.zenvenix.ObjectNotPersistentException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Placement;
import com.zenvenix.Segment;
import com.zenvenix.imp.DatabaseObjectIterator;
import com.zenvenix.imp.Utilities;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * A read-only Collection of the objects stored in one or more Clusters,
 * Databases and Segments, optionally restricted to instances of a given type.
 * Redundant Placements (those contained in another given Placement) are
 * "pruned", so that iteration covers the smallest set of Placements that
 * selects all of the given objects.
 * @see com.zenvenix.Cluster
 * @see com.zenvenix.Database
 * @see com.zenvenix.Segment
 */
public class DynamicExtent implements Collection {

    /** 
     * Constructor for use when one iterates over a single Segment, Cluster or Database.
     * @param placement Segment, Cluster or Database
     */
    public DynamicExtent(Placement placement) {
        this(placement, null);
    }

    /** 
     * Constructor for use when one iterates over a single Segment, Cluster, or Database
     * restricted to instances of a given type.
     * @param placement Segment, Cluster or Database
     * @param ofType Class
     */
    public DynamicExtent(Placement placement, Class ofType) {
        this.solePlacement = placement;
        this.ofType = ofType;
    }

    /** 
     * Constructor for use when one iterates over multiple Segments, Clusters and Databases.
     * The iteration is performed over a set of possibly overlapping Placements.
     * @param placementSet a Set of Segments, Clusters, and Databases
     */
    public DynamicExtent(Set placementSet) {
        this(placementSet, null);
    }

    /** 
     * Constructor for use when one iterates over multiple Segments, Clusters and Databases
     * with instances of a given type.
     * @param placementSet Set containing Segment, Cluster and Database objects.
     * @param ofType Class
     */
    public DynamicExtent(Set placementSet, Class ofType) {
        this.placementSetFromCtor = placementSet;
        this.ofType = ofType;
    }

    public Iterator iterator() {
        checkPlacementSet();
        return new DynamicExtentObjectIterator();
    }

    private Iterator iterator(Placement placement) {
        if (placement instanceof Segment) {
            if (ofType == null)
                return ((Segment)placement).getObjects();
            else
                return ((Segment)placement).getObjects(ofType);
        } else if (placement instanceof Cluster) {
            if (ofType == null)
                return ((Cluster)placement).getObjects();
            else
                return ((Cluster)placement).getObjects(ofType);
        } else if (placement instanceof com.zenvenix.Database) {
            // The cast assumes every com.zenvenix.Database is a com.zenvenix.imp.Database. ofType may be
            // null here and is passed through as is.
            return new DatabaseObjectIterator((com.zenvenix.imp.Database)placement, ofType);
        } else {
            throw new ObjectStoreException("Placement not recognized.");
        }
    }

    public int size() {
        checkPlacementSet();
        int size = 0;

        // Counts by walking every placement, so each call costs a full iteration.
        for (Iterator i = this.iterator(); i.hasNext(); i.next())
            size++;

        return size;
    }

    public boolean isEmpty() {
        checkPlacementSet();
        return !this.iterator().hasNext();
    }

    public boolean contains(Object o) {
        checkPlacementSet();

        if (o == null)
            Utilities.throwNullArgumentException("DynamicExtent", "contains", "obj");

        boolean result;
        try {
            // The type filter runs first, so an object of the wrong type is rejected without
            // looking up its Cluster. Objects that are not persistent, or cannot be, are reported
            // as absent rather than raising.
            result = passesTypeFilter(o) && containsPlacement(Cluster.of(o));
        } catch (ObjectNotPersistentException e) {
            return false;
        } catch (ObjectNotPersistenceCapableException e) {
            return false;
        }

        return result;

    }

    public Object[] toArray() {
        checkPlacementSet();
        Iterator iterator = this.iterator();
        Vector v = new Vector();
        while (iterator.hasNext())
            v.addElement(iterator.next());

        int n = v.size();
        Object[] result = new Object[n];
        for (int i = 0; i < n; i++)
            result[i] = v.elementAt(i);

        return result;
    }

    public Object[] toArray(Object[] a) {
        checkPlacementSet();
        Class arrayClass = a.getClass().getComponentType();

        // Rejects an array whose component type cannot hold ofType before anything is copied.
        if (this.ofType != null && !arrayClass.isAssignableFrom(this.ofType))
            throw new ArrayStoreException("Invalid runtime type for allocation of the extent type.");

        Iterator iterator = this.iterator();
        int wanted = size();
        if (a.length < wanted)
            a = (Object[])Array.newInstance((a.getClass().getComponentType()), wanted);

        Object[] result = a;
        int m = 0;
        final int n = result.length;
        while (iterator.hasNext() && m < n) {
            Object temp = iterator.next();
            result[m++] = temp;
        }
        // Per the Collection contract, when the array is longer than the extent a null marks the
        // end of the copied elements.
        if (m < n)
            result[m] = null;

        return result;
    }

    /** DynamicExtent does not support add. */
    public boolean add(Object o) {
        throw new UnsupportedOperationException("com.zenvenix.util.DynamicExtent.add() not implemented.");
    }

    /** DynamicExtent does not support remove. */
    public boolean remove(Object o) {
        throw new UnsupportedOperationException("com.zenvenix.util.DynamicExtent.remove() not implemented.");
    }

    public boolean containsAll(Collection c) {
        checkPlacementSet();
        Iterator iterator = c.iterator();
        while (iterator.hasNext()) {
            Object current = iterator.next();
            if (!this.contains(current))
                return false;
        }

        return true;
    }

    /** DynamicExtent does not support addAll. */
    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException("com.zenvenix.util.DynamicExtent.addAll() not implemented.");
    }

    /** DynamicExtent does not support removeAll. */
    public boolean removeAll(Collection c) {
        throw new UnsupportedOperationException("com.zenvenix.util.DynamicExtent.removeAll() not implemented.");
    }

    /** DynamicExtent does not support retainAll. */
    public boolean retainAll(Collection c) {
        throw new UnsupportedOperationException("com.zenvenix.util.DynamicExtent.retainAll() not implemented.");
    }

    /** DynamicExtent does not support clear. */
    public void clear() {
        throw new UnsupportedOperationException("com.zenvenix.util.DynamicExtent.clear() not implemented.");
    }

    public com.zenvenix.Placement getPlacement() {
        checkPlacementSet();
        if (this.solePlacement == null)
            throw new ObjectStoreException("This DynamicExtent consists of more than "
             + "Placement.");

        return this.solePlacement;
    }

    public Class getType() {
        return this.ofType;
    }

    /**
     * Returns the Set given to the constructor, unpruned, or null when a single Placement was
     * given.
     */
    public java.util.Set getPlacementSet() {
        return this.placementSetFromCtor;
    }

    /** 
     * Determines if the given placement is one of the placements which is
     * included in the iteration of this DynamicExtent.
     * @return true if the given placement is included by this DynamicExtent
     * @param placement com.zenvenix.Placement
     */
    public boolean containsPlacement(com.zenvenix.Placement placement) {
        checkPlacementSet();
        if (placement == null)
            Utilities.throwNullArgumentException("DynamicExtent", "containsPlacement", "placement");

        Iterator iterator = this.placementSet.iterator();
        while (iterator.hasNext()) {
            com.zenvenix.Placement current = (com.zenvenix.Placement)iterator.next();
            if (containsPlacement(current, placement))
                return true;
        }
        return false;
    }

    public Set getPrunedPlacementSet() {
        checkPlacementSet();
        return this.placementSet;
    }

    /**
     * Builds the pruned set lazily on first use, so every public query calls this first. The empty
     * set is assigned before it is filled because prune() calls the public containsPlacement(),
     * which calls back here; seeing a non-null set it returns at once instead of recursing. When
     * pruning leaves exactly one Placement it becomes solePlacement, so getPlacement() also works
     * for an extent built from a Set.
     */
    private synchronized void checkPlacementSet() {
        if (placementSet == null) {
            this.placementSet = new HashSet();
            if (this.placementSetFromCtor == null) {
                placementSet.add(this.solePlacement);
            } else {
                this.addPlacementSet(this.placementSetFromCtor);
                if (placementSet.size() == 1)
                    this.solePlacement = (com.zenvenix.Placement)placementSet.iterator().next();
            }
        }
    }

    /**
     * True when everything in thinPlacement lies inside fatPlacement. Two distinct objects of the
     * same class never contain each other, and a Cluster contains nothing. A Database contains a
     * Segment if one of its segments equals it, and a Cluster if one of its segments contains that
     * Cluster. A Segment contains a Cluster listed by getClusters() and never a Database.
     */
    private static boolean containsPlacement(com.zenvenix.Placement fatPlacement, com.zenvenix.Placement thinPlacement) {
        if (fatPlacement == thinPlacement)
            return true;
        else if (fatPlacement.getClass().equals(thinPlacement.getClass()))
            return false;
        else if (fatPlacement instanceof Database) {
            Database fatDb = (Database)fatPlacement;
            if (thinPlacement instanceof Cluster) {
                com.zenvenix.DatabaseSegmentEnumeration dbase = fatDb.getSegments();
                while (dbase.hasMoreElements()) {
                    com.zenvenix.Segment current = dbase.nextSegment();
                    if (containsPlacement(current, thinPlacement))
                        return true;
                }

                return false;
            } else {
                com.zenvenix.DatabaseSegmentEnumeration dbase = fatDb.getSegments();
                while (dbase.hasMoreElements()) {
                    com.zenvenix.Segment current = dbase.nextSegment();
                    if (current.equals(thinPlacement))
                        return true;
                }

                return false;
            }
        } else if (fatPlacement instanceof Segment) {
            if (thinPlacement instanceof Database)
                return false;

            Iterator cluster = ((Segment)fatPlacement).getClusters();
            while (cluster.hasNext()) {
                Object current = cluster.next();
                if (current.equals(thinPlacement))
                    return true;
            }
            return false;
        } else
            return false;
    }

    private void addPlacementSet(java.util.Set placementSet) {
        Iterator iterator = placementSet.iterator();
        while (iterator.hasNext()) {
            Object current = iterator.next();
            // Nulls and non-Placement elements of the caller's set are skipped rather than
            // rejected.
            if (current == null || !(current instanceof com.zenvenix.Placement))
                continue;

            prune((com.zenvenix.Placement)current);
        }
    }

    /**
     * Keeps placementSet minimal. A placement already covered by a member is dropped. Otherwise
     * every member it covers is removed before it is added. For example, adding a Segment to {a
     * Cluster of that Segment} leaves {the Segment}, and adding that Cluster afterwards changes
     * nothing.
     */
    private void prune(com.zenvenix.Placement placement) {
        if (containsPlacement(placement))
            return;

        HashSet redundant = new HashSet();
        Iterator prune = placementSet.iterator();
        while (prune.hasNext()) {
            com.zenvenix.Placement current = (com.zenvenix.Placement)prune.next();
            if (containsPlacement(placement, current))
                redundant.add(current);
        }
        placementSet.removeAll(redundant);
        placementSet.add(placement);
    }

    /**
    * Return true if no type filter is set, the instance is null, or the
    * instance is an instance of the extent type.
    * @return boolean
    * @param instance instance to filter
    */
    private boolean passesTypeFilter(Object instance) {
        if (this.ofType == null)
            return true;
        else if (instance == null)
            return true;
        else
            return this.ofType.isInstance(instance);
    }
    
    // instance variables 

    private com.zenvenix.Placement solePlacement;
    private java.util.Set placementSetFromCtor = null;
    private java.util.Set placementSet = null;
    private Class ofType; // if null, iterate over things of any type

    // Iterator implementation comes next

    class DynamicExtentObjectIterator implements Iterator {
        private Iterator placements = null;
        private Iterator currentIterator = null;
        private Object lastElement = null;

        private boolean needToUpdateHasNext = true;
        private boolean hasNext = false;

        public DynamicExtentObjectIterator() {
            this.placements = DynamicExtent.this.getPrunedPlacementSet().iterator();
            needToUpdateHasNext = true;
        }

        public boolean hasNext() {
            this.checkHasNext();
            return this.hasNext;
        }

        public Object next() {
            this.checkHasNext();
            if (!hasNext)
                throw new java.util.NoSuchElementException("DynamicExtentIterator");
            Object element = this.currentIterator.next();
            this.lastElement = element;
            needToUpdateHasNext = true;
            return element;
        }

        public void remove() {
            // DynamicExtent.remove() always throws UnsupportedOperationException, so once next()
            // has returned an element this does too.
            if (this.lastElement == null)
                throw new IllegalStateException("DynamicExtentIterator");
            DynamicExtent.this.remove(this.lastElement);
        }

        private void checkHasNext() {
            if (this.needToUpdateHasNext)
                this.updateHasNext();
        }

        /**
         * Runs only on first use or after next(), so repeated hasNext() calls never move along.
         * currentIterator stays null only when the pruned set is empty. Otherwise an exhausted
         * iterator is replaced by the next placement's, and once placements run out the last
         * exhausted one remains and hasNext becomes false.
         */
        private void updateHasNext() {
            this.needToUpdateHasNext = false;
            if (this.currentIterator == null) {
                this.refreshIterator();
                if (currentIterator == null) {
                    this.hasNext = false;
                    return;
                }
            }
            if (!this.currentIterator.hasNext())
                refreshIterator();
            this.hasNext = this.currentIterator.hasNext();
        }

        /**
         * Recurses past placements with no objects, one stack frame per consecutive empty
         * placement. On return currentIterator either has an element or belongs to the last
         * placement.
         */
        private void refreshIterator() {
            if (this.placements.hasNext()) {
                com.zenvenix.Placement placement = (com.zenvenix.Placement)this.placements.next();
                this.currentIterator = DynamicExtent.this.iterator(placement);
                if (!this.currentIterator.hasNext())
                    this.refreshIterator();
            }
        }
    }

}
