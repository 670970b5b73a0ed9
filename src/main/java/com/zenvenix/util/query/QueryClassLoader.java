package com.zenvenix.util.query;

import com.zenvenix.imp.Utilities;

/**
Class loader for a single generated query class.  The class is added
with the addClass method; other classes are looked up among the classes
already loaded, then through the parent class loader, and finally
through Utilities.findClass.
@see Utilities#findClass
*/

public final class QueryClassLoader extends ClassLoader
{
    /**
     * Holds the most recently added class; loadClass returns it by name before consulting any
     * other source, so each addClass call replaces the earlier entry.
     */
    private Class theClass;



    /**
    Create a new instance of a Query Class Loader.
    */
    public QueryClassLoader()
    {
        super();
    }



    /**
    Create a new instance of a Query Class Loader.
    @param parent A reference to the parent class loader
    */
    public QueryClassLoader(ClassLoader parent)
    {
        super(parent);
    }



    /**
    Add the class to this class loader.
    @param name The name of the class
    @param bits The bit codes of the class
    @return The new class
    */
    public Class addClass(String name, byte[] bits)
    {
        // defineClass throws if a class of this name was already defined by this loader, so one
        // loader can hold only one class per name.
        theClass = defineClass(name, bits, 0, bits.length);
        // Links at once, so classes the new class refers to are loaded through loadClass.
        resolveClass(theClass);
        return theClass;
    }



    /**
    Load a class using this class loader.
    @param name The name of the class
    @param resolve Link the class if resolve is true
    */
    protected Class loadClass(String name, boolean resolve)
         throws ClassNotFoundException
    {
        // Lookup order is the added class, then classes already loaded here, then the parent, then
        // Utilities.findClass; a name found earlier in the order wins.
        Class aClass = null;

        // Check the class being defined ...
        if (theClass != null) {
            if (name.equals(theClass.getName()))
                aClass = theClass;
        }

        // Check the classes already loaded by this loader.
        if (aClass == null)
            aClass = findLoadedClass(name);

        // Pass the search to the parent class loader, if there is one.
        if (aClass == null) {
            ClassLoader sl = null;
            // getParent may be absent from an older runtime; the parent step is then skipped and
            // lookup falls through to Utilities.findClass.
            try {
                sl = getParent();
            } catch (NoSuchMethodError jnm) {
              /* do nothing -- earlier version of JDK */
            }
            // The parent's loadClass throws ClassNotFoundException instead of returning null, so that
            // exception is caught and a name the parent cannot find goes on to Utilities.findClass.
            if (sl != null) {
                try {
                    aClass = sl.loadClass(name);
                } catch (ClassNotFoundException cnfe) {
                    /* not found by the parent -- try the fallback lookup */
                }
            }
        }

        // If not found, then try to load it from the "fallback" mechanism
        // provided for queries that need this kind of thing.
        if (aClass == null)
            aClass = Utilities.findClass(name);

        // If not loaded, then we'll have to throw an error that will 
        // bubble up to the user.
        if (aClass == null)
            throw new ClassNotFoundException(name);

        // Resolve the class, if requested to do so
        if (resolve)
            resolveClass(aClass);

        // Finally, return the loaded, resolved class.
        return aClass;
    }
}
