package com.zenvenix.util;

/** A concrete version of the abstract OSTreeMap class which allows
 * the use of byte-arrays as keys directly. */
public class OSTreeMapByteArray extends OSTreeMap {
    static final long serialVersionUID = -6124173863991518203L;
    public OSTreeMapByteArray(com.zenvenix.ClassInfo ci) {
        super(ci, 28);
    }

    public OSTreeMapByteArray(com.zenvenix.Placement p) {
        // Defaults are a key size of 28, variable-size keys and no deep migration.
        super(p, 28, false, false);
    }

    public OSTreeMapByteArray(com.zenvenix.Placement p, int keySize, boolean fixedKeySize, boolean migrate) {
        super(p, keySize, fixedKeySize, migrate);
    }

    /** Return whether the specified key is in the map. */
    public boolean containsKey(byte[] key) {
        return super._containsKey(key);
    }

    /** Return the value associated with the specified key. */
    public Object get(byte[] key) {
        return super._get(key);
    }

    /** Associate a new value with a key, and return the old value associated with key, or null. */
    public Object put(byte[] key, Object value) {
        return super._put(key,value);
    }

    /** Remove a key, and return the old value associated with key. */
    public Object remove(byte[] key) {
        return super._remove(key);
    }

    public byte[] keyToByteArray(Object key, byte[] reuseByteArray)    {
        // The caller's array is used as the key without copying; reuseByteArray is ignored, and a
        // key that is not a byte[] fails with ClassCastException.
        return (byte[])key;
    }

    public Object byteArrayToKey(byte[] k) {
        // Keys come back as the stored byte arrays themselves.
        return k;
    }

    private static final com.zenvenix.ClassInfo OSCI = com.zenvenix.ClassInfo.register(com.zenvenix.ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapByteArray"));
}
