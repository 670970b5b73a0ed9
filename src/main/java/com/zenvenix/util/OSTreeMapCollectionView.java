/*
 * Presents one aspect of an OSTreeMap (its keys, its values or its entries, chosen by viewWhat) as
 * a java.util.Collection backed directly by the map. Queries and removals are forwarded to the
 * map, and iteration comes from an OSTreeMapIterator over the same map and view kind. The add
 * methods always throw, so the view can shrink the map but never grow it.
 */
package com.zenvenix.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

class OSTreeMapCollectionView
    implements Collection
{
    /**
     * Holds OSTreeMap.KEYS, VALUES or ENTRIES; it picks the branch in contains and remove and is
     * handed to the iterator.
     */
    private int viewWhat;
    private OSTreeMap map;
    OSTreeMapCollectionView(OSTreeMap m, int viewWhat) {
        map = m;
        this.viewWhat = viewWhat;
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean contains(Object o) {
        switch(viewWhat) {
            case OSTreeMap.KEYS:   return map.containsKey(o);
            // map.contains forwards to containsValue, which scans every value in the BTree, so
            // this test is linear in the map size.
            case OSTreeMap.VALUES: return map.contains(o);
            case OSTreeMap.ENTRIES:
                if (!(o instanceof Map.Entry)) return false;
                Map.Entry e=(Map.Entry)o;
                // An entry matches only when its key is present and its own value equals the value
                // stored under that key.
                return (map.containsKey(e.getKey()) && e.getValue().equals(map.get(e.getKey())));
        }
        return false;
    }

    public Iterator iterator() {
        return new OSTreeMapIterator(map, viewWhat);
    }

    /** From Java docs:
     *  Returns an array containing all of the elements in this collection.  If the collection makes any guarantees as to what order its elements are returned by its iterator, this method must return the elements in the same order.  The returned array's runtime component type is Object. */
    public Object[] toArray() {
        Object result[] = new Object[size()];
        int n=0;
        for (Iterator i = iterator(); i.hasNext();)
            result[n++] = i.next();
        return result;
    }

    public Object[] toArray(Object[] a) {
        int size = size();
        // If a is too short, a new array of a's component type is allocated; otherwise a is filled
        // in place. For example, with a of length 5 and size 3, indices 0 to 2 are filled and
        // index 3 is set to null to mark the end.
        Object result[] = (a.length < size ? (Object[])java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size) : a);
        int n=0;
        for (Iterator i = iterator(); n<size; n++)
            result[n] = i.next();
        if (a.length > size) a[size] = null;
        return result;
    }

    public boolean remove(Object o) {
        switch(viewWhat) {
            // containsKey is checked first because map.remove signals a missing key only by
            // returning null.
            case OSTreeMap.KEYS:   if(map.containsKey(o)) {map.remove(o); return true;} else return false;
            case OSTreeMap.VALUES:
                for (Iterator i = iterator(); i.hasNext();) {
                    Object e = i.next();
                    // Only the first value equal to o is removed.
                    if (o == null ? e == null : o.equals(e)) {
                        i.remove();
                        return true;
                    }
                }
                return false;
            case OSTreeMap.ENTRIES:
                // Using contains means an entry whose key maps to a different value is left
                // untouched.
                if (!contains(o)) return false;
                Map.Entry e=(Map.Entry)o;
                map.remove(e.getKey());
                return true;
        }
        return false;
    }

    public boolean addAll (Collection c) {
        throw new UnsupportedOperationException("Collection.addAll not supported by Map views");
    }

    public boolean containsAll (Collection c) {
        for(Iterator i=c.iterator(); i.hasNext();) if (!contains(i.next())) return false;
        return true;
    }

    public boolean removeAll (Collection c) {
        boolean result = false;
        for(Iterator i=c.iterator(); i.hasNext();) result |= remove(i.next());
        return result;
    }

    public boolean retainAll (Collection c) {
        boolean result = false;
        // Each element of this view that c does not contain is removed through the iterator, so
        // c's own contains decides what stays.
        for(Iterator i=iterator(); i.hasNext();) {
            if (! c.contains(i.next())) {
                result = true;
                i.remove();
            }
        }
        return result;
    }

    public boolean add(Object o) {
        throw new UnsupportedOperationException("Collection.add not supported by Map views");
    }

    public void clear() {
        map.clear();
    }

    public boolean equals(Object o) {
        if (this==o) return true;
        if (!(o instanceof Collection)) return false;
        Collection c = (Collection)o;
        // Only size and containment are compared, so order is ignored.
        return (c.size()==map.size() && containsAll(c));
    }

    public int hashCode() {
        int hcode=0;
        // Summing element hash codes makes the result independent of iteration order. A
        // NoSessionException is swallowed only when the debugHashCodes system property is true,
        // and the partial sum is then returned.
        try {
            for (Iterator i=iterator(); i.hasNext();)
                hcode+=i.next().hashCode();
        } catch(com.zenvenix.NoSessionException e) {
            // rethrown unless hash code debugging is enabled
            if (!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
                throw e;
        }
        return hcode;
    }
}
