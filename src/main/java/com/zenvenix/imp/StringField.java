/*
 * Describes a String field with type code 9; makeEmbedded switches it to a fixed-size embedded
 * form, after which encode writes its own descriptor instead of the inherited one.
 */
package com.zenvenix.imp;

public class StringField extends Field {

    private boolean isEmbeddedField = false;
    private int maxEmbeddedLength;

    public static final int MAX_LENGTH = Short.MAX_VALUE;

    public StringField(String name) {
        super(name, (byte) 9);
    }

    public void encode(StringBuffer result, boolean ignored) {
        if (isEmbeddedField) {
            result.append('M').append(name).append(';');
            // For example, a maximum length of 20 encodes as E[21]l.
            result.append("E[" + (maxEmbeddedLength + 1) /*null byte*/ + "]l");
        } else {
            super.encode(result, ignored);
        }
    }

    public int getMaxEmbeddedLength() {
        return maxEmbeddedLength;
    }
    
    /**
     * Checks run in order: non-positive, then indexable, then above 32767; a later call overwrites
     * the earlier maximum, and returning this lets calls chain.
     */
    public com.zenvenix.Field makeEmbedded(int maxLength) {
        if (maxLength <= 0) {
            throw new IllegalArgumentException("The embedded String field \""+name+
                                               "\" must have a positive maximum length, not:"+
                                               maxLength);
        }
        if (isIndexable()) {
            throw new IllegalArgumentException("The embedded String field \""+name+
                                               "\" cannot also be indexable.");
        }
        if (maxLength > MAX_LENGTH) {
            throw new IllegalArgumentException("string length:"+maxLength+
                                               " exceeds maximum:"+MAX_LENGTH+
                                               " for an embedded string.");
        }
        isEmbeddedField = true;
        maxEmbeddedLength = maxLength;
        return this;
    }

	public final boolean isEmbedded() { return isEmbeddedField; }
}
