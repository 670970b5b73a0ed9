package com.zenvenix.util;

import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.Persistent;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Persistence-capable and serializable implementation of the Map interface.
 * This class is built around a persistence-capable, serializable BTree
 * class.  Keys are stored in the BTree as byte-arrays.
 * To map a Java value to and from a byte-array for storage in this map,
 * override the keyToByteArray() and byteArrayToKey() methods.
 * <p>When an OSTreeMap is destroyed, its BTree is destroyed as well, but the
 * values of the map are not.  To destroy the values, iterate through them
 * and call ObjectStore.destroy() explicitly on each of them.
 * <p>Keys, values and entries are accessible via the collection views
 * returned by keySet(), values(), and entrySet().  Modifications to the
 * map are reflected in the collection views, and modifications through the
 * collection views update the map.
 * @see BTree
 */
public abstract class OSTreeMap
    implements IPersistent, IPersistentHooks, Map, java.io.Serializable
{
    static final long serialVersionUID = -5262347787432320614L;

    public void initializeContents(com.zenvenix.GenericObject g) {
        // Field 1 holds the BTree, the only stored field.
        tree = (BTree)g.getClassField(1, OSTMI);
    }

    public void flushContents(com.zenvenix.GenericObject g) {
        g.setClassField(1, tree, OSTMI);
    }

    public void clearContents() {
        tree = null;
    }

    private BTree tree;

    private static final com.zenvenix.ClassInfo OSTMI =
    com.zenvenix.ClassInfo.register(com.zenvenix.ClassInfo.getDynamic("com.zenvenix.util.OSTreeMap"));

    // IPersistent implementation

    public void preDestroyPersistent() {
        // The map is fetched so tree is loaded before it is destroyed; the values stored in it are
        // not destroyed.
        com.zenvenix.ObjectStore.fetch(this);
        com.zenvenix.ObjectStore.destroy(tree);
    }
    public void postInitializeContents() {}
    public void preFlushContents() {}
    public void preClearContents() {}

    /**
     * This constructor leaves tree null; initializeContents() fills it.
     */
    protected OSTreeMap(com.zenvenix.ClassInfo ci, int ks) { }

    //from: IPersistent
    private transient com.zenvenix.imp.ObjectReference ref;
    public final com.zenvenix.imp.ObjectReference ODIgetRef() { return ref; }
    public final void ODIsetRef(com.zenvenix.imp.ObjectReference r) { ref = r; }
    public transient byte objectState;
    public final byte ODIgetState() { return objectState; }
    public final void ODIsetState(byte s) { objectState = s; }

    protected OSTreeMap(com.zenvenix.Placement p, int keySize, boolean fixedKeys, boolean migrate) {
        //create the tree in the specified placement (1 = fixed size keys, 0 = variable size keys)
        tree = BTree.create(p, keySize, fixedKeys?1:0);
        //migrate this map to the same placement, deeply if migrate is true
        com.zenvenix.ObjectStore.migrate(this, p, migrate);
    }

    public int size() {
        com.zenvenix.ObjectStore.fetch(this);
        return tree.size();
    };

    public int sizeEstimate() {
        com.zenvenix.ObjectStore.fetch(this);
        return tree.sizeEstimate();
    }
    public boolean isSizeMaintained() {
        com.zenvenix.ObjectStore.fetch(this);
        return tree.isSizeMaintained();
    }

    public void maintainSize(boolean yes) {
        com.zenvenix.ObjectStore.fetch(this);
        tree.maintainSize(yes);
    }

    public boolean isEmpty() {
        return size()==0;
    }

    public boolean containsValue(Object value) {
        com.zenvenix.ObjectStore.fetch(this);
        // A linear scan over every entry; cost grows with map size.
        for (BTreeIterator i = tree.iterator(); i.hasNext();)
            if (i.next().equals(value)) return true;
        return false;
    }

    public boolean contains(Object o) {
        // contains() tests values, not keys.
        return containsValue(o);
    }

    /** Convert an object of whatever type is used for keys in the specific OSTreeMap
     * subclass into a byte array compatible with the backing BTree.
     * If reuseByteArray is non-null, an implementation may store the key into
     * the supplied buffer to save on allocation; callers must use the returned array.
     * @return the result of converting key. */
    public abstract byte[] keyToByteArray(Object key, byte[] reuseByteArray);
    
    /** Convert a byte array stored in the backing BTree back into a key
     * of the type used by the specific OSTreeMap subclass. */
    public abstract Object byteArrayToKey(byte[] bytes);

    /** Return whether the specified key is in the map. */
    public boolean containsKey(Object key) {
        // The key is converted to a byte array on every call; the protected byte-array variants
        // skip that step.
        return _containsKey(keyToByteArray(key, null));
    }
    /** See containsKey. */
    protected final boolean _containsKey(byte[] key) {
        com.zenvenix.ObjectStore.fetch(this);
        return tree.containsKey(key);
    }

    /** Return the value associated with the specified key. */
    public Object get(Object key) {
        return _get(keyToByteArray(key, null));
    }
    /** See get. */
    protected final Object _get(byte[] key) {
        com.zenvenix.ObjectStore.fetch(this);
        // A missing key yields null instead of BTreeEntryNotFoundException.
        try { return tree.get(key); }
        catch(BTreeEntryNotFoundException e) { return null; }
    }
    
    /** Associate a new value with a key, and return the old value associated with key, or null. */
    public Object put(Object key, Object value) {
        return _put(keyToByteArray(key, null), value);
    }
    /** See put. */
    protected final Object _put(byte[] key, Object value) {
        com.zenvenix.ObjectStore.fetch(this);
        return tree.put(key,value);
    }

    /** Remove a key, and return the old value associated with key. */
    public Object remove(Object key) {
        return _remove(keyToByteArray(key, null));
    }
    /** See remove. */
    protected final Object _remove(byte[] key) {
        // A missing key yields null instead of BTreeEntryNotFoundException.
        com.zenvenix.ObjectStore.fetch(this);
        try { return tree.remove(key); }
        catch(BTreeEntryNotFoundException e) { return null; }
    }

    /** Put all entries from the specified map into this one, replacing any existing
     * value stored under the same key. */
    public void putAll(Map t) {
        for (Iterator i = t.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            // put() converts each key of the other map with keyToByteArray.
            put(e.getKey(), e.getValue());
        }
    }

    /** Remove all entries from the map, without destroying the associated values. */
    public void clear() {
        com.zenvenix.ObjectStore.fetch(this);
        //methode destroy() is not called on the tree value objects.
        tree.clear();
    }

    /** Return a set view of the keys of this map. */
    public Set keySet() {
        return new OSTreeMapSetView(this, KEYS);
    }

    /** Return a collection view of the values of this map. */
    public Collection values() {
        return new OSTreeMapCollectionView(this, VALUES);
    }

    /** Return a set view of the entries of this map. */
    public Set entrySet() {
        return new OSTreeMapSetView(this, ENTRIES);
    }

    /** entries is another name for entrySet(). */
    public Set entries() {
        return entrySet();
    }

    // values for viewWhat field (manifest-constant mimic)
    static final int KEYS     = 0;
    static final int VALUES   = 1;
    static final int ENTRIES  = 2;

    /** We need to override these methods to provide deep-equality semantics
     * on OSTreeMaps, as with normal transient java.util.Maps. */
    public boolean equals(Object o) {
        if(o == this) return true;
        if (!(o instanceof Map)) return false;
        Map otherMap = (Map)o;
        Object t;
        Set myKeySet = keySet();
        Set otherKeySet  = otherMap.keySet();
        // Key sets are compared first, so the loop only needs to compare values under shared keys.
        if (!myKeySet.equals(otherKeySet)) return false;
        //now iterate over key-set, but using the key of the first map to get the value of the second map
        for (Iterator keysIterator = myKeySet.iterator(); keysIterator.hasNext();) {
            t =  keysIterator.next();
            //the two value object might have a null association, 
            //in this case 'equal' will also return true
            if (this.get(t)==null) {
                if (otherMap.get(t)!=null) return false;
            } else if (! this.get(t).equals(otherMap.get(t)))
                return false;
        }
        return true;
    }

    public int hashCode() {
        // The sum of entry hash codes does not depend on iteration order, as java.util.Map
        // requires.
        int hcode=0;
        try {
            for (Iterator i=entrySet().iterator(); i.hasNext();)
                hcode+=i.next().hashCode();
        } catch(com.zenvenix.NoSessionException e) {
            // rethrown unless hash code debugging is enabled
            if (!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
                throw e;
        }
        // With the debug property set, a missing session yields the partial sum gathered so far.
        return hcode;
    }

    /** Return the BTree backing this OSTreeMap.  This should be careful scrutinized,
     * since the efficiency of the map can be affected by direct access to the underlying BTree. */
    public BTree getBTree() {return tree;}

    /** Return an iterator into the underlying BTree of this structure. */
    BTreeIterator btreeIterator() {
        com.zenvenix.ObjectStore.fetch(this);
        return tree.iterator();
    }

    /** Return the size of the maximum key for this specific OSTreeMap instance. */
    final int getKeySize() {
        // No fetch is done here; tree must already be loaded.
        return tree.getKeySize();
    }

    /** Custom serialization: writes the key size, whether keys have a fixed size,
     * the number of entries, and then the keys and values alternating.
     * @param s An ObjectOutputStream
     * @throws java.io.IOException */
    private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException {
        try {
            // Stream layout: key size, fixed-key flag, entry count, then alternating keys and
            // values; readObject reads in the same order.
            if (Persistent.hasReadBarrier(this))
                throw new com.zenvenix.ObjectStoreException("OSTreeMap.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");

            // Write out the key size, and the number of (key,value) entries
            s.writeInt(tree.getKeySize());
            s.writeBoolean(tree.hasFixedSizeKeys());
            s.writeInt(size());

            // Write out keys and values (alternating)
            for (Iterator i=keySet().iterator(); i.hasNext();) {
                // byte[] keys are written as copies rather than as the array returned by the key
                // view.
                Object key = i.next();
                // special handling of byte[]
                if (key instanceof byte[])
                    s.writeObject(((byte[])key).clone());
                else
                    s.writeObject(key);
                Object value=get(key);
                // Each value is deep-fetched so everything it references can be serialized.
                com.zenvenix.ObjectStore.deepFetch(value);
                s.writeObject(value);
            }
        } catch(Throwable t) {
            // Checked exceptions such as IOException pass through unwrapped.
            throw OSTreeMap.<RuntimeException>rethrow(t);
        }
    }

    /** Custom deserialization matching writeObject. */
    private void readObject(java.io.ObjectInputStream s) throws java.io.IOException,ClassNotFoundException {
        com.zenvenix.Placement p = com.zenvenix.imp.ObjectManager.getPlacementForSerialization(true);
        // The tree is rebuilt in the placement chosen for deserialization, using the key size and
        // flag written first.
        tree = BTree.create(p, s.readInt(), s.readBoolean()?1:0);
        //migrate this map to the same placement as the tree
        com.zenvenix.ObjectStore.migrate(this, p, false);

        // Read in (key, value) and insert into b-tree
        int n = s.readInt();
        // Pairs go back through put(), so keys pass through keyToByteArray again.
        for (int i=0;i<n;i++)
            put(s.readObject(), s.readObject());
    }

    /** Rethrow any throwable without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown as is; the RuntimeException
        // return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
