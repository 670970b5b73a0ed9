package com.zenvenix.odmg;

/**
 * A Java binding of the ODMG <code>Set</code> interface. A <code>Set</code> is an unordered collection
 * that does not allow duplicates.
 *
 * The ODI implementation of Set is <code>SetOfObject</code>
 *
 * @see com.zenvenix.odmg.Collection
 */
public interface Set extends Collection
{
        /**
         * Returns a new <code>Set</code> containing all elements present in this set or
         * in <code>otherSet</code>. Elements present in both this and
         * <code>otherSet</code> will only appear once.
         * @param otherSet the <code>Set</code> to union with this <code>Set</code>
         * @return the union of our set and the <code>otherSet</code> set.
         */
        public Set union(Set otherSet);

        /**
         * Returns a new <code>Set</code> containing the elements present both in this set
         * and in <code>otherSet</code>.
         * @param otherSet the <code>Set</code> to intersect with this <code>Set</code>
         * @return the intersection of our set and the <code>otherSet</code> set.
         */
        public Set intersection(Set otherSet);

        /**
         * Returns a new set containing all elements in this set minus all elements in
         * <code>otherSet</code>.
         * @param otherSet the <code>Set</code> to subtract from this <code>Set</code>.
         * @return the difference of our set and the <code>otherSet</code> set.
         */
        public Set difference(Set otherSet);

        /**
         * Check whether this collection is a subset of the specified <code>otherSet</code> or not.
         * Used to compare set types.
         * @param otherSet the <code>Set</code> to compare with this <code>Set</code>
         * @return whether this collection is a subset
         * @see #properSubsetOf
         */
        public boolean subsetOf(Set otherSet);

        /**
         * Checks whether this set is a proper subset of <code>otherSet</code> or not. Returns
         * true if this set is a proper subset of <code>otherSet</code>, otherwise it returns
         * false.
         * @param otherSet the <code>Set</code> to compare with this <code>Set</code>
         * @return whether this set is a proper subset of the <code>otherSet</code>
         * @see #properSupersetOf
         */
        public boolean properSubsetOf(Set otherSet);

        /**
         * Check whether this collection is a superset of the specified <code>otherSet</code> or not.
         * Used to compare set types.
         * @param otherSet the <code>Set</code> to compare with this <code>Set</code>
         * @return whether this collection is a superset
         * @see #properSupersetOf
         */
        public boolean supersetOf(Set otherSet);

        /**
         * Checks whether this set is a proper superset of <code>otherSet</code> or not. Returns true
         * if this set is a proper superset of <code>otherSet</code>, otherwise it returns false.
         * @param otherSet the <code>Set</code> to compare with this <code>Set</code>
         * @return whether this set is a proper superset of the <code>otherSet</code>
         * @see #properSubsetOf
         */
        public boolean properSupersetOf(Set otherSet);
}
