package com.zenvenix.util;

import com.zenvenix.ExternalReference;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.Transaction;
import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

public final class BTreeIteratorImpl extends BTreeIterator
{
    //
    // The tree and the current node are also tracked through
    // ExternalReferences, so that the iterator can refetch them when it
    // is used again in a later transaction.
    //
    private ExternalReference   btreeRef = new ExternalReference();
    private ExternalReference   nodeRef = new ExternalReference();

    //
    //  This is the current tree that this iterator is enumerating.  It is
    //  given a value on initialization, and is refetched in checkStale()
    //  after the transaction has ended.
    //
    private BTreeImpl       btree;

    //  This is the current node that this iterator is enumerating.  This is
    //  changed when the enumeration moves past the end of a leaf node.
    //  It is kept in sync with nodeRef.
    private BTreeNode       node;

    //  This is the current index that this iterator is enumerating.
    private int             index = -1;

    //
    // The number of modifications at init or after the last remove().
    //
    private int         modifications;
    
    //
    // This bit is set true after a remove(), and set false when moving to a
    // new position.  It is checked in checkValid() to see if the iterator
    // is at a good position.
    //
    private boolean     removed = false;
    
    //
    // Temporaries used in remove() and advanceToSubstringMatch().
    //
    private byte[]      keyBuffer1;
    private byte[]      keyBuffer2;
    private byte[]      matchBuffer;
    
    private Transaction     lastTransaction;
    
    // Iterator used to retrieve the key value.
    private BTreeNode.KeyByteIterator   currentKeyByteIterator;

    //
    // public Iterator methods
    //
    public boolean hasNext()
    {
        // Throws StaleIteratorException
        checkStale();
        return hasNextInternal();
    }

    //  This moves the position to the next entry and returns
    //  its value.
    //
    public Object next()
    {
        advance();
        return currentValue();
    }

    public void remove()
    {
        checkValid();
        //
        // Perform the removal.
        //
        if (keyBuffer1 == null) {
            keyBuffer1 = new byte[btree.getKeySize()];
            keyBuffer2 = new byte[btree.getKeySize()];
        }
        // Two buffers are needed because firstKey must stay intact while secondKey is read further
        // down.
        byte[]      firstKey = node.getKey(btree, index, keyBuffer1);
        BTreeNode   firstNode = node;
        int         firstIndex = index;
        ObjectReference firstRef = null;
        try {
            // A value that can no longer be fetched throws ObjectNotFoundException and leaves
            // firstRef null, which later selects the slower removal path.
            firstRef = btree.getDuplicateKeys() ? btree.om.getObjRef(node.getValue(btree, index), false) : null;
        } catch (ObjectNotFoundException knf) {
            // Went stale.  OK
        }
        boolean     hasNextAfterThis = hasNextInternal();
        byte[]      secondKey = null;
        Object      secondValue = null;
        int         countToSecond = 0;
        if (hasNextAfterThis) {
            //
            // Save the key and value of the next entry on the tree.  With
            // duplicate keys the next value can be stale.  In that case,
            // if it shares the key being removed, count how far the first
            // entry with that key is from the removed entry, so the
            // position can be restored after the removal.
            //
            advance();
            secondKey = node.getKey(btree, index, keyBuffer2);
            boolean failed = false;
            if (btree.getDuplicateKeys()) {
                try {
                    secondValue = node.getValue(btree, index);
                    failed = false;
                } catch (ObjectNotFoundException knf) {
                    // Went stale.
                    failed = true;
                }
                if (failed) {
                    // The next value is stale, so it cannot be used to find its position again. If
                    // it shares the removed key, count the advances from the first entry with that
                    // key up to the removed entry, so the same distance can be walked again after
                    // the removal.
                    int     compareRes = compareKey(firstKey);
                    if (compareRes == 0) {
                        reset(secondKey, false, null);
                        advance();
                        while ((node != firstNode) || (index != firstIndex)) {
                            countToSecond ++;
                            advance();
                        }
                    }
                }
            }
        }
        try {
            if (btree.getDuplicateKeys()) {
                if (firstRef != null) {
                    // Case one: the first object was NOT stale when we read
                    // it.  Use the fast method of removal.
                    btree.removeObjRef(firstKey, firstRef);
                } else {
                    // Case two: the first object was stale when we read it.
                    // First, set the ObjectReference in the node to one of our
                    // making, and then call remove().
                    firstNode.setValue(btree, firstIndex, btree.om.getObjRef(btree, false));    // Make the value point to btree, a valid object with a valid hash code.
                    btree.remove(firstKey, btree);
                }
            } else {
                //
                // We know it is a tree set, which is easier.
                //
                btree.removeNoReturn(firstKey);
            }
        } catch (BTreeEntryNotFoundException shouldntHappen) {
            BTree.odiAssert(false, "Entry not found");
        }
        removed = true;
        // Takes on the tree's new count, so this iterator's own removal does not raise
        // ConcurrentModificationException on the next call.
        modifications = btree.getModifications();
        //  See if we need to move to the next position in the tree.
        if (secondKey == null) {
            //  In this case, the first object was the last one.
            setNode(null);
        } else if (secondValue == null) //  TreeSet or stale value case
        {
            // Walks back the same number of steps from the first entry with this key as was
            // counted before the removal.
            reset(secondKey, false, null);
            while (countToSecond-- > 0)
                advance();
        } else {
            //  Reset to the second key and value.
            reset(secondKey, btree.getDuplicateKeys(), secondValue);
        }
    }

    public void advance()
    {
        checkStale();
        if (node == null) {
            throw new NoSuchElementException("No next element in iterator.");
        }
        //
        //  Move the enumeration over.
        //
        index++;
        // Index is bumped before the end check, so a NoSuchElementException leaves it past the
        // last entry.
        removed = false;
        
        // If we aren't past the end, stay in this node.
        if (index < node.getNumEntries()) {
            return;
        }
        
        // If the next leaf reference is -1, then we're at the end.
        if (node.getNextLeafRef() == -1) {
            throw new NoSuchElementException("No next element in iterator.");
        }
        // We are at the end of this BTreeNode.  We have to switch to the next BTreeNode.
        setNode(node.getNextLeaf(btree));
        index = 0;
    }

    //
    // Advances the current position to the next place with a match for the
    // given substring.  Returns false if there is no next match, in which
    // case the position ends up past the last entry.
    //
    public boolean advanceToSubstringMatch(String substring, boolean ignoreCase)
    {
        checkStale();
        char[]  theKey = substring.toCharArray();
        int     keySize = ObjectAccess.UTF8Length(theKey, theKey.length);
        // findSubstringMatch takes the buffer's length as the substring's, so it must be exactly
        // keySize bytes.
        if ((matchBuffer == null) || (matchBuffer.length != keySize)) {
            matchBuffer = new byte[keySize];
        }
        ObjectAccess.encodeString(matchBuffer, 0, theKey, theKey.length);
        //
        // Move the enumeration over.
        //
        removed = false;
        BTreeNode   matchNode = node;
        int         matchIndex = index;
        boolean     foundMatch = false;
        while ((matchNode != null) && !foundMatch) {
            // Searches from the entry after the current one. A result at or past getNumEntries()
            // means there is no match in this node.
            matchIndex = matchNode.findSubstringMatch(btree, matchIndex + 1, matchBuffer, ignoreCase);
            if (matchIndex < matchNode.getNumEntries()) {
                foundMatch = true;
            } else {
                matchNode = matchNode.getNextLeaf(btree);
                // Set to -1 so the next leaf is searched from entry 0.
                matchIndex = -1;
            }
        }
        // With no match, node ends up null and hasNext() returns false.
        setNode(matchNode);
        index = matchIndex;
        return foundMatch;
    }

    /**
     * Starts on the leftmost leaf with index -1, so the first advance() lands on entry 0 of the
     * whole tree.
     */
    BTreeIteratorImpl(BTreeImpl tree)
    {
        init(tree);
        //
        //  Set up for enumerating everything.
        //
        setNode(tree.getTop());
        while (!node.getIsLeaf()) {
            setNode(node.getChildNode(tree, 0));
        }
    }
    
    BTreeIteratorImpl(BTreeImpl tree, byte[] keyPtr)
    {
        init(tree);
        //
        //  Set up for enumerating from here.
        //
        reset(keyPtr, false, null);
    }

    //
    //  This sets up the initial values for the enumeration.
    //
    private void init(BTreeImpl tree)
    {
        setBtree(tree);
        modifications = tree.getModifications();
        lastTransaction = Transaction.current();
    }
    
    //
    //  Set the position to the given key.  Note that the current
    //  implementation searches from the top each time.
    //
    private void reset(byte[] keyPtr, boolean isDuplicates, Object valuePtr)
    {
        setNode(btree.getTop());
        while (!node.getIsLeaf()) {
            int childIndex = node.find(btree, keyPtr, false, null, 1);
            // A negative result means the key sorts before every separator, so the search goes
            // down the leftmost child.
            if (childIndex < 0) {
                childIndex = 0;
            }
            setNode(node.getChildNode(btree, childIndex));
        }
        index = node.find(btree, keyPtr, isDuplicates, isDuplicates ? btree.om.getObjRef(valuePtr, false) : null, 3);
        //  Rewind to the first node with this key.
        if (!isDuplicates && btree.getDuplicateKeys()) {
            while (true) {
                if (index == 0) {
                    //  Go to the previous leaf node, and check if the last entry has it.
                    BTreeNode   prevLeaf = node.getPrevLeaf(btree);
                    if (prevLeaf == null)
                        break;
                    //  Point to the last entry.
                    int numEntries = prevLeaf.getNumEntries();
                    int lastIndex = numEntries - 1;
                    //  Compare the key in final element of the previous leaf node
                    //  to the desired key.  If they don't match, break out.
                    if (prevLeaf.compareKey(btree, keyPtr, lastIndex) != 0)
                        break;
                    //  They matched, so set the node, and the loop will continue.
                    setNode(prevLeaf);
                    index = lastIndex;
                } else {
                    //  Compare the previous element to make sure it is the current key.
                    if (node.compareKey(btree, keyPtr, index - 1) != 0)
                        break;
                    index--;
                }
            }
        }
        // Leaves the position just before the entry that was found, so the next advance() returns
        // it.
        index --;
    }

    private void checkStale() 
    {
        // An aborted transaction makes the iterator unusable. A transaction that has simply ended
        // lets the iterator go on in the current one, once the tree and node are fetched again
        // through their external references.
        if (lastTransaction.isAborted()) 
            throw new StaleIteratorException();
        if (! lastTransaction.isActive()) {
            lastTransaction = Transaction.current();
            // Now, refetch the tree and node, which might have become stale.
            btree = (BTreeImpl) btreeRef.getObject();
            node = (BTreeNode) nodeRef.getObject();
        }
        // Any change to the tree other than this iterator's own remove() makes the iterator
        // invalid.
        if (btree.getModifications() != modifications)
            throw new ConcurrentModificationException("The associated collection was modified while iterating.");
    }
    
    //  Like checkStale, but also requires a current position whose
    //  element has not been removed.
    private void checkValid() 
    {
        checkStale();
        if (removed || (index < 0) || (node == null))
            throw new IllegalStateException("The next method hasn't been called, or this " +
                "element was removed");
    }
    
    //
    //  Returns true if there is a next element for this
    //  tree enumeration, and false otherwise.
    //
    private boolean hasNextInternal()
    {
        // Here a next entry exists whenever there is another leaf, even before that leaf is read.
        return (node != null) && ((index + 1 < node.getNumEntries()) || node.getNextLeafRef() != -1);
    }
    
    //
    //  Let btreeRef follow the tree that this enumeration is in.
    //
    private void setBtree(BTreeImpl btree)
    {
        this.btree = btree;
        ObjectManager.setExtRef(btree, btreeRef, true);
    }
    
    //
    //  Let nodeRef follow the node that this enumeration is in.
    //
    private void setNode(BTreeNode newNode)
    {
        this.node = newNode;
        // The external reference tracks the node, including null, so checkStale() can fetch it
        // again in a later transaction.
        ObjectManager.setExtRef(node, nodeRef, true);
    }
    
    public Object currentValue()
    {
        checkValid();
        return node.getValue(btree, index);
    }

    public byte[] currentKey(byte[] outputBuffer)
    {
        checkValid();
        return node.getKey(btree, index, outputBuffer);
    }
    
    public int compareKey(byte[] searchKey)
    {
        checkValid();
        return node.compareKey(btree, searchKey, index);
    }
    
    //
    // Returns an iterator for the current key.
    // Repeated calls return the same iterator object. 
    //
    public ByteIterator currentKeyByteIterator()
    {
        checkValid();
        // The same iterator object is reset on each call, so a caller must be done with the
        // earlier result before calling again.
        if (currentKeyByteIterator == null) {
            // Iterator not yet created.
            currentKeyByteIterator = node.keyByteIterator(btree, index);
        } else
        {
            // Reuse iterator.
            currentKeyByteIterator.reset(node, index);
        }
        return currentKeyByteIterator; // recycle iterator for speed
    } 
    
}
