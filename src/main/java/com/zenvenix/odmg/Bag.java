package com.zenvenix.odmg;

/**
 * A Java binding of the ODMG <code>Bag</code> interface. A <code>Bag</code>
 * is an unordered collection allowing duplicates.
 *
 * The ODI implementation of Bag is <code>BagOfObject</code>
 *
 * @see com.zenvenix.odmg.Collection
 */
public interface Bag extends Collection
{
        /**
         * Returns the number of occurrences of <code>object</code> in
         * the <code>Bag</code>.
         * @param object the object to count in the bag
         * @return The number of items contained in this bag, equal to
         * <code>object</code>.
         */
        public int occurences( Object object );

        /**
         * Returns a new <code>Bag</code> containing all elements present in
         * this bag and the <code>otherBag</code>. Elements present in both
         * <code>this</code> and <code>otherBag</code> will appear multiple
         * times, equal to the sum of occurrences in <code>this</code> and
         * <code>otherBag</code>.
         * @param otherBag the bag to be unioned into the current one
         * @return a bag containing the union of our objects and the
         * <code>otherBag</code>.
         */
        public Bag union( Bag otherBag );

        /**
         * Returns a new <code>Bag</code> containing the intersection
         * of this bag and <code>otherBag</code>. Elements present in
         * both bags will appear multiple times connected by the
         * number of occurrences in <code>this</code> and
         * <code>otherBag</code>.
         * @param otherBag the bag to be included in the current one
         * @return a bag depicting the intersection of our bag and
         * the <code>otherBag</code>.
         */
        public Bag intersection( Bag otherBag );

        /**
         * Returns a new <code>Bag</code> containing all elements in
         * <code>thisBag</code> minus all elements in
         * <code>otherBag</code>. Any element contained in
         * <code>otherBag</code> will have as many occurrences exactly
         * subtracted in the return value. If there are more
         * occurrences in <code>otherBag</code> than in
         * <code>thisBag</code>, zero occurrences will be present.
         * @param otherBag the bag to be substracted from the current one.
         * @return a bag depicting the difference of our bag and the
         * <code>otherBag</code>.
         */
        public Bag difference( Bag otherBag );

}
