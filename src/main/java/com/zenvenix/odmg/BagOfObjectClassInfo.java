package com.zenvenix.odmg;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;

/**
 * The <code>ClassInfo</code> class for the <code>BagOfObject</code> class.
 *
 * @see com.zenvenix.ClassInfo
 */
public class BagOfObjectClassInfo extends ClassInfo
{
        /**
         * Create a new instance of <code>BagOfObject</code>, which can be used
         * to instantiate default values.
         * @return a new BagOfObject instance
         */
        public IPersistent create()
        {
                // The package-private no-argument constructor leaves coll null; the database layer
                // is expected to fill the fields through initializeContents.
                return new BagOfObject();
        }

        /**
         * This is a lazily cached Class; the unsynchronized check may resolve the class more than
         * once, with the same result each time.
         */
        static Class bagOfObjectClass;

        /**
         * Get the native Class of this ClassInfo.
         * @return the class descriptor of the BagOfObject class
         */
        public Class getClassDescriptor()
        {
                return (bagOfObjectClass == null) ? (bagOfObjectClass =
            classForName( "com.zenvenix.odmg.BagOfObject" )) : bagOfObjectClass;
        }

        /**
         * Get the fields for this class.
         * @return null since <code>BagOfObject</code> has no new fields
         */
        public Field[] getFields()
        {
                // Returning null means BagOfObject adds no persistent fields beyond those that
                // CollectionImpl declares.
                return null;
        }

        static Class classForName(String className)
        {
                try
                {
                        // A missing class is rethrown as NoClassDefFoundError, an unchecked error,
                        // so getClassDescriptor declares no checked exception.
                        return Class.forName(className);
                }
                catch (ClassNotFoundException e)
                {
                        throw new NoClassDefFoundError(e.getMessage());
                }
        }
}
