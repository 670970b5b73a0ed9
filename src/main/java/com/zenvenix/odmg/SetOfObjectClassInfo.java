package com.zenvenix.odmg;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;

/**
 * The <code>ClassInfo</code> class for the <code>SetOfObject</code> class.
 *
 * @see com.zenvenix.ClassInfo
 */
public class SetOfObjectClassInfo extends ClassInfo
{
        /**
         * Create a new instance of <code>SetOfObject</code> which can be used
         * to instantiate default values.
         * @return a new SetOfObject instance
         */
        public IPersistent create()
        {
                // Creates an empty instance whose fields are filled later through
                // initializeContents.
                return new SetOfObject();
        }

        static Class setOfObjectClass;

        /**
         * Get the native Class of this ClassInfo.
         * @return the class descriptor of the SetOfObject class
         */
        public Class getClassDescriptor()
        {
                // The Class is cached lazily in a static field.
                return (setOfObjectClass == null) ? (setOfObjectClass =
            classForName( "com.zenvenix.odmg.SetOfObject" )) : setOfObjectClass;
        }

        /**
         * Get the fields for this class.
         * @return null since <code>SetOfObject</code> has no new fields
         */
        public Field[] getFields()
        {
                // null means SetOfObject persists only the fields inherited from CollectionImpl.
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
