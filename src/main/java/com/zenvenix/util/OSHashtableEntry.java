package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;

/**
 * OSHashtableEntry is one link of an OSHashtable bucket chain.
 *
 * It holds a key, its element, the cached hash code of the key and the next
 * entry of the same bucket.
 */
public class OSHashtableEntry extends Persistent implements Cloneable
{
    Object key;
    Object element;
    /** The key's hash code when the entry was created or last rehashed. */
    int hash;
    OSHashtableEntry next;

    /**
     * Registered when the class loads, so the class is known before any entry is read or written.
     */
    private static final ClassInfo OSHEI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashtableEntry"));

    public void initializeContents(GenericObject go)
    {
	// Field numbers 1 to 4 follow the declaration order and must match flushContents.
	key = go.getClassField(1, OSHEI);
	element = go.getClassField(2, OSHEI);
	hash = go.getIntField(3, OSHEI);
	next = (OSHashtableEntry) go.getClassField(4, OSHEI);
    }

    public void flushContents(GenericObject go)
    {
	go.setClassField(1, key, OSHEI);
	go.setClassField(2, element, OSHEI);
	go.setIntField(3, hash, OSHEI);
	go.setClassField(4, next, OSHEI);
    }

    public void clearContents()
    {
	key = null;
	element = null;
	hash = 0;
	next = null;
    }

    /**
     * Leaves every field at its default; initializeContents fills them.
     */
    public OSHashtableEntry(ClassInfo ci) {
    }

    OSHashtableEntry(Object key, Object element, int hash)
    {
	this.key = key;
	this.element = element;
	this.hash = hash;
    }

    /** Returns the next entry of the chain; this entry is fetched first. */
    OSHashtableEntry getNext()
    {
	// The fetch loads this entry's fields before next is read.
	ObjectStore.fetch(this);
	return next;
    }

    void setNext(OSHashtableEntry n)
    {
	// Marked dirty before the change, so the new link is saved.
	ObjectStore.dirty(this);
	next = n;
    }

    /** Recomputes the cached hash from the key. */
    void rehash()
    {
	ObjectStore.dirty(this);
	// A null key throws NullPointerException here.
	hash = key.hashCode();
    }

    /**
     * Destroys this entry and all the entries after it in the chain. The keys
     * and elements are not destroyed.
     */
    void destroyChain()
    {
	// Each link is read before its entry is destroyed.
	for (OSHashtableEntry e = this, n; e != null; e = n) {
	    n = e.getNext();
	    ObjectStore.destroy(e);
	}
    }

    /**
     * Copies this entry and all the entries after it, so that the copy shares
     * no links with the original. Keys and elements are shared.
     */
    public Object clone() throws CloneNotSupportedException
    {
	// Fetched so that super.clone copies loaded fields.
	ObjectStore.fetch(this);
	OSHashtableEntry head = (OSHashtableEntry) super.clone();
	// Each copy still links to the original's next entry until that one is replaced by its copy.
	for (OSHashtableEntry c = head; c.next != null; c = c.next) {
	    // Each original is fetched before its fields are copied.
	    ObjectStore.fetch(c.next);
	    c.next = (OSHashtableEntry) c.next.shallowClone();
	}
	return head;
    }

    /**
     * Copies only this entry; its next still points at the original's next entry.
     */
    private Object shallowClone() throws CloneNotSupportedException
    {
	return super.clone();
    }
}
