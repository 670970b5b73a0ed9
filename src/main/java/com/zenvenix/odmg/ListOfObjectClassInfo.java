package com.zenvenix.odmg;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;

/**
 * The <code>ClassInfo</code> class for the <code>ListOfObject</code> class.
 *
 * @see com.zenvenix.ClassInfo
 */
public class ListOfObjectClassInfo extends ClassInfo
{
        /**
         * Create a new instance of <code>ListOfObject</code>, which can be used
         * to instantiate default values.
         * @return a new ListOfObject instance
         */
        public IPersistent create()
        {
                // Creates an empty instance whose fields are filled later through
                // initializeContents.
                return new ListOfObject();
        }

        /**
         * Get the type name for this class.
         * @return the name of the ListOfObject class
         */
        public String getName()
        {
                // This name must equal ListOfObject's fully qualified class name.
                return "com.zenvenix.odmg.ListOfObject";
        }

        /**
         * The Class is cached lazily; racing threads resolve the same class.
         */
        static Class listOfObjectClass;

        /**
         * Get the native Class of this ClassInfo.
         * @return the class descriptor of the ListOfObject class
         */
        public Class getClassDescriptor()
        {
                return (listOfObjectClass == null) ? (listOfObjectClass =
            classForName( "com.zenvenix.odmg.ListOfObject" )) : listOfObjectClass;
        }

        /**
         * Get the fields for this class.
         * @return null since <code>ListOfObject</code> has no new fields
         */
        public Field[] getFields()
        {
                // null means ListOfObject has no persistent fields beyond the two from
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
