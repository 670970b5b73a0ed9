package com.zenvenix.odmg;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;

/**
 * The <code>ClassInfo</code> class for the <code>CollectionImpl</code> class.
 *
 * @see com.zenvenix.ClassInfo
 * @see com.zenvenix.odmg.CollectionImpl
 */
public class CollectionImplClassInfo extends ClassInfo
{
        /**
         * Create a new instance of <code>CollectionImpl</code>, which can be used
         * to instantiate default values.
         * @return a new CollectionImpl instance
         */
        public IPersistent create()
        {
                // Creates an empty instance whose persistent fields are filled in later through
                // initializeContents.
                return new CollectionImpl();
        }

        /**
         * The array order sets the field numbers used by initializeContents and flushContents:
         * theHashCode is 1 and coll is 2.
         */
        private static Field[] fields = new Field[]{
                Field.createInt("theHashCode"),
                Field.createInterface("coll", "com.zenvenix.odmg.Collection")
        };

        /**
         * Get the type name for this class.
         * @return the name of the CollectionImpl class
         */
        public String getName()
        {
                // This name must equal the class's fully qualified name.
                return "com.zenvenix.odmg.CollectionImpl";
        }

        static Class collectionImplClass;

        /**
         * Get the native Class of this ClassInfo.
         * @return the class descriptor of the CollectionImpl class
         */
        public Class getClassDescriptor()
        {
                // The Class is resolved lazily on first use and cached in a static field.
                return (collectionImplClass == null) ? (collectionImplClass =
            classForName( "com.zenvenix.odmg.CollectionImpl" )) : collectionImplClass;
        }

        /**
         * The custom field descriptors.
         * @return the field descriptor array
         */
        public Field[] getFields()
        {
                // All subclasses inherit these two fields, and their ClassInfo classes declare no
                // fields of their own.
                return fields;
        }

        static Class classForName(String className)
        {
                try
                {
                        // A ClassNotFoundException is turned into the unchecked
                        // NoClassDefFoundError.
                        return Class.forName(className);
                }
                catch (ClassNotFoundException e)
                {
                        throw new NoClassDefFoundError(e.getMessage());
                }
        }
}
