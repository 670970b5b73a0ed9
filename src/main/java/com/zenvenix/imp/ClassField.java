package com.zenvenix.imp;

import com.zenvenix.SchemaException;

import java.lang.reflect.Modifier;

/**
 * Field whose type is a class or interface, with type code 12.
 */
public class ClassField extends Field
{

    /**
     * fully qualified class name for field
     */
    private String     className;
    boolean            isInterface;

    /**
     * Flag to determine if the field is an embedded field.
     */
    boolean isEmbeddedField = false;

	   
    public ClassField(String  fieldName, String className, boolean isInterface)
    {
        super(fieldName, (byte) 12);
        this.className   = className;
        this.isInterface = isInterface;
    }

    public String getClassName()
    {
        return className;
    }


    /**
     * Appends the type encoding of this field to typeDef. An embedded
     * field is prefixed with 'E' and its class must implement
     * com.zenvenix.IPersistent and must not be abstract.
     *
     * @param typeDef
     */
    void encodeType(StringBuffer typeDef, boolean ignore)
    {

	if (isEmbeddedField)
	    {
		Class c = null;
		typeDef.append('E');
		// If the class cannot be found here, the embedded checks are skipped and only 'E' is
		// written before the type encoding.
		try
		    {
			c = Class.forName(className);
		    }
		catch (ClassNotFoundException e)
		    {
		    }
		if (c != null)
		    {
			// classForName turns a missing com.zenvenix.IPersistent into NoClassDefFoundError.
			if (!classForName("com.zenvenix.IPersistent")
			    .isAssignableFrom(c))
			    throw new SchemaException(
			                              "The class \""
			                              + className
			                              + "\" associated with the embedded field \""
			                              + getName()
			                              + "\" must implement the com.zenvenix.IPersistent interface.");
			if (Modifier.isAbstract(c.getModifiers()))
			    throw new SchemaException("The class \"" + className
			                              + "\" associated with the embedded field \""
			                              + getName() + "\" must not be abstract.");
		    }
	    }

        if (isInterface)
            SchemaManager.encodeInterfaceType(className, typeDef);
        else
            SchemaManager.encodeClassType(className, typeDef, ignore);
    }

    public String getTypeName()
    {
        return className;
    }
	
	
    /*
	  conform to com.zenvenix.Field interface.
    */	
    public com.zenvenix.Field makeEmbedded()
    {
	if(isInterface)
	    {
		throw new IllegalArgumentException("\""+name+"\" cannot be embedded,"+
		                                   " since it is an interface type");
	    }
	else
            isEmbeddedField = true;
	return this;
    }
	
	/*
			conform to com.zenvenix.Field interface.
	 */	
	public boolean isEmbedded()
	{
				return isEmbeddedField;
	}

    /**
     * Loads a class by name, rethrowing a ClassNotFoundException as a
     * NoClassDefFoundError.
     *
     * @param className
     */
    static Class classForName(String className)
    {
        try { return Class.forName(className); }
        catch(ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
    }
}
