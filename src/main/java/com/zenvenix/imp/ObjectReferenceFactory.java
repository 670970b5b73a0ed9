package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectNotExportedException;
import com.zenvenix.Placement;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/*
   * This class contains methods to create and manipulate ObjectReferences.
   */
public abstract class ObjectReferenceFactory
{
    private ObjectReference nullObjectReference;

    /**
     * The ObjectManager for which this factory was created
     */
    protected ObjectManager om;

    /**
     * Null until the first createFactory(om, Class) call fills it.
     */
    static Class objectManagerClass;
    protected ObjectReferenceFactory(ObjectManager om)
    {
        this.om = om;
        // Built once per factory and handed out unchanged by getNull(). It uses format code 0,
        // unlike the 17 used by createMutating().
        this.nullObjectReference =
            new MutatingObjRef(om, null, 0,0);
    }

    private final  static String weakReferenceFactory = "com.zenvenix.imp.WeakReferenceFactory";

    /**
     * Create the appropriate factory 
     */
    static ObjectReferenceFactory createFactory(ObjectManager om)
    { 
        Class factoryClass = null;
        String factoryClassName = null;
        // Either property set to "true" (any case, as Boolean.valueOf reads it) turns off the weak
        // factory. Any other value or absence leaves it eligible.
        boolean disablePlannedFeatures = Boolean.valueOf(om.getProperty("com.zenvenix.disableWeakLinks","false")).booleanValue()  || 
            Boolean.valueOf(om.getProperty("com.zenvenix.disableWeakReferences","false")).booleanValue();
        
        if (!disablePlannedFeatures){
            String weakLinkType = null;
            // The weak factory is chosen only for an exact vendor match or when
            // com.zenvenix.weakReferenceType is exactly "JDK 1.2". Otherwise factoryClassName stays
            // null and the non-weak factory is returned.
            if (System.getProperty("java.vendor").equals("Sun Microsystems Inc.")) weakLinkType=weakReferenceFactory;
            else if ("JDK 1.2".equals(om.getProperty("com.zenvenix.weakReferenceType", null))) weakLinkType=weakReferenceFactory;
            factoryClassName = weakLinkType;
        }
        if (factoryClassName != null) {
            int attempt = 0;
            // Class.forName is tried at most twice. If neither attempt loads the named class,
            // creation fails instead of falling back to NonWeakReferenceFactory.
            while (attempt<2) {
                try {
                    factoryClass = Class.forName(factoryClassName);
                    break;
                }
                catch (ClassNotFoundException e) {
                    attempt++;
                }
            }
            if (factoryClass == null) {
                throw new FatalInternalException("Weak reference factory class not found: "+factoryClassName);
            }
        }

        if (factoryClass == null){
            return  new NonWeakReferenceFactory(om);
        }else{
            return createFactory(om, factoryClass);
        }
    }
    /**
     * factoryClass must declare a public constructor taking a single ObjectManager, because
     * getConstructor sees only public ones. Every reflective failure surfaces as a
     * FatalInternalException naming the class.
     */
    public static ObjectReferenceFactory createFactory(ObjectManager om, Class factoryClass)
    { 
        // Find and run the factory class's constructor taking an
        // ObjectManager to setup the appropriate object.
        ObjectReferenceFactory orFactory = null;

        try {
            // Resolves the ObjectManager class on the first call and stores it in
            // objectManagerClass, so later calls skip the lookup. class$ turns a missing class
            // into NoClassDefFoundError.
            Constructor cons = factoryClass.getConstructor((objectManagerClass == null) ? (objectManagerClass = class$("com.zenvenix.imp.ObjectManager")) : objectManagerClass);
            orFactory = (ObjectReferenceFactory) cons.newInstance(om);

        } catch (NoSuchMethodException ex) {
            throw new FatalInternalException("Can't find constructor for " + factoryClass);
        } catch (SecurityException ssex){
            throw new FatalInternalException("Security exception while locating " +
                                             "constructor for " + factoryClass);
        } catch (InvocationTargetException ex) {
            throw new FatalInternalException("InvocationTargetException " +
                                             " while locating constructor for " +
                                             factoryClass);
        } catch (IllegalAccessException ex) {
            throw new FatalInternalException("IllegalAccessException " +
                                             " while locating constructor for " +
                                             factoryClass);
        } catch (InstantiationException ex) {
            throw new FatalInternalException("InstantiationException " +
                                             " while locating constructor for " +
                                             factoryClass);
        }
        return orFactory;
    }


    // APIs for creating object references on an object by object basis
    //

    //
    // Builds a reference from the placement ids and reference attributes.
    //
    private final ObjectReference create(Object target,
                                   int databaseId, int segmentId,
                                   int clusterId,  int location,
                                   int formatCode, int elements)
    {
        Placement p = om.getPlacement(databaseId, segmentId, clusterId);
        return create(target, p, location, formatCode, elements);
    }

    //
    // The main, canonical API for creating references.
    //
    public abstract ObjectReference create(Object target,
                                         Placement p, int location,
                                         int AbsFmtCode, int ElementCount);

    //
    // Whether this factory supports weak references.
    //
    public boolean supportsWeakReference()
    {
        // The default is true. Subclasses may override it, since it is not final.
        return true;
    }


    //
    // Builds a reference with the attributes of an existing reference.
    //
    public final ObjectReference create(Object target,
                                  ObjectReference fmtRef)
    {
        // The new reference takes every attribute from fmtRef; only the target differs.
        return create(target, fmtRef.getPlacement(),
                      fmtRef.getLocation(),
                      fmtRef.getAFTypeCode(),
                      fmtRef.getArrayElementCount());
    }

    //
    // Builds a reference from the encoded reference at "offset"
    // in the array.
    //
    private final ObjectReference create(Object target,
                                   byte[] bytes, int offset)
    {
        ObjectAccess oa = om.objectAccess;
        // Every field is decoded from the same offset, so offset must point at the start of one
        // encoded reference.
        Placement p = om.getPlacement(oa.decodeObjRefDatabaseId(bytes, offset),
                                      oa.decodeObjRefSegmentId(bytes, offset),
                                      oa.decodeObjRefClusterId(bytes, offset));
        return create(target, p,
                      oa.decodeObjRefLocation(bytes, offset),
                      oa.decodeObjRefTypeCode(bytes, offset),
                      oa.decodeObjRefArrayElementCount(bytes, offset));
    }
    
    public final ObjectReference createLocal(Object target,
                                             ObjectReference ref)
    {
        // Find the local object's object reference
        MutatingObjRef orEx = createMutating(ref);
        Segment s = ObjRefUtils.getSegment(ref);

        // locate object in exported table: cluster id and location.
        int[] cap = new int[2];
        // Fills cap with the cluster id in cap[0] and the location in cap[1]. The cluster is then
        // looked up in the same segment as ref.
        s.getExportedObjectLocation( orEx, cap );
        return create(target, s.getClusterObject( cap[0] ), cap[1],
                      ref.getAFTypeCode(),
                      ref.getArrayElementCount()); 
    }
    
    public final ObjectReference createExported(Object target,
                                             ObjectReference ref)
    {
      ObjectReference orOut = createExportedNoThrow( target, ref );
      // createExportedNoThrow returns null only when the segment has no export entry for ref. That
      // case becomes an exception here.
      if( orOut == null )
        throw new ObjectNotExportedException( "Object was the target of an " +
            "inter-segment reference but it is not currently exported",
            target, ref );
      return orOut;
    }
    
    public final ObjectReference createExportedNoThrow(Object target,
                                            ObjectReference ref)
    {
        MutatingObjRef orEx = createMutating( ref );
        Segment s = ObjRefUtils.getSegment( ref );
        
        // look up the object's id in the segment's export table;
        // -1 means it is not exported.
        int loff = s.getExportedObjectId( orEx );
        if( loff == -1 )
          return null;
        // The segment itself serves as the placement, with the export id as location, so the
        // result refers to the export entry rather than the object's own location.
        return create(target, s, loff,
                      ref.getAFTypeCode(),
                      ref.getArrayElementCount());     
    }
    
    /**
     * Retrieve a reference to null.
     * @return A reference to null.
     */
    public ObjectReference getNull()
    {
        return nullObjectReference;
    }

    /**
     * Create a mutating reference to null.
     * @return The created mutating reference to null.
     */
    public MutatingObjRef createMutating()
    {
        // Returns a new instance on every call, unlike getNull(), so callers may mutate it freely.
        return new MutatingObjRef(om, null, 0, 17);
    }

    /**
     * Create a mutating reference from an immutable reference.
     * The argument provides the values (see <code>ObjectReference</code>
     * for a list of the value.
     * @param objRef the reference that supplies the values.
     * @return A mutating reference initialized from the specified reference.
     */
    public MutatingObjRef createMutating(ObjectReference objRef)
    {
        return new MutatingObjRef(objRef);
    }

    /**
     * Create a mutating reference.
     * <p>
     * <strong>It is assume that all arguments are appropriately valid.
     * It is up to the caller to ensure that these are.</strong>
     * @param location the value to assign to <code>getLocation</code>.
     * @return A mutating reference initialized with the specified values.
     */
    public MutatingObjRef createMutating(Placement p, int location)
    {
        return new MutatingObjRef(p, location,
                                  17);
    }

    /**
     * Create a mutating reference.
     * <p>
     * <strong>It is assume that all arguments are appropriately valid.
     * It is up to the caller to ensure that these are.</strong>
     * @param location the value to assign to <code>getLocation</code>.
     * @param formatCode the value to assign to <code>getAFTypeCode</code>
     * @return A mutating reference initialized with the specified values.
     */
    public MutatingObjRef createMutating(Placement p,
                                         int location, int formatCode)
    {
        return new MutatingObjRef(p, location, formatCode);
    }

    /**
     * Create a mutating reference.
     * <p>
     * <strong>It is assume that all arguments are appropriately valid.
     * It is up to the caller to ensure that these are.</strong>
     * @param location the value to assign to <code>getLocation</code>.
     * @param formatCode the value to assign to <code>getAFTypeCode</code>
     * @return A mutating reference initialized with the specified values.
     */
    public MutatingObjRef createMutating(Placement p, int location,
                                         int formatCode, int elementCount)
    {
        return new MutatingObjRef(p, location, formatCode, elementCount);
    }

    //
    // Create a temporary mutating reference from bytes at "offset"
    // in the array.
    //
    public MutatingObjRef createMutating(byte[] bytes, int offset)
    {
        // Starts from a null-target reference, then overwrites its attributes from the bytes at
        // offset. The initial values matter only if setAttributes leaves some unset.
        MutatingObjRef objRef = new MutatingObjRef(om, null, 0,
                                         17);
        objRef.setAttributes(bytes, offset);
        return objRef;
    }
    ObjectReference createLocalLazyReference(ObjectReference ref, 
                                               ObjectAccess oa,
                                               byte[] bytes, int offset)
    {
        // Return a regular object reference in the same cluster,
        // at the location encoded at "offset".
        return new MutatingObjRef(ObjRefUtils.getCluster(ref),
                                  ObjectAccess.decodeInt(bytes,offset), 
                                  17);
    }
    /*
     * Load the named class, turning a ClassNotFoundException into
     * a NoClassDefFoundError.
     * 
     * @param name The name of the class to find
     * @return The class requested.
     */
    static Class class$(String name)
    {
        try {
            // Loads the class with the caller's class loader, as Class.forName(String) does.
            return java.lang.Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
