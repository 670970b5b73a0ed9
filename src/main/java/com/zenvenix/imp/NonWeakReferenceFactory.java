/*
 * Builds in-memory references that hold their object through a plain field, choosing a packed
 * layout from the type code's array dimensions and the element count. Every reference also serves
 * as a hash bucket node. Each reference packs a 16-bit type code, an 8-bit flag field and an 8-bit
 * transaction index into one int. Array references keep dimensions and length in a second int,
 * while strings keep their length in the type-code bits and report a fixed type code. Array
 * references can park an array's first element in a field with saveElement0 and put it back with
 * restoreElement0.
 */
package com.zenvenix.imp;

import com.zenvenix.Placement;

public class NonWeakReferenceFactory extends ObjectReferenceFactory {

    public NonWeakReferenceFactory(ObjectManager o){
        super(o);
    }

    /**
     * Non-arrays get CompactReference and ignore elementCount. Any array longer than
     * ArrayReference.MaximumElementCount (0xFFFFFF, 16777215) goes to GeneralReference before the
     * dimension test, so a 1D array of 20000000 elements never becomes a string, int, long or
     * object array reference.
     */
    public final ObjectReference create(Object obj, Placement place, int location, int afTypeCode, int elementCount){
        int arrayDims = Utilities.arrayDimensions(afTypeCode);
        if (arrayDims == 0) { 
                    //non-array objects
                    return new CompactReference(obj, place, location, afTypeCode);
        } else if (elementCount > ArrayReference.MaximumElementCount) {
                    return new GeneralReference(obj, place, location, afTypeCode, elementCount, arrayDims);
        } else if (arrayDims == 1) { 
                    //1d arrays: strings, int-sized elements, long-sized elements, or objects
            int elementAFTC = Utilities.arrayElementTypeCode(afTypeCode);
            // Element type code 15 with at most 0xFFFF elements becomes a StringReference; with
            // 70000 elements the same code falls through to the int, long and object tests.
            if (elementAFTC == 15 && elementCount <= StringReference.MaximumElementCount) {
                        return new StringReference(obj,place,location,afTypeCode,elementCount);
            } else if (Utilities.isElementValidAsInt(elementAFTC)) {
                        return new IntArrayReference(obj,place,location,afTypeCode,elementCount);
            } else if (Utilities.isElementValidAsLong(elementAFTC)) {
                        return new LongArrayReference(obj,place,location,afTypeCode,elementCount);
            } else {
                        return new ObjectArrayReference(obj,place,location,afTypeCode,elementCount);
            }
        } else { 
            //multi-dimensional arrays
                    return new ObjectArrayReference(obj,place,location,afTypeCode,elementCount);
        }
    }

    /**
     * The bucket node keeps its object in an ordinary field, so this factory reports no
     * weak-reference support.
     */
    public boolean supportsWeakReference(){
        return false;
    }

    /**
     * Base reference for non-array objects and owner of the packed TxnFlagsAFT word used by every
     * subclass; subclasses override getAFTypeCode when they use the low 16 bits for something
     * else.
     */
    private static class CompactReference extends BucketImpl implements ObjectReference, ObjectReference.Constants {

        protected int  TxnFlagsAFT; //Txn:0xFF000000 Flags:0x00FF0000 AFT:0x0000FFFF
        private final Placement place; 
        private final int location;

        //TxnFlagsAFT bitfields
        final static int AFTWidth = 0x10; //size of the aft in bits
        final static int AFTOffset = 0;
        /**
         * Evaluates to 0x0000FFFF.
         */
        final static int AFTMask   = ((1<<AFTWidth)-1)<<AFTOffset; //mask of all AFT bits
        final static int FlagsWidth = 0x8;  //size of the flag word, in bits
        final static int FlagsOffset = AFTOffset+AFTWidth;
        /**
         * Evaluates to 0x00FF0000, so flags occupy bits 16 to 23.
         */
        final static int FlagsMask   = ((1<<FlagsWidth)-1)<<FlagsOffset;
        final static int TxnWidth = 0x8;  //size of the trans. index word, in bits
        final static int TxnOffset = FlagsOffset+FlagsWidth;
        /**
         * Evaluates to 0xFF000000, a negative int, which is why getTxnIndex shifts with >>> to get
         * 0..255.
         */
        final static int TxnMask  = ((1<<TxnWidth)-1)<<TxnOffset; 

        final static int ArrayAFTBox;

        static {
            // ArrayReference and GeneralReference OR this onto the stored element type code for
            // one dimension, while other dimension counts go through makeArrayTypeCode.
            ArrayAFTBox = Utilities.makeArrayTypeCode(1,0);
        }

        CompactReference(Object obj, Placement place, int location, int afTypeCode){
            super(obj);
            this.place = place;
            this.location = location;
            
            // Only the low 16 bits of the type code are kept, and flags and transaction index
            // start at zero.
            TxnFlagsAFT = (afTypeCode & AFTMask);
        }

        public final int hashCode(){
            // Calls the overridable getAFTypeCode, so subclasses hash with their rebuilt or fixed
            // code; placement is left out of the hash but compared in equals.
            return location ^ getAFTypeCode(); 
        }

        public final boolean equals(Object obj){
            ObjectReference or = null;
            try{
                    // A non-ObjectReference argument makes the cast throw and yields false;
                    // otherwise the other reference's three-argument equals decides.
                    or = (ObjectReference)obj;
            } catch(ClassCastException cce){
                return false;
            }
            return or.equals(place, location, getAFTypeCode());
        }

        public final boolean equals(Placement place, int location, int afTypeCode){
            // Placement is compared by identity, and flags and transaction index play no part, so
            // references differing only in flags are equal.
            return this.place == place && this.location == location &&
                getAFTypeCode() == afTypeCode;
        }   

        public final Placement getPlacement(){
            return place;
        }

        public int getAFTypeCode(){
            return TxnFlagsAFT & AFTMask;
        }


        public final int getLocation(){
            return location;
        }

        public int getArrayDimensions(){
            return 0; //non-arrays have no dimensions
        }

        public int getArrayElementCount(){
            // ObjRefUtils.isArray treats -1 as the non-array marker.
            return -1; //non-arrays will not have an arrayElementCount
        }

        public final short getFlags(){
            return (short)((TxnFlagsAFT & FlagsMask)>>>FlagsOffset);
        }

        public final void setFlags(short f){
            // Old flag bits are cleared before f is shifted into bits 16 to 23. f must stay within
            // 0..255, since higher bits, including the sign bits of a negative short, would land
            // in the transaction bits.
            TxnFlagsAFT = (f<<FlagsOffset) | (TxnFlagsAFT & ~FlagsMask);
        }

        public final short getTxnIndex(){
            return (short)((TxnFlagsAFT & TxnMask)>>>TxnOffset);
        }
        public final void setTxnIndex(short index){
            // Bits of index above the low 8 are shifted out of the int, so 0x1A5 is stored and
            // read back as 0xA5.
            TxnFlagsAFT = (index<<TxnOffset)| (TxnFlagsAFT & ~TxnMask);
        }   

        /**
         * Non-array references have no first element, so both are no-ops; StringReference inherits
         * them.
         */
        public void saveElement0(Object array){}
        public void restoreElement0(Object array){}
    } //end of CompactReference


    /**
     * Keeps the string length, not a type code, in the 16 AFT bits, which is why the count is
     * capped at 0xFFFF.
     */
    private final static class StringReference extends CompactReference {
        final static int MaximumElementCount = 0xFFFF;
        /**
         * The afTypeCode argument is ignored and elementCount is passed as the type code, so a
         * 300-element string stores 300 in the low 16 bits.
         */
        StringReference(Object obj, Placement p, int l, int afTypeCode, int elementCount){
            //the element count is kept in the AFT bits
            super(obj,p,l,elementCount);
        }
        public int getAFTypeCode(){
            // Because the stored bits hold the length, equals and hashCode see this constant, so
            // two strings at the same placement and location are equal whatever their length.
            return 0x00c1000f; //fixed type code for String references
        }
        public int getArrayDimensions(){
            return 1;
        }

        public int getArrayElementCount(){
            // Reads the length back from the AFT bits through the CompactReference implementation.
            return super.getAFTypeCode();
        }
    } //end of the StringReference class


    /**
     * Stores the element type code in the AFT bits and packs dimensions (bits 24 to 31) and length
     * (bits 0 to 23) into ADimsLength.
     */
    private static class ArrayReference extends CompactReference {
        protected int ADimsLength;
        //bitfields
        final static int ALengthWidth =  0x18;
        final static int ALengthOffset = 0;
        final static int ALengthMask   = ((1<<ALengthWidth)-1)<<ALengthOffset;   
        final static int ADimsWidth = 0x8;
        final static int ADimsOffset = ALengthOffset+ALengthWidth;
        final static int ADimsMask  = ((1<<ADimsWidth)-1)<<ADimsOffset;

        /**
         * Equals ALengthMask, 0x00FFFFFF, the largest length the 24-bit field holds.
         */
        final static int MaximumElementCount = ALengthMask;

        ArrayReference(Object obj, Placement place, int location, int afTypeCode, int elementCount){
            super(obj, place, location, Utilities.arrayElementTypeCode(afTypeCode));
            // elementCount is OR-ed in unmasked, so it must already fit in 24 bits, which create
            // ensures; 2 dimensions and 10 elements give 0x0200000A.
            ADimsLength = (Utilities.arrayDimensions(afTypeCode)<<ADimsOffset) | elementCount;
        }

        public int getAFTypeCode(){
            int aDims = (ADimsLength & ADimsMask)>>>ADimsOffset;
            // Rebuilds the full array type code from the stored element code and dimension count.
            return aDims == 1 ? super.getAFTypeCode()|ArrayAFTBox: 
                        Utilities.makeArrayTypeCode(aDims, super.getAFTypeCode());
        }

        public int getArrayDimensions(){
            return (ADimsLength & ADimsMask)>>>ADimsOffset;
        }

        public int getArrayElementCount(){
            return ADimsLength & ALengthMask;
        }
    } //end of ArrayReference

    private static class IntArrayReference extends ArrayReference {
        protected int element0;

        IntArrayReference(Object obj, Placement place, int location, int afTypeCode, int elementCount){
            super(obj, place, location, afTypeCode, elementCount);
        }

        public void saveElement0(Object array){
            // Empty arrays have no first element, so nothing is read; the element code comes from
            // rebuilding the array code and taking its element code again.
            if (getArrayElementCount() == 0) return;
            else element0 = Utilities.getElement0AsInt(array, Utilities.arrayElementTypeCode(getAFTypeCode()));
        }   
        /**
         * Writes back the value from the latest save, or 0 if none happened; saveElement0 here
         * leaves the array slot unchanged.
         */
        public void restoreElement0(Object array){
            if (getArrayElementCount() == 0) return;      
            else Utilities.setElement0FromInt(array, Utilities.arrayElementTypeCode(getAFTypeCode()), element0);
        }
    } //end of IntArrayReference


    private static class LongArrayReference extends ArrayReference {
        protected long element0;

        LongArrayReference(Object obj, Placement place, int location, int afTypeCode, int elementCount){
            super(obj, place, location, afTypeCode, elementCount);
        }

        /**
         * Same as the int variant but through a long field, for element types valid as long.
         */
        public void saveElement0(Object array){
            if (getArrayElementCount() == 0) return;
            else element0 = Utilities.getElement0AsLong(array, Utilities.arrayElementTypeCode(getAFTypeCode()));
        }   
        public void restoreElement0(Object array){
            if (getArrayElementCount() == 0) return;
            else Utilities.setElement0FromLong(array, Utilities.arrayElementTypeCode(getAFTypeCode()), element0);
        }
    }


    /**
     * Used for the 1D arrays left over by the string, int and long tests and for every
     * multi-dimensional array, whose outer array is an Object[] of sub-arrays in Java.
     */
    private static class ObjectArrayReference extends ArrayReference {

        protected Object element0;

        ObjectArrayReference(Object obj, Placement place, int location, int afTypeCode, int elementCount){
            super(obj, place, location, afTypeCode, elementCount);
        }

        public void saveElement0(Object array){
            Object[] objectArray = (Object[])array;
            // Uses the live array length rather than the stored count.
            if (objectArray.length == 0) return;
            else{
                element0 = objectArray[0];
                // The slot is nulled while the element is parked. A second save before a restore
                // would read that null and lose the parked element, so saves and restores must
                // alternate.
                objectArray[0] = null;
            }
        }

        public void restoreElement0(Object array){
            Object[] objectArray = (Object[])array;
            if (objectArray.length == 0) return;
            else{        
                // Restoring without a prior save writes null into the slot.
                objectArray[0] = element0;  
                element0 = null;   //clear the reference to the object
            }
        }
    } //end of ObjectArrayReference class


    /**
     * Keeps dimensions and length in full int fields for arrays longer than
     * ArrayReference.MaximumElementCount.
     */
    private final static class GeneralReference extends CompactReference { 

        final private int arrayDimensions;
        final private int arrayElementCount;

        public int getArrayDimensions(){
            return arrayDimensions;
        }

        public final int getArrayElementCount(){
            return arrayElementCount;
        }

        public int getAFTypeCode(){
            // Rebuilds the array type code like ArrayReference, but the stored 16 bits here come
            // directly from the array type code rather than from arrayElementTypeCode.
            return arrayDimensions == 1 ? super.getAFTypeCode()|ArrayAFTBox: 
                        Utilities.makeArrayTypeCode(arrayDimensions, super.getAFTypeCode());
        }

        Object element0;

        public void saveElement0(Object array){
            // Parks the first element as an Object whatever the element type, passing the raw
            // stored bits as the type code. No empty check is needed, since create builds this
            // class only for arrays longer than 0xFFFFFF.
            element0 = Utilities.getElement0AsObject(array, super.getAFTypeCode());
        }
        public void restoreElement0(Object array){
            Utilities.setElement0FromObject(array, super.getAFTypeCode(), element0);
        }

        GeneralReference(Object obj, Placement place, int location, int afTypeCode, 
                    int aLength, int aDims){
            // Only the low 16 bits of the type code are kept.
            super(obj, place, location, afTypeCode & 0x0000FFFF);

            this.arrayElementCount = aLength;
            this.arrayDimensions = aDims;
        }

    } //end of GeneralReference


    /**
     * Hash bucket node whose held object lives in element. next and next2 are single links that
     * callers set and read, and nextInChain/prevInChain form a doubly linked chain.
     */
    private static class BucketImpl implements HashBucket {  
        private Object element;
        private HashBucket next = null;
        private HashBucket next2 = null;
        private HashBucket nextInChain = null;
        private HashBucket prevInChain = null;

        public BucketImpl(Object element) {
            this.element = element;
        }

        final public Object getKey(){
            // Returns the node rather than element, so the key's equals and hashCode are those of
            // CompactReference.
            return this;
        }

        public final Object getElement(){
            return element;
        }

        public final void setElement(Object element){
            this.element = element;
        }

        public final void makeWritable(HashBucket headOfChain){
            // Readable and writable both insert right after the given head, so the chain position
            // does not record which of the two applies.
            makeChained(headOfChain);
        }

        public final void makeReadable(HashBucket headOfChain){
            makeChained(headOfChain);
        }

        public final void makeCached(HashBucket tailOfChain){
            // Inserts just before the given node.
            makeChainedAtTail(tailOfChain);
        }

        public final void makeHollow(){
            unchain();
        }

        public final HashBucket getNext(){return next;};
        public final void setNext(HashBucket next){this.next=next;}
        public final HashBucket getNext2(){return next2;};
        public final void setNext2(HashBucket next2){this.next2=next2;}

        //the following methods maintain the doubly linked chain (nextInChain/prevInChain)
        public final void unchain(){
            // Links the neighbours to each other around this node, then clears its own links; on a
            // node with no links nothing changes.
            if (prevInChain != null) prevInChain.setNextInChain(nextInChain);
            if (nextInChain != null) nextInChain.setPrevInChain(prevInChain);
            nextInChain = null;
            prevInChain = null;  
        }

        private void makeChained(HashBucket prevInChain){
            // Unchaining first keeps the node from being linked in two places; the given node must
            // be non-null.
            unchain();
            this.nextInChain = prevInChain.getNextInChain();
            this.prevInChain = prevInChain;

            prevInChain.setNextInChain(this);
            if (this.nextInChain != null) this.nextInChain.setPrevInChain(this);
        }

        /**
         * With chain H <-> A, calling this with A on node X sets X.prev = H and X.next = A, then
         * A.prev = X and H.next = X, giving H <-> X <-> A.
         */
        private void makeChainedAtTail(HashBucket nextInChain){
            unchain();
            this.prevInChain = nextInChain.getPrevInChain();
            this.nextInChain = nextInChain;

            nextInChain.setPrevInChain(this);
            if (this.prevInChain != null) this.prevInChain.setNextInChain(this);
        }

        public final HashBucket getNextInChain(){
            return nextInChain;
        }

        public final void setNextInChain(HashBucket nextInChain){
            this.nextInChain = nextInChain;
        }

        public final HashBucket getPrevInChain(){
            return prevInChain;
        }

        public final void setPrevInChain(HashBucket prevInChain){
            this.prevInChain = prevInChain;
        }

        public final void clearWeakReference(){
            // Nulls the held object, so getElement returns null afterwards.
            element = null;
        }
    } // end of BucketImpl


} // end NonWeakReferenceFactory class
