package com.zenvenix.odmg;

import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.ObjectStore;

/** Class <code>Database</code> contains all of the ODMG open options in a wrapper
 * Static construction, plus the functions <code>lookup, bind, create, open, close</code>.
 *
 * Internally this class uses a database of type <code>com.zenvenix.Database</code> to wrap
 * ODI Database operations.
 *
 * @see com.zenvenix.odmg.Transaction
 */
public final class Database
{
        /**
         * This holds the wrapped com.zenvenix.Database. All root and close operations go through it.
         */
        private com.zenvenix.Database db;

        /**
         * These are ODMG mode constants, not ObjectStore values. open translates them through
         * getOSConstant.
         */
        public static final int notOpen = 0x00000000;
        public static final int openReadOnly = 0x00000001;
        public static final int openReadWrite = 0x00000002;
        public static final int openExclusive = 0x00000003;

        /**
         * Create a new database where objects can be stored, at the path given by
         * the name argument.
         * @param name the path of the new database file
         * @param mode the mode for opening the database
         */
        public static Database create( String name, int mode )
        {
                // The new files get owner read-write and read for all (octal 644); the database is
                // left open for update.
                return new Database( name, 0644, true );
        }

        /**
         * Open a database for use. Database must already exist.
         * @param name the path of the database file
         * @param mode the mode for opening the database
         */
        public static Database open( String name, int mode )
        {
                // This translation rejects notOpen and unknown values with ODMGException before
                // the database is touched.
                int ODImode = getOSConstant(mode);
                return new Database( name, ODImode, false );
        }

        /**
         * Close the database.
         */
        public void close()
        {
                db.close();
        }

        /**
         * Assign a root object to the database for this object so that a later lookup
         * call can use the key as an argument to retrieve the object. (similar to a dictionary)
         * @param obj the object to be Dictionary bound to a key
         * @param key the key to uniquely identify the objectName
         */
        public void bind( Object obj, String key )
        {
                // bind overwrites an existing root with setRoot, and only creates the root when
                // setRoot reports that it does not exist.
                try
                {
                        /* Set the database root to the object. This replaces
                         * the old root if it exists, otherwise it creates it.
                         */
                        db.setRoot( key, obj );
                }
                catch (DatabaseRootNotFoundException e)
                {
                        // The root did not exist yet, so it is created under key with obj as its
                        // value.
                        db.createRoot( key, obj );
                }
        }

        /**
         * Return the object previously assigned using bind by the specified key.
         * @param key the key to uniquely identify the objectName
         * @return Object reference to an object whose unique keys are exactly the key specified
         */
        public Object lookup(String key) throws DatabaseRootNotFoundException
        {
                // This throws DatabaseRootNotFoundException when nothing is bound under key.
                return db.getRoot( key );
        }

        /**
         * Remove an object that is bound in the database.
         * @param key the key object to be removed from the database
         */
        public void unbind(String key) throws DatabaseRootNotFoundException
        {
                // This also throws DatabaseRootNotFoundException when key was never bound.
                db.destroyRoot( key );
        }

        /**
         * Get the internal database.
         * @return the ODI database object being wrapped
         */
        public com.zenvenix.Database getODIDatabase()
        {
                return db;
        }

        /**
         * The private constructor for the <code>Database</code> class.
         * @param name the path of the database file
         * @param mode the mode for opening the database
         * @param create <code>true</code> to create the physical database file on disk;
         * <code>false</code> to open an existing physical database file
         */
        private Database( String name, int mode, boolean create )
        {
                // The create flag picks between making a new database file and opening an existing
                // one.
                if (create)
                        db = com.zenvenix.Database.create(name, mode);
                else
                        db = com.zenvenix.Database.open(name, mode);
        }

        /**
         * Return the ODI open mode value that corresponds to the selected odmg constant.
         * Read-write and exclusive modes map to the same ODI value.
         * @param odmgInt the ODMG constant
         * @return the ODI open mode value
         */
        private static int getOSConstant(int odmgInt)
        {
                switch ( odmgInt)
                {
                        // notOpen is rejected explicitly, because it cannot open anything.
                        case notOpen:
                                 throw new com.zenvenix.odmg.ODMGException("Invalid Open Mode");
                        case openReadOnly:
                                 return ObjectStore.READONLY;
                        case openReadWrite:
                                 // Read-write and exclusive both map to UPDATE, so exclusive access
                                 // gives no stronger mode than read-write.
                                 return ObjectStore.UPDATE;
                        case openExclusive:
                                 return ObjectStore.UPDATE;
                }
                // Any value outside 0 to 3 falls through to this ODMGException.
                throw new com.zenvenix.odmg.ODMGException("Invalid Open Mode");
        }
}
