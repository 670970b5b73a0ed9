package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.SchemaException;

/**
 * Field whose type is an array. Every instance passes type code 14 to the superclass. Element type
 * 12 means a class element and 13 an interface element, and both read elementClassType.
 */
public class ArrayField extends Field
{
        
    /**
     * Type of the array elements: either a GTS primitive type, a class
     * type or an interface type.
     */	
    private byte        elementType;
    private String      elementClassType;
	private int			dimensions;
	
	/**
	 * embeddedElementCount represents the size of the embedded array in the
	 * parent object. a value of 0 implies a normal
	 * (non embedded) array field.
	 */
	private int	embeddedElementCount;
	
	/**
	 * Flag to determine if the field is an embedded field.
	 */
		boolean isEmbeddedField = false;
	
		public ArrayField(String  fieldName, byte elementType,
		                  String  elementClassType, int dimensions)
		{
			super(fieldName, (byte) 14);
			this.elementType      = elementType;
			this.elementClassType = elementClassType;
			this.dimensions       = dimensions;
		}
		
		public ArrayField(String fieldName, byte elementType, int dimensions)
		{
			super(fieldName, (byte) 14);
			this.elementType      = elementType;
			this.elementClassType = null;
			this.dimensions       = dimensions;
		}
	
	/**
	 * Non-embedded arrays write one "[]" per dimension. Embedded arrays write 'E' and the element
	 * count instead, so 5 elements give "E[5]". The element type encoding follows in both cases.
	 */
	void encodeType(StringBuffer typeDef, boolean ignore)
	{
		if(isEmbeddedField == false)
		{
					
			// 10 and 11 are lazy reference element types
			if (elementType == 10 || elementType == 11)
				throw new SchemaException(
					"field \"" + name + "\" must be embedded; " +
					"top level lazy reference arrays are not currently supported.");
		
			for (int i = 0; i < dimensions; i++)
				typeDef.append("[]");

		}
		else
		{
			typeDef.append('E');
			typeDef.append("[" + embeddedElementCount + "]");
		}
		// Any element type that is not primitive, 12 or 13 fails here, including on the embedded
		// path.
		if (isGTSPrimitiveType(elementType))
			SchemaManager.encodePrimitiveType(elementType, typeDef);
		else if (elementType == 12)
			SchemaManager.encodeClassType(elementClassType, typeDef, ignore);
		else if (elementType == 13)
			SchemaManager.encodeInterfaceType(elementClassType, typeDef);
		else
			throw new FatalInternalException("ArrayField.encodeType() unknown type");
	}

	public int getElementType()
	{
		return elementType;
	}

	public String getElementClassType()
	{
		return elementClassType;
	}

	public int getDimensions()
	{
		return dimensions;
	}
	
	public int getEmbeddedElementCount() {
		return embeddedElementCount;
	}


	/**
	 * For elementClassType "java.lang.String" with 2 dimensions, this returns
	 * "java.lang.String[][]".
	 */
	public String getTypeName()
	{
		StringBuffer b = new StringBuffer();
		if (elementClassType != null)
			b.append(elementClassType);
		else
			b.append(getBasicTypeName(elementType));

		for (int i = 0; i < dimensions; i++)
			b.append("[]");
		return b.toString();

	}
	
	/**
	 * v must be non-null. This returns true only for a one-dimensional array whose length equals
	 * embeddedElementCount and whose component is primitive exactly when elementClassType is null.
	 */
	boolean verifyEmbeddedArray(Object v)
	{
		Class componentType = v.getClass().getComponentType();

		if (componentType == null)
			return false;
		if (getEmbeddedElementCount() != Utilities.getArrayElementCount(v))
		{
			return false;
		}
		// this check is here since we don't have a ComponentType() method that returns
		// the base type for multi-dimensional arrays.    
		if (componentType.getComponentType() != null)
		{
			return false;
		}

		if (elementClassType == null)
		{
			return (componentType.isPrimitive());
		}
		else
		{
			return (!componentType.isPrimitive());
		}
	}
	
	/*
			conform to com.zenvenix.Field interface.
	 */	
	public com.zenvenix.Field makeEmbedded(int elementCount)
	{
				// Both checks run before any state changes, so a rejected call leaves the field
				// non-embedded. A 0-dimension field passes the second check.
				if(elementCount <= 0)
						throw new IllegalArgumentException("The embedded field \"" + 
							name + "\" must have a positive array length, " +
								"not:"+elementCount);
						
						if(getDimensions() > 1)
						{
								throw new IllegalArgumentException(" The embedded field \"" + 
								 name + "\" must be a single dimensional array.");
						}
						
						isEmbeddedField = true;
						embeddedElementCount = elementCount;
						return this;
	}

	/*
			conform to com.zenvenix.Field interface.
	*/	
	public final boolean isEmbedded()
	{
				return isEmbeddedField;
	}
	
}
