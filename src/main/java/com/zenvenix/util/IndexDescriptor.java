package com.zenvenix.util;

import com.zenvenix.imp.Utilities;

public class IndexDescriptor implements java.io.Serializable {

    private String pathstring;
    private Class elementclass;
    private boolean isOrdered;
    private boolean allowsDuplicates;
    
    public String toString() {
        return "<index on "+
                    elementclass.getName()+"."+pathstring+
                    ", "+ (isOrdered?"ordered, ":"unordered, ")+
                    (allowsDuplicates?"duplicates":"no duplicates")+
                    ">";
    }
    
    public String pathString() {
        return pathstring;
    }
    
    public Class elementClass() {
        return elementclass;
    }
    
    public boolean ordered() {
        return isOrdered;
    }
    
    
    public boolean duplicates() {
        return allowsDuplicates;
    }
    
    /**
     * Neither elementclass nor pathstring may be null: toString, hashCode, equals and writeObject
     * dereference both without checks.
     */
    public IndexDescriptor(Class elementclass, String pathstring, boolean isOrdered, boolean allowsDuplicates){
        this.elementclass=elementclass;
        this.pathstring=pathstring;
        this.isOrdered=isOrdered;
        this.allowsDuplicates=allowsDuplicates;
    }
    
    /**
     * Copies the element type and path string out of the Path; the Path itself is not kept.
     */
    public IndexDescriptor(Path p, boolean isOrdered, boolean allowsDuplicates) {
        this.elementclass=p.getElementType();
        this.pathstring=p.getPathString();
        this.isOrdered=isOrdered;
        this.allowsDuplicates=allowsDuplicates;
    }
    
    /**
     * Uses the same four fields as equals(), so equal descriptors hash alike. The distinct
     * constants keep the flag combinations apart, for example ordered without duplicates adds 7 +
     * 17 = 24.
     */
    public int hashCode() {
        return elementclass.hashCode() + 
               pathstring.hashCode() +
               (isOrdered?7:11) +
               (allowsDuplicates?13:17);
    }
    
    public boolean equals(Object o) {
        if (!(o instanceof IndexDescriptor)) return false;
        IndexDescriptor that = (IndexDescriptor)o;
        return (this.elementclass.equals(that.elementclass) &&
                this.pathstring.equals(that.pathstring) &&
                this.allowsDuplicates == that.allowsDuplicates &&
                this.isOrdered == that.isOrdered);
    }
    
    // returns true if this descriptor describes an index which 
    // "wholly contains" the other index: this element class is assignable
    // from the other's, the path strings are equal, and this index is only
    // ordered if the other one is ordered too.
    public boolean isSupersetOf(IndexDescriptor that) {
        // indexes on unrelated element types are always disjoint
        if (!this.elementclass.isAssignableFrom(that.elementclass)) return false;
        // indexes on different path strings are always disjoint
        if (!this.pathstring.equals(that.pathstring)) return false;
        // ordered indexes cannot be supersets of unordered
        if (this.isOrdered && !that.isOrdered) return false;
        // otherwise, this index wholly contains that one
        return true;
    }
    
    
    /**
     * The class is written by name, and readObject must read the four values in this same order.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        out.writeUTF(pathstring);
        out.writeUTF(elementclass.getName());
        out.writeBoolean(isOrdered);
        out.writeBoolean(allowsDuplicates);
    }
    
    /**
     * The class name is resolved through Utilities.findClass, and a name that cannot be resolved
     * is reported as IndexException.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException,java.lang.ClassNotFoundException {
        this.pathstring=in.readUTF();
        String elementclassname = in.readUTF();
        try {
            this.elementclass=Utilities.findClass(elementclassname);
        } catch (java.lang.ClassNotFoundException cnfe) {
            throw new IndexException("Class not found: "+elementclassname);
        }
        this.isOrdered=in.readBoolean();
        this.allowsDuplicates=in.readBoolean();
    }

    final static long serialVersionUID = 5029835408714163055L;
}
