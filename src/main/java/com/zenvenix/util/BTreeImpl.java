/*
 * Stores a persistent B-tree that maps byte-array keys to values held as object references inside
 * one database cluster. Lookups descend from top through non-leaf nodes to a leaf. Inserts recurse
 * down and, on the way back up, handle a full node by shifting entries into a sibling or by
 * splitting it; a split of the top grows a new top. Removes recurse the same way, and an underfull
 * child borrows from a sibling or is merged into one, while a top left with one child is replaced
 * by that child. Each public method calls fetch() before reading persistent fields, and transient
 * session fields are filled in lazily after load. Size and most counters change only while the
 * DONT_MAINTAIN_SIZE bit in extraInt1 is clear.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.imp.ICPlusPlus;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.io.PrintStream;

/**
 * The object manager keeps its reference and load state for this object in the ref and objectState
 * fields, through the ODI accessors. Persistent fields move to and from storage through the
 * IPersistent and IPersistentHooks methods further down.
 */
final public class BTreeImpl extends BTree
implements IPersistent, IPersistentHooks
{
    /**
     * Used by the three-argument constructor; pageSize is later passed to ObjectManager.migrate
     * for every node placed by init and allocateNode.
     */
    static final short DEFAULT_PAGE_SIZE = 4096;
    /**
     * Used as the placeholder key for the two entries of a newly grown top in put; updateKey then
     * replaces it from each child node.
     */
    static final byte[] nullKey = new byte[0];

    /**
     * Allocated with keySize bytes. Because it is non-null, maybeSetTransientFields skips its work
     * on later calls, so it also marks that the transient fields below are set.
     */
    private transient byte[]            keyBuffer;
    private transient Cluster           cluster;
    /**
     * The session taken from the tree's cluster. It turns values into ObjectReferences for storage
     * and resolves lazy references back to nodes.
     */
    public transient     ObjectManager  om;
    /**
     * Class typecodes for leaf and non-leaf nodes, chosen by resolveBTreeNodeLazyRef from its leaf
     * argument.
     */
    private transient int               leafNodeAFTypecode;
    private transient int               nonLeafNodeAFTypecode;
    private transient boolean           usesFullLazyReferences;
    /**
     * Side results of the recursive put. putFoundEntry and valueBeforePut are set in the leaf when
     * a matching entry exists. insertUniqueKeyObject holds a value whose migration waits until the
     * leaf shows the key is absent. The top-level put resets all of them.
     */
    private transient boolean           putFoundEntry;
    private transient Object            valueBeforePut;
    private transient Object            insertUniqueKeyObject;

    private transient ObjectReference ref;
    /**
     * A negative value makes fetch() load the object's contents before use.
     */
    public transient byte objectState;
    
    /**
     * Registered once per class and passed with each field position to the GenericObject getters
     * and setters in initializeContents and flushContents.
     */
    private static final com.zenvenix.ClassInfo classInfo =
        com.zenvenix.ClassInfo.register(
            com.zenvenix.ClassInfo.getDynamic("com.zenvenix.util.BTreeImpl"));
    
    /* IMPORTANT!!!

    If you add, delete or change the order of any persistent fields, you
    must update the initializeContents, flushContents and clearContents fns!!!
    */

    private int                         size;
    /**
     * Incremented by every counted insert or replace, every remove and by clear; exposed through
     * getModifications.
     */
    private int                         modifications;
    /**
     * Root node. Replaced when a split grows the tree, when a remove collapses a one-child top,
     * and when clear empties a non-leaf top.
     */
    private BTreeNode                   top;
    /**
     * Holds at most one returned node for reuse by allocateNode. It is filled only while size is
     * maintained.
     */
    private BTreeNode                   freeNode;
    private short                       pageSize;
    /**
     * Capacity computed from the top node in init. Splits move maxNodeEntries / 2 entries, and a
     * child with fewer than maxNodeEntries / 2 entries counts as underfull on remove.
     */
    private short                       maxNodeEntries;
    /**
     * Stored as a byte, so constructors assert it fits in Byte.MAX_VALUE. With fixedSizeKeys,
     * every entry point asserts that a key's length is at most this value.
     */
    private byte                        keySize;
    private boolean                     fixedSizeKeys;
    private boolean                     duplicateKeys;
    private byte                        extraByte;
    /**
     * Bit field holding CONTAINS_PEERS and DONT_MAINTAIN_SIZE.
     */
    private int                         extraInt1;
    private int                         extraInt2;
    private Object                      extraObject1;
    private Object                      extraObject2;
    /**
     * Statistics counters reported by printStats. Apart from heightIncreases and heightDecreases,
     * each one changes only while size is maintained.
     */
    private int                         inserts;
    private int                         overflows;
    private int                         nodesAllocated;
    private int                         nodesAllocatedFromCache;
    private int                         heightIncreases;
    private int                         removes;
    private int                         underflows;
    private int                         nodesReturned;
    private int                         heightDecreases;
    private int                         keyOverflows;

    private static final int            CONTAINS_PEERS = 0x00000001;
    private static final int            DONT_MAINTAIN_SIZE = 0x00000002;

    /**
     * Walks down one node per loop. At each level find gives the entry to follow, and a negative
     * result at any level, not only at a leaf, ends the search with BTreeEntryNotFoundException. A
     * leaf's value is returned as is, including null.
     */
    public Object			get(byte[] key) throws BTreeEntryNotFoundException
    {
        fetch();
        checkPersistent();
        // Every entry point that takes a key makes this same length check.
        odiAssert(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
    
        BTreeNode node = top;
    
        while (true)
        {
            int index;
            index = node.find(this, key, false, null, node.getIsLeaf() ? 2 : 1);
            if (index < 0)
                throw new BTreeEntryNotFoundException();
    
            Object value = node.getValue(this, index);
        
            if (node.getIsLeaf())
                return value;
        
            // In a non-leaf node the value of an entry is the child node.
            node = (BTreeNode)value;
        }
    }

    /**
     * Uses the same descent as get but returns false instead of throwing, and follows children
     * through getChildNode.
     */
    public boolean			containsKey(byte[] key)
    {
        fetch();
        checkPersistent();
        odiAssert(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
    
        BTreeNode node = top;
    
        while (true)
        {
            int index;
            index = node.find(this, key, false, null, node.getIsLeaf() ? 2 : 1);
            if (index < 0)
                return false;
        
            if (node.getIsLeaf())
                return true;
            
            node = node.getChildNode(this, index);
        }
    }

    /**
     * Matches both key and value, so with duplicate keys it tells whether this exact pair is
     * stored. Null is matched as the null reference. A non-null value that has no reference yet
     * returns false without descending, because findObjRef is asked not to create one.
     */
    public boolean			contains(byte[] key, Object value)
    {
        fetch();
        checkPersistent();
        odiAssert(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
            
        ObjectReference valueRef;
        if (value == null)
            valueRef = om.objRefFactory.getNull();
        else
        {
            valueRef = om.findObjRef(value, false);
            if (valueRef == null)
                return false;
        }
        
        BTreeNode node = top;
    
        while (true)
        {
            int index;
            // Passing true and valueRef makes find also compare the stored reference, not just the
            // key.
            index = node.find(this, key, true, valueRef, node.getIsLeaf() ? 2 : 1);
            if (index < 0)
                return false;
        
            if (node.getIsLeaf())
                return true;
            
            node = node.getChildNode(this, index);
        }
    }

    /**
     * Replaces the value of an existing entry and returns the previous value, or null when a new
     * entry was added.
     */
    public Object			put(byte[] key, Object value)
    {
        fetch();
        return put(key, value, duplicateKeys, true, false);
    }

    /**
     * With duplicate keys allowed, the leaf presence check is skipped, so a new entry is added
     * even if the same pair already exists. Without duplicates, an existing key still has its
     * value left as it is.
     */
    public void			insertKnownNewValue(byte[] key, Object value)
    {
        fetch();
        put(key, value, duplicateKeys, false, true);
    }

    /**
     * Duplicates are turned off for this call whatever the tree's setting, and nothing is
     * replaced. If the key exists, the stored value is returned and the tree is left unchanged.
     * Otherwise the value is migrated only once the leaf shows the key is absent.
     */
    public Object			insertUniqueKey(byte[] key, Object value)
    {
        fetch();
        return put(key, value, false, false, false);
    }

    /**
     * While size is not maintained, each call walks the whole leaf chain through computeSize and
     * stores the total in size.
     */
    public int			size()
    {
        fetch();
        checkPersistent();
        if (!isSizeMaintainedInternal())
            computeSize();
        return size;
    }
    
    /**
     * Returns the stored count without walking the leaves. While size is not maintained, this is
     * whatever computeSize or clear last left there.
     */
    public int			sizeEstimate()
    {
        fetch();
        checkPersistent();
        return size;
    }
    
    public boolean			isSizeMaintained()
    {
        fetch();
        checkPersistent();
        return isSizeMaintainedInternal();
    }
    
    /**
     * Turning maintenance back on calls computeSize, because inserts and removes did not touch
     * size while the bit was set. Turning it off only sets the bit.
     */
    public void			maintainSize(boolean maintained)
    {
        ObjectStore.dirty(this);
        checkPersistent();
    
        if (!maintained)
            extraInt1 |= DONT_MAINTAIN_SIZE;
        else if ((extraInt1 & DONT_MAINTAIN_SIZE) != 0)
        {
            extraInt1 &= ~DONT_MAINTAIN_SIZE;
            computeSize();
        }
    }

    public Object			remove(byte[] key) throws BTreeEntryNotFoundException
    {
        fetch();
        checkPersistent();
        odiAssert(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        // A null parent and index 0 mark the top-level call. Passing true makes the leaf return
        // the removed value.
        Object ret = remove(null, 0, top, key, false, null, true);
        // Only reached when the remove succeeded; a missing key throws before any counter changes.
        if (isSizeMaintainedInternal())
        {
            ObjectStore.dirty(this);
            modifications++;
            removes++;
            size--;
        }
        return ret;
    }

    /**
     * A non-null value that has no reference cannot match a stored entry, so it is reported as not
     * found.
     */
    public void			remove(byte[] key, Object value) throws BTreeEntryNotFoundException
    {
        fetch();
        checkPersistent();
        
        ObjectReference valueRef;
        if (value == null)
            valueRef = om.objRefFactory.getNull();
        else
        {
            valueRef = om.findObjRef(value, false);
            if (valueRef == null)
                throw new BTreeEntryNotFoundException();
        }

        removeObjRef(key, valueRef);
    }

    /**
     * Empties the whole tree. Every node below top is returned through deallocateNode, and top
     * itself is emptied.
     */
    public void			clear()
    {
        ObjectStore.dirty(this);
        checkPersistent();
    
        clear(top);
            
        if (!top.getIsLeaf())
        {
            // The new leaf is allocated before the old top is returned, since allocateNode builds
            // fresh nodes through top.newNode. This order also keeps the old non-leaf top from
            // being reused as the new leaf.
            BTreeNode node = top;
            top = allocateNode(true, false);
            deallocateNode(node);
        }
    
        modifications++;
        // Set to zero even when size is not maintained.
        size = 0;
    }

    /**
     * The iterator is given this tree directly. Unlike most methods here, there is no fetch first.
     */
    public BTreeIterator		iterator()
    {
        checkPersistent();
        return new BTreeIteratorImpl(this);
    }

    public BTreeIterator		iterator(byte[] key)
    {
        checkPersistent();
        return new BTreeIteratorImpl(this, key);
    }

    public int			 getKeySize()
    {
        fetch();
        return keySize;
    }

    public boolean			hasFixedSizeKeys()
    {
        ObjectStore.fetch(this);
        return fixedSizeKeys;
    }

    public boolean			getContainsPeers()
    {
        fetch();
        return (extraInt1 & CONTAINS_PEERS) != 0;
    }

    /**
     * Delegates to the top node with a null third argument, and returns the top node's verdict.
     */
    public boolean			checkValid(PrintStream o)
    {
        fetch();
        checkPersistent();
        return top.checkValid(this, o, null);
    }

    public void			printStats(PrintStream o)
    {
        fetch();
        checkPersistent();
        o.println(
            "Size:                        " + size + "\n" +
            "Modifications:               " + modifications + "\n" +
            "Page size:                   " + pageSize + "\n" +
            "Max node entries:            " + maxNodeEntries + "\n" +
            "Key size:                    " + keySize + "\n" +
            "Fixed size keys:             " + fixedSizeKeys + "\n" +
            "Duplicate keys:              " + duplicateKeys + "\n" +
            "Inserts:                     " + inserts + "\n" +
            "Overflows:                   " + overflows + "\n" +
            "Nodes allocated:             " + nodesAllocated + "\n" +
            "Nodes allocated from cache:  " + nodesAllocatedFromCache + "\n" +
            "Height increases:            " + heightIncreases + "\n" +
            "Removes:                     " + removes + "\n" +
            "Underflows:                  " + underflows + "\n" +
            "Nodes returned:              " + nodesReturned + "\n" +
            "Height decreases:            " + heightDecreases + "\n" +
            "Key overflows:               " + keyOverflows + "\n" +
            "Contains peers:              " + getContainsPeers() + "\n" +
            "Is size maintained:          " + isSizeMaintainedInternal());
    }

    public void			printContents(PrintStream o)
    {
        fetch();
        checkPersistent();
        // Starts the recursive dump at depth 0.
        top.printContents(this, o, 0);
    }

    /**
     * Reads the persistent fields by position, 1 through 24, in their declaration order. Each
     * position must match the one used in flushContents.
     */
    public void			initializeContents(
        com.zenvenix.GenericObject obj)
    {
        size = obj.getIntField(
            1, classInfo);
        modifications = obj.getIntField(
            2, classInfo);
        top = (BTreeNode)(obj.getClassField(
            3, classInfo));
        freeNode = (BTreeNode)(obj.getClassField(
            4, classInfo));
        pageSize = obj.getShortField(
            5, classInfo);
        maxNodeEntries = obj.getShortField(
            6, classInfo);
        keySize = obj.getByteField(
            7, classInfo);
        fixedSizeKeys = obj.getBooleanField(
            8, classInfo);
        duplicateKeys = obj.getBooleanField(
            9, classInfo);
        extraByte = obj.getByteField(
            10, classInfo);
        extraInt1 = obj.getIntField(
            11, classInfo);
        extraInt2 = obj.getIntField(
            12, classInfo);
        extraObject1 = obj.getClassField(
            13, classInfo);
        extraObject2 = obj.getClassField(
            14, classInfo);
        inserts = obj.getIntField(
            15, classInfo);
        overflows = obj.getIntField(
            16, classInfo);
        nodesAllocated = obj.getIntField(
            17, classInfo);
        nodesAllocatedFromCache = obj.getIntField(
            18, classInfo);
        heightIncreases = obj.getIntField(
            19, classInfo);
        removes = obj.getIntField(
            20, classInfo);
        underflows = obj.getIntField(
            21, classInfo);
        nodesReturned = obj.getIntField(
            22, classInfo);
        heightDecreases = obj.getIntField(
            23, classInfo);
        keyOverflows = obj.getIntField(
            24, classInfo);
    }

    /**
     * Writes the same 24 positions that initializeContents reads.
     */
    public void			flushContents(
        com.zenvenix.GenericObject obj)
    {
        obj.setIntField(
            1, size, classInfo);
        obj.setIntField(
            2, modifications, classInfo);
        obj.setClassField(
            3, top, classInfo);
        obj.setClassField(
            4, freeNode, classInfo);
        obj.setShortField(
            5, pageSize, classInfo);
        obj.setShortField(
            6, maxNodeEntries, classInfo);
        obj.setByteField(
            7, keySize, classInfo);
        obj.setBooleanField(
            8, fixedSizeKeys, classInfo);
        obj.setBooleanField(
            9, duplicateKeys, classInfo);
        obj.setByteField(
            10, extraByte, classInfo);
        obj.setIntField(
            11, extraInt1, classInfo);
        obj.setIntField(
            12, extraInt2, classInfo);
        obj.setClassField(
            13, extraObject1, classInfo);
        obj.setClassField(
            14, extraObject2, classInfo);
        obj.setIntField(
            15, inserts, classInfo);
        obj.setIntField(
            16, overflows, classInfo);
        obj.setIntField(
            17, nodesAllocated, classInfo);
        obj.setIntField(
            18, nodesAllocatedFromCache, classInfo);
        obj.setIntField(
            19, heightIncreases, classInfo);
        obj.setIntField(
            20, removes, classInfo);
        obj.setIntField(
            21, underflows, classInfo);
        obj.setIntField(
            22, nodesReturned, classInfo);
        obj.setIntField(
            23, heightDecreases, classInfo);
        obj.setIntField(
            24, keyOverflows, classInfo);
    }

    /**
     * Resets only persistent fields. Transient fields such as keyBuffer and om keep their values.
     */
    public void			clearContents()
    {
        size = 0;
        modifications = 0;
        top = null;
        freeNode = null;
        pageSize = 0;
        maxNodeEntries = 0;
        keySize = 0;
        fixedSizeKeys = false;
        duplicateKeys = false;
        extraByte = 0;
        extraInt1 = 0;
        extraInt2 = 0;
        extraObject1 = null;
        extraObject2 = null;
        inserts = 0;
        overflows = 0;
        nodesAllocated = 0;
        nodesAllocatedFromCache = 0;
        heightIncreases = 0;
        removes = 0;
        underflows = 0;
        nodesReturned = 0;
        heightDecreases = 0;
        keyOverflows = 0;
    }

    public void			preFlushContents()
    {
    }

    public void			preClearContents()
    {
    }
    /**
     * Runs after the persistent fields are loaded, so top and keySize are available for
     * maybeSetTransientFields.
     */
    public void			postInitializeContents()
    {
        maybeSetTransientFields();
    }

    /**
     * clear returns every node below top, then top and the cached free node are destroyed
     * explicitly, since deallocateNode keeps those two.
     */
    public void			preDestroyPersistent()
    {
        clear();
        ObjectStore.destroy(top);
        ObjectStore.destroy(freeNode);
    }

    /**
     * Constructor for the persistence framework; every field stays at its default until contents
     * are initialized.
     */
    public BTreeImpl(com.zenvenix.ClassInfo impl_type_neton_instantiation)
    {
    }

    /**
     * Accessors through which the object manager reads and sets this object's reference and load
     * state.
     */
    public final com.zenvenix.imp.ObjectReference ODIgetRef()
    {
        return ref;
    }

    public final void ODIsetRef(com.zenvenix.imp.ObjectReference value)
    {
        ref = value;
    }

    public final byte ODIgetState()
    {
        return objectState;
    }

    public final void ODIsetState(byte value)
    {
        objectState = value;
    }

    /**
     * Loads the persistent contents only when objectState is negative, so repeated calls after a
     * load cost one comparison.
     */
    private void			fetch()
    {
        if (objectState < 0)
            ObjectManager.fetch(this);
    }

    /**
     * Uses DEFAULT_PAGE_SIZE for node placement.
     */
    public			BTreeImpl(
        Placement    placement,
            int    keySize,
            int    flags)
    {
        this(placement, keySize, flags, DEFAULT_PAGE_SIZE);
    }

    /**
     * Bit 0 of flags turns on fixed-size keys and bit 1 allows duplicates; for example, flags 3
     * enables both. The tree is migrated into the placement before the top node is set up, because
     * init places the top node with Cluster.of(this).
     */
    public			BTreeImpl(
        Placement    placement,
            int    keySize,
            int    flags,
            int    pageSize)
    {
        odiAssert(pageSize <= Short.MAX_VALUE, "Page size too big");
        this.pageSize = (short)pageSize;

        odiAssert(keySize <= Byte.MAX_VALUE, "Key size too big");
        this.keySize = (byte)keySize;

        fixedSizeKeys = (flags & 1) != 0;
        duplicateKeys = (flags & 2) != 0;

        ObjectStore.migrate(this, placement, false);
        BTreeNode.initTopNode(this);
    }

    public BTreeNode			getTop()
    {
        fetch();
        return top;
    }

    /**
     * Marks the node as invalid with a negative entry count and both leaf links set to -1, the
     * end-of-chain value that computeSize stops on. The node is kept as freeNode only if that slot
     * is empty and size is maintained; otherwise it is destroyed.
     */
    void			deallocateNode(BTreeNode node)
    {
        boolean maintained = isSizeMaintainedInternal();
        if (maintained)
        {
            ObjectStore.dirty(this);
            nodesReturned++;
        }
        node.setNumEntries((short)-1000);
        node.setNextLeafRef(-1);
        node.setPrevLeafRef(-1);
        if (freeNode == null && maintained)
            freeNode = node;
        else
            ObjectStore.destroy(node);
    }

    /**
     * The order matters. top and keySize must be set before maybeSetTransientFields, which sizes
     * keyBuffer and asks top for node class names. The transient fields must be in place before
     * maxNodeEntries is computed and top is initialised as a leaf.
     */
    void			init(
        BTreeNode    top,
            boolean    fixedSizeKeys,
            int    keySize)
    {
        this.top = top;
        this.fixedSizeKeys = fixedSizeKeys;

        odiAssert(keySize <= Byte.MAX_VALUE, "Key size too big");
        this.keySize = (byte)keySize;

        ObjectManager.migrate(top, Cluster.of(this), false, pageSize);
        maybeSetTransientFields();
        maxNodeEntries = top.computeMaxEntries(this);
        top.init(this, true, false);
    }

    /**
     * Requires an open transaction. The last argument is the inverse of the CONTAINS_PEERS bit.
     */
    public Object			resolveLazyRef(int ref)
    {
        fetch();
        if (!om.inTransaction())
            throw new NoTransactionInProgressException();

        return om.resolveLocalLazyRef(cluster, ref, !getContainsPeers());
    }

    /**
     * Chooses the leaf or non-leaf class typecode so the reference resolves to the right kind of
     * node.
     */
    BTreeNode			resolveBTreeNodeLazyRef(int ref, boolean leaf)
    {
        fetch();
        return (BTreeNode)om.resolveLocalLazyRef(
            cluster, ref, leaf ? leafNodeAFTypecode : nonLeafNodeAFTypecode, 0, true);
    }

    public int			getLazyRef(Object obj)
    {
        fetch();
        return om.getLocalLazyRef(obj);
    }

    /**
     * Same as remove(byte[]) except that the removed value is not read from the leaf, and there is
     * no checkPersistent call.
     */
    void			removeNoReturn(byte[] key)
            throws BTreeEntryNotFoundException
    {
        fetch();
        odiAssert(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        remove(null, 0, top, key, false, null, false);
        if (isSizeMaintainedInternal())
        {
            ObjectStore.dirty(this);
            modifications++;
            removes++;
            size--;
        }
    }

    /**
     * Removes the entry whose key and stored reference both match, so with duplicate keys only
     * that one pair goes.
     */
    void			removeObjRef(byte[] key, ObjectReference valueRef)
        throws BTreeEntryNotFoundException
    {
        fetch();
        odiAssert(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        remove(null, 0, top, key, true, valueRef, false);
        if (isSizeMaintainedInternal())
        {
            ObjectStore.dirty(this);
            modifications++;
            removes++;
            size--;
        }
    }

    boolean			getDuplicateKeys()
    {
        fetch();
        return duplicateKeys;
    }

    int			getModifications()
    {
        fetch();
        return modifications;
    }

    int			getPageSize()
    {
        fetch();
        return pageSize;
    }

    boolean			getFixedSizeKeys()
    {
        fetch();
        return fixedSizeKeys;
    }

    /**
     * Marks the tree dirty so the new root is written back.
     */
    void			setTop(BTreeNode top)
    {
        ObjectStore.dirty(this);
        this.top = top;
    }

    int			getMaxNodeEntries()
    {
        fetch();
        return maxNodeEntries;
    }

    /**
     * Counted only while size is maintained, like most statistics.
     */
    void			incrKeyOverflows()
    {
        if (isSizeMaintainedInternal())
        {
            ObjectStore.dirty(this);
            keyOverflows++;
        }
    }

    final boolean		usesFullLazyReferences()
    {
        return usesFullLazyReferences;
    }

    final int			getKeySizeInternal()
    {
        return keySize;
    }

    /**
     * Shared body of put, insertKnownNewValue and insertUniqueKey. It turns the value into a
     * reference, descends with the recursive put, then updates counters, grows the tree if the top
     * split, and returns the previous value or null.
     */
    private Object			put(
        byte[]    key,
            Object    value,
            boolean    duplicateKeys,
            boolean    replace,
            boolean    valueMustNotBePresent)
    {
        checkPersistent();
        odiAssert(!fixedSizeKeys || keyLength(key) <= keySize, "Bad key");
        
        Object currentValue = null;
        BTreeNode newNode;

        try
        {
            ObjectReference valueRef;

            if (value == null)
                valueRef = om.objRefFactory.getNull();
            else
            {
                // Passing true lets findObjRef supply a reference for the value when it can; a
                // null result means the value must first be migrated into this cluster.
                valueRef = om.findObjRef(value, true);
                if (valueRef == null)
                {
                    /* value is not yet migrated; for a plain unique-key insert
                     * migration is deferred until the leaf shows the key is absent */
                    if (replace || duplicateKeys || valueMustNotBePresent)
                    {
                        ObjectStore.migrate(value, cluster, false);
                        valueRef = om.getObjRef(value);
                    }
                    else
                        insertUniqueKeyObject = value;
                }
                else if (value instanceof String && om.getMigrateUnexportedStrings() &&
                    ObjRefUtils.getSegment(valueRef) != cluster.getSegment() &&
                    !om.isExportedObject(value, valueRef))
                {
                    value = new String((String)value);
                    ObjectStore.migrate(value, cluster, false);
                    valueRef = om.getObjRef(value);
                }
            }

            // Cleared before the descent, since only the leaf sets it.
            putFoundEntry = false;
            newNode = put(null, 0, top, key, valueRef, duplicateKeys, replace, valueMustNotBePresent);
            currentValue = valueBeforePut;
        }
        finally
        {
            // Runs even when the descent throws, so a deferred object or a previous value never
            // carries over into the next put.
            insertUniqueKeyObject = null;
            valueBeforePut = null;
        }
        
        // An existing entry seen without replace returns the stored value and counts nothing.
        // Replacing an entry with the identical object also counts nothing: calling put(k, v)
        // twice returns v the second time and leaves modifications unchanged.
        if (putFoundEntry && !replace)
            return currentValue;
        else if (putFoundEntry && value == currentValue)
            return value;
            
        if (isSizeMaintainedInternal())
        {
            ObjectStore.dirty(this);
            modifications++;
            inserts++;
            // Replacing an existing entry still counts as a modification and an insert, but the
            // number of entries stays the same.
            if (!putFoundEntry)
                size++;
        }
    
        // The top split. A new non-leaf top gets two entries: the old top at index 0 and the new
        // sibling at index 1. Each is inserted with nullKey and then given its key by updateKey.
        if (newNode != null)
        {
            ObjectStore.dirty(this);
            BTreeNode oldNode = top;
            // The new top's children are leaves exactly when the old top was a leaf.
            top = allocateNode(false, oldNode.getIsLeaf());
            heightIncreases++;
            odiAssert(top.insert(this, nullKey, om.findObjRef(oldNode, true), 0), "Insert failed");
            top.updateKey(this, 0, oldNode);
            odiAssert(top.insert(this, nullKey, om.findObjRef(newNode, true), 1), "Insert failed");
            top.updateKey(this, 1, newNode);
        }
        // The first value implementing ICPlusPlus sets CONTAINS_PEERS, and resolveLazyRef reads
        // that bit.
        if (value instanceof ICPlusPlus && !getContainsPeers())
        {
            ObjectStore.dirty(this);
            setContainsPeers();
        }

        return currentValue;
    }

    /**
     * Returns the new right-hand node when this node had to split, or null otherwise, so each
     * level can insert the returned node into itself.
     */
    private BTreeNode			put(
        BTreeNode    parent,
            int    parentIndex,
            BTreeNode    node,
            byte[]    key,
            ObjectReference    valueRef,
            boolean    duplicateKeys,
            boolean    replace,
            boolean    valueMustNotBePresent)
    {
        BTreeNode newNode;
    
        int index = node.find(this, key, duplicateKeys && !valueMustNotBePresent,
            valueRef,
            node.getIsLeaf() ? 3 : 1);
        if (node.getIsLeaf())
        {
            boolean entryPresent;
    
            // With duplicates allowed and a value known to be new, no search for an equal entry is
            // made and a new entry always goes in.
            if (duplicateKeys && valueMustNotBePresent)
                entryPresent = false;
            else
                entryPresent = node.compareLeafEntry(this, key, duplicateKeys, valueRef, index);
    
            if (entryPresent)
            {
                putFoundEntry = true;
                valueBeforePut = node.getValue(this, index);
                if (replace)
                    node.setValue(this, index, valueRef);
                return null;
            }
    
            // The deferred migration of insertUniqueKey happens here, after the leaf has shown the
            // key is absent, so a rejected value is never migrated.
            if (insertUniqueKeyObject != null)
            {
                ObjectStore.migrate(insertUniqueKeyObject, cluster, false);
                valueRef = om.getObjRef(insertUniqueKeyObject);
            }
        }
        else
        {
            // A key that sorts before every separator in this node goes into the first child.
            if (index < 0)
                index = 0;
            BTreeNode child = node.getChildNode(this, index);
    
            newNode = put(node, index, child, key, valueRef, duplicateKeys, replace, valueMustNotBePresent);
    
            // If the key went into child 0 and does not sort after this node's first key, that
            // child's smallest key may have changed, so entry 0 is refreshed from it.
            if (index == 0 && node.compareKey(this, key, 0) <= 0)
                node.updateKey(this, 0, child);
    
            if (newNode == null)
                return null;
    
            // The child split, so this node gains an entry for the new node, keyed by its first
            // key, just after the child that split.
            key = newNode.getKey(this, 0, null);
            valueRef = om.findObjRef(newNode, true);
            index++;
        }
    
        // A false result means the node is full, and the entry was not added.
        if (node.insert(this, key, valueRef, index))
            return null;
    
        if (isSizeMaintainedInternal())
        {
            ObjectStore.dirty(this);
            overflows++;
        }
    
        // Only a non-top node can move entries to a sibling under a shared parent. A full top
        // always splits, and the caller then grows the tree.
        if (parent != null && insertRebalance(parent, parentIndex, node, key, valueRef, index))
            return null;
        else
            return insertSplit(parent, parentIndex, node, key, valueRef, index);
    }

    /**
     * Makes room by moving entries from a full node into its emptier sibling, then inserts. A
     * missing sibling counts as full, and it returns false when both neighbours are full. The
     * sibling with fewer entries is chosen, with the right one on a tie. numRebalance is half the
     * sibling's free space rounded up: with maxNodeEntries 10 and a sibling holding 6, (1 + 10 -
     * 6) / 2 = 2.
     */
    private boolean			insertRebalance(
        BTreeNode    parent,
            int    parentIndex,
            BTreeNode    node,
            byte[]    key,
            ObjectReference    valueRef,
            int    index)
    {
        ObjectStore.dirty(this);
        BTreeNode leftSibling = null;
        int leftEntries = maxNodeEntries;
        if (parentIndex != 0)
        {
            leftSibling = parent.getChildNode(this, parentIndex - 1);
            leftEntries = leftSibling.getNumEntries();
        }
    
        BTreeNode rightSibling = null;
        int rightEntries = maxNodeEntries;
        if (parentIndex != parent.getNumEntries() - 1)
        {
            rightSibling = parent.getChildNode(this, parentIndex + 1);
            rightEntries = rightSibling.getNumEntries();
        }
    
        if (leftEntries == maxNodeEntries && rightEntries == maxNodeEntries)
            return false;
    
        BTreeNode sibling = leftEntries < rightEntries ? leftSibling : rightSibling;
        int numRebalance = (1 + maxNodeEntries - sibling.getNumEntries()) / 2;
    
        // When only one entry would move and the new entry belongs at the very end, it goes
        // straight to the start of the right sibling instead. The next branch does the same for
        // index 0 and the left sibling.
        if (numRebalance == 1 && sibling == rightSibling && index == maxNodeEntries)
        {
            node = rightSibling;
            parentIndex++;
            index = 0;
        }
        else if (numRebalance == 1 && sibling == leftSibling && index == 0)
        {
            node = leftSibling;
            parentIndex--;
            index = leftSibling.getNumEntries();
        }
        else if (sibling == leftSibling)
        {
            // Moves the first numRebalance entries to the end of the left sibling. When the
            // shifted index turns negative, the entry belongs in the left sibling: with
            // numRebalance 2 and index 1, index becomes -1 plus the left sibling's new count.
            node.moveEntries(this, 0, leftSibling, leftSibling.getNumEntries(), numRebalance);
            parent.updateKey(this, parentIndex, node);
            index -= numRebalance;
    
            if (index < 0)
            {
                node = leftSibling;
                parentIndex--;
                index += leftSibling.getNumEntries();
            }
        }
        else
        {
            // Moves the last numRebalance entries to the front of the right sibling. With
            // maxNodeEntries 10 and numRebalance 2, index 9 is above 8, so it becomes 9 + 2 - 10 =
            // 1 in the right sibling, just after the first moved entry.
            node.moveEntries(this, node.getNumEntries() - numRebalance, rightSibling, 0, numRebalance);
            parent.updateKey(this, parentIndex + 1, rightSibling);
            if (index > maxNodeEntries - numRebalance)
            {
                node = rightSibling;
                parentIndex++;
                index = index + numRebalance - maxNodeEntries;
            }
        }
        odiAssert(index >= 0, "Bad index");
        odiAssert(node.insert(this, key, valueRef, index), "Insert failed");
        // Inserting at position 0 changes the target node's first key, so its parent entry is
        // refreshed.
        if (index == 0)
            parent.updateKey(this, parentIndex, node);
    
        return true;
    }

    /**
     * Moves the top maxNodeEntries / 2 entries of the full node into a new node and inserts into
     * whichever half the index falls in. With maxNodeEntries 10, five entries move and index 7
     * becomes 2 in the new node; with 11, six stay. A new non-leaf node takes childrenAreLeaves
     * from the node's first child.
     */
    private BTreeNode			insertSplit(
        BTreeNode    parent,
            int    parentIndex,
            BTreeNode    node,
            byte[]    key,
            ObjectReference    valueRef,
            int    index)
    {
        ObjectStore.dirty(this);
        boolean isLeaf = node.getIsLeaf();
        BTreeNode newNode = allocateNode(isLeaf, isLeaf ? false : node.getChildNode(this, 0).getIsLeaf());
    
        int numTransfer = maxNodeEntries / 2;
        node.moveEntries(this, maxNodeEntries - numTransfer, newNode, 0, numTransfer);
    
        int nodeEntries = node.getNumEntries();
        if (index >= nodeEntries)
        {
            node = newNode;
            parentIndex++;
            index -= nodeEntries;
        }
        odiAssert(index >= 0, "Bad index");
        odiAssert(node.insert(this, key, valueRef, index), "Insert failed");
        // Only the original node's parent key needs refreshing here. The caller keys the new
        // node's parent entry from its first key.
        if (parent != null && index == 0 && node != newNode)
            parent.updateKey(this, parentIndex, node);
    
        return newNode;
    }

    /**
     * Returns the removed value, or null when returnValue is false. Entries not found in a leaf
     * throw; in a non-leaf node a negative index falls back to the first child.
     */
    private Object			remove(
        BTreeNode    parent,
            int    parentIndex,
            BTreeNode    node,
            byte[]    key,
            boolean    compareValues,
            ObjectReference    valueRef,
            boolean    returnValue)
            throws BTreeEntryNotFoundException
    {
        Object currentValue;
    
        int index = node.find(this, key, compareValues, valueRef,
            node.getIsLeaf() ? 2 : 1);
        if (index < 0)
        {
            if (node.getIsLeaf())
                throw new BTreeEntryNotFoundException();
            else
                index = 0;
        }
    
        if (node.getIsLeaf())
            currentValue = returnValue ? node.getValue(this, index) : null;
        else
        {
            BTreeNode child = node.getChildNode(this, index);
    
            // Checked before the recursive call because the child's entries change during it, and
            // the separator may then need to follow the child's new first key.
            boolean updateKey = node.compareKey(this, key, index) <= 0;
            currentValue = remove(node, index, child, key, compareValues, valueRef, returnValue);
            if (updateKey)
                node.updateKey(this, index, child);
    
            // Children holding at least maxNodeEntries / 2 entries need no repair.
            if (child.getNumEntries() >= maxNodeEntries / 2)
                return currentValue;
    
            if (isSizeMaintainedInternal())
            {
                ObjectStore.dirty(this);
                underflows++;
            }
    
            // Either borrows from a sibling, which returns -1 and ends the repair, or names the
            // sibling that the underfull child is merged into.
            int siblingIndex = underflowRebalance(node, index, child);
            if (siblingIndex < 0)
                return currentValue;
    
            BTreeNode sibling = node.getChildNode(this, siblingIndex);
            boolean isLeft = siblingIndex < index;
            // All of the child's entries are appended to a left sibling or placed before the
            // entries of a right sibling. The child's own entry is then removed from this node
            // below.
            child.moveEntries(this,
                0,
                sibling,
                siblingIndex < index ? sibling.getNumEntries() : 0,
                child.getNumEntries());
            // A right sibling received entries at its front, so its separator is refreshed.
            if (!isLeft)
                node.updateKey(this, siblingIndex, sibling);
        }
        // In a leaf this removes the matched entry; in a non-leaf node it removes the entry of the
        // child that was just merged away.
        node.remove(this, index);
        // Removing entry 0 changes this node's first key, which its parent's separator must
        // follow.
        if (parent != null && index == 0)
            parent.updateKey(this, parentIndex, node);
    
        // A non-leaf top left with a single child is dropped and that child becomes the new top,
        // lowering the height by one.
        if (parent == null && node.getNumEntries() == 1 && !node.getIsLeaf())
        {
            ObjectStore.dirty(this);
            heightDecreases++;
            BTreeNode newTop = node.getChildNode(this, 0);
            deallocateNode(top);
            top = newTop;
        }
    
        return currentValue;
    }

    /**
     * Missing siblings count as 0 entries. If either sibling has more than maxNodeEntries / 2
     * entries, the fuller one (right on a tie) gives half the difference rounded up: a sibling of
     * 8 and a node of 4 move (1 + 8 - 4) / 2 = 2, leaving 6 and 6, and -1 is returned. Otherwise
     * it returns the index of the sibling to merge into, the emptier one or the right one on a
     * tie.
     */
    private int			underflowRebalance(BTreeNode parent, int parentIndex, BTreeNode node)
    {
        ObjectStore.dirty(this);
        BTreeNode leftSibling = null;
        int leftEntries = 0;
        if (parentIndex != 0)
        {
            leftSibling = parent.getChildNode(this, parentIndex - 1);
            leftEntries = leftSibling.getNumEntries();
        }
    
        BTreeNode rightSibling = null;
        int rightEntries = 0;
        if (parentIndex != parent.getNumEntries() - 1)
        {
            rightSibling = parent.getChildNode(this, parentIndex + 1);
            rightEntries = rightSibling.getNumEntries();
        }
    
        int minNumEntries = maxNodeEntries / 2;
        if (leftEntries > minNumEntries || rightEntries > minNumEntries)
        {
            BTreeNode sibling = leftEntries > rightEntries ? leftSibling : rightSibling;
    
            int numTransfer = (1 + sibling.getNumEntries() - node.getNumEntries()) / 2;
            if (sibling == leftSibling)
            {
                // Taking the left sibling's last entries changes the node's first key, so the
                // node's separator is refreshed; taking from the right changes the right sibling's
                // first key instead.
                leftSibling.moveEntries(this,
                    leftSibling.getNumEntries() - numTransfer, node, 0, numTransfer);
                parent.updateKey(this, parentIndex, node);
            }
            else
            {
                rightSibling.moveEntries(this, 0, node, node.getNumEntries(), numTransfer);
                parent.updateKey(this, parentIndex + 1, rightSibling);
            }
            return -1;
        }
        
        odiAssert(rightEntries != 0 || leftEntries != 0, "No siblings");
        if (rightEntries == 0)
            return parentIndex - 1;
        if (leftEntries == 0)
            return parentIndex + 1;

        // A merge fits in one node: the node has fewer than maxNodeEntries / 2 entries and the
        // sibling at most that many. For example, with maxNodeEntries 10, 4 plus 5 gives 9.
        return leftEntries < rightEntries ? parentIndex - 1 : parentIndex + 1;
    }

    /**
     * Empties the subtree depth first and returns each child after its own children are gone. The
     * node passed in is emptied but not returned.
     */
    private void			clear(BTreeNode node)
    {
        ObjectStore.dirty(this);
        if (!node.getIsLeaf())
        {
            for (int i = 0; i < node.getNumEntries(); i++)
            {
                BTreeNode child = node.getChildNode(this, i);
                clear(child);
                deallocateNode(child);
            }
        }
    
        node.clear(this);
    }

    /**
     * Reuses the cached freeNode when size is maintained and the node suits the requested kind,
     * resetting its entry count and children flag. Otherwise it builds a new node through
     * top.newNode and places it in the tree's cluster with pageSize. nodesAllocated counts both
     * cases.
     */
    private BTreeNode			allocateNode(
        boolean    isLeaf,
            boolean    childrenAreLeaves)
    {
        boolean maintained = isSizeMaintainedInternal();
        if (maintained)
        {
            ObjectStore.dirty(this);
            nodesAllocated++;
        }
        if (freeNode != null && maintained && freeNode.isCompatible(this, isLeaf))
        {
            BTreeNode node = freeNode;
            freeNode = null;
            node.setNumEntries((short)0);
            node.setChildrenAreLeaves(this, childrenAreLeaves);
            nodesAllocatedFromCache++;
            return node;
        }
        else
        {
            BTreeNode node = top.newNode(this, isLeaf, childrenAreLeaves);
            ObjectManager.migrate(node, cluster, false, pageSize);
            return node;
        }
    }

    private void			maybeSetTransientFields()
    {
        // A non-null keyBuffer means this already ran for the loaded object.
        if (keyBuffer != null)
            return;
        keyBuffer = new byte[keySize];
        cluster = Cluster.of(this);
        // The cluster's session is the ObjectManager used for every reference lookup.
        om = (ObjectManager)cluster.getSession();
        usesFullLazyReferences = om.supportsFullLazyReferences();
    
        leafNodeAFTypecode =
            om.getClassAFTypeCode(
                top.newNodeClassName(this, true));
                nonLeafNodeAFTypecode =
            om.getClassAFTypeCode(
                    top.newNodeClassName(this, false));
    }

    private void			checkPersistent()
    {
        if (!ObjectStore.isPersistent(this))
        {
            throw new ObjectNotFoundException(
                "Attempt to use a B-tree that was created in an aborted transaction " +
                "or after the database containing it was closed with retainAsTransient set to true.");
        }
    }

    private void			setContainsPeers()
    {
        extraInt1 |= CONTAINS_PEERS;
    }

    private boolean			isSizeMaintainedInternal()
    {
        return (extraInt1 & DONT_MAINTAIN_SIZE) == 0;
    }

    /**
     * Counts entries by descending through first children to the leftmost leaf, then following
     * next-leaf references until -1. With leaves of 3, 5 and 2 entries, the total is 10. Leaves
     * whose state was negative when reached are evicted back to hollow after being counted, except
     * the last, so the walk does not keep every such leaf loaded.
     */
    private void			computeSize()
    {
        BTreeNode node = top;
        while (!node.getIsLeaf())
            node = node.getChildNode(this, 0);

        size = 0;
        while (true)
        {
            boolean alreadyLoaded = node.ODIgetState() < 0;
            size += node.getNumEntries();
            int ref = node.getNextLeafRef();
            if (ref == -1)
                return;
            if (alreadyLoaded)
                ObjectStore.evict(node, ObjectStore.RETAIN_HOLLOW);
            node = resolveBTreeNodeLazyRef(ref, true);
        }
    }

}
