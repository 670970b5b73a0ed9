package com.zenvenix.odmg;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;

/**
 *  The <code>ClassInfo</code> class for the <code>VArrayOfObject</code> class.
 *
 * @see com.zenvenix.ClassInfo
 */
public class VArrayOfObjectClassInfo extends ClassInfo
{
        /**
         * Create a new instance of <code>VArrayOfObject</code>, which can be used
         * to instantiate default values.
         * @return a new VArrayOfObject instance
         */
        public IPersistent create()
        {
                // Creates an empty instance whose fields are filled later through
                // initializeContents.
                return new VArrayOfObject();
        }

        /**
         * Get the type name for this class.
         * @return the name of the VArrayOfObject class
         */
        public String getName()
        {
                // This name must equal VArrayOfObject's fully qualified class name.
                return "com.zenvenix.odmg.VArrayOfObject";
        }

        /**
         * The Class is cached lazily in a static field.
         */
        static Class vArrayOfObjectClass;

        /**
         * Get the native Class of this ClassInfo.
         * @return the class descriptor of the VArrayOfObject class
         */
        public Class getClassDescriptor()
        {
                return (vArrayOfObjectClass == null) ? (vArrayOfObjectClass =
            classForName( "com.zenvenix.odmg.VArrayOfObject" )) : vArrayOfObjectClass;
        }

        /**
         * Get the fields for this class.
         * @return null since <code>VArrayOfObject</code> has no new fields
         */
        public Field[] getFields()
        {
                // null means VArrayOfObject persists only the fields inherited from
                // CollectionImpl.
                return null;
        }

        static Class classForName(String className)
        {
                try
                {
                        // A ClassNotFoundException is rethrown as NoClassDefFoundError, which is
                        // unchecked.
                        return Class.forName(className);
                }
                catch (ClassNotFoundException e)
                {
                        throw new NoClassDefFoundError(e.getMessage());
                }
        }
}
