package com.zenvenix.imp;

/**
 * This class defines a field in a class.
 */
public class Field extends com.zenvenix.Field {


    /**
     * Get a field for the specified name and type code.
     * @param name the name of the field
     * @param type the type code of the field
     */
    public Field(String name, byte type) {
		super(name, type);
    }
   
    /**
     * Encode this field.
     *
     * @param sb the buffer in which to place the encoded field.
     */
    public void encode(StringBuffer sb, boolean flag) {
    	// The encoding is 'I' if the field is indexable or 'M' if not, then the name, then ';',
    	// then the type. An indexable field x starts "Ix;".
    	sb.append((isIndexable()?'I':'M')).append(name).append(';');
    	encodeType(sb, flag);
    }

    /**
     * Encode this field's type.
     *
     * @param sb the buffer in which to place the encoded field's type
     */
    void encodeType(StringBuffer sb, boolean flag) {
		// flag is accepted but not used by this class.
		SchemaManager.encodePrimitiveType(type, sb);
    }

    /**
     * Returns {@code true} if the given type code represents a primitive
     * type, except null.
     *
     * @param type the type code.
     * @return {@code true} if the given type code represents a primitive.
     */
	protected boolean isGTSPrimitiveType(byte type) {
	   // Accepts codes 1 through 11 inclusive; 0 and negative codes are rejected.
	   return type > 0 && type < 12;
	}
    /**
     * Get the name of this fields's type, for example "String" or "int".
     * @return the name of this field's type.
     */
    public String getTypeName() {
		return getBasicTypeName(type);
    }

    /**
     * Returns the type name of the given type code.
     * If none of the primitive type codes apply, return the empty string.
     *
     * @param type the type code.
     * @return the type name.
     */
    protected String getBasicTypeName(byte type) {
		String typeName;
		// Codes 10 and 11 pass isGTSPrimitiveType but have no name here, so they get the empty
		// string.
		switch (type) {
			case 1:
				typeName = "byte";
				break;
			case 3:
				typeName = "short";
				break;
			case 2:
				typeName = "char";
				break;
			case 4:
				typeName = "int";
				break;
			case 5:
				typeName = "long";
				break;
			case 6:
				typeName = "float";
				break;
			case 7:
				typeName = "double";
				break;
			case 8:
				typeName = "boolean";
				break;
			case 9:
				typeName = "String";
				break;
			default:
				typeName = "";
		}
		return typeName;
    }
}
