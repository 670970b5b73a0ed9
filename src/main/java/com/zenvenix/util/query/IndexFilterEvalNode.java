/*
 * Filters a collection through one of its indexes. A query condition on an indexed path becomes a
 * set of key ranges, and each range may have bounds, a pattern and an extra predicate. The public
 * constructor, addAll and retainAll build and combine UnboundRange objects that hold unevaluated
 * expressions. computeMethodsInternal registers those expressions with a MethodsGenerator.
 * bindInternal then makes a bound copy whose BoundRange objects hold evaluated keys sorted by
 * lower bound. The bound node answers contains and pick by direct index lookups, and iterates
 * through NodeIterator, which drops finished ranges and jumps over gaps between ranges.
 */
package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.util.CharIterator;
import com.zenvenix.util.IndexIterator;
import com.zenvenix.util.IndexMap;
import com.zenvenix.util.IndexedCollection;
import com.zenvenix.util.OSHashSet;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * Ranges in one node are alternatives: an object belongs to the node when it lies in any one of
 * its ranges, as containsInternal and NodeIterator both show.
 */
public final class IndexFilterEvalNode extends QueryEvalNode {
    /**
     * Sentinels for a missing bound. compareKeys and BoundRange test them by identity, and new
     * String makes them objects distinct from any interned literal, so they order below or above
     * every real key.
     */
    static final String UNBOUND_HIGH = new String("[UNBOUND_HIGH]");
    static final String UNBOUND_LOW = new String("[UNBOUND_LOW]");

    private Class elementType;
    private String indexPath;
    private QPT.Expr indexOperand;
    /**
     * Holds UnboundRange objects on an unbound node and BoundRange objects on a node made by
     * bindInternal; the casts in each method depend on which kind of node it runs on.
     */
    Vector ranges = new Vector();
    /**
     * Set only by the binding constructor, from IndexedCollection.getSuperIndex.
     */
    IndexMap index;
    /**
     * Getter slot registered by computeMethodsInternal; it stays -1 until then and is copied into
     * the bound node for getKey.
     */
    private int fieldIndex = -1;

    /**
     * Evaluator of the registered expressions and getter; null on unbound nodes.
     */
    Methods methods;
    QPT qpt;
    /**
     * Counts index lookups made by contains, pick and iteration; collectStatisticsInternal adds it
     * to QueryEvalTree.indexLookups.
     */
    int lookups;
    /**
     * Cached lazily by the binding constructor through loadClass.
     */
    static Class stringClass;

    String getIndexPath() {
        return indexPath;
    }

    public IndexFilterEvalNode(Class collectionElementType,
                               Class targetClass, String indexPath, QPT.Expr indexOperand, QPT.Expr value, byte operation) {
        // The range bounds apply to targetClass, which becomes the element type used to find the
        // index and to test instances.
        this.elementType = targetClass;
        this.indexPath = indexPath;
        this.indexOperand = indexOperand;
        this.qpt = value.qpt();
        // For code 6, one range gets an exclusive upper bound (code 1) and the other an exclusive
        // lower bound (code 2) at value, so together they admit every key except value; any other
        // code makes a single range, and the UnboundRange constructor rejects codes it does not
        // handle.
        if (operation == 6) {
            // Split into a "below" and an "above" range around the value
            ranges.addElement(new UnboundRange(value, (byte) 1));
            ranges.addElement(new UnboundRange(value, (byte) 2));
        } else
            ranges.addElement(new UnboundRange(value, operation));
        // When the index is on a class other than the collection's element type, every range also
        // gets a predicate that the element is an instance of the collection element type.
        if (!targetClass.equals(collectionElementType))
            retainAll(qpt.new InstanceOf(indexOperand.pos,
                    qpt.new ThisRef(indexOperand.pos), collectionElementType));
    }

    /**
     * Unions another filter into this one by appending its ranges. Only filters on the same
     * element class (compared by identity) and the same index path can merge; any other filter
     * throws FatalInternalException.
     */
    public void addAll(IndexFilterEvalNode filter) {
        assertState((byte) 1);
        filter.assertState((byte) 1);
        if (filter.elementType == elementType &&
                filter.indexPath.equals(indexPath)) {
            for (Enumeration e = filter.ranges.elements(); e.hasMoreElements();)
                ranges.addElement(e.nextElement());
        } else
            throw new FatalInternalException("Node uses different index");
    }

    /**
     * Intersects with another filter on the same index: each pair of one range from each side
     * becomes one range narrowed to both, so m and n ranges yield m times n. Example: this node
     * holding {<5} and {>5} combined with a filter holding {>=3} gives {>=3, <5} and {>=3, >5}.
     */
    public void retainAll(IndexFilterEvalNode filter) {
        assertState((byte) 1);
        filter.assertState((byte) 1);
        if (filter.elementType == elementType &&
                filter.indexPath.equals(indexPath)) {
            Vector newRanges = new Vector();
            for (Enumeration e1 = filter.ranges.elements();
                 e1.hasMoreElements();) {
                UnboundRange range1 = (UnboundRange) e1.nextElement();
                for (Enumeration e2 = ranges.elements();
                     e2.hasMoreElements();) {
                    // Copy the range because retainAll modifies it
                    UnboundRange range2 = (UnboundRange)
                            ((UnboundRange) e2.nextElement()).clone();
                    range2.retainAll(range1);
                    newRanges.addElement(range2);
                }
            }
            // The new vector replaces the old one, so filter's own ranges are never changed.
            ranges = newRanges;
        } else
            throw new FatalInternalException("Node uses different index");
    }

    /**
     * Narrows every range by the same bound or pattern; because ranges are alternatives, adding
     * the condition to each one applies it to the whole node.
     */
    public void retainAll(QPT.Expr predicate, byte operation) {
        assertState((byte) 1);
        for (Enumeration e = ranges.elements(); e.hasMoreElements();)
            ((UnboundRange) e.nextElement()).retainAll(predicate, operation);
    }

    /**
     * Adds the predicate to every range, combining it with any predicate that range already holds.
     */
    public void retainAll(QPT.Expr predicate) {
        assertState((byte) 1);
        for (Enumeration e = ranges.elements(); e.hasMoreElements();)
            ((UnboundRange) e.nextElement()).retainAll(predicate);
    }

    public static String getPatternUpperBound(String pattern) {
        if (pattern == null)
            return "";
        String constPrefix = PatternMatcher.constantPrefix(pattern);
        StringBuffer sb = new StringBuffer(constPrefix);
        for (int i = sb.length() - 1; i >= 0; --i) {
            char c = sb.charAt(i);
            if (c != 0xffff) {
                // For a case-insensitive pattern, every prefix character is first replaced by the
                // higher of its upper- and lower-case forms, so the bound lies above all case
                // variants: "Ab" becomes "ab" and the result is "ac". The inner loop ends with c
                // holding the mapped character at i, which is the one then incremented.
                if (PatternMatcher.isCaseInsensitive(pattern)) {
                    int n = sb.length();
                    for (int j = 0; j < n; ++j) {
                        c = sb.charAt(j);
                        char uc = Character.toUpperCase(c);
                        char lc = Character.toLowerCase(c);
                        c = uc > lc ? uc : lc;
                        sb.setCharAt(j, c);
                    }
                }
                sb.setCharAt(i, (char) (c + 1));
                break;
            } else
                sb.setLength(i);
        }
        return sb.length() == 0 ? UNBOUND_HIGH : sb.toString();
    }

    /**
     * Registers with the generator what binding needs: a getter for the index path on elementType,
     * whose slot becomes fieldIndex, then each range's bounds, pattern and predicate. It must run
     * before bindInternal, whose constructor copies fieldIndex and whose BoundRange objects read
     * the range slots. The local qpt shadows the field and serves only to reach the path's root
     * expression.
     */
    protected void computeMethodsInternal(MethodsGenerator generator) {
        QPT qpt;
        try {
            qpt = new QPT(elementType, indexPath, null, 2);
        } catch (QueryException e) {
            throw new FatalInternalException(e.toString());
        }
        fieldIndex = generator.addGetField(qpt.getRoot());
        for (Enumeration e = ranges.elements(); e.hasMoreElements();)
            ((UnboundRange) e.nextElement()).computeMethods(generator);
    }

    /**
     * Returns a new bound node; the BoundRange constructor only reads the unbound ranges, so this
     * node itself is not changed.
     */
    protected QueryEvalNode bindInternal(FreeVariableBindings fvb,
                                         Collection indexedCollection, Methods methods) {
        return new IndexFilterEvalNode(this, fvb, indexedCollection, methods);
    }

    protected void collectStatisticsInternal(QueryEvalTree statistics) {
        statistics.indexLookups += lookups;
    }

    /**
     * Membership is decided by one index lookup plus range checks rather than by iterating.
     */
    protected boolean hasFastContainsInternal() {
        return true;
    }

    /**
     * Gets the object's key through the registered getter, checks that the index holds that key,
     * then accepts the object if any range holds the key, matches its pattern and passes its
     * predicate on obj itself. Objects of another class are rejected before any lookup is counted.
     */
    protected boolean containsInternal(Object obj) {
        if (!elementType.isInstance(obj))
            return false;
        Object key = getKey(obj);
        lookups += 1;
        if (!index.containsKey(key))
            return false;
        for (Enumeration e = ranges.elements(); e.hasMoreElements();) {
            BoundRange range = (BoundRange) e.nextElement();
            if (range.contains(key, obj))
                return true;
        }
        return false;
    }

    protected Iterator iteratorInternal(boolean removeAllowed) {
        return new NodeIterator();
    }

    /**
     * Materialises the node by running iterator(true) to the end and adding each element to a new
     * set.
     */
    protected Set computeSet() {
        Set set = new OSHashSet(1);
        for (Iterator e = iterator(true); e.hasNext();)
            set.add(e.next());
        return set;
    }

    /**
     * Leaves minSize and maxSize as the binding constructor set them: zero and the collection
     * size.
     */
    protected void estimateSize() {
    }

    protected Object pickInternal() {
        // A single range with low equal to high is an exact-key lookup and needs no scan; the key
        // must still lie within the bounds and match the pattern.
        lookups += 1;
        if (ranges.size() == 1) {
            BoundRange range = (BoundRange) ranges.firstElement();
            // If we have a predicate we still need to check if the
            // element with the selected key satisfies the predicate
            // if the index allows duplicates
            if (range.lowEqualsHigh() &&
                    !(range.hasPredicate() && index.duplicates())) {
                // Looks up the one value stored under the key; contains then checks bounds,
                // pattern and predicate against it, so an excluded bound, as with >5 and low and
                // high both 5, ends in NoSuchElementException.
                Object value = index.get(range.low);
                if (value != null && range.contains(range.low, value))
                    return value;
                throw new NoSuchElementException();
            }
        }
        // Several ranges, a range with distinct bounds, or duplicates with a predicate fall back
        // to the superclass's pick.
        return super.pickInternal();
    }

    /**
     * One-line form listing each range, with the lookup count once it is non-zero.
     */
    String toPrintString() {
        StringBuffer result = new StringBuffer();
        result.append("{index filter on ");
        result.append(elementType.getName()).append(".").append(indexPath);
        result.append(" for ");
        String separator = "";
        for (Enumeration e = ranges.elements(); e.hasMoreElements();) {
            PrintableNode range = (PrintableNode) e.nextElement();
            result.append(separator).append(range.toPrintString());
            separator = ", ";
        }
        if (lookups != 0)
            result.append(", lookups=").append(lookups);
        result.append("}");
        return result.toString();
    }

    /**
     * Uses the one-line form when it fits in 80 characters with its indent; otherwise prints the
     * header, each range one level deeper, and the count on separate lines.
     */
    public void print(PrintWriter out, int indent) {
        String print = indentedString(indent, toPrintString());
        if (print.length() > 80) {
            out.println(indentedString(indent,
                    "{index filter on " + elementType.getName() + "." + indexPath));
            out.println(indentedString(indent, "for"));
            for (Enumeration e = ranges.elements(); e.hasMoreElements();)
                ((PrintableNode) e.nextElement()).print(out, indent + 1);
            if (lookups != 0)
                out.println(indentedString(indent, "lookups=" + lookups));
            out.println(indentedString(indent, "}"));
        } else
            out.println(print);
    }

    /**
     * Orders index keys as negative, zero or positive. Equal or identical keys give 0 first, so
     * two like sentinels compare equal; then UNBOUND_LOW sorts below and UNBOUND_HIGH above
     * anything; null sorts below any String and is rejected next to any other key. Strings compare
     * lexicographically and Integer, Long, Float and Double numerically; both keys must share a
     * type, since key2 is cast to key1's class. Unequal keys of any other type return 1.
     */
    static int compareKeys(Object key1, Object key2) {
        if (key1 == key2 || key1 != null && key1.equals(key2))
            return 0;
        if (key1 == UNBOUND_LOW || key2 == UNBOUND_HIGH)
            return -1;
        if (key1 == UNBOUND_HIGH || key2 == UNBOUND_LOW)
            return 1;
        if (key1 == null) {
            if (key2 instanceof String)
                return -1;
            else
                throw new FatalInternalException("Null in non-string query node");
        } else if (key2 == null) {
            if (key1 instanceof String)
                return 1;
            else
                throw new FatalInternalException("Null in non-string query node");
        }
        if (key1 instanceof String)
            return ((String) key1).compareTo((String) key2);
        if (key1 instanceof Integer) {
            int i1 = ((Integer) key1).intValue();
            int i2 = ((Integer) key2).intValue();
            return i1 < i2 ? -1 : i1 > i2 ? 1 : 0;
        }
        if (key1 instanceof Long) {
            long l1 = ((Long) key1).longValue();
            long l2 = ((Long) key2).longValue();
            return l1 < l2 ? -1 : l1 > l2 ? 1 : 0;
        }
        if (key1 instanceof Float) {
            float f1 = ((Float) key1).floatValue();
            float f2 = ((Float) key2).floatValue();
            return f1 < f2 ? -1 : f1 > f2 ? 1 : 0;
        }
        if (key1 instanceof Double) {
            double d1 = ((Double) key1).doubleValue();
            double d2 = ((Double) key2).doubleValue();
            return d1 < d2 ? -1 : d1 > d2 ? 1 : 0;
        }
        return 1;
    }

    /**
     * Builds the bound node: sizes start at 0 and the collection size, the index for elementType
     * and indexPath is fetched, and each UnboundRange becomes a BoundRange whose bounds are
     * evaluated through methods. The collection must be an IndexedCollection that has that index,
     * or FatalInternalException is thrown.
     */
    private IndexFilterEvalNode(IndexFilterEvalNode source,
                                FreeVariableBindings fvb, Collection indexedCollection, Methods methods) {
        this.minSize = 0;
        this.maxSize = indexedCollection.size();
        elementType = source.elementType;
        indexPath = source.indexPath;
        if (!(indexedCollection instanceof IndexedCollection))
            throw new FatalInternalException("Collection is not indexed");
        // The third getSuperIndex argument is true when the element type is primitive or String;
        // the String class is loaded once and kept in stringClass.
        boolean stringIndex = elementType.isPrimitive() ||
                elementType == (stringClass == null ?
                        (stringClass = loadClass("java.lang.String")) : stringClass);
        index = ((IndexedCollection) indexedCollection).getSuperIndex(
                elementType, indexPath, stringIndex);
        if (index == null)
            throw new FatalInternalException("Index not found");
        fieldIndex = source.fieldIndex;
        this.methods = methods;
        this.qpt = source.qpt;
        for (Enumeration e = source.ranges.elements(); e.hasMoreElements();) {
            UnboundRange range = (UnboundRange) e.nextElement();
            ranges.addElement(range.bind(this));
        }
        // Sorts ranges by ascending lower bound, inclusive before exclusive on ties, using
        // BoundRange.compareTo. NodeIterator relies on this order: it starts at the first range's
        // low and stops checking ranges at the first one still above the current key. Example:
        // {>5}, {>=3}, {>3} sort to {>=3}, {>3}, {>5}.
        int nRanges = ranges.size();
        for (int i = 0; i < nRanges - 1; i++) {      // Bubble sort
            for (int j = nRanges - 1; j > i; j--) {
                BoundRange curr = (BoundRange) ranges.elementAt(j);
                BoundRange prev = (BoundRange) ranges.elementAt(j - 1);
                if (curr.compareTo(prev) < 0) {
                    ranges.setElementAt(curr, j - 1);
                    ranges.setElementAt(prev, j);
                }
            }
        }
    }

    /**
     * Reads the index-path value of obj through the getter registered in computeMethodsInternal.
     */
    private Object getKey(Object obj) {
        return methods.getField(fieldIndex, obj);
    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, so callers need no checked-exception
     * handling.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * A range that has been bound to a set of Methods which can be used to
     * calculate the range's operands.
     */
    class BoundRange extends PrintableNode {
        /**
         * Evaluated bounds; a bound never given stays at its sentinel, with its include flag
         * false.
         */
        Object low = UNBOUND_LOW;
        private Object high = UNBOUND_HIGH;
        private boolean includeLow;
        private boolean includeHigh;
        /**
         * Kept for printing; matching itself uses predicateIndex and the matcher.
         */
        private QPT.Expr predicate;
        int predicateIndex;
        private QPT.Expr pattern;
        private PatternMatcher matcher;
        /**
         * Set only for a pattern range with no upper bound whose pattern gives a non-null
         * PatternMatcher.simpleSubstring; lower-cased when the pattern is case-insensitive, and
         * used by scanAdvance.
         */
        String substringToMatch;
        boolean caseInsensitive;

        /**
         * An inclusive bound is taken only when it is strictly tighter than the exclusive one; on
         * a tie the exclusive bound wins.
         */
        BoundRange(UnboundRange source) {
            // Each bound is evaluated only if its expression was registered, since an index of -1
            // means none. Example: exclusive low 3 and inclusive low 5 give low 5 inclusive; a
            // missing exclusive low leaves UNBOUND_LOW, which any inclusive value beats.
            if (source.lowIndex >= 0)
                low = methods.expression(source.lowIndex);
            if (source.lowInclusiveIndex >= 0) {
                Object ok = methods.expression(source.lowInclusiveIndex);
                if (compareKeys(ok, low) > 0) {
                    low = ok;
                    includeLow = true;
                }
            }
            if (source.highIndex >= 0)
                high = methods.expression(source.highIndex);
            if (source.highInclusiveIndex >= 0) {
                Object ok = methods.expression(source.highInclusiveIndex);
                if (compareKeys(ok, high) < 0) {
                    high = ok;
                    includeHigh = true;
                }
            }
            predicate = source.predicate;
            predicateIndex = source.predicateIndex;
            substringToMatch = null;
            if (source.patternIndex >= 0) {
                pattern = source.pattern;
                matcher = new PatternMatcher(
                        (String) methods.expression(source.patternIndex));
                // With a pattern, an empty-string lower bound is widened to UNBOUND_LOW, so the
                // range has no lower restriction and, when it is the first range, NodeIterator
                // starts from the beginning of the index.
                if (low != null && low.equals("")) {
                    low = UNBOUND_LOW;
                    includeLow = false;
                }
                // The substring scan is prepared only when nothing bounds the range from above, as
                // when the pattern's upper bound came out as UNBOUND_HIGH.
                if (high == UNBOUND_HIGH) {
                    Object option = methods.expression(source.patternIndex);
                    if (option instanceof String) {
                        String pat = (String) option;
                        substringToMatch = PatternMatcher.simpleSubstring(pat);
                        if (substringToMatch != null) {
                            caseInsensitive = PatternMatcher.isCaseInsensitive(pat);
                            if (caseInsensitive)
                                substringToMatch =
                                        substringToMatch.toLowerCase();
                        }
                    }
                }
            }
        }

        /**
         * True when the key is inside the bounds, matches the pattern, and obj passes the
         * predicate; the tests run in that order, so the predicate runs only for keys that pass
         * the first two.
         */
        boolean contains(Object indexKey, Object obj) {
            return compareKey(indexKey) == 0 &&
                    matchesPattern(indexKey) && containsValue(obj);
        }

        boolean containsValue(Object value) {
            if (predicateIndex == -1)
                return true;
            else
                return methods.predicate(predicateIndex, value);
        }

        boolean matchesPattern(Object indexKey) {
            if (matcher == null)
                return true;
            else
                return matcher.match((String) indexKey);
        }

        /**
         * Matches against the iterator's current key as characters, without building a key object;
         * a null key never matches a pattern.
         */
        boolean matchesPattern(IndexIterator indexIterator) {
            if (matcher == null)
                return true;
            else {
                CharIterator chars = indexIterator.currentStringKeyCharIterator();
                if (chars.isNull())
                    return false;
                return matcher.match(chars);
            }
        }

        /**
         * The substring scan applies only with substringToMatch set and no upper bound, and is
         * turned off when the system property com.zenvenix.disablePatternMatchingOptimizations is
         * true.
         */
        boolean isScannable() {
            if (Boolean.getBoolean(
                    "com.zenvenix.disablePatternMatchingOptimizations"))
                return false;
            else
                return substringToMatch != null && high == UNBOUND_HIGH;
        }

        /**
         * Moves the iterator forward to an entry whose key contains substringToMatch; false means
         * none is left, which ends the iteration.
         */
        boolean scanAdvance(IndexIterator indexIterator) {
            return indexIterator.advanceToSubstringMatch(
                    substringToMatch, caseInsensitive);
        }

        /**
         * Places a key relative to the range: -1 below it, 1 above it, 0 inside. Example: low 3
         * exclusive and high 7 inclusive give -1 for 3, 0 for 5 and 7, and 1 for 8.
         */
        int compareKey(Object indexKey) {
            int cmpLow = compareKeys(indexKey, low);
            if (cmpLow < 0)
                return -1;
            if (cmpLow == 0 && !includeLow)
                return -1;
            int cmpHigh = compareKeys(indexKey, high);
            if (cmpHigh > 0)
                return 1;
            if (cmpHigh == 0)
                return includeHigh ? 0 : 1;
            return 0;
        }

        /**
         * Gives the same kind of result as compareKey(Object) for the iterator's current key, but
         * skips a sentinel bound rather than comparing it; indexIterator.compareKey is read with
         * the opposite sign, so a positive result against low is treated as the current key lying
         * below low.
         */
        int compareKey(IndexIterator indexIterator) {
            if (low != UNBOUND_LOW) {
                int cmpLow = indexIterator.compareKey(low);
                if (cmpLow > 0)
                    return -1;
                if (cmpLow == 0 && !includeLow)
                    return -1;
            }
            if (high != UNBOUND_HIGH) {
                int cmpHigh = indexIterator.compareKey(high);
                if (cmpHigh < 0)
                    return 1;
                if (cmpHigh == 0)
                    return includeHigh ? 0 : 1;
            }
            return 0;
        }

        /**
         * True when the current key equals a real lower bound; NodeIterator then keeps the
         * iterator where it is instead of jumping to the first range's low.
         */
        boolean equalsLowKey(IndexIterator indexIterator) {
            if (low == UNBOUND_LOW)
                return false;
            return indexIterator.compareKey(low) == 0;
        }

        /**
         * Tells whether the range can hold no key. For non-String keys, equal bounds leave a key
         * only when both are inclusive, so >5 with <=5 is empty while >=5 with <=5 is not; for
         * String keys only a low strictly above high counts as empty.
         */
        boolean lowGreaterThanHigh() {
            int cmp = compareKeys(low, high);
            if (low instanceof String) {
                return cmp > 0;
            } else {
                if (cmp > 0)
                    return true;
                if (cmp == 0)
                    return !includeLow || !includeHigh;
                return false;
            }
        }

        /**
         * Orders ranges by lower bound, with an inclusive bound first when the lows are equal;
         * used by the binding constructor's sort.
         */
        int compareTo(BoundRange other) {
            int cmp = compareKeys(low, other.low);
            if (cmp != 0)
                return cmp;
            if (includeLow == other.includeLow)
                return 0;
            return includeLow ? -1 : 1;
        }

        /**
         * True for a single-key range such as code 5 builds; pickInternal then looks that key up
         * directly.
         */
        boolean lowEqualsHigh() {
            return compareKeys(low, high) == 0;
        }

        boolean hasPredicate() {
            return predicateIndex != -1;
        }

        /**
         * Prints only the bounds that are set, with >= or <= for inclusive ones, then the
         * predicate and the pattern.
         */
        String toPrintString() {
            StringBuffer result = new StringBuffer();
            result.append("{");
            String separator = "";
            if (low != UNBOUND_LOW) {
                result.append(includeLow ? ">= " : "> ");
                result.append(low);
                separator = ", ";
            }
            if (high != UNBOUND_HIGH) {
                result.append(separator).append(includeHigh ? "<= " : "< ");
                result.append(high);
                separator = ", ";
            }
            if (predicate != null)
                result.append(separator).append("where ").append(predicate);
            if (pattern != null)
                result.append(separator).append("matching ").append(pattern);
            result.append("}");
            return result.toString();
        }

        /**
         * Falls back to one line per part when the one-line form exceeds 80 characters.
         */
        public void print(PrintWriter out, int indent) {
            String print = indentedString(indent, toPrintString());
            if (print.length() <= 80)
                out.println(print);
            else {
                out.println(indentedString(indent, "{"));
                if (low != UNBOUND_LOW)
                    out.println(indentedString(indent,
                            (includeLow ? ">= " : "> ") + low));
                if (high != UNBOUND_HIGH)
                    out.println(indentedString(indent,
                            (includeHigh ? "<= " : "< ") + high));
                if (predicate != null) {
                    out.println(indentedString(indent, "where"));
                    predicate.print(out, indent + 1);
                }
                if (pattern != null) {
                    out.println(indentedString(indent, "matching"));
                    pattern.print(out, indent + 1);
                }
                out.println(indentedString(indent, "}"));
            }
        }
    }

    /**
     * Range with unbound (i.e., non-constant) operands and a predicate.
     */
    final class UnboundRange extends PrintableNode implements Cloneable {
        /**
         * Exclusive bounds, kept apart from the inclusive ones below because which is tighter can
         * only be decided once both are evaluated in BoundRange; null means no such bound.
         */
        private QPT.Expr low;
        private QPT.Expr high;
        private QPT.Expr lowInclusive;
        private QPT.Expr highInclusive;
        QPT.Expr predicate;
        QPT.Expr pattern;

        /**
         * Slots from computeMethods; -1 marks a part that was never registered, which BoundRange
         * skips.
         */
        int lowIndex = -1;
        int highIndex = -1;
        int lowInclusiveIndex = -1;
        int highInclusiveIndex = -1;
        int predicateIndex = -1;
        int patternIndex = -1;

        /**
         * Lazily loaded classes for the MethodSelect nodes built for patterns.
         */
        static Class patternMatcherClass;
        static Class indexFilterEvalNodeClass;

        /**
         * Sets one part from the operation code: 1 exclusive high, 2 exclusive low, 3 inclusive
         * high, 4 inclusive low, 5 both inclusive bounds at value so only that key passes, and 23
         * a pattern. Any other code throws FatalInternalException.
         */
        UnboundRange(QPT.Expr value, byte operation) {
            switch (operation) {
                case 1:
                    this.high = value;
                    break;
                case 4:
                    this.lowInclusive = value;
                    break;
                case 2:
                    this.low = value;
                    break;
                case 3:
                    this.highInclusive = value;
                    break;
                case 5:
                    this.lowInclusive = value;
                    this.highInclusive = value;
                    break;
                // A pattern also limits the key range: the inclusive low is the pattern's constant
                // prefix and the exclusive high is getPatternUpperBound, both built as
                // MethodSelect calls that name their method by string. Example: a prefix "abc"
                // admits keys from "abc" up to but excluding "abd".
                case 23:
                    this.pattern = value;
                    Vector args = new Vector();
                    args.addElement(value);
                    this.lowInclusive = qpt.new MethodSelect(-1,
                            patternMatcherClass == null ?
                                    (patternMatcherClass = loadClass(
                                            "com.zenvenix.util.query.PatternMatcher")) :
                                    patternMatcherClass, "constantPrefix", args).
                            getFoldedExpr();
                    this.high = qpt.new MethodSelect(-1, indexFilterEvalNodeClass == null ?
                            (indexFilterEvalNodeClass = loadClass(
                                    "com.zenvenix.util.query.IndexFilterEvalNode")) : indexFilterEvalNodeClass,
                            "getPatternUpperBound", args).getFoldedExpr();
                    break;
                default:
                    throw new FatalInternalException("Bad operation: " + operation);
            }
        }

        /**
         * Narrows this range to its intersection with other: each lower bound is combined through
         * createMax, each upper bound through createMin, and predicates and patterns are added.
         * Other's pattern goes through retainAllPattern only, since its prefix bounds are already
         * in other's lowInclusive and high.
         */
        void retainAll(UnboundRange other) {
            if (other.low != null)
                low = createMax(low, other.low);
            if (other.lowInclusive != null)
                lowInclusive = createMax(lowInclusive, other.lowInclusive);
            if (other.high != null)
                high = createMin(high, other.high);
            if (other.highInclusive != null)
                highInclusive = createMin(highInclusive, other.highInclusive);
            if (other.predicate != null)
                retainAll(other.predicate);
            if (other.pattern != null)
                retainAllPattern(other.pattern);
        }

        /**
         * Inclusive operations narrow the inclusive bound, exclusive ones the plain bound;
         * BoundRange then keeps the tighter of the two.
         */
        void retainAll(QPT.Expr operand, byte operation) {
            // Accepts codes 1 to 4 and 23; any other, including 5 and 6, throws
            // FatalInternalException.
            switch (operation) {
                case 2:
                    low = createMax(low, operand);
                    break;
                case 4:
                    lowInclusive = createMax(lowInclusive, operand);
                    break;
                case 1:
                    high = createMin(high, operand);
                    break;
                case 3:
                    highInclusive = createMin(highInclusive, operand);
                    break;
                // Adds the pattern, then narrows lowInclusive and high with its prefix bounds as
                // the constructor does, but the new MethodSelect nodes are passed on without
                // calling getFoldedExpr first.
                case 23:
                    retainAllPattern(operand);
                    Vector args = new Vector();
                    args.addElement(operand);
                    QPT.MethodSelect prefix = qpt.new MethodSelect(-1,
                            patternMatcherClass == null ?
                                    (patternMatcherClass = loadClass(
                                            "com.zenvenix.util.query.PatternMatcher")) :
                                    patternMatcherClass, "constantPrefix", args);
                    lowInclusive = createMax(lowInclusive, prefix);
                    high = createMin(high, qpt.new MethodSelect(-1, indexFilterEvalNodeClass == null ?
                            (indexFilterEvalNodeClass = loadClass(
                                    "com.zenvenix.util.query.IndexFilterEvalNode")) : indexFilterEvalNodeClass,
                            "getPatternUpperBound", args));
                    break;
                default:
                    throw new FatalInternalException("Bad operation: " + operation);
            }
        }

        /**
         * The first predicate is stored as is; a later one is joined with the existing one into a
         * single ConditionalAndOr node.
         */
        void retainAll(QPT.Expr predicate) {
            if (this.predicate == null)
                this.predicate = predicate;
            else {
                Vector operands = new Vector();
                operands.addElement(this.predicate);
                operands.addElement(predicate);
                this.predicate =
                        predicate.qpt().new ConditionalAndOr(-1, 7, operands);
            }
        }

        /**
         * Only one pattern drives the range's matcher and prefix bounds; a second pattern becomes
         * a PatternMatch predicate on the index operand and is checked like any other predicate.
         */
        void retainAllPattern(QPT.Expr value) {
            if (pattern == null)
                pattern = value;
            else
                retainAll(value.qpt().new PatternMatch(-1, indexOperand, value));
        }

        /**
         * Registers each part that is present and records its slot; BoundRange reads only slots of
         * 0 or more. This must run on every range before it is bound.
         */
        void computeMethods(MethodsGenerator generator) {
            if (predicate != null)
                predicateIndex = generator.addPredicate(predicate);
            if (pattern != null)
                patternIndex = generator.addExpression(pattern);
            if (low != null)
                lowIndex = generator.addExpression(low);
            if (lowInclusive != null)
                lowInclusiveIndex = generator.addExpression(lowInclusive);
            if (high != null)
                highIndex = generator.addExpression(high);
            if (highInclusive != null)
                highInclusiveIndex = generator.addExpression(highInclusive);
        }

        /**
         * Creates a BoundRange owned by parent, which must already have its methods set, because
         * the BoundRange constructor evaluates its expressions through them.
         */
        BoundRange bind(IndexFilterEvalNode parent) {
            return parent.new BoundRange(this);
        }

        /**
         * Lists each set part with its operator; an exclusive and an inclusive bound may both
         * appear, since the tighter one is not yet known.
         */
        String toPrintString() {
            StringBuffer result = new StringBuffer();
            result.append("{");
            String separator = "";
            if (low != null) {
                result.append("> ");
                result.append(low);
                separator = ", ";
            }
            if (lowInclusive != null) {
                result.append(separator).append(">= ");
                result.append(lowInclusive);
                separator = ", ";
            }
            if (high != null) {
                result.append(separator).append("< ");
                result.append(high);
                separator = ", ";
            }
            if (highInclusive != null) {
                result.append(separator).append("<= ");
                result.append(highInclusive);
                separator = ", ";
            }
            if (predicate != null)
                result.append(separator).append("where ").append(predicate);
            if (pattern != null)
                result.append(separator).append("matching ").append(pattern);
            result.append("}");
            return result.toString();
        }

        /**
         * Falls back to one line per operator, with each expression one level deeper, when the
         * one-line form exceeds 80 characters.
         */
        public void print(PrintWriter out, int indent) {
            String print = indentedString(indent, toPrintString());
            if (print.length() <= 80)
                out.println(print);
            else {
                out.println(indentedString(indent, "{"));
                if (low != null) {
                    out.println(indentedString(indent, "> "));
                    low.print(out, indent + 1);
                }
                if (lowInclusive != null) {
                    out.println(indentedString(indent, ">= "));
                    lowInclusive.print(out, indent + 1);
                }
                if (high != null) {
                    out.println(indentedString(indent, "< "));
                    high.print(out, indent + 1);
                }
                if (highInclusive != null) {
                    out.println(indentedString(indent, "<= "));
                    highInclusive.print(out, indent + 1);
                }
                if (predicate != null) {
                    out.println(indentedString(indent, "where "));
                    predicate.print(out, indent + 1);
                }
                if (pattern != null) {
                    out.println(indentedString(indent, "matching "));
                    pattern.print(out, indent + 1);
                }
                out.println(indentedString(indent, "}"));
            }
        }

        /**
         * Used for upper bounds: returns op2 unchanged when there is no bound yet, otherwise
         * combines both into one folded MinOrMax expression.
         */
        private QPT.Expr createMin(QPT.Expr op1, QPT.Expr op2) {
            return op1 == null ? op2 :
                    qpt.new MinOrMax(-1, (byte) 21, op1, op2).getFoldedExpr();
        }

        /**
         * Counterpart of createMin for lower bounds, built with a different MinOrMax code.
         */
        private QPT.Expr createMax(QPT.Expr op1, QPT.Expr op2) {
            return op1 == null ? op2 :
                    qpt.new MinOrMax(-1, (byte) 22, op1, op2).getFoldedExpr();
        }

        /**
         * Object.clone gives a shallow copy that shares the Expr fields and copies the slot
         * numbers; retainAll on the copy reassigns only the copy's fields, leaving the source
         * range's fields as they were.
         */
        public synchronized Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new FatalInternalException("Attempt to clone Methods failed");
            }
        }
    }

    /**
     * Lazily walks the index across the sorted ranges, holding at most one matched value in next.
     */
    public final class NodeIterator implements Iterator {
        private Vector ranges;
        private IndexIterator indexIterator;
        /**
         * The iterator itself marks that no value is waiting; any other value is the next result.
         */
        private Object next = this;

        NodeIterator() {
            // A private copy of the range list, since hasNext removes finished or empty ranges as
            // it goes; the node needs at least one range, because elementAt(0) is read here.
            ranges = (Vector) IndexFilterEvalNode.this.ranges.clone();
            // Starts at the first range's lower bound, which the binding sort made the smallest,
            // or at the beginning of the index when that bound is unset.
            Object low = ((BoundRange) ranges.elementAt(0)).low;
            if (low == UNBOUND_LOW)
                indexIterator = index.iterator();
            else
                indexIterator = index.iterator(low);
        }

        public boolean hasNext() {
            if (next != this)
                return true;
            while (indexIterator.hasNext()) {
                if (ranges.isEmpty())
                    return false;
                // A lone scannable range skips straight to keys containing its substring instead
                // of visiting every key; when the found entry fails the pattern or predicate,
                // control falls through to the general path below.
                if (ranges.size() == 1) {
                    BoundRange range = (BoundRange) ranges.elementAt(0);
                    if (range.isScannable()) {
                        if (!range.scanAdvance(indexIterator))
                            return false;
                        if (range.matchesPattern(indexIterator)) {
                            Object value = indexIterator.currentValue();
                            if (range.containsValue(value)) {
                                next = value;
                                return true;
                            }
                        }
                    }
                }
                // General path: step to the next entry, count a lookup, then test the current key
                // against each remaining range in sorted order.
                indexIterator.advance();
                lookups++;
                boolean found = false;
                for (int i = 0; i < ranges.size(); i++) {
                    BoundRange range = (BoundRange) ranges.elementAt(i);
                    if (range.lowGreaterThanHigh()) {
                        // The bounds are not compatible so the range is
                        // always false
                        ranges.removeElementAt(i);
                        i--;
                    } else {
                        int cmp = range.compareKey(indexIterator);
                        if (cmp > 0) {
                            // The key of the iterator is larger than the upper
                            // bound of the range so the range is finished
                            ranges.removeElementAt(i);
                            i--;
                        } else if (cmp < 0) {
                            // The key is below this range, and every later range starts no lower,
                            // so the check stops here; the key still counts as found when it
                            // equals this range's low, which avoids a needless reposition.
                            if (range.equalsLowKey(indexIterator))
                                found = true;
                            break;
                        } else {
                            // Inside the range: return the value if it matches; otherwise mark the
                            // key as found and keep checking later ranges, since ranges can
                            // overlap.
                            if (range.matchesPattern(indexIterator)) {
                                Object value = indexIterator.currentValue();
                                if (range.containsValue(value)) {
                                    next = value;
                                    return true;
                                }
                            }
                            found = true;
                        }
                    }
                }
                // Once every range has been dropped, no later key can match.
                if (ranges.size() == 0)
                    return false;
                if (!found) {
                    // Reposition the iterator at the start of the first remaining range
                    BoundRange range = (BoundRange) ranges.elementAt(0);
                    indexIterator = index.iterator(range.low);
                }
            }
            return false;
        }

        /**
         * Returns the value hasNext stored and resets next, so the following call searches again.
         */
        public Object next() {
            if (!hasNext())
                throw new NoSuchElementException("No next element");
            Object object = next;
            next = this;
            return object;
        }

        /**
         * Removal is not offered; the iterator only reads the index.
         */
        public void remove() {
            throw new UnsupportedOperationException(
                    "The remove() method is not supported on this iterator.");
        }
    }
}
