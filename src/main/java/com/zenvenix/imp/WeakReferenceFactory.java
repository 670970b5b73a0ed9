/*
 * Builds the object references used by the weak caches. Each reference is a WeakReference to its
 * in-memory object and also a hash bucket, with a next link used by WeakValueCache, a next2 link
 * used by WeakKeyCache, and a doubly linked chain that makeWritable, makeReadable and makeCached
 * move it along. create chooses the subclass from the array rank, element type and length. The
 * subclasses pack type code, flags and transaction index into one int, and keep array rank and
 * length in a second int or, for very large arrays, in separate fields. Array subclasses can also
 * stash element 0 of the array and put it back.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

import java.lang.ref.WeakReference;

class
WeakReferenceFactory extends ObjectReferenceFactory
{

    public
    WeakReferenceFactory (ObjectManager mgr) { super(mgr); }


    private static class BucketImpl extends WeakReference implements HashBucket
    {

        /**
         * bucket fields for the hash chains
         */
        private HashBucket next, next2;
        protected BucketImpl ( Object e ) {
            super (e);
            next = next2 = nextInChain = prevInChain = null;
            strongRef = null;
        }

        /**
         * The reference is its own key, so a cache comparing keys with equals matches on
         * placement, location and type code as CompactReference defines them.
         */
        public final Object getKey()    { return this; }

        /*
         Returns null if the reference was cleared or the element was collected.
         */
        public final Object getElement() {
            // strongRef == this marks a cleared reference and yields null. A non-null strongRef is
            // the pinned element. Otherwise the weak get() is used, which gives null once the
            // element has been collected.
            return strongRef==this? null : strongRef != null ? strongRef : get();
        }

        public final void makeWritable(HashBucket head) {
            // Pins the element strongly and moves the bucket to just after head. It throws if the
            // element is already gone, which includes a cleared reference, since getElement then
            // returns null.
            strongRef = getElement();
            if ( strongRef == null )
                throw new  FatalInternalException (
                                "Attempt to make the object " +
                                    ObjRefUtils.typedOIDString((ObjectReference)this) +
                                        " writable, but it has already been GC'd"  );

            makeChained(head);
        }

        public final void makeReadable(HashBucket head) {
            // Dropping the pin lets the collector reclaim the element again; the bucket is still
            // moved to just after head.
            strongRef = null;
            makeChained(head);
        }

        public final void makeCached(HashBucket head) {
            // Pins only when no pin exists, so a cleared reference keeps strongRef == this and
            // stays cleared. The bucket goes just before head rather than after it.
            if ( strongRef == null ) strongRef = getElement();
            makeChainedAtTail(head);
        }

        /**
         * Setting strongRef to null also removes the cleared marker, so getElement goes back to
         * the weak get().
         */
        public final void makeHollow()
                        { strongRef = null; unchain(); }

        public final HashBucket getNext()   { return next; }
        public final void setNext( HashBucket n )
                            { next = n; }
        public final HashBucket getNext2()  { return next2; }
        public final void setNext2( HashBucket n )
                            { next2 = n; }

        /**
         * links of the bucket chain
         */
        private HashBucket nextInChain = null, prevInChain = null;
        public final void unchain() {
            // Splices the neighbours together before resetting the links; on a bucket with no
            // neighbours it only resets them.
            if ( prevInChain != null ) prevInChain.setNextInChain(nextInChain);
            if ( nextInChain != null ) nextInChain.setPrevInChain(prevInChain);
            nextInChain = null;
            prevInChain = null;
        }

        private void makeChained(HashBucket head) {
            // Unchaining first keeps the bucket from sitting in two places. It is then inserted so
            // the order becomes head, this bucket, then head's former successor.
            unchain();
            nextInChain = head.getNextInChain();
            prevInChain = head;

            head.setNextInChain(this);
            if ( nextInChain != null ) nextInChain.setPrevInChain(this);
        }

        // inserts this bucket just before the given one
        private void makeChainedAtTail(HashBucket head) {
            // Mirror of makeChained: the order becomes head's former predecessor, this bucket,
            // then head.
            unchain();
            prevInChain = head.getPrevInChain();
            nextInChain = head;

            head.setPrevInChain(this);
            if ( prevInChain != null ) prevInChain.setNextInChain(this);
        }

        public final HashBucket getNextInChain()
                { return nextInChain; }

        public final void setNextInChain( HashBucket b )
                { nextInChain = b; }

        public final HashBucket getPrevInChain()
                { return prevInChain; }

        public final void setPrevInChain( HashBucket b )
                { prevInChain = b; }

        /**
         * Marks the reference as cleared; getElement then returns null.
         */
        public final void clearWeakReference() {
            // Only a reference that is not held strongly may be cleared. Clearing sets the
            // strongRef marker and does not touch the WeakReference's own referent.
            if ( strongRef != null )
                throw new FatalInternalException(
                    "Attempt to clear a strong reference" );
            strongRef = this;
        }

        /**
         * The strongRef can have three values:
         *      null -- the weak reference is used to retrieve the element
         *      the element -- the element is held strongly
         *      this -- the reference is cleared, getElement returns null
         */
        Object  strongRef;

    }


    /**
     *  Base class for all references; used directly for non-array objects.
     */
    private static class CompactReference extends BucketImpl implements ObjectReference, com.zenvenix.imp.ObjectReference.Constants {

        private final Placement place;
        private final int location;
        /**
         * The low 16 bits hold the type code, bits 16 to 23 the flags and bits 24 to 31 the
         * transaction index. The masks below work out to 0x0000FFFF, 0x00FF0000 and 0xFF000000.
         */
        protected int   TxnFlagsAFT;

        static final int AFTWidth       = 16;
        static final int AFTOffset      = 0;  // see getter/setter below
        static final int AFTMask        = -1 >>> (32-(AFTWidth+AFTOffset)) &
                                        -1 << AFTOffset;
        static final int FlagsWidth     = 8;
        static final int FlagsOffset    = AFTWidth+AFTOffset;
        static final int FlagsMask      = -1 >>> (32-(FlagsWidth+FlagsOffset)) &
                                        -1 << FlagsOffset;
        static final int TxnWidth       = 8;
        static final int TxnOffset      = FlagsWidth+FlagsOffset;
        static final int TxnMask        = -1 >>> (32-(TxnWidth+TxnOffset)) &
                                        -1 << TxnOffset;

        /**
         * Or-ed with an element type code to form the code of a one-dimensional array of that
         * element.
         */
        static final int ArrayAFTBox    = Utilities.makeArrayTypeCode(1,0);

        CompactReference ( Object e, Placement p, int loc, int aft ) {
            super (e);
            place = p;
            location = loc;
            // Only the low 16 bits of aft are kept; flags and transaction index start at zero.
            TxnFlagsAFT = aft & AFTMask;
        }

        public final int hashCode() {
            // Uses the same location and type code that equals compares, so equal references hash
            // alike; for example location 0x10 with type code 0x6B hashes to 0x7B.
            return location ^ getAFTypeCode();
        }

        public final boolean equals ( Object o ) {
            // An argument that is not an ObjectReference makes the cast throw, and the result is
            // false. Otherwise the test goes to the other reference's three-argument equals,
            // passing this reference's type code as its subclass computes it.
            ObjectReference ref;
            try{
                ref = (ObjectReference)o;
            }
            catch ( ClassCastException e ) { return false; }
            return ref.equals(place,location,getAFTypeCode());
        }

        public final boolean equals ( Placement pl, int loc, int aftc ) {
            return place == pl && location == loc
                                && getAFTypeCode() == aftc;
        }

        public final Placement   getPlacement()     { return place; }
        public int getAFTypeCode()   { return TxnFlagsAFT & AFTMask; }
        public final int     getLocation()  { return location; }
        public int getArrayDimensions()    { return 0; }
        public int getArrayElementCount()  { return -1; }

        public final short getFlags()   {
            // Example: a TxnFlagsAFT of 0x0503006B gives flags 0x03, transaction index 0x05 and
            // type code 0x006B.
            return ( (short) ((TxnFlagsAFT & FlagsMask) >>> FlagsOffset) );
        }

        public final void   setFlags(short flags) {
            // The shifted value is not masked, so flags must lie in 0 to 255; a higher value or a
            // negative short would also overwrite transaction bits.
            TxnFlagsAFT =   ((int)flags << FlagsOffset)
                                                | (TxnFlagsAFT & (~FlagsMask));
        }

        public final short getTxnIndex()  {
            return ( (short) ((TxnFlagsAFT & TxnMask) >>> TxnOffset) );
        }
        public final void   setTxnIndex(short index) {
            // Only the low 8 bits of index survive the shift into bits 24 to 31; for instance
            // 0x105 is stored and read back as 0x05.
            TxnFlagsAFT =   ((int)index << TxnOffset)
                                                | (TxnFlagsAFT & (~TxnMask));
        }

        public void saveElement0(Object a) { }        // non array
        public void restoreElement0(Object a) { }     // non array

    }

    private static final class StringReference extends CompactReference {

        /**
         * The string's length is kept in the 16-bit type code field, which limits it to 65535.
         */
        static final int MaximumElementCount = 65535;

        StringReference (Object e, Placement p, int loc, int len) {
            super(e, p, loc, len);
                // array's length is overlayed on AFType
        }

        /**
         * Returns the same fixed code for every string reference, whatever length is stored.
         */
        public int getAFTypeCode()
                        { return 12648463; }
        public int getArrayDimensions() { return 1; }
        public int getArrayElementCount()
                        { return super.getAFTypeCode(); }
    }

    private static class ArrayReference extends CompactReference {

        protected int    ADimsLength;   // array's rank and 24-bit length
                                        // overlayed on AFType

        static final int ALengthWidth       = 24;
        static final int ALengthOffset      = 0;  // see getter/setter below
        /**
         * The masks work out to 0x00FFFFFF for the length and 0xFF000000 for the rank, so the rank
         * reads back in the range 0 to 255.
         */
        static final int ALengthMask        = -1 >>> (32-(ALengthWidth+ALengthOffset)) &
                                        -1 << ALengthOffset;
        static final int ADimsWidth         = 8;
        static final int ADimsOffset        = ALengthWidth+ALengthOffset;
        static final int ADimsMask          = -1 >>> (32-(ADimsWidth+ADimsOffset)) &
                                        -1 << ADimsOffset;

        static final int MaximumElementCount  = (1 << ALengthWidth) - 1; // 16777215

        /**
         * len is or-ed in without a mask, so it must not exceed MaximumElementCount; create sends
         * longer arrays to GeneralReference.
         */
        ArrayReference(Object e, Placement place, int relPos, int aft, int len)
        {
            super(e, place, relPos, Utilities.arrayElementTypeCode(aft));
                // array's rank and length are overlayed on AFType

            ADimsLength =   (Utilities.arrayDimensions(aft)
                            << ArrayReference.ADimsOffset)
                            | len ;

        }
        /**
         * Rebuilds the full array code from the stored element code and rank: rank 1 uses the
         * ArrayAFTBox shortcut, and other ranks go through makeArrayTypeCode.
         */
        public int getAFTypeCode() {

            int rank = (ADimsLength & ArrayReference.ADimsMask)
                        >>> ArrayReference.ADimsOffset;

            return rank == 1
                    ? ( super.getAFTypeCode() | ArrayAFTBox )
                    : Utilities.makeArrayTypeCode(rank, super.getAFTypeCode());
        }

        public int getArrayDimensions() {
            return (ADimsLength & ArrayReference.ADimsMask)
                        >>> ArrayReference.ADimsOffset;
        }

        public int getArrayElementCount()
                        { return ADimsLength & ArrayReference.ALengthMask; }

    }

    private static class IntArrayReference extends ArrayReference {

        protected int    element0;

        IntArrayReference (Object e, Placement place, int relPos, int aft, int len)
        {
            super(e, place, relPos, aft, len);
        }

        /**
         * Copies element 0 as an int, using the element type code recovered from the full array
         * code.
         */
        public void saveElement0(Object a) {
            if ( getArrayElementCount() != 0 )  // maybe no need to check
                element0 = Utilities.getElement0AsInt(a,
                                Utilities.arrayElementTypeCode(getAFTypeCode()));
        }

        /**
         * Writes the saved int back. It must follow saveElement0 for the same array, or it writes
         * whatever element0 last held.
         */
        public void restoreElement0(Object a) {
            if ( getArrayElementCount() != 0 )  // maybe no need to check
                Utilities.setElement0FromInt(a,
                                Utilities.arrayElementTypeCode(getAFTypeCode()),
                                element0);
        }

    }

    private static class LongArrayReference extends ArrayReference {

        protected long    element0;

        LongArrayReference (Object e, Placement place, int relPos, int aft, int len)
        {
            super(e, place, relPos, aft, len);
        }

        public void saveElement0(Object a) {
            if ( getArrayElementCount() != 0 )  // maybe no need to check
                element0 = Utilities.getElement0AsLong(a,
                                Utilities.arrayElementTypeCode(getAFTypeCode()));
        }

        public void restoreElement0(Object a) {
            if ( getArrayElementCount() != 0 )  // maybe no need to check
                Utilities.setElement0FromLong(a,
                                Utilities.arrayElementTypeCode(getAFTypeCode()),
                                element0);
        }

    }

    private static class ObjectArrayReference extends ArrayReference {

        protected Object    element0;

        ObjectArrayReference (Object e, Placement place, int relPos,
                              int aft, int len)
        {
            super(e, place, relPos, aft, len);
        }

        /**
         * Moves element 0 into this reference and nulls the array slot, so the array no longer
         * refers to that object until restoreElement0.
         */
        public void saveElement0(Object a) {
            Object[] objarr = (Object[]) a;     // maybe no need to check
            if ( objarr.length != 0 ) {         // maybe no need to check
                element0 = objarr[0];
                objarr[0] = null;
            }
        }

        /**
         * Puts element 0 back and drops the held copy, so save and restore must come in pairs;
         * restoring without a save writes null.
         */
        public void restoreElement0(Object a) {
            Object[] objarr = (Object[]) a;     // maybe no need to check
            if ( objarr.length != 0 ) {         // maybe no need to check
                objarr[0] = element0;
                element0 = null;
            }
        }

    }

    /**
     * Reference for arrays with more than 16777215 elements, of any
     * element type or rank.
     */
    private static final class GeneralReference
        extends CompactReference
    {
        private final int arrayElementCount;

        private final int arrayDimensions;

        Object element0;

        public int getArrayDimensions() { return arrayDimensions; }

        public final int getArrayElementCount()
                                    { return arrayElementCount; }

        public int getAFTypeCode() {
            return arrayDimensions==1? (super.getAFTypeCode()|ArrayAFTBox)
                                : Utilities.makeArrayTypeCode(arrayDimensions,
                                                                super.getAFTypeCode());
        }

        public void saveElement0(Object a) {
            // Element 0 is held as an Object, and the low 16 bits kept by the base class are
            // passed as the element type code.
            element0 = Utilities.getElement0AsObject(a,
                                                super.getAFTypeCode());
        }

        public void restoreElement0(Object a) {
            Utilities.setElement0FromObject(a, super.getAFTypeCode(),
                            element0);
        }

        GeneralReference (Object e, Placement p, int loc, int aft,
                                     int len, int ad) {
            super(e, p, loc, aft & AFTMask);
            arrayElementCount = len;
            arrayDimensions = ad;
        }
    }

    //
    //  Creates the reference class suited to the type code and length
    //

    public final ObjectReference create (
                                    Object elem,
                                    Placement place,
                                    int comp,
                                    int aft,
                                    int length )
    {
        // Examples: a non-array code gives CompactReference, and any array of 20,000,000 elements
        // gives GeneralReference. A one-dimensional array with element code 15, which is
        // FTC_osutf8, and length 100 gives StringReference. A two-dimensional array of 10 elements
        // gives ObjectArrayReference.
        int ad = Utilities.arrayDimensions(aft);

        if ( ad == 0 ) { // non array
            return new CompactReference(elem, place, comp, aft);
        }
        else {  // array  -- maybe String
            // Length is checked before rank, so an over-long one-dimensional array of any element
            // type also becomes a GeneralReference.
            if ( length > ArrayReference.MaximumElementCount ) {
                return new GeneralReference(elem, place, comp, aft,
                                                        length, ad);
            }
            else if ( ad == 1 ) {
                int tc = Utilities.arrayElementTypeCode(aft);
                // A one-dimensional code-15 array longer than 65535 skips StringReference and
                // falls through to the int and long checks.
                if ( tc==15 && length <= StringReference.MaximumElementCount ) {
                    return new StringReference(elem, place, comp, length);
                }
                else if ( Utilities.isElementValidAsInt(tc) )
                    return new IntArrayReference(elem, place, comp, aft, length);
                else if ( Utilities.isElementValidAsLong(tc) )
                    return new LongArrayReference(elem, place, comp, aft, length);
            }

            return new ObjectArrayReference(elem, place, comp, aft, length);
        }
    }

}
