/*
 * Stores a database as three files (an object table, a data file and a free-space map) and keeps
 * them consistent across transactions. Each object ID indexes a 16-byte table entry holding state
 * bits, size, data-file offset, writing transaction and either a rollback offset or a cached type.
 * The object methods edit these entries while data is written copy-on-write and frees wait for
 * commit. commitInternal advances the data-file header's transaction number first and rewrites the
 * table header last, so open and abort can tell how far a crash got. Dead entries are reclaimed by
 * a budgeted incremental mark and sweep at commit, or by a full reachability collection in GC.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.AbortException;
import com.zenvenix.AccessViolationException;
import com.zenvenix.DatabaseAlreadyExistsException;
import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseFormatException;
import com.zenvenix.DatabaseNeedsRecoveryException;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseOpenException;
import com.zenvenix.DatabaseUpgradeException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.Session;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.ObjectReferencesEnumeration;
import com.zenvenix.imp.Pool;
import com.zenvenix.imp.Utilities;
import com.zenvenix.imp.Version;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
 * A ObjectTable implementation for the ObjectStore Java Pro API.
 */

public class ObjectTable {
    /**
     * Supplies array element sizes and the per-type enumerations of reference offsets that
     * getArrayElementCount and the GC scanners rely on.
     */
    private SchemaManager schemaManager;
    /**
     * Decodes stored object references for markObject and gives array element sizes for getObjRef.
     */
    private ObjectAccess8ByteObjRefFormat objectAccess;
    /**
     * Null whenever no database is open; commitInternal, begin and closeDatabase test it for
     * exactly that.
     */
    protected CachedObjectTable OTFile;
    protected String OTFilePathname;
    protected CachedRandomAccessFile dataFile;
    protected String dataFilePathname;
    protected CachedFreemap freemap;
    protected String freemapPathname;
    /**
     * Path and read-write flag of the last openDatabase call, replayed by resync after it has
     * closed everything.
     */
    private String saveDFP;
    private boolean saveOFW;

    /**
     * Table length including OIDs allocated in the current transaction, while objectTableLength
     * holds the committed length; resetMiscState drops the difference on abort, begin-time reload
     * or open.
     */
    int newObjectTableLength = 0;
    /**
     * Groups of OTES_PER_SECTOR entries touched since initialize or the last abort;
     * nModifiedSectors counts set bits and enters the GC work budget at 512 bytes per group.
     * commitInternal resets the count but not the bits, so a group already set is not counted
     * again.
     */
    BitSet modifiedSectors = new BitSet();
    protected int nModifiedSectors = 0;
    /**
     * Data-file extents released in the current transaction, handed to the freemap only at commit
     * so the committed copies cannot be reallocated while a rollback may still need them.
     */
    private SparseIntVector deferredFreeList = new SparseIntVector();
    /**
     * Scratch stream shared by all three header writers; each resets it before use, so header
     * writes must not interleave.
     */
    ByteArrayDataOutputStream buffer = new ByteArrayDataOutputStream(512);
    /**
     * Read buffer reused by otgcMark across commits, replaced by one at least twice as large when
     * an object does not fit.
     */
    private byte[] OTGCBuffer;
    /**
     * GC cursor at the start of this commit's mark or sweep step, which abort restores; -1 means
     * no step ran in the current transaction.
     */
    private int savedCleanupPointer = -1;
    /**
     * Bytes charged by the I/O helpers since the last commit or abort; computeWorkThreshold and
     * the mark-phase loop use it to size GC work.
     */
    private int IOCost = 0;
    /**
     * True only while commitInternal flushes the object table, so abort knows the data-file header
     * has already been advanced and must be stepped back.
     */
    private boolean commitWritingOT = false;
    protected boolean imAPro = false;

    /**
     * Maps a canonical file path to its SharedCachedRandomAccessFile so every session opening the
     * same file shares one buffer, opener list and lock; access is guarded by synchronizing on the
     * table itself.
     */
    static Hashtable scrafTable = new Hashtable(3);

    // Performance counters

    private int countWriteObject = 0;
    private int countReadObject = 0;
    private int countDeleteObject = 0;
    private int countCreateObject = 0;
    public int debugStartGC = 0;
    public int debugMarkStart = 0;
    public int debugMarkStep = 0;
    public int debugMarkEnd = 0;
    public int debugMarkOID = 0;
    public int debugMarkSetRS = 0;
    public int debugSweepStart = 0;
    public int debugSweepStep = 0;
    public int debugSweepDead = 0;
    public int debugSweepUnuse = 0;
    public int debugSweepRefSeen = 0;
    public int debugSweepIgnore = 0;
    public int debugSweepSwept = 0;
    public int debugSweepEnd = 0;
    /**
     * A value of zero or more fixes the GC budget; -1 lets computeWorkThreshold derive it. init
     * replaces this value with the one read from a differently named property.
     */
    public int debugWorkThreshold = Integer.getInteger("com.zenvenix.OTGCWorkThreshold", -1).intValue();
    /**
     * When zero or more, commit sets the recovery flag even without writes and uses this value as
     * the dead-entry trigger in place of the computed minimum.
     */
    public int debugForceGC = Integer.getInteger("com.zenvenix.OTGCForceGC", -1).intValue();
    public boolean gcDisabled = Boolean.getBoolean("com.zenvenix.disableOTGC");
    public boolean debugVerboseGC = Boolean.getBoolean("com.zenvenix.OTGCVerboseGC");

    /**
     * Defaults for the GC buffer pool's limit and for the full collector's recursion depth;
     * objectGCInit overrides both from the properties passed to GC.
     */
    static final int defaultPoolLimit = 512 * 1024;
    static final int defaultMaxGCStackDepth = 1000;
    private int maxGCStackDepth = defaultMaxGCStackDepth;

    /**
     * Signature compared byte-for-byte at offset 0 by readOTFileHeader and written first by
     * writeOTFileHeader.
     */
    private static final byte[] OT_VERIFIER_BYTES =
            new byte[] {
                (byte) 0x00,
                (byte) 0x10,
                (byte) 0x4F,
                (byte) 0x54,
                (byte) 0x50,
                (byte) 0x72,
                (byte) 0x4F,
                (byte) 0x6F,
                (byte) 0x42,
                (byte) 0x6A,
                (byte) 0x45,
                (byte) 0x63,
                (byte) 0x54,
                (byte) 0x73,
                (byte) 0x54,
                (byte) 0x6F,
                (byte) 0x52,
                (byte) 0x65,
            };

    /**
     * Major version this VM writes and accepts, chosen by which String hash algorithm the running
     * VM uses; outside an upgrade readOTFileHeader rejects any other major.
     */
    static final short CURRENT_MAJOR_VERSION = Utilities.usingJDK12StringHashcode() ? (short) 8 : (short) 6;
    private static final short JDK_11_STRING_HASHCODE_MAJOR_VERSION = 6;
    private static final short UPGRADE_IN_PROGRESS_MAJOR_VERSION = 7; // indicates major version during upgrade
    private static final short JDK_12_STRING_HASHCODE_MAJOR_VERSION = 8;
    static final short CURRENT_MINOR_VERSION = Utilities.usingJDK12StringHashcode() ? (short) 0 : (short) 1;
    /**
     * Minor numbers recorded while an upgrade runs: 0 marks a type 1 upgrade, while 1 and 2 mark a
     * type 2 upgrade that began from major 6 or 8. writeOTFileHeader uses them to restore the
     * major once the upgrade ends.
     */
    private static final short UPGRADE_STRING_HASHCODE_MINOR_VERSION = 0;
    private static final short UPGRADE_RELEASE_6_JDK_11_MINOR_VERSION = 1;
    private static final short UPGRADE_RELEASE_6_JDK_12_MINOR_VERSION = 2;

    // Commit States
    protected static final byte CS_QUIESCENT = 1;
    /**
     * Stored in the table header from the first change of a transaction until its commit or abort
     * finishes, so an open that finds it knows work was interrupted.
     */
    protected static final byte CS_NEEDS_RECOVERY = 2;

    // Product or PSE
    protected static final byte PP_PSE = 1;
    /**
     * Header byte telling which product last wrote the database; opening a PP_PSE database
     * read-write under product 2 rewrites it to PP_PRO.
     */
    protected static final byte PP_PRO = 2;

    // cleanupState values
    static final int CL_QUIESCENT = 1;
    /**
     * Phases of the incremental collector, kept in the header so one collection can span many
     * commits: marking scans live objects from cleanupPointer, and sweeping reclaims unmarked dead
     * entries.
     */
    static final int CL_MARKING = 2;
    static final int CL_SWEEPING = 3;

    /**
     * Signature checked at the start of the data file by readDataFileHeader and written by
     * writeDataFileHeader.
     */
    private static final byte[] DATA_VERIFIER_BYTES =
            new byte[] {
                (byte) 0x00,
                (byte) 0x10,
                (byte) 0x44,
                (byte) 0x46,
                (byte) 0x70,
                (byte) 0x52,
                (byte) 0x6F,
                (byte) 0x4F,
                (byte) 0x62,
                (byte) 0x4A,
                (byte) 0x65,
                (byte) 0x43,
                (byte) 0x74,
                (byte) 0x53,
                (byte) 0x74,
                (byte) 0x4F,
                (byte) 0x72,
                (byte) 0x45,
            };

    /**
     * Bytes reserved at the start of the data file for its header; the freemap marks them
     * allocated, so offset 0 never holds an object and can serve as the "no previous copy" marker.
     */
    static final int DATA_HEADER_SIZE = 128;
    static final int DEFAULT_CHUNK_SIZE = 8;
    /**
     * Signature checked at the start of the freemap file by CachedFreemap.readHeader and written
     * by its writeHeader.
     */
    static final byte[] FREEMAP_VERIFIER_BYTES =
            new byte[] {
                (byte) 0x00,
                (byte) 0x10,
                (byte) 0x46,
                (byte) 0x4D,
                (byte) 0x70,
                (byte) 0x52,
                (byte) 0x6F,
                (byte) 0x4F,
                (byte) 0x62,
                (byte) 0x4A,
                (byte) 0x65,
                (byte) 0x43,
                (byte) 0x74,
                (byte) 0x53,
                (byte) 0x74,
                (byte) 0x4F,
                (byte) 0x72,
                (byte) 0x45,
            };

    /**
     * 0 when no upgrade is running; otherwise the upgrade kind (1 or 2) passed to openDatabase,
     * for which readOTFileHeader accepts different stored versions.
     */
    private int upgradeType = 0;
    private short majorVersion;
    private short minorVersion;
    int databaseID;
    protected byte commitState;
    protected byte proOrPSE;
    /**
     * Number of the last committed transaction; entries changed in the current transaction carry
     * this plus one, which is how copy-on-write, deletion and undo tell whether an entry was
     * already touched.
     */
    private int lastTransactionCommitted;
    int objectTableLength;
    /**
     * Data-file extent recorded at commit; rebuildAllocationTable frees up to it before
     * re-reserving the live objects.
     */
    private int dataFileSize;
    private int cleanupState;
    /**
     * Next OID the incremental collector examines in its current phase.
     */
    private int cleanupPointer;
    /**
     * Lowest and highest OID whose scan the full collector deferred; the reset values (MAX_VALUE,
     * 0) form an empty range, so a rescan loop over it does nothing.
     */
    private int gcLowerLimit = Integer.MAX_VALUE;
    private int gcUpperLimit = 0;
    /**
     * OID of the root object the full collector traces from; -1 in a newly created database.
     */
    private int databaseHeaderOID;
    /**
     * Entries destroyed by the user but not yet reclaimed; decides when incremental GC starts and
     * scales how much work each step may do.
     */
    private int nDeadOTEs;
    /**
     * Head of the chain of unused entries, linked through each entry's data-file-offset field and
     * ended by -1.
     */
    private int OTEFreeList;

    /**
     * useDatabaseLocking is passed to the table file to take an exclusive lock, useFsync makes
     * forceOutput also sync the base file, and with enableRecovery off writeObject overwrites data
     * in place.
     */
    boolean useDatabaseLocking;
    protected boolean useFsync;
    protected boolean enableRecovery = true;

    /**
     * Created by objectGCInit on first use and cleared and dropped at the end of each
     * objectGCSweep.
     */
    private Pool theGCBufferPool = null;

    /**
     * Compares the first ba1.length bytes of both arrays, so ba2 must be at least as long; callers
     * pass equal-length arrays.
     */
    static boolean compareBytes(byte[] ba1, byte[] ba2) {
        for (int i = 0; i < ba1.length; i++) {
            if (ba1[i] != ba2[i]) {
                return false;
            }
        }
        return true;
    }

    // a miniassert: throws if the condition does not hold
    private void odiAssert(boolean cond) {
        if (!cond) {
            throw new FatalInternalException("An assertion was violated");
        }
    }

    /**
     * Refuses construction once the clock passes Version.expires; imAPro starts false and is read
     * later by init and by CachedObjectTable's constructor.
     */
    protected ObjectTable() {
        if (System.currentTimeMillis() > Version.expires) {
            throw new FatalApplicationException("\nThis release of ObjectStore PSE for Java has expired.\n");
        }
        imAPro = false;
    }

    /**
     * Reads the locking, sync and recovery switches from the caller's properties, each defaulting
     * to true. With imAPro set, incremental collection is disabled and the work threshold defaults
     * to Integer.MAX_VALUE; otherwise the default of -1 lets computeWorkThreshold size each step.
     */
    protected void init(SchemaManager schemaManager, ObjectAccess8ByteObjRefFormat objectAccess, Properties properties) {
        this.schemaManager = schemaManager;
        this.objectAccess = objectAccess;
        useDatabaseLocking = Utilities.getProperty(properties, "com.zenvenix.useDatabaseLocking", true);
        useFsync = Utilities.getProperty(properties, "com.zenvenix.useFsync", true);
        enableRecovery = Utilities.getProperty(properties, "com.zenvenix.enableRecovery", true);
        debugWorkThreshold = Integer.getInteger("com.zenvenix.gcWorkThreshold", imAPro ? Integer.MAX_VALUE : -1).intValue();
        if (imAPro) {
            gcDisabled = true;
        }
    }

    /**
     * Turns a stored version pair into a label for error messages; only major 6 depends on the
     * minor, and unknown pairs are printed as numbers.
     */
    private String versionString(int major, int minor) {
        if (major == 1) {
            return "Release 1.0 Beta 1";
        } else if (major == 2) {
            return "Release 1.0 Beta 2";
        } else if (major == 3) {
            return "Release 1.0 Beta 4";
        } else if (major == 4) {
            return "Release 1.0 GA";
        } else if (major == 5) {
            return "Release 1.2 GA";
        } else if (major == 6) {
            if (minor == UPGRADE_STRING_HASHCODE_MINOR_VERSION) {
                return "Release 2.0 GA";
            } else {
                return "Release 3.0 GA, JDK 1.1";
            }
        } else if (major == UPGRADE_IN_PROGRESS_MAJOR_VERSION) {
            return "Release 3.0 GA, upgrade in progress";
        } else if (major == JDK_12_STRING_HASHCODE_MAJOR_VERSION) {
            return "Release 3.0 GA, JDK 1.2";
        } else {
            return "Unknown version (" + major + "." + minor + ")";
        }
    }

    /**
     * A destroyed object raises ObjectNotFoundException; the returned offset points at the 4-byte
     * type header, with the object's data following it.
     */
    public int getStorageOffset(int oid) {
        checkLive(oid);
        return OTFile.getOTEDataFileOffset(oid);
    }

    /**
     * Lets oid take over old's stored bytes: the two entries swap offsets and sizes, then old, now
     * pointing at oid's former storage, is deleted so that storage is freed at commit. Type bits
     * and cached type codes are not swapped, and old must be live or checkLive throws.
     */
    void doInstanceBecome(int oid, int old) {
        int newDataFileOffset = OTFile.getOTEDataFileOffset(oid);
        int newSize = OTFile.getOTESize(oid);
        int oldDataFileOffset = OTFile.getOTEDataFileOffset(old);
        int oldSize = OTFile.getOTESize(old);

        // swap the data of the two entries
        OTFile.setOTEDataFileOffset(oid, oldDataFileOffset);
        OTFile.setOTESize(oid, oldSize);
        OTFile.setOTEDataFileOffset(old, newDataFileOffset);
        OTFile.setOTESize(old, newSize);

        try {
            deleteObject(old, true);
        } catch (IOException e) {
            throw new FatalInternalException("IOException deleting old OID: " + e);
        }
    }

    /**
     * Reads the table header in the order writeOTFileHeader wrote it: verifier, two version
     * shorts, database ID, commit state, product byte, then eight ints. The transaction number is
     * published to the shared file so begin in other sessions can detect the commit. A short file
     * surfaces as EOFException and is reported as a format error.
     */
    private void readOTFileHeader(String pathname) throws IOException {
        synchronized (OTFile.getSCRAF()) {
            try {
                OTFile.seek(0);
                byte[] buf = new byte[OT_VERIFIER_BYTES.length];
                if ((OTFile.read(buf) != OT_VERIFIER_BYTES.length) || (!compareBytes(buf, OT_VERIFIER_BYTES))) {
                    throw new DatabaseFormatException("The file " + pathname + " is not a valid object table file");
                }

                majorVersion = OTFile.readShort();
                minorVersion = OTFile.readShort();

                databaseID = OTFile.readInt();
                commitState = OTFile.readByte();
                proOrPSE = OTFile.readByte();
                lastTransactionCommitted = OTFile.readInt();
                OTFile.getSCRAF().setLastTransactionCommitted(lastTransactionCommitted);
                objectTableLength = OTFile.readInt();
                dataFileSize = OTFile.readInt();
                cleanupState = OTFile.readInt();
                cleanupPointer = OTFile.readInt();
                databaseHeaderOID = OTFile.readInt();
                nDeadOTEs = OTFile.readInt();
                OTEFreeList = OTFile.readInt();

                // Outside an upgrade only CURRENT_MAJOR_VERSION opens, and the branches below
                // choose the message: a major 6 under a JDK 1.2-hash VM needs upgrading, an 8
                // under a JDK 1.1-hash VM cannot be read, and a 7 is an unfinished upgrade.
                if (!upgradeInProgress()) {
                    if (majorVersion != CURRENT_MAJOR_VERSION) {
                        if (majorVersion == JDK_11_STRING_HASHCODE_MAJOR_VERSION) {
                            throw new DatabaseUpgradeException(
                                    "Database "
                                            + dataFilePathname
                                            + " uses the JDK 1.1 "
                                            + "version of String.hashCode(), "
                                            + "but the current Java VM uses the JDK 1.2 version.  "
                                            + "The database must be upgraded.");
                        } else if (majorVersion == JDK_12_STRING_HASHCODE_MAJOR_VERSION) {
                            throw new DatabaseFormatException(
                                    "Database "
                                            + dataFilePathname
                                            + " uses the JDK 1.2 "
                                            + "version of String.hashCode(), "
                                            + "but the current Java VM uses the JDK 1.1 version.");
                        } else if (majorVersion == UPGRADE_IN_PROGRESS_MAJOR_VERSION) {
                            throw new DatabaseUpgradeException(
                                    "Database "
                                            + dataFilePathname
                                            + " is in the process "
                                            + "of being upgraded.  "
                                            + "Either wait until the upgrade is completed by another "
                                            + "process or start a new upgrade.");
                        } else {
                            throw new DatabaseFormatException(
                                    "The version of database "
                                            + dataFilePathname
                                            + " is "
                                            + versionString(majorVersion, minorVersion)
                                            + ".  Expected version "
                                            + versionString(CURRENT_MAJOR_VERSION, CURRENT_MINOR_VERSION));
                        }
                    }
                } else // upgrade needed
                {
                    // Upgrade requested: type 1 accepts only a major-6 database on a JDK 1.2-hash
                    // VM, type 2 accepts 6 or 8, and a database already at 7 returns at once with
                    // the header as read, so the upgrade can resume.
                    if ((majorVersion == JDK_12_STRING_HASHCODE_MAJOR_VERSION) && (upgradeType == 1)) {
                        if (Utilities.usingJDK12StringHashcode()) {
                            throw new DatabaseUpgradeException(
                                    "Attempt to upgrade database "
                                            + dataFilePathname
                                            + " to use "
                                            + "the JDK 1.2 version of String.hashCode(), "
                                            + "but it already uses that version");
                        } else {
                            throw new DatabaseFormatException(
                                    "Attempt to upgrade database "
                                            + dataFilePathname
                                            + " to use "
                                            + "the JDK 1.1 version of String.hashCode(), "
                                            + "but it uses the JDK 1.2 hashcode and cannot be downgraded.");
                        }
                    } else if ((majorVersion == JDK_11_STRING_HASHCODE_MAJOR_VERSION) && (upgradeType == 1)) {
                        if (Utilities.usingJDK12StringHashcode()) {
                            // do nothing
                        } else {
                            throw new DatabaseFormatException(
                                    "Database "
                                            + dataFilePathname
                                            + " uses the JDK 1.1 "
                                            + "version of String.hashCode() "
                                            + "and so does the current Java VM.  "
                                            + "Use a Java VM with the JDK 1.2 version of "
                                            + "String.hashCode() to perform upgrades.");
                        }
                    } else if (((majorVersion == JDK_12_STRING_HASHCODE_MAJOR_VERSION) && (upgradeType == 2))
                            || (majorVersion == JDK_11_STRING_HASHCODE_MAJOR_VERSION && upgradeType == 2)) {
                        // do nothing
                    } else if (majorVersion == UPGRADE_IN_PROGRESS_MAJOR_VERSION) {
                        // nothing to upgrade
                        return;
                    } else {
                        throw new DatabaseFormatException(
                                "The version of database "
                                        + dataFilePathname
                                        + " is "
                                        + versionString(majorVersion, minorVersion)
                                        + ", which was not recognized.");
                    }
                    // Records where the upgrade started in the minor number and switches the
                    // in-memory major to the in-progress marker. Example: a type 2 upgrade of a
                    // major-8 database leaves 7.2 in memory, which writeOTFileHeader turns back
                    // into 8 once upgradeType is cleared.
                    if (upgradeType == 2) {
                        if (majorVersion == JDK_11_STRING_HASHCODE_MAJOR_VERSION) {
                            minorVersion = UPGRADE_RELEASE_6_JDK_11_MINOR_VERSION;

                        } else {
                            minorVersion = UPGRADE_RELEASE_6_JDK_12_MINOR_VERSION;
                        }
                    } else {
                        this.minorVersion = UPGRADE_STRING_HASHCODE_MINOR_VERSION;
                    }

                    majorVersion = UPGRADE_IN_PROGRESS_MAJOR_VERSION;
                }
            } catch (EOFException e) {
                throw new DatabaseFormatException("The file " + pathname + " is not a valid object table file");
            }
        }
    }

    /**
     * Check to see if an OT file header read back from disk is the same as the one held in
     * memory.
     */
    private void checkOTFileHeader() throws IOException {
        synchronized (OTFile.getSCRAF()) {
            OTFile.seek(0);
            // Only the commit state, product byte and transaction number are compared; the values
            // read before them are discarded. A mismatch means another process wrote the header
            // after this one last read it, and the caller's transaction cannot continue.
            OTFile.readUTF();
            OTFile.readShort();
            OTFile.readShort();
            OTFile.readInt();
            byte commitState = OTFile.readByte();
            byte proOrPSE = OTFile.readByte();
            int diskLastTransO = OTFile.readInt();
            if (commitState != this.commitState
                    || diskLastTransO != lastTransactionCommitted
                    || proOrPSE != this.proOrPSE) {
                throw new DatabaseException("The database has been modified by another process.");
            }
        }
    }

    /**
     * Serializes the header fields in the order readOTFileHeader expects. When creating, it pads
     * the header to 512 bytes so entries start at OTE_START. It writes at offset 0 and forces
     * output, which also flushes a dirty cached entry and the table buffer.
     */
    protected void writeOTFileHeader(boolean padFlag) throws IOException {
        buffer.reset();
        buffer.write(OT_VERIFIER_BYTES);

        /*
         * If we are writing the file header during upgrade processing, write the original
         * majorVersion value to file so that we don't change the major version to the internal
         * UPGRADE_IN_PROGRESS_MAJOR_VERSION during upgrade processing.
         */
        short versionToWrite = majorVersion;
        // Example: a type 2 upgrade begun from major 6 holds 7.1 in memory and writes 7.1 while it
        // runs; after upgradeComplete clears upgradeType the major written is 6 and the minor
        // CURRENT_MINOR_VERSION. Any other major is written as CURRENT_MAJOR_VERSION.
        if (!upgradeInProgress()) {
            if (majorVersion == UPGRADE_IN_PROGRESS_MAJOR_VERSION) {
                // determine which older version it is (assuming that upgrade has completed)
                if (minorVersion == UPGRADE_RELEASE_6_JDK_11_MINOR_VERSION) {
                    versionToWrite = JDK_11_STRING_HASHCODE_MAJOR_VERSION;
                } else if (minorVersion == UPGRADE_RELEASE_6_JDK_12_MINOR_VERSION) {
                    versionToWrite = JDK_12_STRING_HASHCODE_MAJOR_VERSION;
                } else {
                    versionToWrite = CURRENT_MAJOR_VERSION;
                }
            } else {
                versionToWrite = CURRENT_MAJOR_VERSION;
            }
        }

        buffer.writeShort(versionToWrite);
        buffer.writeShort(upgradeInProgress() ? minorVersion : CURRENT_MINOR_VERSION);

        buffer.writeInt(databaseID);
        buffer.writeByte(commitState);
        buffer.writeByte(proOrPSE);
        buffer.writeInt(lastTransactionCommitted);
        OTFile.getSCRAF().setLastTransactionCommitted(lastTransactionCommitted);
        buffer.writeInt(objectTableLength);
        buffer.writeInt(dataFileSize);
        buffer.writeInt(cleanupState);
        buffer.writeInt(cleanupPointer);
        buffer.writeInt(databaseHeaderOID);
        buffer.writeInt(nDeadOTEs);
        buffer.writeInt(OTEFreeList);
        if (padFlag) {
            // pad to 512 bytes
            long i = 512 - buffer.size();
            while (i-- > 0) {
                buffer.writeByte(0);
            }
        }
        OTFile.seek(0);
        write(OTFile, buffer.getBytes(), 0, buffer.size());
        OTFile.forceOutput();
    }

    /**
     * Verifies the DF header, and reads the contents. This method should only be called on opening a
     * database. Returns true if the datafile header is one transaction ahead of the object table.
     */
    private boolean readDataFileHeader(String pathname) throws IOException {
        // Checks the signature and that the stored database ID equals the table header's, then
        // compares transaction numbers: equal means a clean state, one ahead means a commit
        // stopped after writing this header but before rewriting the table header, and anything
        // else is an error.
        synchronized (dataFile.getSCRAF()) {
            try {
                dataFile.seek(0);
                try {
                    byte[] buf = new byte[DATA_VERIFIER_BYTES.length];
                    if ((read(dataFile, buf) != DATA_VERIFIER_BYTES.length) || (!compareBytes(buf, DATA_VERIFIER_BYTES))) {
                        throw new DatabaseFormatException("The file " + pathname + " is not a valid data file.");
                    }
                } catch (java.io.UTFDataFormatException ufe) {
                    // Possibly an ObjectStore database.
                    String osDatabaseMagicString = "OdIoBjEcTsToRe";
                    int len = osDatabaseMagicString.length();
                    byte[] buf = new byte[len];
                    dataFile.seek(0);
                    dataFile.read(buf, 0, len);
                    if ((new String(buf)).equals(osDatabaseMagicString)) {
                        throw new DatabaseFormatException(
                                "\nThe file\n"
                                        + "   "
                                        + pathname
                                        + "\n"
                                        + "appears to be an ObjectStore database which can not be\n"
                                        + "opened with ObjectStore PSE.");
                    } else {
                        throw new DatabaseFormatException("The file " + pathname + " is not a valid data file.");
                    }
                }

                // We read the data verifier, let's do some more checking.

                if (readInt(dataFile) != databaseID) {
                    throw new DatabaseFormatException("Object header file and datafile do not go together.");
                }

                int txn = readInt(dataFile);

                // Example: the table header says 41 and the data header 42, so this returns true;
                // openDatabase then requires the recovery flag, otherwise it reports the headers
                // as out of phase.
                if (txn == lastTransactionCommitted) {
                    return false;
                } else if (txn - 1 == lastTransactionCommitted) {
                    return true; // we need to commit data txn
                } else {
                    throw new DatabaseException("Incompatible last transaction numbers.\nRead from file: " + txn + "\n" + "lastTransactionCommitted: " + lastTransactionCommitted);
                }

            } catch (EOFException e) {
                throw new DatabaseFormatException("The file " + pathname + " is not a valid data file");
            }
        }
    }

    /**
     * Writes signature, database ID and the current transaction number at offset 0, padding to
     * DATA_HEADER_SIZE only on create. commitInternal calls it after incrementing the transaction
     * number, abort after decrementing it, so the value on disk always matches the in-memory one.
     */
    protected void writeDataFileHeader(boolean padFlag) throws IOException {
        buffer.reset();
        buffer.write(DATA_VERIFIER_BYTES);
        buffer.writeInt(databaseID);
        buffer.writeInt(lastTransactionCommitted);
        if (padFlag) {
            // pad out to header size
            long i = DATA_HEADER_SIZE - buffer.size();
            while (i-- > 0) {
                buffer.writeByte(0);
            }
        }
        dataFile.seek(0);
        write(dataFile, buffer.getBytes(), 0, buffer.size());
        dataFile.forceOutput();
    }

    /**
     * Counts each group of 32 entries once. Example: OIDs 70 and 80 both fall in group 2 (70 / 32
     * and 80 / 32), so the call for 80 after 70 changes nothing.
     */
    void noteModified(int oid) {
        int sector = oid / OTES_PER_SECTOR;
        if (!modifiedSectors.get(sector)) {
            modifiedSectors.set(sector);
            nModifiedSectors++;
        }
    }

    // OTE Free List management
    // list is terminated with -1

    private void dumpOTEFreeList() {
        // Walks the chain through each entry's offset field and prints the OIDs; used only for
        // debugging.
        System.out.print("FreeList: ");
        int oid;
        for (oid = OTEFreeList; oid != -1; oid = OTFile.getOTEDataFileOffset(oid)) {
            System.out.print(oid + " ");
        }
        System.out.println("");
    }

    /**
     * Linear walk of the free list, used by pushOTE under verbose GC to catch an entry pushed
     * twice.
     */
    private boolean isMemberFreeList(int oid) {
        int tmp = OTEFreeList;
        while (tmp != -1) {
            if (tmp == oid) {
                return true;
            }
            tmp = OTFile.getOTEDataFileOffset(tmp);
        }
        return false;
    }

    /**
     * Links an unused entry at the head of the free list. Because the offset field becomes the
     * link, an allocated offset is first saved in the previous-offset field, where undoOTChanges
     * finds it to restore a collected live object. Example: pushing 3 and then 7 gives 7 → 3 → -1.
     */
    private void pushOTE(int oid) {
        if (debugVerboseGC) {
            if (isMemberFreeList(oid)) {
                throw new FatalInternalException("push: already on freelist " + oid);
            }
        }
        if (OTFile.getOTEType(oid) != OT_UNUSED) {
            throw new FatalInternalException("push: not unused. " + OTFile.getOTEType(oid));
        }
        if (OTFile.hasOTEDataFileOffset(oid)) {
            OTFile.setOTEPreviousDataFileOffset(oid, OTFile.getOTEDataFileOffset(oid));
        }
        OTFile.setOTEDataFileOffset(oid, OTEFreeList);
        OTEFreeList = oid;
    }

    /**
     * Takes the head entry; allocateObject calls it only when OTEFreeList is not -1, and its
     * initOTE then overwrites every field set here.
     */
    private int popOTE() {
        int newOTE = OTEFreeList;
        if (OTFile.getOTEType(newOTE) != OT_UNUSED) {
            throw new FatalInternalException("pop: not unused. " + OTFile.getOTEType(newOTE) + " " + newOTE);
        }
        OTEFreeList = OTFile.getOTEDataFileOffset(newOTE);
        OTFile.setOTEPreviousDataFileOffset(newOTE, OTEFreeList);
        return newOTE;
    }

    // Datafile freelist management - frees are collected here and
    // handed to the freemap at commit time.

    private void deferredFree(int offset, int size) {
        deferredFreeList.addEntry(offset, size);
    }

    private void doDeferredFrees() {
        SparseIntVector.SparseIntVectorEnumeration en = deferredFreeList.elements();
        while (en.hasMoreElements()) {
            // The size must be fetched before the offset because nextOffset advances the
            // enumeration to the next extent. This runs at commit after the new data header is
            // written, then empties the list.
            int size = en.nextSize();
            int offset = en.nextOffset();
            freemap.free(offset, size);
        }
        deferredFreeList.reset();
    }

    // SparseIntVector is used to implement deferredFreeList.
    class SparseIntVector {
        final int INITIAL_SIZE = 8;
        /**
         * Extents are bucketed by offset >> 18, which makes 256 KiB regions, so enumeration yields
         * regions in ascending order and extents within a region in insertion order. Example:
         * offset 600000 falls in region 2.
         */
        private final int REGION_SIZE_N_BITS = 18;
        SparseIntVectorEntry[] entries;

        /** Creates new SparseIntVector */
        SparseIntVector() {
            entries = new SparseIntVectorEntry[INITIAL_SIZE];
        }

        SparseIntVectorEnumeration elements() {
            return new SparseIntVectorEnumeration(this);
        }

        /**
         * Grows the region array to at least region + 1 slots and at least 1.5 times its length.
         * Example: with 8 slots, region 20 grows it to max(21, 12) = 21.
         */
        void addEntry(int offset, int size) {
            int entriesSize = entries.length;
            int region = offset >> REGION_SIZE_N_BITS;
            if (region >= entriesSize) {
                grow(Math.max(region + 1, entriesSize + (entriesSize >> 1)));
            }

            SparseIntVectorEntry ent = entries[region];
            if (null == ent) {
                ent = entries[region] = new SparseIntVectorEntry();
            }
            ent.addEntry(offset, size);
        }

        private void grow(int l) {
            SparseIntVectorEntry tmpents[] = new SparseIntVectorEntry[l];
            System.arraycopy(entries, 0, tmpents, 0, entries.length);
            entries = tmpents;
        }

        /**
         * Drops every region but keeps the array length, so later adds reuse the grown array.
         */
        void reset() {
            for (int i = 0; i < entries.length; i++) {
                if (null != entries[i]) {
                    entries[i] = null;
                }
            }
        }

        private class SparseIntVectorEntry {
            int[] offsets;
            int[] sizes;
            int nEntries = 0;

            /** Creates new SparseIntVectorEntry */
            SparseIntVectorEntry() {
                offsets = new int[INITIAL_SIZE];
                sizes = new int[INITIAL_SIZE];
            }

            /**
             * offsets[i] and sizes[i] describe one extent; both parallel arrays double together
             * when full.
             */
            void addEntry(int offset, int size) {
                if (nEntries >= offsets.length) {
                    grow(offsets.length << 1);
                }
                offsets[nEntries] = offset;
                sizes[nEntries++] = size;
            }

            private void grow(int l) {
                int[] tmpoffs = new int[l];
                int[] tmpsizes = new int[l];
                System.arraycopy(offsets, 0, tmpoffs, 0, nEntries);
                System.arraycopy(sizes, 0, tmpsizes, 0, nEntries);
                offsets = tmpoffs;
                sizes = tmpsizes;
            }
        }

        class SparseIntVectorEnumeration {
            private SparseIntVector siv;
            private int region;
            private int entryInRegion;
            private SparseIntVectorEntry currentSIVE;

            SparseIntVectorEnumeration(SparseIntVector siv) {
                this.siv = siv;
                region = 0;
                entryInRegion = 0;
                currentSIVE = null;
                advance();
            }

            /**
             * region -1 marks exhaustion. The method moves to the next extent in the current
             * region, or else to the first later region with entries, skipping empty and null
             * regions.
             */
            private void advance() {
                if (region == -1) {
                    return;
                }

                // Common case
                if (null != currentSIVE) {
                    if (++entryInRegion < currentSIVE.nEntries) {
                        return;
                    }
                    currentSIVE = null;
                    region++;
                }

                // Skip to the next entry that isn't null
                while (true) {
                    if (region >= siv.entries.length) {
                        region = -1;
                        return;
                    }

                    SparseIntVectorEntry sive = siv.entries[region];
                    if (null != sive && sive.nEntries > 0) {
                        currentSIVE = sive;
                        entryInRegion = 0;
                        return;
                    }
                    region++;
                }
            }

            public boolean hasMoreElements() {
                return region != -1;
            }

            /**
             * Returns the current offset and then advances, so callers must read nextSize for the
             * same extent first.
             */
            int nextOffset() {
                if (region == -1) {
                    throw new java.util.NoSuchElementException();
                }

                int offset = currentSIVE.offsets[entryInRegion];
                advance();
                return offset;
            }

            int nextSize() {
                if (region == -1) {
                    throw new java.util.NoSuchElementException();
                }
                return siv.entries[region].sizes[entryInRegion];
            }
        }
    }

    static final int SECTOR_SIZE = 512;
    static final int SECTOR_MASK = SECTOR_SIZE - 1;
    static final int BITS_PER_BYTE = 8;
    /**
     * Entry layout: 16 bytes per OID from file offset 512, so OID n sits at 512 + 16n (OID 5 at
     * 592). Byte 0 holds the type (bits 0-1), reference-seen (bit 4) and swept (bit 5); bytes 1-3
     * hold a 24-bit size, 4-7 the data offset, 8-11 the transaction number, and 12-15 the previous
     * offset or the cached type.
     */
    static final int OTE_START = 512;
    static final int OTE_SIZE = 16;
    static final int OTE_WIDTH = 4;
    static final int OTES_PER_SECTOR = SECTOR_SIZE / OTE_SIZE; // 32
    static final int OTE_SECTOR_GROWTH = 4;
    static final int OTE_TYPE_BYTE = 0;
    static final int OTE_TYPE_SHIFT = 0;
    static final int OTE_TYPE_MASK = 3;
    static final int REFERENCE_SEEN_BYTE = 0;
    static final int REFERENCE_SEEN_SHIFT = 4;
    static final int REFERENCE_SEEN_MASK = 1;
    static final int SWEPT_BYTE = 0;
    static final int SWEPT_SHIFT = 5;
    static final int SWEPT_MASK = 1;

    static final int SIZE_BYTE = 1;

    static final int DATA_FILE_OFFSET_BYTE = 4;
    /**
     * Offset value meaning no data-file space yet; getOTEDataFileOffset throws on it, so callers
     * test hasOTEDataFileOffset first.
     */
    static final int DATA_OFFSET_UNALLOCATED = -2;

    static final int TRANSACTION_NUMBER_BYTE = 8;
    static final int PREVIOUS_DATA_FILE_OFFSET_BYTE = 12;

    /**
     * Entry states kept in the two type bits: a live object, one destroyed by the user that still
     * holds its OID, and a slot free for reuse.
     */
    static final int OT_LIVE_OBJECT = 1;
    static final int OT_DEAD_OBJECT = 2;
    static final int OT_UNUSED = 3;

    /**
     * writeObject aborts the transaction for any OID above this.
     */
    private static final int MAX_OID_VALUE = 0x00FFFFFC;

    /**
     * Every stored object begins with a 4-byte type code, and entry sizes include it.
     */
    static final int OBJECT_HEADER_SIZE = 4;

    /**
     * Reuses the head of the free list or extends the table, then initializes the entry as live
     * with no data space yet, rollback offset 0 and the next transaction number; data space is
     * taken by the first writeObject. Example: 100 data bytes make an entry size of 104, and sizes
     * must fit the 24-bit field.
     */
    int allocateObject(int size, int type, int align) throws IOException {
        int oid;
        // The recovery flag must be on disk before the first change of a transaction reaches the
        // table file.
        needRecovery();
        countCreateObject++;
        if (OTEFreeList == -1) {
            oid = newObjectTableLength++;
        } else {
            oid = popOTE();
        }

        size += OBJECT_HEADER_SIZE; // number of bytes needed in database

        if (size > 0x00FFFFFF) {
            throw new ObjectException(
                    "Object size:" + size + " bytes exceeds the maximum PSE object size:" + 0x00FFFFFF + " bytes.");
        }

        OTFile.initOTE(oid, size, lastTransactionCommitted + 1, type);
        return oid;
    }

    /**
     * With doReferenceChecking true this is a user delete: the object must be live, becomes dead
     * and raises nDeadOTEs. objectGCSweep passes false and sets the type itself. In both cases the
     * data extent is freed only at commit.
     */
    void deleteObject(int oid, boolean doReferenceChecking) throws IOException {
        if (doReferenceChecking) {
            checkLive(oid);
        }

        countDeleteObject++;
        needRecovery();

        int offset = 0;

        if (OTFile.hasOTEDataFileOffset(oid)) {
            offset = OTFile.getOTEDataFileOffset(oid);
            deferredFree(offset, OTFile.getOTESize(oid));
        }

        if (doReferenceChecking) // was user delete, not GC
        {
            OTFile.setOTEType(oid, OT_DEAD_OBJECT);
        }
        OTFile.setOTESwept(oid, 0);
        // An entry already changed in this transaction keeps its restore point: 0 for an object
        // created in it (offset 0 can never hold an object because the data file header occupies
        // bytes 0..127), else the committed location that writeObject saved. Otherwise the current
        // location, or 0 when none was allocated, becomes the restore point.
        if (OTFile.getOTETransactionNumber(oid) != lastTransactionCommitted + 1) {
            OTFile.setOTEPreviousDataFileOffset(oid, offset);
        }
        OTFile.setOTETransactionNumber(oid, lastTransactionCommitted + 1);

        // While marking, or while sweeping at or past this OID, the seen bit makes the sweep keep
        // this dead entry as swept instead of freeing its OID in the current cycle.
        if (cleanupState == CL_MARKING || (cleanupState == CL_SWEEPING && oid >= cleanupPointer)) {
            OTFile.setOTEReferenceSeen(oid, 1);
        }

        if (doReferenceChecking) {
            nDeadOTEs++;
        }
    }

    /**
     * Example: an entry size of 84 with 8-byte elements gives (84 - 4) / 8 = 10 elements.
     */
    int getArrayElementCount(int oid, int type) {
        int aes = schemaManager.linearRepSize(type, 1);
        int size = (OTFile.getOTESize(oid) - OBJECT_HEADER_SIZE) / aes;
        return size;
    }

    /**
     * Skips the 4-byte type header and reads exactly size bytes; the assertion fails if size
     * disagrees with the entry's stored size.
     */
    void readObject(int oid, byte[] data, int size) throws IOException {
        checkLive(oid);
        countReadObject++;
        odiAssert(OTFile.getOTESize(oid) == (size + OBJECT_HEADER_SIZE));
        synchronized (dataFile.getSCRAF()) {
            dataFile.seek(OTFile.getOTEDataFileOffset(oid) + OBJECT_HEADER_SIZE);
            readFullyAndChargeForIO(dataFile, data, 0, size);
        }
    }

    /**
     * A dead object raises ObjectNotFoundException. An unused or unknown type is an internal
     * assertion failure when doReferenceChecking is true, and ObjectNotFoundException otherwise,
     * which is how getObjRef reports references to freed OIDs.
     */
    void checkLive(int oid, boolean doReferenceChecking) {
        switch (OTFile.getOTEType(oid)) {
            case OT_LIVE_OBJECT:
                break;
            case OT_DEAD_OBJECT:
                throw new ObjectNotFoundException("Attempt to access a destroyed persistent object.");
            default:
                // this case should never happen
                if (doReferenceChecking) {
                    odiAssert(false);
                } else {
                    throw new ObjectNotFoundException("Attempt to access a destroyed persistent object.");
                }

                break;
        }
    }

    void checkLive(int oid) {
        checkLive(oid, true);
    }

    /**
     * Chooses the object's data location first, then writes the 4-byte type code followed by the
     * data there.
     */
    void writeObject(int oid, int type, byte[] bytes, int size, int align) throws IOException {
        needRecovery();

        odiAssert(OTFile.getOTEType(oid) == OT_LIVE_OBJECT);
        int newSize = size + OBJECT_HEADER_SIZE;
        odiAssert(OTFile.getOTESize(oid) == newSize);
        int dfile_handle;

        if (oid > MAX_OID_VALUE) {
            throw new AbortException(
                    "PSE Pro can store a maximum of " + MAX_OID_VALUE + " objects.  Committing this transaction will exceed that limit.");
        }
        countWriteObject++;

        int prevDFO = 0;

        // Copy-on-write: the first write of a committed object in a transaction goes to fresh
        // space, with the old extent freed at commit and kept in the entry for undo. Later writes
        // in the same transaction, and the first write of a new object, reuse or allocate space
        // without keeping a previous copy.
        if (enableRecovery) {
            if (OTFile.getOTETransactionNumber(oid) != lastTransactionCommitted + 1) {
                // object does not get written in place, because we need
                // to have a consistent state on disk for rollback.

                int oldDFO = OTFile.getOTEDataFileOffset(oid);
                deferredFree(oldDFO, newSize);
                dfile_handle = freemap.alloc(newSize, align);
                OTFile.setOTEPreviousDataFileOffset(oid, oldDFO);
                OTFile.setOTEDataFileOffset(oid, dfile_handle);
                OTFile.setOTETransactionNumber(oid, lastTransactionCommitted + 1);
            } else {
                if (OTFile.hasOTEDataFileOffset(oid)) {
                    // object is edited in place, since it already has a new location on the disk.
                    dfile_handle = OTFile.getOTEDataFileOffset(oid);
                } else {
                    // an object is written for the first time in this transaction.
                    dfile_handle = freemap.alloc(newSize, align);
                    OTFile.setOTEDataFileOffset(oid, dfile_handle);
                }
            }
        } else {
            // Recovery wasn't enabled - just write the file in place without
            // storing state in the object file.
            if (OTFile.hasOTEDataFileOffset(oid)) {
                dfile_handle = OTFile.getOTEDataFileOffset(oid);
            } else {
                dfile_handle = freemap.alloc(newSize, align);
                OTFile.setOTEDataFileOffset(oid, dfile_handle);
            }
        }

        // The mark phase has already passed this object, so its new contents are scanned now;
        // otherwise dead OIDs it newly references would go unmarked and be freed.
        if (cleanupState == CL_MARKING && oid < cleanupPointer) {
            markObject(bytes, type, size, true, 0);
        }

        dataFile.seek(dfile_handle);
        writeInt(dataFile, type);
        write(dataFile, bytes, 0, size);
    }

    // Ensures that the recovery bit (CS_NEEDS_RECOVERY) is set before an object is written.
    private void needRecovery() throws IOException {
        if (commitState == CS_QUIESCENT) {
            // Verifies no other process changed the header before claiming the database; once the
            // flag is set, later writes in the transaction skip this block.
            checkOTFileHeader();
            commitState = CS_NEEDS_RECOVERY;
            writeOTFileHeader(false);
        }
    }

    /**
     * After the commit steps, releases the table lock taken by begin and clears the
     * per-transaction GC cursor save and I/O cost.
     */
    void commit() throws IOException {
        commitInternal();
        if (OTFile != null) {
            OTFile.unlock();
        }
        savedCleanupPointer = -1;
        IOCost = 0;
    }

    void commitInternal() throws IOException {
        // case for no database open
        if (OTFile == null) {
            return;
        }
        checkOTFileHeader();

        /*
         * May need to write out the file header in order to set the CS_NEEDS_RECOVERY bit in order
         * to force the GC to be performed.
         */
        if (debugForceGC >= 0) {
            needRecovery();
        }

        // nothing to do if nothing has been written
        if (commitState == CS_QUIESCENT) {
            return;
        }

        int minDead;

        // At most one GC step runs per commit. A quiescent collector starts once dead entries
        // reach a tenth of the table, but never fewer than 10, and falls through into its first
        // mark step. Example: 500 entries need 50 dead ones and 50 entries need 10.
        switch (cleanupState) {
            case CL_QUIESCENT:
                if (!gcDisabled) {
                    minDead = Math.max(newObjectTableLength / 10, 10); // do not run GC for less than
                    // 10 dead OTEs
                    if (debugForceGC >= 0) {
                        minDead = debugForceGC;
                    }
                    if (nDeadOTEs >= minDead) {
                        debugStartGC++;
                        cleanupState = CL_MARKING;
                        if (debugVerboseGC) {
                            System.err.println("Begin OTGC mark phase");
                        }
                        cleanupPointer = 0;
                    } else {
                        if (debugVerboseGC) {
                            System.err.println(
                                    "OTGC declined."
                                            + "  nDeadOTEs: "
                                            + nDeadOTEs
                                            + ". minDead: "
                                            + minDead
                                            + ". OT length: "
                                            + newObjectTableLength
                                            + ".");
                        }
                        break;
                    }
                } else {
                    break;
                }
                // FALL THROUGH
            case CL_MARKING:
                otgcMark();
                break;
            case CL_SWEEPING:
                otgcSweep();
                break;
        }

        // The data header receives the new transaction number before anything else is persisted; a
        // crash between here and the final table header write leaves it one ahead, which
        // readDataFileHeader reports to openDatabase.
        try {
            lastTransactionCommitted++;
            dataFileSize = freemap.getSize();
            writeDataFileHeader(false);
        } catch (IOException e) {
            throw new FatalInternalException("IOException writing data file header: " + e);
        }

        // Extents freed in this transaction become reusable only now, after the new data header is
        // on disk.
        doDeferredFrees();

        freemap.writeHeader(false);
        freemap.begin();

        // The committed table length advances before the flush, and the flag lets abort step the
        // data header back if the flush fails.
        commitWritingOT = true;
        objectTableLength = newObjectTableLength;
        nModifiedSectors = 0;

        OTFile.forceOutput();

        commitWritingOT = false;

        freemap.forceOutput();

        // Writing the quiescent header with the new transaction number is the last step and
        // completes the commit.
        try {
            commitState = CS_QUIESCENT;
            writeOTFileHeader(false);
        } catch (IOException e) {
            throw new FatalInternalException("IOException writing object file header: " + e);
        }
    }

    /**
     * Takes the locks the transaction type needs. If another session committed since this one last
     * read the header (the shared file holds the latest number), the freemap, cached entry and
     * header are reloaded and uncommitted allocations are dropped.
     */
    void begin(int transactionType) {
        if (OTFile != null) {
            boolean writeLock = (transactionType == ObjectStore.UPDATE || transactionType == ObjectStore.UPDATE_NON_BLOCKING);
            boolean readLock = (transactionType == ObjectStore.READONLY_NON_BLOCKING || transactionType == ObjectStore.UPDATE_NON_BLOCKING);
            OTFile.lock(writeLock, readLock);
            try {
                if (lastTransactionCommitted != OTFile.getSCRAF().getLastTransactionCommitted()) {
                    freemap.resync();
                    OTFile.invalidateOTECache();
                    readOTFileHeader(OTFilePathname);
                    resetMiscState();
                }
            } catch (IOException e) {
                throw new FatalInternalException("IOException " + e + " during transaction begin");
            }
        }
    }

    void getCounters(Properties perf, boolean reset) {
        perf.put("com.zenvenix.imp.pro.ObjectTable.countWriteObject", Integer.toString(countWriteObject));
        perf.put("com.zenvenix.imp.pro.ObjectTable.countReadObject", Integer.toString(countReadObject));
        perf.put("com.zenvenix.imp.pro.ObjectTable.countDeleteObject", Integer.toString(countDeleteObject));
        perf.put("com.zenvenix.imp.pro.ObjectTable.countCreateObject", Integer.toString(countCreateObject));
        if (reset) {
            countWriteObject = 0;
            countReadObject = 0;
            countDeleteObject = 0;
            countCreateObject = 0;
        }
        dataFile.getCounters(perf, reset);
        OTFile.getCounters(perf, reset);
        freemap.getCounters(perf, reset);
    }

    /**
     * Reopens with upgradeType 0 and a non-exclusive open, so any upgrade in progress is abandoned
     * in memory.
     */
    void resync() {
        try {
            closeDatabase();
            openDatabase(saveDFP, saveOFW, 0, false);
        } catch (IOException e) {
            throw new FatalInternalException("IOException while resync: " + e);
        }
    }

    /**
     * Reverts every entry stamped with the uncommitted transaction number. It then rebuilds
     * nDeadOTEs and the free list from scratch over all committed entries, so both match the
     * restored table whatever state they were in before.
     */
    protected void undoOTChanges(boolean freeDataFile) {
        nDeadOTEs = 0;
        OTEFreeList = -1;

        for (int i = 0; i < objectTableLength; i++) {
            if (OTFile.getOTETransactionNumber(i) == lastTransactionCommitted + 1) {
                OTFile.setOTETransactionNumber(i, lastTransactionCommitted);

                switch (OTFile.getOTEType(i)) {
                    // A new object (rollback offset 0) becomes unused, and a rewritten one points
                    // back at its committed copy. With freeDataFile true, the extent written in
                    // this transaction is released first.
                    case OT_LIVE_OBJECT: {
                        if (freeDataFile && OTFile.hasOTEDataFileOffset(i)) {
                            freemap.free(OTFile.getOTEDataFileOffset(i), OTFile.getOTESize(i));
                        }

                        int off = OTFile.getOTEPreviousDataFileOffset(i);

                        // if the previous data file offset was 0, this
                        // means this was a new object and should revert to unallocated
                        if (off == 0) {
                            OTFile.setOTEType(i, OT_UNUSED);
                        } else {
                            OTFile.setOTEDataFileOffset(i, off);
                        }

                        break;
                    }

                    // A dead entry with the swept bit was only touched by the sweep and stays
                    // dead. Otherwise it was deleted in this transaction and becomes live at its
                    // committed offset, or unused if it was also created in this transaction.
                    case OT_DEAD_OBJECT:

                        // in GC case, reverting to swept instead of
                        // live dead object

                        if (OTFile.getOTESwept(i) == 1) {
                            OTFile.setOTESwept(i, 0);
                            break;
                        }

                        int off = OTFile.getOTEPreviousDataFileOffset(i);

                        // if the previous data file offset was 0, this
                        // means this was a new object and should revert to unallocated
                        if (off == 0) {
                            OTFile.setOTEType(i, OT_UNUSED);
                        } else {
                            OTFile.setOTEType(i, OT_LIVE_OBJECT);
                            OTFile.setOTEDataFileOffset(i, off);
                        }

                        break;
                    // An unused entry with the swept bit was a live object reclaimed by
                    // objectGCSweep, restored from the offset pushOTE saved; otherwise it was a
                    // dead entry freed by otgcSweep and returns to dead.
                    case OT_UNUSED:
                        // in GC case, reverting to live-swept; pushOTE kept the offset
                        if (OTFile.getOTESwept(i) == 1) {
                            OTFile.setOTEType(i, OT_LIVE_OBJECT);
                            OTFile.setOTESwept(i, 0);
                            OTFile.setOTEDataFileOffset(i, OTFile.getOTEPreviousDataFileOffset(i));
                        } else {
                            OTFile.setOTEType(i, OT_DEAD_OBJECT);
                        }
                        break;
                }
            }

            // Pushing in ascending order leaves the highest unused OID at the head of the list.
            switch (OTFile.getOTEType(i)) {
                case OT_DEAD_OBJECT:
                    ++nDeadOTEs;
                    break;
                case OT_UNUSED:
                    pushOTE(i);
                    break;
            }
        }
    }

    private void resetMiscState() {
        deferredFreeList.reset();
        newObjectTableLength = objectTableLength;
    }

    void abort() throws IOException {
        // Only a transaction that set the recovery flag has disk state to undo.
        if (commitState == CS_NEEDS_RECOVERY) {
            undoOTChanges(true);

            // A commit that failed during the table flush has already advanced the data header;
            // stepping the number back keeps the two headers in phase.
            if (commitWritingOT) {
                nModifiedSectors = 0;
                OTFile.forceOutput();

                --lastTransactionCommitted;
                writeDataFileHeader(false);
                commitWritingOT = false;
            }

            // The free-space map is rebuilt from the restored live entries rather than trusting
            // the in-memory allocator.
            rebuildAllocationTable();

            freemap.writeHeader(false);
            freemap.begin();

            if (savedCleanupPointer != -1) {
                cleanupPointer = savedCleanupPointer;
                savedCleanupPointer = -1;
            }

            freemap.abort();

            freemap.writeHeader(false);
            freemap.forceOutput();

            commitState = CS_QUIESCENT;
            writeOTFileHeader(false);
        }

        // xor with itself clears every bit.
        modifiedSectors.xor(modifiedSectors);
        nModifiedSectors = 0;
        resetMiscState();
        IOCost = 0;

        if (OTFile != null) {
            OTFile.unlock();
        }
    }

    /**
     * Example: "data/shop.ODB" gives "data/shop.odt"; a path without the extension, or shorter
     * than four characters, raises DatabaseFormatException.
     */
    private String getAuxFilePathname(String ext) {
        int index = dataFilePathname.length() - 4; // - ".odb".length
        if (index >= 0 && dataFilePathname.substring(index).equalsIgnoreCase(".odb")) {
            return dataFilePathname.substring(0, index) + ext;
        } else {
            throw new DatabaseFormatException("Database pathnames require a .odb extension.");
        }
    }

    boolean openForUpgrade() {
        return (upgradeInProgress());
    }

    /**
     * upgradeType is cleared first so the header written by needRecovery carries the restored
     * major; nothing is written if the recovery flag is already set.
     */
    void upgradeComplete() throws IOException {
        upgradeType = 0;
        needRecovery();
    }

    private boolean upgradeInProgress() {
        return upgradeType != 0;
    }

    int getUpgradeType() {
        return upgradeType;
    }

    /**
     * Checks that the table and data files are both present, opens all three files with locks
     * matching the current transaction or the requested mode, and reads and cross-checks the
     * headers. It then hands off to recoverDatabase or proceeds, and any failure closes whatever
     * was opened.
     */
    void openDatabase(String pathname, boolean readWrite, int upgradeType, boolean exclusiveOpen) throws IOException {
        saveDFP = pathname;
        saveOFW = readWrite;

        if (OTFile != null) {
            throw new DatabaseException("Opening multiple databases in one session\n" + "is not supported in ObjectStore PSE for Java.");
        }

        dataFilePathname = pathname;
        OTFilePathname = getAuxFilePathname(".odt");
        freemapPathname = getAuxFilePathname(".odf");

        boolean buvi;
        File OTFileF = new File(OTFilePathname);
        File dataFileF = new File(pathname);
        File freemapF = new File(freemapPathname);

        if (!OTFileF.exists() && !dataFileF.exists()) {
            throw new DatabaseNotFoundException("The database named \"" + pathname + "\" was not found.");
        }

        // Opens the data file only to diagnose it: a bad signature raises a more specific error,
        // otherwise the database is reported broken, and the file is closed either way.
        if (!OTFileF.exists() && dataFileF.exists()) {
            try {
                try {
                    String mode = readWrite ? "rw" : "r";
                    dataFile = new CachedRandomAccessFile(pathname, mode, dataFileF, false, false);
                } catch (IOException ioe) {
                    throwOpenException(ioe, readWrite);
                }

                buvi = readDataFileHeader(pathname);
                throw new DatabaseFormatException(
                        "Database "
                                + pathname
                                + " is broken because file "
                                + OTFileF
                                + " is missing but file "
                                + dataFileF
                                + " exists.");
            } finally {
                // Make sure we close the database if we are going
                // to throw an exception!
                if (dataFile != null) {
                    dataFile.close();
                }
            }
        }

        if (OTFileF.exists() && !dataFileF.exists()) {
            throw new DatabaseFormatException(
                    "Database "
                            + pathname
                            + " is broken because file "
                            + OTFileF
                            + " exists but file "
                            + dataFileF
                            + " is missing.");
        }

        boolean writeLock;
        boolean readLock;
        boolean success = false;
        boolean inTransaction = com.zenvenix.imp.Transaction.inTransaction();

        // Inside a transaction the locks follow its type; outside one no read lock is taken and
        // the table lock is released again in the finally block.
        if (inTransaction) {
            int tt = ((Transaction) com.zenvenix.imp.Transaction.current()).type;
            writeLock = (tt == ObjectStore.UPDATE || tt == ObjectStore.UPDATE_NON_BLOCKING);
            readLock = (tt == ObjectStore.READONLY_NON_BLOCKING || tt == ObjectStore.UPDATE_NON_BLOCKING);
        } else {
            writeLock = false;
            readLock = false;
        }

        try {
            try {
                String mode = "r";

                if (readWrite) {
                    mode = "rw";
                }

                dataFile = new CachedRandomAccessFile(pathname, mode, dataFileF, false, exclusiveOpen);

                OTFile = new CachedObjectTable(OTFilePathname, mode, OTFileF, useDatabaseLocking);
                freemap = new CachedFreemap(freemapPathname, mode, freemapF);

            } catch (IOException ioe) {
                throwOpenException(ioe, readWrite);
            }

            this.upgradeType = upgradeType;

            {
                boolean haveWriteLock;
                // only get write locks on write-enabled databases
                if (inTransaction) { // in transaction, use transaction's lock
                    haveWriteLock = writeLock;
                } else {
                    haveWriteLock = readWrite;
                }

                OTFile.lock(haveWriteLock, readLock);

                readOTFileHeader(OTFilePathname);
                buvi = readDataFileHeader(pathname);
            }

            boolean fmh = freemap.readHeader(freemapPathname);

            // A data header one transaction ahead is valid only together with the recovery flag.
            if (buvi && commitState == CS_QUIESCENT) {
                throw new DatabaseFormatException("File headers are out of phase");
            }

            boolean product = (ObjectStore.whichProduct() == 2);

            OTFile.initialize();

            /*
             * Writable should only be true if the database was opened writable AND we are in a read
             * or write transaction.
             */
            boolean writable;

            if (inTransaction) {
                writable = readWrite && writeLock;
            } else {
                writable = readWrite;
            }

            if (inTransaction) {
                writable = readWrite && writeLock;
            } else {
                writable = readWrite;
            }

            // Recovery is needed if the recovery flag is set or if the freemap header is
            // unreadable or belongs to another database.
            if (commitState == CS_NEEDS_RECOVERY || fmh) {
                recoverDatabase(writable, buvi, fmh, OTFileF, dataFileF, freemapF);
            } else if (product && proOrPSE == PP_PSE) {
                /*
                 * If we are running PSE Pro, the database is not yet converted and it was opened
                 * for writing, convert it to pro.
                 */
                if (readWrite) {
                    proOrPSE = PP_PRO;
                    writeOTFileHeader(false);
                }
            }

            freemap.begin();

            resetMiscState();

            success = true;
        } finally {
            if (OTFile != null && !inTransaction) {
                OTFile.unlock();
            }
            if (!success) {
                closeDatabase();
            }
        }
    }

    /**
     * Marks the whole recorded data extent free, then re-reserves the 128-byte header and the
     * extent of every live entry.
     */
    protected void rebuildAllocationTable() {
        freemap.freeAll(dataFileSize);
        freemap.allocAt(0, DATA_HEADER_SIZE);

        for (int i = 0; i < objectTableLength; i++) {
            if (OTFile.getOTEType(i) == OT_LIVE_OBJECT) {
                freemap.allocAt(OTFile.getOTEDataFileOffset(i), OTFile.getOTESize(i));
            }
        }
    }

    /**
     * Always throws here; it is public so a class able to recover can replace it.
     */
    public void recoverDatabase(boolean writable, boolean dataHeaderChanged, boolean OTHeaderChanged, File OTFileF, File dataFileF, File freemapF) throws IOException {
        throw new DatabaseNeedsRecoveryException(
                dataFilePathname,
                "A crash occurred while committing this database and it must be\n"
                        + "recovered.  You need ObjectStore PSE Pro for Java in order to\n"
                        + "run recovery.  You are currently running ObjectStore PSE for Java.");
    }

    // throws an exception describing why an open failed
    private void throwOpenException(IOException ioe, boolean readWrite) {
        // Picks the most specific of three AccessViolationException messages from the files'
        // permissions and never returns normally.
        File OTFileF = new File(OTFilePathname);
        File dataFileF = new File(dataFilePathname);

        if (!OTFileF.canRead() || !dataFileF.canRead()) {
            throw new AccessViolationException("Database " + dataFilePathname + " is not readable.");
        }

        if (readWrite && (!OTFileF.canWrite() || !dataFileF.canWrite())) {
            throw new AccessViolationException("Database " + dataFilePathname + " is not writable.");
        }

        throw new AccessViolationException("Access violation for " + dataFilePathname);
    }

    void closeDatabase() throws IOException {
        closeDatabase(Session.getCurrent());
    }

    /**
     * Each file is closed for the given session and its field nulled, so a repeated call does
     * nothing and openDatabase can run again.
     */
    void closeDatabase(Session session) throws IOException {
        if (OTFile != null) {
            OTFile.close(session);
            OTFile = null;
            OTFilePathname = null;
        }
        if (dataFile != null) {
            dataFile.close(session);
            dataFile = null;
            dataFilePathname = null;
        }
        if (freemap != null) {
            freemap.close(session);
            freemap = null;
            freemapPathname = null;
        }

        upgradeType = 0;
    }

    /**
     * Creates only when none of the three files exists; all three present raises
     * DatabaseAlreadyExistsException, and any mix is reported as broken.
     */
    void createDatabase(String pathname) throws IOException {
        if (OTFile != null) {
            throw new DatabaseException("Creating a database while a database is open is not supported by the Pro version.");
        }
        dataFilePathname = pathname;
        OTFilePathname = getAuxFilePathname(".odt");
        freemapPathname = getAuxFilePathname(".odf");

        File OTFileF = new File(OTFilePathname);
        File freemapF = new File(freemapPathname);
        File dataFileF = new File(pathname);

        if (OTFileF.exists() && dataFileF.exists() && freemapF.exists()) {
            throw new DatabaseAlreadyExistsException(pathname);
        }
        if (!OTFileF.exists() && !dataFileF.exists() && !freemapF.exists()) {

            boolean success = false;
            try {
                try {
                    OTFile = new CachedObjectTable(OTFilePathname, "rw", OTFileF, useDatabaseLocking);
                    dataFile = new CachedRandomAccessFile(pathname, "rw", dataFileF, false, false);
                    freemap = new CachedFreemap(freemapPathname, "rw", freemapF);

                } catch (IOException ioe) {
                    throwCreateException(ioe);
                }

                majorVersion = CURRENT_MAJOR_VERSION;
                minorVersion = CURRENT_MINOR_VERSION;
                // A random ID ties the three files together; readDataFileHeader and the freemap
                // header are checked against it.
                databaseID = new Random().nextInt();

                commitState = CS_QUIESCENT;
                if (ObjectStore.whichProduct() == 2) {
                    proOrPSE = PP_PRO;
                } else {
                    proOrPSE = PP_PSE;
                }
                lastTransactionCommitted = 0;
                objectTableLength = 0;
                dataFileSize = DATA_HEADER_SIZE;
                cleanupState = CL_QUIESCENT;
                cleanupPointer = 0;
                databaseHeaderOID = -1;
                nDeadOTEs = 0;
                OTEFreeList = -1;

                // Reserves the data header region so the allocator never hands out offset 0.
                freemap.allocAt(0, DATA_HEADER_SIZE);

                // Headers are written padded to full size (data 128 bytes, freemap 512, table 512)
                // before the allocator starts its first transaction.
                writeDataFileHeader(true);
                freemap.writeHeader(true);
                writeOTFileHeader(true);
                freemap.begin();

                resetMiscState();

                success = true;
            } finally {
                // if an exception occurred, the close() gets rid of the open databases
                if (!success) {
                    closeDatabase();
                }
            }
        } else {
            throw new DatabaseFormatException(
                    !OTFileF.exists() && !freemapF.exists()
                            ? "Database "
                                    + pathname
                                    + " is broken because file "
                                    + OTFileF
                                    + " and/or "
                                    + freemapF
                                    + " is missing but file "
                                    + dataFileF
                                    + " exists."
                            : "Database "
                                    + pathname
                                    + " is broken because file "
                                    + OTFileF
                                    + " and/or "
                                    + freemapF
                                    + " exists but file "
                                    + dataFileF
                                    + " is missing.");
        }
    }

    // throws an exception describing why the database creation failed
    private void throwCreateException(IOException e) {
        // A relative path resolves against the working directory, and a null parent is treated as
        // the filesystem root.
        File dataFileF = new File(dataFilePathname);
        String parentS = new File(dataFileF.getAbsolutePath()).getParent();
        File parent = new File(parentS == null ? File.separator : parentS);
        if (!parent.exists()) {
            throw new AccessViolationException("Directory " + parent + " does not exist.");
        } else if (!parent.canWrite()) {
            throw new AccessViolationException("Directory " + parent + " is not writable.");
        } else {
            // We don't really know what the problem is.
            // Tell the user as much as we can
            throw new AccessViolationException("Access violation for " + dataFilePathname + " Exception was " + e.toString());
        }
    }

    String getPathname() {
        return dataFilePathname;
    }

    void destroyDatabase() throws IOException {
        // Paths are captured before closeDatabase nulls the pathname fields.
        File dataFileF = new File(dataFilePathname);
        File OTFileF = new File(OTFilePathname);
        File freemapF = new File(freemapPathname);

        closeDatabase();
        dataFileF.delete();
        OTFileF.delete();
        freemapF.delete();
    }

    /**
     * Sum of the three file lengths, cast to int.
     */
    int databaseGetSizeInBytes() {
        File dFile = new File(dataFilePathname);
        File oFile = new File(OTFilePathname);
        File fFile = new File(freemapPathname);
        return (int)
                (dFile.length()
                        + oFile.length()
                        + fFile.length());
    }

    int databaseGetHeader() {
        return databaseHeaderOID;
    }

    void databaseSetHeader(int oid) {
        databaseHeaderOID = oid;
    }

    /**
     * Runs only when imAPro is set and otherwise returns null. Traces from the database header
     * object, setting the seen bit on each object reached; objectGCSweep then reclaims the unseen
     * ones and reports counts in the returned properties.
     */
    Properties GC(Properties properties) {
        ObjectManager.assureCurrent();
        if (!imAPro) {
            return null;
        }
        objectGCInit(properties);
        OTFile.setOTEReferenceSeen(databaseHeaderOID, 1);
        objectGCObject(databaseHeaderOID, 0);

        Properties returnVal = new Properties();
        objectGCRescan(returnVal);
        objectGCSweep(returnVal);

        return returnVal;
    }

    /**
     * Clears the seen and swept bits on every committed entry, since the full collector reuses
     * swept to mark a deferred scan. Resetting the incremental collector to quiescent abandons any
     * cycle in progress.
     */
    private void objectGCInit(Properties properties) {
        for (int i = 0; i < objectTableLength; i++) {
            OTFile.setOTEReferenceSeen(i, 0);
            OTFile.setOTESwept(i, 0);
        }
        resetRescanLimits();

        if (null == theGCBufferPool) {
            int poolGCBuffersLimit = -1, poolGCBufferBytesLimit = 0;
            int poolLimit;
            boolean poolDisableSoftAllocation;

            if (null != properties) {
                poolLimit = Utilities.getProperty(properties, "com.zenvenix.Pool.limit", defaultPoolLimit);
                poolDisableSoftAllocation = Utilities.getProperty(properties, "com.zenvenix.Pool.disableSoftAllocation", false);
                maxGCStackDepth = Utilities.getProperty(properties, "com.zenvenix.MaxGCStackDepth", defaultMaxGCStackDepth);
            } else {
                poolLimit = defaultPoolLimit;
                poolDisableSoftAllocation = false;
                maxGCStackDepth = defaultMaxGCStackDepth;
            }

            theGCBufferPool = new Pool(new GCBufferFactory(), poolLimit, poolDisableSoftAllocation);
        }

        cleanupState = CL_QUIESCENT;
        cleanupPointer = 0;
    }

    // Rescans objects whose scan was deferred (swept bit set) because a
    // stack or buffer limit was hit, until a pass finds none.
    private void objectGCRescan(Properties properties) {
        // Example: if OIDs 40 and 90 were deferred, the next pass checks 40..90 for swept bits.
        // Deferrals made during that pass widen a fresh range, and the loop stops after a pass
        // finds none.
        int nRange = 0;
        int nRangeTotal = 0;
        int nRanges = 0;

        do {
            ++nRanges;
            nRangeTotal += nRange;
            nRange = 0;
            int lowerLimit = gcLowerLimit;
            int upperLimit = gcUpperLimit;
            resetRescanLimits();
            if (debugVerboseGC) {
                System.err.println("Begin rescan phase (" + lowerLimit + ", " + upperLimit + ")");
            }
            for (int i = lowerLimit; i <= upperLimit; i++) {
                if (OTFile.getOTESwept(i) == 1) {
                    if (debugVerboseGC) {
                        System.err.println("Rescan found OID " + i);
                    }

                    nRange++;
                    OTFile.setOTESwept(i, 0);

                    objectGCObject(i, 0);
                }
            }
        } while (nRange > 0);
        properties.put("Rescan Passes", String.valueOf(nRanges));
        properties.put("Rescan Objects", String.valueOf(nRangeTotal));
    }

    /**
     * Any live or dead entry without the seen bit becomes unused and stamped with the new
     * transaction number. Live ones go through deleteObject so their data is freed at commit and
     * then get the swept bit that undoOTChanges uses to restore them; dead ones only lower the
     * dead count.
     */
    private void objectGCSweep(Properties properties) {
        int nUnrefed = 0, nUnrefedDead = 0;
        // set once needRecovery() has been called in this sweep
        boolean hasBeenCompressed = false;

        for (int i = 0; i < objectTableLength; i++) {
            int type = OTFile.getOTEType(i);
            if (type == OT_LIVE_OBJECT || type == OT_DEAD_OBJECT) {
                boolean refseen = (OTFile.getOTEReferenceSeen(i) == 1);
                if (!refseen) // not visited in this pass
                {
                    if (debugVerboseGC) {
                        System.err.println("OID " + i + " (" + OTFile.getOTEType(i) + ") is unreferenced.");
                    }

                    OTFile.setOTEType(i, OT_UNUSED);

                    // data is destroyed; must set the transaction number
                    OTFile.setOTETransactionNumber(i, lastTransactionCommitted + 1);

                    odiAssert(OTFile.getOTESwept(i) == 0);

                    try {
                        if (!hasBeenCompressed) {
                            needRecovery();
                            hasBeenCompressed = true;
                        }

                        if (type == OT_LIVE_OBJECT) {
                            deleteObject(i, false);
                            OTFile.setOTESwept(i, 1);
                            nUnrefed++;
                        } else {
                            nUnrefedDead++;
                            --nDeadOTEs;
                        }
                    } catch (IOException e) {
                        throw new FatalInternalException("IOException while performing objectGCSweep: " + e);
                    }

                    pushOTE(i);
                }
            }

            // Seen is cleared on every entry so these bits do not carry into the incremental
            // collector.
            OTFile.setOTEReferenceSeen(i, 0);
        }

        theGCBufferPool.clear();
        theGCBufferPool = null;

        if (debugVerboseGC) {
            System.err.println("Total of " + nUnrefed + " unreferenced live objects.");
            System.err.println("Total of " + nUnrefedDead + " unreferenced dead objects.");
        }

        properties.put("Unreferenced Objects", String.valueOf(nUnrefed + nUnrefedDead));
        properties.put("com.zenvenix.gc.reclaimedObjects", String.valueOf(nUnrefed + nUnrefedDead));
        properties.put("Unreferenced Dead Objects", String.valueOf(nUnrefedDead));
        properties.put("Unreferenced Live Objects", String.valueOf(nUnrefed));
    }

    /**
     * Reads one object's type and data into a pooled buffer and traces its references. Past
     * maxGCStackDepth, or when the pool yields no buffer, the scan is deferred by setting the
     * swept bit and widening the rescan range. Dead objects are never traced.
     */
    private void objectGCObject(int oid, int recursionDepth) {
        GCBuffer gcb = null;
        if (OTFile.getOTEType(oid) == ObjectTable.OT_DEAD_OBJECT) {
            return;
        }

        if (recursionDepth > maxGCStackDepth) {
            if (debugVerboseGC) {
                System.err.println(tab(recursionDepth) + "objectGCObject: hit limit (stack)");
            }
            OTFile.setOTESwept(oid, 1);
            adjustRescanLimits(oid);
            return;
        }
        try {
            int type;
            int nDataBytes = OTFile.getOTESize(oid) - OBJECT_HEADER_SIZE;

            // The last pool argument is false at depths 0 to 2 and true deeper.
            boolean willBeEncached = recursionDepth < 3;

            gcb =
                (GCBuffer) theGCBufferPool.get(
                    null,
                    nDataBytes,
                    !willBeEncached);

            if (null == gcb) {
                if (debugVerboseGC) {
                    System.err.println(tab(recursionDepth) + "objectGCObject: hit limit (buffers)");
                }

                OTFile.setOTESwept(oid, 1);
                adjustRescanLimits(oid);
                return;
            }

            dataFile.seek(OTFile.getOTEDataFileOffset(oid));

            type = readInt(dataFile);

            readFullyAndChargeForIO(dataFile, gcb.getData(), 0, nDataBytes);

            if (debugVerboseGC) {
                System.err.println(tab(recursionDepth) + "objectGCObject: " + oid + " " + type + " " + nDataBytes);
            }

            markObject(gcb.getData(), type, nDataBytes, false, recursionDepth);
        } catch (IOException e) {
            throw new FatalInternalException("IOException while performing GC: " + e);
        } finally {
            if (null != gcb) {
                theGCBufferPool.ret(gcb);
            }
        }
    }

    private void resetRescanLimits() {
        gcLowerLimit = Integer.MAX_VALUE;
        gcUpperLimit = 0;
    }

    private void adjustRescanLimits(int oid) {
        gcLowerLimit = Math.min(oid, gcLowerLimit);
        gcUpperLimit = Math.max(oid, gcUpperLimit);
    }

    /**
     * Scans live objects from cleanupPointer onward and marks the dead entries they reference, so
     * the sweep keeps those. It examines at least one entry, then continues while data I/O plus
     * newly modified table groups at 512 bytes each stay under the threshold. Reaching the table
     * end switches to sweeping.
     */
    private void otgcMark() throws IOException {
        if (debugVerboseGC) {
            System.err.println("Begin OTGC mark");
        }
        debugMarkStart++;
        savedCleanupPointer = cleanupPointer;

        if (OTGCBuffer == null) {
            OTGCBuffer = new byte[100];
        }

        // The threshold is computed from the transaction's I/O before IOCost is zeroed, so the
        // loop measures only this step's reads.
        int startSectors = nModifiedSectors;
        int workThreshold = computeWorkThreshold();
        IOCost = 0;
        do {
            debugMarkStep++;
            if (OTFile.getOTEType(cleanupPointer) == ObjectTable.OT_LIVE_OBJECT) {
                int nDataBytes = OTFile.getOTESize(cleanupPointer) - OBJECT_HEADER_SIZE;

                if (nDataBytes > OTGCBuffer.length) {
                    OTGCBuffer = new byte[Math.max(nDataBytes, (OTGCBuffer.length << 1))];
                }

                dataFile.seek(OTFile.getOTEDataFileOffset(cleanupPointer));

                int type = readInt(dataFile);

                readFullyAndChargeForIO(dataFile, OTGCBuffer, 0, nDataBytes);

                markObject(OTGCBuffer, type, nDataBytes, true, 0);
            }
            if (++cleanupPointer >= newObjectTableLength) {
                debugMarkEnd++;
                cleanupState = CL_SWEEPING;
                cleanupPointer = 0;

                if (debugVerboseGC) {
                    System.err.println("Begin OTGC sweep phase");
                }
                break;
            }
        } while (IOCost + ((nModifiedSectors - startSectors) * SECTOR_SIZE) < workThreshold);

        if (debugVerboseGC) {
            int otCost = ((nModifiedSectors - startSectors) * SECTOR_SIZE);
            System.err.println(
                    "End OTGC mark."
                            + "  Data cost: "
                            + IOCost
                            + ".  OT cost: "
                            + otCost
                            + ".  Total: "
                            + (IOCost + otCost)
                            + ".");
        }
    }

    /**
     * Walks the reference offsets the schema reports for the type and stops at the first offset
     * outside the data; arrays ask for an unbounded enumeration. Local lazy references are raw
     * ints with -1 meaning none, while other references skip immediate and null values before an
     * OID is decoded.
     */
    private void markObject(byte[] buf, int type, int dataSize, boolean markRoot, int recursionDepth) {
        boolean isArray = Utilities.isArrayTypeCode(type);
        if (debugVerboseGC) {
            System.err.println(
                    tab(recursionDepth)
                            + "isArray: "
                            + isArray
                            + " "
                            + dataSize
                            + " "
                            + (isArray ? Utilities.arrayDimensions(type) : 0)
                            + " "
                            + (isArray ? Utilities.arrayElementTypeCode(type) : type));
        }
        ObjectReferencesEnumeration enumeration = schemaManager.getObjectReferencesEnumeration(type, isArray ? Integer.MAX_VALUE : 0);

        if (null == enumeration) {
            return;
        }

        while (enumeration.hasMoreElements()) {
            int ref_offset = enumeration.nextElement();

            if (ref_offset >= dataSize) {
                break;
            }

            int referencedOid = 0;

            if (enumeration.isLocalLazyRef()) {
                referencedOid = ObjectAccess.decodeInt(buf, ref_offset);
                if (-1 == referencedOid) {
                    continue;
                }
            } else if (enumeration.isFullLazyRef()) {
                throw new FatalInternalException("No full lazy refs in PSE.");
            } else {
                // The objectAccess may treat 0-valued refs as other than NULL
                if (objectAccess.isImmediateObject(buf, ref_offset) || objectAccess.isNull(buf, ref_offset)) {
                    continue;
                } else {
                    referencedOid = objectAccess.decodeObjRefLocation(buf, ref_offset);
                }
            }

            if (debugVerboseGC) {
                System.err.println(tab(recursionDepth) + "Checking Ref " + referencedOid + " " + ref_offset);
            }

            markOID(referencedOid, markRoot, recursionDepth);
        }
    }

    /**
     * In the incremental mark (markOnly true) only dead targets get the seen bit and nothing is
     * traversed. In the full collector every target is marked, its deferral bit cleared, and it is
     * scanned one level deeper. An already-seen OID ends the walk, which also stops cycles.
     */
    private void markOID(int oid, boolean markOnly, int recursionDepth) {
        debugMarkOID++;
        if (OTFile.getOTEReferenceSeen(oid) == 1) {
            if (debugVerboseGC) {
                System.err.println(tab(recursionDepth) + "Already visited OID " + oid);
            }

            return;
        }

        boolean isDead = (OTFile.getOTEType(oid) == OT_DEAD_OBJECT);
        boolean decend = isDead || !markOnly;

        if (decend) {
            debugMarkSetRS++;
            OTFile.setOTEReferenceSeen(oid, 1);

            if (OTFile.getOTESwept(oid) == 1) {
                if (debugVerboseGC) {
                    System.err.println("Clearing swept bit for " + oid);
                }
                OTFile.setOTESwept(oid, 0);
            }

            if (debugVerboseGC) {
                System.err.println(tab(recursionDepth) + "Marking OID " + oid + " " + markOnly);
            }
            if (!markOnly) {
                objectGCObject(oid, recursionDepth + 1);
            }
        }
    }

    private String tab(int depth) {
        StringBuffer tabBuf = new StringBuffer(depth);
        while (depth-- > 0) {
            tabBuf.append('.');
        }
        return tabBuf.toString();
    }

    /**
     * For each dead entry, a seen bit means a live object references it: the bit is cleared and,
     * unless the entry already changed this transaction, swept is set. An unseen entry becomes
     * unused and goes on the free list. Every dead entry visited is stamped with the new
     * transaction number so abort can revert it, and the budget counts only modified table groups.
     */
    private void otgcSweep() {
        if (debugVerboseGC) {
            System.err.println("Begin OTGC sweep");
        }
        debugSweepStart++;
        savedCleanupPointer = cleanupPointer;

        int startSectors = nModifiedSectors;
        int workThreshold = computeWorkThreshold();

        do {
            debugSweepStep++;
            if (OTFile.getOTEType(cleanupPointer) != ObjectTable.OT_DEAD_OBJECT) {
                debugSweepIgnore++;
            } else {
                debugSweepDead++;
                if (OTFile.getOTEReferenceSeen(cleanupPointer) == 1) {
                    debugSweepRefSeen++;
                    OTFile.setOTEReferenceSeen(cleanupPointer, 0);
                    if (OTFile.getOTETransactionNumber(cleanupPointer) != lastTransactionCommitted + 1) {
                        OTFile.setOTESwept(cleanupPointer, 1);
                        debugSweepSwept++;
                    }
                } else {
                    debugSweepUnuse++;
                    OTFile.setOTEType(cleanupPointer, OT_UNUSED);
                    pushOTE(cleanupPointer);
                    --nDeadOTEs;
                }
                OTFile.setOTETransactionNumber(cleanupPointer, lastTransactionCommitted + 1);
            }
            if (++cleanupPointer >= newObjectTableLength) {
                debugSweepEnd++;
                cleanupState = CL_QUIESCENT;
                if (debugVerboseGC) {
                    System.err.println("Completed OTGC, sweepUnuse = " + debugSweepUnuse);
                }
                break;
            }
        } while (((nModifiedSectors - startSectors) * SECTOR_SIZE) < workThreshold);
        if (debugVerboseGC) {
            System.err.println("End OTGC sweep." + "  Cost: " + ((nModifiedSectors - startSectors) * SECTOR_SIZE) + ".");
        }
    }

    /**
     * Example: IOCost 2000, 3 modified groups (1536 bytes) and 20 dead entries give (3536 × 20) /
     * 10 = 7072 bytes of GC work.
     */
    private int computeWorkThreshold() {
        // Amount of GC work allowed per commit, scaled by the I/O already
        // done in this transaction and the number of dead OTEs.
        if (debugWorkThreshold >= 0) {
            return debugWorkThreshold;
        } else {
            int workThreshold = ((IOCost + (nModifiedSectors * SECTOR_SIZE)) * nDeadOTEs) / 10;
            if (debugVerboseGC) {
                System.err.println(
                        "WorkThreshold: "
                                + workThreshold
                                + ". IOCost: "
                                + IOCost
                                + ". nModifiedSectors: "
                                + nModifiedSectors
                                + ". nDeadOTEs: "
                                + nDeadOTEs
                                + ".");
            }
            return workThreshold;
        }
    }

    /**
     * Range-checks against the table length including new OIDs, then fills the reference with the
     * OID and type code. The type comes from the entry's cached code when present and otherwise
     * from the object's 4-byte header. Example: an entry size of 44 with 4-byte elements gives 10
     * array elements.
     */
    ObjectReference getObjRef(int oid, Placement place, MutatingObjRef mo) throws IOException {
        int type;
        if (oid >= newObjectTableLength) {
            throw new ObjectNotFoundException("Attempt to access an OID past the end of the Object Table: " + oid);
        }
        checkLive(oid, false);

        mo.setObjectId(place, oid);

        if (OTFile.hasOTEAFT(oid)) {
            type = OTFile.getOTEAFT(oid);
        } else {
            // the type is not cached in the OTE; read it from the object header
            synchronized (dataFile.getSCRAF()) {
                dataFile.seek(OTFile.getOTEDataFileOffset(oid));
                type = readInt(dataFile);
            }
        }
        mo.AFTypeCode = type;

        if (Utilities.isArrayTypeCode(type)) {
            mo.arrayElementCount =
                    (OTFile.getOTESize(oid) - OBJECT_HEADER_SIZE)
                            / objectAccess.arrayElementSize(type);
        } else {
            mo.arrayElementCount = 0;
        }
        return mo;
    }

    /**
     * Rounds the stored size, header included, up to a multiple of 8: 13 becomes 16, and 16 stays
     * 16.
     */
    int getObjectSize(int oid) throws IOException {
        odiAssert(OTFile.getOTEType(oid) == OT_LIVE_OBJECT);
        int size;
        size = (OTFile.getOTESize(oid) + 7) / 8 * 8;
        return size;
    }

    /**
     * Builds one message for the problem found and throws ObjectException. An idx of 17 skips the
     * type comparison; any other idx must equal the type stored in the live object's header.
     */
    void validate(int oid, int idx) throws IOException {
        String newError = null;

        if (oid >= newObjectTableLength) {
            newError = "the OID value: " + oid + ", inconsistent with Object Table Length: " + newObjectTableLength;
        } else if (oid < 0) {
            newError = "the OID value: " + oid + " is negative.";
        } else {
            int otetype = OTFile.getOTEType(oid);
            switch (otetype) {
                case OT_LIVE_OBJECT:
                    if (idx != 17) {
                      synchronized(dataFile.getSCRAF()) {
                        dataFile.seek(OTFile.getOTEDataFileOffset(oid));
                        int type2 = dataFile.readInt();
                        if (idx != type2) {
                            newError = "the type: " + idx + " associated with the reference, " + "does not match the type of the referred to object: " + type2;
                        }
                      }
                    }
                    break;
                case OT_DEAD_OBJECT:
                    newError = "it references an object that was destroyed in an earlier transaction.";
                    break;
                case OT_UNUSED:
                    newError = "it references an object that was destroyed and had its OID freed by the GC.";
                    break;
                default:
                    newError = "it references an entry that has an unknown OTE type: " + otetype + " in the Storage Object Table.";
            }
        }

        if (newError != null) {
            throw new ObjectException(newError);
        }
    }

    /**
     * Passing -1 returns the first live OID, and -1 is returned when no live OID follows.
     */
    int nextValidOid(int oid) {
        oid++;

        while (oid < newObjectTableLength && OTFile.getOTEType(oid) != OT_LIVE_OBJECT) {
            oid++;
        }

        if (oid >= newObjectTableLength) {
            // we have reached the end of the object table without
            // finding a valid oid.
            return -1;
        }

        return oid;
    }

    /**
     * Returns the next live OID whose data size, header excluded, equals any of the listed
     * lengths, or -1 if there is none.
     */
    int nextValidOid(int oid, int[] sec_lengths) {
        int tmpOid = nextValidOid(oid);
        while (tmpOid != -1) {
            int oid_obj_size = OTFile.getOTESize(tmpOid) - OBJECT_HEADER_SIZE;
            for (int i = 0; i < sec_lengths.length; i++) {
                if (oid_obj_size == sec_lengths[i]) {
                    return tmpOid;
                }
            }
            tmpOid = nextValidOid(tmpOid);
        }

        return -1;
    }

    /*
     * Helper methods for doing I/O and charging for it. Charging is only done on a uniform basis.
     */

    private void writeInt(CachedRandomAccessFile crandraf, int data) throws IOException {
        checkWrite();
        IOCost += 4;
        crandraf.writeInt(data);
    }

    private void write(CachedRandomAccessFile crandraf, byte[] data, int ofs, int len) throws IOException {
        checkWrite();
        IOCost += len;
        crandraf.write(data, ofs, len);
    }

    /**
     * Empty hook called before every charged write; a subclass can reject writes here.
     */
    protected void checkWrite() {}

    /**
     * A -1 result at end of file adds nothing to the cost.
     */
    private int read(CachedRandomAccessFile crandraf, byte[] data) throws IOException {
        int ctr = crandraf.read(data);
        if (ctr >= 0) {
            IOCost += ctr;
        }
        return ctr;
    }

    private String readUTF(CachedRandomAccessFile crandraf) throws IOException {
        String str = crandraf.readUTF();
        IOCost += str.length();
        return str;
    }

    private int readInt(CachedRandomAccessFile crandraf) throws IOException {
        IOCost += 4;
        return crandraf.readInt();
    }

    private void readFullyAndChargeForIO(CachedRandomAccessFile crandraf, byte[] data, int ofs, int count) throws IOException {
        IOCost += count;
        readFully(crandraf, data, ofs, count);
    }

    private void readFully(CachedRandomAccessFile crandraf, byte[] data, int ofs, int count) throws IOException {
        IOCost += count;
        crandraf.readFully(data, ofs, count);
    }

    // White box internal methods - do not use in product code.

    public int getNDeadOTEs() {
        return nDeadOTEs;
    }

    public int getCleanupState() {
        return cleanupState;
    }

    public int getCleanupPointer() {
        return cleanupPointer;
    }

    public int getOTEType(int oid) {
        return OTFile.getOTEType(oid);
    }

    /**
     * A buffered view of one file, shared by every session that opened it. It keeps a single
     * window of bufferSize bytes aligned to a multiple of bufferSize, a logical filePointer that
     * can differ from the base file's position, and a dirty byte range written back on flush.
     * Flushes before refills go through enclosingCRAF, so a wrapper can first write its own cached
     * state.
     */
    static class SharedCachedRandomAccessFile extends RandomAccessFile {
        private int bufferSize;
        private int MAX_BUFFER_SIZE;
        private byte[] fileBuffer;
        /**
         * Long.MAX_VALUE marks an empty window, which makes rangeInBuffer false everywhere.
         */
        private long bufferFirstByte;
        private long bufferLastByte;
        private boolean bufferIsDirty;
        /**
         * Dirty range within the window as [low, high); the empty state is low = bufferSize, high
         * = 0.
         */
        private int bufferDirtyHighWater;
        private int bufferDirtyLowWater;
        private long filePointer;
        private String name;

        // Statistics for performance measurement
        private long countReadCacheHits;
        private long countReadCacheMisses;
        private long countWriteCacheHits;
        private long countWriteCacheMisses;

        // List of concurrent open sessions.
        private Vector openers;
        /**
         * The wrapper currently calling in, set by CachedRandomAccessFile around each call while
         * it holds this object's lock.
         */
        CachedRandomAccessFile enclosingCRAF;
        private java.io.File masterLock;

        /**
         * Last committed transaction as recorded by whichever session last read or wrote the table
         * header; begin compares its own copy against this.
         */
        int lastTransactionCommitted;
        private final ObjectTable objectTable;

        /**
         * Starts with an empty 4096-byte window, and resizeBuffer growth is capped at 32 KiB until
         * readContents lifts the cap.
         */
        SharedCachedRandomAccessFile(ObjectTable objectTable, String pathname, String mode, boolean lockUsingMasterLock)
                throws java.io.IOException {
            super(pathname, mode, lockUsingMasterLock);
            this.objectTable = objectTable;

            bufferSize = 4096;
            MAX_BUFFER_SIZE = 32768;
            bufferFirstByte = Long.MAX_VALUE;
            bufferLastByte = 0;
            bufferIsDirty = false;
            bufferDirtyHighWater = 0;
            bufferDirtyLowWater = bufferSize;
            filePointer = 0;
            countReadCacheHits = 0;
            countReadCacheMisses = 0;
            countWriteCacheHits = 0;
            countWriteCacheMisses = 0;
            openers = new Vector();
            enclosingCRAF = null;
            rb = new byte[1];
            wb = new byte[1];
            fileBuffer = new byte[bufferSize];
            filePointer = 0;
            MAX_BUFFER_SIZE = 32 * 1024;
            name = pathname;
        }

        void setMasterLock(java.io.File masterLock) {
            this.masterLock = masterLock;
        }

        int getLastTransactionCommitted() {
            return lastTransactionCommitted;
        }

        void setLastTransactionCommitted(int ltc) {
            lastTransactionCommitted = ltc;
        }

        /**
         * Each session may register at most once; close removes it, and the last removal closes
         * the file.
         */
        void addOpener() {
            Session s = Session.getCurrent();
            if (openers.indexOf(s) >= 0) {
                throw new FatalInternalException(
                        "Session " + s.getName() + " is already in the openers list for database " + name);
            } else {
                openers.addElement(s);
            }
        }

        int getOpenCount() {
            return openers.size();
        }

        /**
         * Switches to a whole-file window: the buffer becomes the file length (4096 if the file is
         * empty) with no size cap, and the window is emptied so the next access loads the file as
         * one block.
         */
        void readContents() throws IOException {
            enclosingCRAF.flushBuffer();
            bufferFirstByte = Long.MAX_VALUE;
            bufferSize = (int) length();
            if (0 == bufferSize) {
                bufferSize = 4096;
            }
            fileBuffer = new byte[bufferSize];
            bufferDirtyLowWater = bufferSize;
            MAX_BUFFER_SIZE = Integer.MAX_VALUE;
        }

        void getCounters(Properties perf, boolean reset) {
            perf.put("com.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<" + name + ">.countReadCacheHits", Long.toString(countReadCacheHits));

            perf.put("com.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<" + name + ">.countReadCacheMisses", Long.toString(countReadCacheMisses));

            perf.put("com.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<" + name + ">.countWriteCacheHits", Long.toString(countWriteCacheHits));

            perf.put("com.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<" + name + ">.countWriteCacheMisses", Long.toString(countWriteCacheMisses));

            if (reset) {
                countReadCacheHits = 0;
                countReadCacheMisses = 0;
                countWriteCacheHits = 0;
                countWriteCacheMisses = 0;
            }
        }

        /**
         * The end must fall strictly inside the window. Example: with a window of 4096..8192, 100
         * bytes at 8000 is a hit since 8100 < 8192, while at 8092 it is a miss.
         */
        private boolean rangeInBuffer(int len) {
            if (bufferFirstByte <= filePointer && filePointer < bufferLastByte && filePointer + len < bufferLastByte) {
                return true;
            }
            return false;
        }

        /**
         * On a miss the method flushes, loads the aligned block holding filePointer, and then
         * either retries from the cache if the request fits or reads straight from the file if it
         * crosses the block end. A block read at end of file empties the window and returns -1.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            if (rangeInBuffer(len)) {
                System.arraycopy(fileBuffer, (int) (filePointer - bufferFirstByte), b, off, len);
                filePointer += len;
                countReadCacheHits += len;
                return len;
            } else {
                long saveFP = filePointer;
                enclosingCRAF.flushBuffer();
                bufferFirstByte = ((saveFP / bufferSize) * bufferSize);
                bufferLastByte = bufferFirstByte + bufferSize;
                seek(bufferFirstByte);
                setActualFilePointer();
                int ctr = super.read(fileBuffer, 0, bufferSize);
                if (ctr < 0) // EOF
                {
                    bufferFirstByte = Long.MAX_VALUE;
                    return ctr;
                }
                filePointer += ctr;
                seek(saveFP);
                if (saveFP + len < bufferFirstByte + bufferSize) {
                    return read(b, off, len);
                } else // request is larger than buffer
                {
                    setActualFilePointer();
                    ctr = super.read(b, off, len);
                    if (ctr >= 0) {
                        filePointer += ctr;
                    }
                    countReadCacheMisses += ctr;
                    return ctr;
                }
            }
        }

        private byte[] rb;

        public int read() throws IOException {
            if (rangeInBuffer(1)) {
                countReadCacheHits++;
                return fileBuffer[(int) (filePointer++ - bufferFirstByte)]
                        & 0xFF;
            } else {
                if (read(rb, 0, 1) < 0) {
                    return -1;
                } else {
                    return rb[0] & 0xFF;
                }
            }
        }

        public int read(byte[] b) throws IOException {
            int len = b.length;
            if (rangeInBuffer(len)) {
                System.arraycopy(fileBuffer, (int) (filePointer - bufferFirstByte), b, 0, len);
                filePointer += len;
                countReadCacheHits += len;
                return len;
            } else {
                return read(b, 0, b.length);
            }
        }

        /**
         * Example: 10 bytes at window offset 100 widen the dirty range to include [100, 110), so a
         * flush writes only the touched bytes.
         */
        private void copyRangeToBuffer(byte[] b, int off, int len, long saveFP) throws IOException {
            int ofs = (int) (saveFP - bufferFirstByte);
            System.arraycopy(b, off, fileBuffer, ofs, len);
            bufferDirtyHighWater = Math.max(bufferDirtyHighWater, ofs + len);
            bufferDirtyLowWater = Math.min(bufferDirtyLowWater, ofs);
            bufferIsDirty = true;
        }

        /**
         * A miss that fits inside the aligned block loads the block first, so the bytes around the
         * write survive the later flush; a longer write goes straight to the file and empties the
         * window.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            if (rangeInBuffer(len)) {
                copyRangeToBuffer(b, off, len, filePointer);
                filePointer += len;
                countWriteCacheHits += len;
            } else {
                long saveFP = filePointer;
                if (len <= (int) (((saveFP / bufferSize) * bufferSize + bufferSize) - saveFP)) {
                    enclosingCRAF.flushBuffer();
                    bufferFirstByte = ((saveFP / bufferSize) * bufferSize);
                    bufferLastByte = bufferFirstByte + bufferSize;
                    seek(bufferFirstByte);
                    setActualFilePointer();
                    int ctr = super.read(fileBuffer, 0, bufferSize);
                    if (ctr >= 0) {
                        filePointer += ctr;
                    }
                    seek(bufferFirstByte);
                    copyRangeToBuffer(b, off, len, saveFP);
                    seek(saveFP + len);
                } else {
                    enclosingCRAF.flushBuffer();
                    seek(saveFP);
                    setActualFilePointer();
                    super.write(b, off, len);
                    bufferFirstByte = Long.MAX_VALUE;
                    filePointer += len;
                    countWriteCacheMisses += len;
                }
            }
        }

        private byte[] wb;

        public void write(int b) throws java.io.IOException {
            if (rangeInBuffer(1)) {
                int pos = (int) (filePointer++ - bufferFirstByte);
                fileBuffer[pos] = (byte) b;
                bufferDirtyHighWater = Math.max(bufferDirtyHighWater, pos + 1);
                bufferDirtyLowWater = Math.min(bufferDirtyLowWater, pos);
                bufferIsDirty = true;
                countWriteCacheHits++;
            } else {
                wb[0] = (byte) b;
                write(wb, 0, 1);
            }
        }

        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        /**
         * Writes only the dirty range, then resets it to empty; the window itself stays valid.
         */
        protected void flushBuffer() throws java.io.IOException {
            if (bufferFirstByte != Long.MAX_VALUE && bufferIsDirty) {
                seek(bufferFirstByte + bufferDirtyLowWater);
                int l = bufferDirtyHighWater - bufferDirtyLowWater;
                setActualFilePointer();
                super.write(fileBuffer, bufferDirtyLowWater, l);
                filePointer += l; // advance filePointer past write.
                bufferIsDirty = false;
                bufferDirtyHighWater = 0;
                bufferDirtyLowWater = bufferSize;
            }
        }

        /**
         * Only grows the buffer, rounding up to 512-byte sectors and capping at MAX_BUFFER_SIZE.
         * Example: 5000 becomes 5120. The window is flushed and emptied first.
         */
        protected void resizeBuffer(long len) throws IOException {
            if (len < fileBuffer.length) {
                return;
            }
            enclosingCRAF.flushBuffer();
            bufferFirstByte = Long.MAX_VALUE;
            int newBufferSize;
            if (len > Integer.MAX_VALUE) {
                newBufferSize = MAX_BUFFER_SIZE;
            } else {
                newBufferSize = (int) (((len + SECTOR_SIZE - 1) / SECTOR_SIZE) * 512);
                newBufferSize = Math.min(newBufferSize, MAX_BUFFER_SIZE);
            }
            fileBuffer = new byte[newBufferSize];
            bufferSize = newBufferSize;
        }

        /**
         * Flushes through the calling wrapper, then syncs the base file only when the owning
         * table's useFsync is on.
         */
        public void forceOutput() throws java.io.IOException {
            enclosingCRAF.flushBuffer();

            if (objectTable.useFsync) {
                super.forceOutput();
            }
        }

        public void forgetBuffer() throws IOException {
            enclosingCRAF.flushBuffer();
            fileBuffer = null;
            bufferFirstByte = Long.MAX_VALUE;
        }

        /**
         * Removes the session and fails if it never opened the file; the last close drops the
         * buffer, closes the base file and releases any exclusive master lock.
         */
        public void close(Session session) throws java.io.IOException {
            if (!openers.removeElement(session)) {
                Enumeration e = openers.elements();
                StringBuffer sb = new StringBuffer();
                while (e.hasMoreElements()) {
                    sb.append(((Session) e.nextElement()).toString());
                }
                throw new FatalInternalException(
                        "Session "
                                + session.getName()
                                + " is not in the openers list for database "
                                + name
                                + " "
                                + sb.toString());
            }
            if (getOpenCount() == 0) {
                forgetBuffer();
                super.close(session);
                filePointer = 0;
                if (masterLock != null) {
                    RandomAccessFile.clearExclusiveLock(masterLock);
                    masterLock = null;
                }
            }
        }

        /**
         * Inside the window only the logical pointer moves; the base file is repositioned later by
         * setActualFilePointer before a real read or write.
         */
        public void seek(long fp) throws java.io.IOException {
            filePointer = fp;
            if (bufferFirstByte <= fp && fp < bufferLastByte) {
                return;
            }
            super.seek(fp);
        }

        void setActualFilePointer() throws java.io.IOException {
            super.seek(filePointer);
        }

        public long getFilePointer() throws IOException {
            return filePointer;
        }
    }

    /**
     * A session's handle on a shared file. Each method locks the shared file, names itself as
     * enclosingCRAF for the call and then restores the previous value, so flushes triggered inside
     * reach this handle's flushBuffer, which subclasses extend.
     */
    class CachedRandomAccessFile {
        SharedCachedRandomAccessFile scraf;
        private String canPath;

        /**
         * Under the table lock, reuses the shared file for this canonical path or opens a new one,
         * trying read-write first and falling back to the requested mode only when that mode is
         * not "rw". An exclusive open fails if any session has the path open. On failure a newly
         * taken exclusive lock is released and the original exception rethrown.
         */
        CachedRandomAccessFile(String filePath, String mode, java.io.File file, boolean isLocking, boolean isExclusive) throws java.io.IOException {
            canPath = file.getCanonicalPath();
            synchronized (ObjectTable.scrafTable) {
                SharedCachedRandomAccessFile lastOpened = (SharedCachedRandomAccessFile) ObjectTable.scrafTable.get(canPath);
                if (isExclusive && lastOpened != null) {
                    throw new DatabaseOpenException(
                            "The database \"" + canPath + "\" is already open in a concurrent session.");
                }
                java.io.File exrFile = null;
                try {
                    if (lastOpened == null) {
                        if (isLocking) {
                            exrFile = RandomAccessFile.getExclusiveLock(canPath);
                        }
                        try {
                            scraf = new SharedCachedRandomAccessFile(
                                            ObjectTable.this,
                                            filePath,
                                            "rw",
                                            isLocking);
                        } catch (IOException e) {
                            if (mode.equals("rw")) {
                                throw e;
                            }
                            scraf = new SharedCachedRandomAccessFile(
                                            ObjectTable.this,
                                            filePath,
                                            mode,
                                            isLocking);
                        }
                        ObjectTable.scrafTable.put(canPath, scraf);
                        scraf.setMasterLock(exrFile);
                    } else {
                        scraf = lastOpened;
                    }
                    synchronized (scraf) {
                        scraf.addOpener();
                    }

                } catch (Throwable t) {
                    if (exrFile != null) {
                        if (scraf != null) {
                            scraf.setMasterLock(null);
                        }
                        RandomAccessFile.clearExclusiveLock(exrFile);
                    }
                    // rethrow the exception that occured
                    if (t instanceof java.io.IOException) {
                        throw (java.io.IOException) t;
                    } else if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    } else if (t instanceof Error) {
                        throw (Error) t;
                    } else {
                        throw new FatalInternalException("Caught " + t + " but wasn't expeceted.");
                    }
                }
            }
        }

        SharedCachedRandomAccessFile getSCRAF() {
            return scraf;
        }

        public int read(byte[] b, int off, int len) throws java.io.IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                int l = scraf.read(b, off, len);
                scraf.enclosingCRAF = savedEnclosing;
                return l;
            }
        }

        public int read() throws IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                int r = scraf.read();
                scraf.enclosingCRAF = savedEnclosing;
                return r;
            }
        }

        public int read(byte[] b) throws IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                int i = scraf.read(b);
                scraf.enclosingCRAF = savedEnclosing;
                return i;
            }
        }

        public void readFully(byte[] b, int off, int len) throws java.io.IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                scraf.readFully(b, off, len);
                scraf.enclosingCRAF = savedEnclosing;
            }
        }

        public byte readByte() throws java.io.IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                byte r = scraf.readByte();
                scraf.enclosingCRAF = savedEnclosing;
                return r;
            }
        }

        public short readShort() throws java.io.IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                short r = scraf.readShort();
                scraf.enclosingCRAF = savedEnclosing;
                return r;
            }
        }

        public int readInt() throws java.io.IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                int r = scraf.readInt();
                scraf.enclosingCRAF = savedEnclosing;
                return r;
            }
        }

        public String readUTF() throws java.io.IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                String s = scraf.readUTF();
                scraf.enclosingCRAF = savedEnclosing;
                return s;
            }
        }

        public void write(byte[] b, int off, int len) throws java.io.IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                scraf.write(b, off, len);
                scraf.enclosingCRAF = savedEnclosing;
            }
        }

        public void write(int i) throws IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                scraf.write(i);
                scraf.enclosingCRAF = savedEnclosing;
            }
        }

        public void write(byte[] b) throws IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                scraf.write(b);
                scraf.enclosingCRAF = savedEnclosing;
            }
        }

        public void writeInt(int i) throws java.io.IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                scraf.writeInt(i);
                scraf.enclosingCRAF = savedEnclosing;
            }
        }

        public void forceOutput() throws java.io.IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                scraf.forceOutput();
                scraf.enclosingCRAF = savedEnclosing;
            }
        }

        protected void flushBuffer() throws java.io.IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                scraf.flushBuffer();
                scraf.enclosingCRAF = savedEnclosing;
            }
        }

        public void forgetBuffer() throws IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                scraf.forgetBuffer();
                scraf.enclosingCRAF = savedEnclosing;
            }
        }

        protected void resizeBuffer(long len) throws IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                scraf.resizeBuffer(len);
                scraf.enclosingCRAF = savedEnclosing;
            }
        }

        public void close() throws IOException {
            close(Session.getCurrent());
        }

        /**
         * Runs under the table lock so a concurrent open cannot pick up a file being closed;
         * nulling scraf makes a second close return at once.
         */
        public void close(Session session) throws IOException {
            if (scraf == null) {
                return;
            }
            synchronized (ObjectTable.scrafTable) {
                synchronized (scraf) {
                    CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                    scraf.enclosingCRAF = this;
                    scraf.close(session);
                    scraf.enclosingCRAF = savedEnclosing;
                    if (scraf.getOpenCount() == 0) {
                        ObjectTable.scrafTable.remove(canPath);
                    }
                    scraf = null; // make sure we won't use a closed
                    // object again.
                }
            }
        }

        public int getOpenCount() {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                int l = scraf.getOpenCount();
                scraf.enclosingCRAF = savedEnclosing;
                return l;
            }
        }

        public void seek(long fp) throws java.io.IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                scraf.seek(fp);
                scraf.enclosingCRAF = savedEnclosing;
            }
        }

        public long length() throws java.io.IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                long l = scraf.length();
                scraf.enclosingCRAF = savedEnclosing;
                return l;
            }
        }

        void setActualFilePointer() throws java.io.IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                scraf.setActualFilePointer();
                scraf.enclosingCRAF = savedEnclosing;
            }
        }

        public long getFilePointer() throws IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                long fp = scraf.getFilePointer();
                scraf.enclosingCRAF = savedEnclosing;
                return fp;
            }
        }

        void lock(boolean writeLock, boolean readLock) {
            scraf.lock(writeLock, readLock);
        }

        boolean hasLock(Session session) {
            return scraf.hasLock(session);
        }

        void unlock() {
            Session session = Session.getCurrent();
            scraf.unlock(session);
        }

        void getCounters(Properties perf, boolean reset) {
            scraf.getCounters(perf, reset);
        }

        void readContents() throws IOException {
            synchronized (scraf) {
                CachedRandomAccessFile savedEnclosing = scraf.enclosingCRAF;
                scraf.enclosingCRAF = this;
                scraf.readContents();
                scraf.enclosingCRAF = savedEnclosing;
            }
        }
    }

    /**
     * Adds a one-entry, 16-byte cache over the table file: each getter or setter loads the
     * requested OID's entry, writing the previous one back if dirty, and setters record the
     * touched group through noteModified.
     */
    class CachedObjectTable extends CachedRandomAccessFile {
        private int OT_BUFFER_SIZE = 4096;

        CachedObjectTable(String filePath, String mode, java.io.File file, boolean isLocking) throws java.io.IOException {
            super(filePath, mode, file, isLocking, false);
            // With imAPro set the table uses a 4096-byte window; otherwise the whole table file is
            // buffered.
            if (imAPro) {
                resizeBuffer(OT_BUFFER_SIZE);
            } else {
                readContents();
            }
        }

        /**
         * Clears the modified-group tracking after a database is opened.
         */
        void initialize() throws IOException {
            int bytesNeeded = objectTableLength * OTE_SIZE;
            modifiedSectors.xor(modifiedSectors);
            nModifiedSectors = 0;
        }

        // Costs are not charged for the OT file itself.

        protected void flushBuffer() throws java.io.IOException {
            // The dirty cached entry must reach the shared buffer before that buffer is written
            // out.
            flushOTEBuffer();
            super.flushBuffer();
        }

        protected void flushOTEBuffer() throws java.io.IOException {
            if (cacheIsDirty) {
                decacheOID();
            }
        }

        private int cachedOID = -1;
        private boolean cacheIsDirty = false;
        private byte[] oidCache = new byte[OTE_SIZE];

        void invalidateOTECache() {
            if (cacheIsDirty) {
                decacheOID();
            }
            cachedOID = -1;
        }

        private void encacheOID(int oid) {
            if (cacheIsDirty) {
                decacheOID();
            }
            try {
                synchronized (scraf) {
                    seek(OTE_START + ((oid) * OTE_SIZE));
                    if (read(oidCache, 0, OTE_SIZE) < 0) { // EOF: no entry, not the last one read
                        java.util.Arrays.fill(oidCache, (byte) 0);
                    }
                }
                cachedOID = oid;
            } catch (IOException e) {
                throw new FatalInternalException("encacheOID " + e);
            }
        }

        /**
         * Builds a fresh live entry without reading the file, so a new OID past the table end
         * needs no disk read.
         */
        private void encacheOIDForInit(int oid) {
            if (cacheIsDirty) {
                decacheOID();
            }
            cachedOID = oid;
            cacheIsDirty = true;
            for (int i = 0; i < OTE_SIZE; i++) {
                oidCache[i] = (byte) 0;
            }
            oidCache[OTE_TYPE_BYTE] = (byte) (OT_LIVE_OBJECT << OTE_TYPE_SHIFT);
        }

        /**
         * cacheIsDirty is cleared before writing, so a flush triggered by the write through
         * flushOTEBuffer does not write the entry again.
         */
        private void decacheOID() {
            try {
                cacheIsDirty = false;
                synchronized (scraf) {
                    seek(OTE_START + ((cachedOID) * OTE_SIZE));
                    write(oidCache, 0, OTE_SIZE);
                }
            } catch (IOException e) {
                throw new FatalInternalException("decacheOID " + e);
            }
        }

        private void setContents(int oid, int where, byte value) {
            if (oid != cachedOID) {
                encacheOID(oid);
            }
            oidCache[where] = value;
            cacheIsDirty = true;
        }

        /**
         * Stores the int big-endian, the same byte order getContentsAsInt reads.
         */
        private void setContentsAsInt(int oid, int where, int value) {
            if (oid != cachedOID) {
                encacheOID(oid);
            }
            oidCache[where++] = (byte) (value >>> 24);
            oidCache[where++] = (byte) (value >>> 16);
            oidCache[where++] = (byte) (value >>> 8);
            oidCache[where] = (byte) value;
            cacheIsDirty = true;
        }

        private byte getContents(int oid, int where) {
            if (oid != cachedOID) {
                encacheOID(oid);
            }
            return oidCache[where];
        }

        private int getContentsAsInt(int oid, int where) {
            if (oid != cachedOID) {
                encacheOID(oid);
            }
            return ((oidCache[where++] & 0xFF) << 24) + ((oidCache[where++] & 0xFF) << 16) + ((oidCache[where++] & 0xFF) << 8) + (oidCache[where] & 0xFF);
        }

        int getOTEType(int oid) {
            return ((getContents(oid, OTE_TYPE_BYTE) & OTE_TYPE_MASK) << OTE_TYPE_SHIFT);
        }

        int getOTEReferenceSeen(int oid) {
            return ((getContents(oid, REFERENCE_SEEN_BYTE) >> REFERENCE_SEEN_SHIFT) & REFERENCE_SEEN_MASK);
        }

        int getOTESwept(int oid) {
            return ((getContents(oid, SWEPT_BYTE) >> SWEPT_SHIFT) & SWEPT_MASK);
        }

        int getOTESize(int oid) {
            int where = SIZE_BYTE;
            return ((getContents(oid, where++) & 0xFF) << 16) + ((getContents(oid, where++) & 0xFF) << 8) + (getContents(oid, where) & 0xFF);
        }

        int getOTEDataFileOffset(int oid) {
            int value = getContentsAsInt(oid, DATA_FILE_OFFSET_BYTE);
            if (value == DATA_OFFSET_UNALLOCATED) {
                throw new FatalInternalException("getOTEDataFileOffset(): when file offset not allocated. OID:" + oid);
            }
            return value;
        }

        boolean hasOTEDataFileOffset(int oid) {
            return (getContentsAsInt(oid, DATA_FILE_OFFSET_BYTE) != DATA_OFFSET_UNALLOCATED);
        }

        int getOTETransactionNumber(int oid) {
            return getContentsAsInt(oid, TRANSACTION_NUMBER_BYTE);
        }

        /**
         * Bytes 12-15 hold either a rollback offset or a cached type code tagged by a set low bit;
         * a tagged value reads as 0 here, which undo treats as a newly created object.
         */
        int getOTEPreviousDataFileOffset(int oid) {
            int value = getContentsAsInt(oid, PREVIOUS_DATA_FILE_OFFSET_BYTE);
            return ((value & 0x00000001) == 1 ? 0 : value);
        }

        /**
         * Example: type code 9 is stored as 19 ((9 << 1) | 1) and read back as 19 >>> 1 = 9.
         */
        int getOTEAFT(int oid) {
            int value = getContentsAsInt(oid, PREVIOUS_DATA_FILE_OFFSET_BYTE);
            if ((value & 0x00000001) == 0) {
                throw new FatalInternalException("getOTEAFT with setOTEAFT on oid:" + oid);
            }
            return (value >>> 1);
        }

        boolean hasOTEAFT(int oid) {
            int value = getContentsAsInt(oid, PREVIOUS_DATA_FILE_OFFSET_BYTE);
            return (value & 0x00000001) == 1;
        }

        /**
         * Order matters: encacheOIDForInit sets the live type, and setOTEAFT runs last,
         * overwriting the 0 just stored in the shared field, so the entry still reads as having
         * rollback offset 0.
         */
        void initOTE(int oid, int size, int newTN, int type) {
            encacheOIDForInit(oid);
            setOTESize(oid, size);
            setOTEDataFileOffset(oid, DATA_OFFSET_UNALLOCATED);
            setOTEPreviousDataFileOffset(oid, 0);
            setOTETransactionNumber(oid, newTN);
            setOTEAFT(oid, type);
        }

        /**
         * Replaces only the two type bits, keeping the seen and swept bits in the same byte.
         */
        void setOTEType(int oid, int value) {
            setContents(
                    oid,
                    OTE_TYPE_BYTE,
                    (byte)
                            ((getContents(oid, OTE_TYPE_BYTE)
                                            & ~(OTE_TYPE_MASK << OTE_TYPE_SHIFT))
                                    + (value << OTE_TYPE_SHIFT)));
            noteModified(oid);
        }

        void setOTEReferenceSeen(int oid, int value) {
            setContents(
                    oid,
                    REFERENCE_SEEN_BYTE,
                    (byte)
                            ((getContents(oid, REFERENCE_SEEN_BYTE)
                                            & ~(REFERENCE_SEEN_MASK << REFERENCE_SEEN_SHIFT))
                                    + (value << REFERENCE_SEEN_SHIFT)));
            noteModified(oid);
        }

        void setOTESwept(int oid, int value) {
            setContents(
                    oid,
                    SWEPT_BYTE,
                    (byte)
                            ((getContents(oid, SWEPT_BYTE)
                                            & ~(SWEPT_MASK << SWEPT_SHIFT))
                                    + (value << SWEPT_SHIFT)));

            noteModified(oid);
        }

        void setOTESize(int oid, int value) {
            int where = SIZE_BYTE;
            setContents(oid, where++, (byte) (value >>> 16));
            setContents(oid, where++, (byte) (value >>> 8));
            setContents(oid, where, (byte) value);
            noteModified(oid);
        }

        void setOTEDataFileOffset(int oid, int value) {
            setContentsAsInt(oid, DATA_FILE_OFFSET_BYTE, value);
            noteModified(oid);
        }

        void setOTETransactionNumber(int oid, int value) {
            setContentsAsInt(oid, TRANSACTION_NUMBER_BYTE, value);
            noteModified(oid);
        }

        void setOTEPreviousDataFileOffset(int oid, int value) {
            setContentsAsInt(oid, PREVIOUS_DATA_FILE_OFFSET_BYTE, value);
            noteModified(oid);
        }

        /**
         * Does not call noteModified; in initOTE the other setters have already recorded the
         * group.
         */
        void setOTEAFT(int oid, int value) {
            setContentsAsInt(oid, PREVIOUS_DATA_FILE_OFFSET_BYTE, (value << 1) | 0x1);
        }

    }

    /**
     * Holds the Allocator for data-file space and persists its state in the freemap file: a
     * 512-byte header, the allocator's map region, and then the free-space index.
     */
    class CachedFreemap extends CachedRandomAccessFile {
        private Allocator dataAllocator;
        final int FREEMAP_HEADER_SIZE = 512;

        final int PAGE_SIZE = 4096;
        final int FORCE_ALIGNMENT_LOWER = 3584;
        final int FORCE_ALIGNMENT_UPPER = 8704;

        boolean openReadOnly = false;

        CachedFreemap(String filePath, String mode, java.io.File file) throws IOException {
            super(filePath, mode, file, false, false);
            if (mode.equals("r")) {
                openReadOnly = true;
            }
            dataAllocator = new Allocator(1024, DEFAULT_CHUNK_SIZE, false, this);
        }

        void resync() {
            try {
                dataAllocator = new Allocator(1024, DEFAULT_CHUNK_SIZE, false, this);
                readHeader(freemapPathname);
            } catch (IOException e) {
                throw new FatalInternalException("IOException: " + e + " while resyncing freemap.");
            }
        }

        void getCounters(Properties perf, boolean reset) {
            super.getCounters(perf, reset);
            dataAllocator.getCounters(perf, reset);
        }

        // page-align allocations whose size is close to a page

        private int goodAlignment(int nbytes) {
            // Example: 4000 bytes get 4096-byte alignment and 9000 bytes none; this applies only
            // when the caller passes an align of 0.
            return ((FORCE_ALIGNMENT_LOWER <= nbytes) && (nbytes < FORCE_ALIGNMENT_UPPER)) ? PAGE_SIZE : 0;
        }

        int alloc(int nbytes, int align) {
            return dataAllocator.alloc(nbytes, (align == 0 ? goodAlignment(nbytes) : align));
        }

        void allocAt(int offset, int nbytes) {
            dataAllocator.allocAt(offset, nbytes);
        }

        void free(int offset, int nbytes) {
            dataAllocator.free(offset, nbytes);
        }

        void freeAll(int nbytes) {
            dataAllocator.freeAll(nbytes);
        }

        int getSize() {
            return dataAllocator.getSize();
        }

        private boolean checkFree(int offset, int size) {
            return dataAllocator.checkFree(offset, size);
        }

        private void flushFreemapBuffer() {
            if (null != dataAllocator) {
                dataAllocator.flushBuffer();
            }
        }

        public void close(com.zenvenix.Session s) throws IOException {
            if (null != dataAllocator) {
                dataAllocator.close();
            }
            super.close(s);
        }

        void begin() {
            dataAllocator.begin();
        }

        void abort() {
            dataAllocator.abort();
        }

        /**
         * Returns true when the file belongs to another database or ends early, which openDatabase
         * treats as needing recovery; a wrong signature is a format error instead. On success the
         * allocator's counters and index are loaded and false is returned.
         */
        boolean readHeader(String pathname) throws IOException {
            try {
                synchronized (scraf) {
                    seek(0);
                    byte[] buf = new byte[FREEMAP_VERIFIER_BYTES.length];
                    if ((read(buf) != FREEMAP_VERIFIER_BYTES.length)
                            || (!compareBytes(buf, FREEMAP_VERIFIER_BYTES))) {
                        throw new DatabaseFormatException("The file " + pathname + " is not a valid freemap file");
                    }
                    if (readInt() != databaseID) {
                        return true;
                    }
                    dataAllocator.nChunks = readInt();
                    dataAllocator.nAllocatedChunks = readInt();

                    int freemapLength_ = readInt();
                    dataAllocator.freemapLength = freemapLength_;

                    int freespaceIndexLength_ = readInt();
                    dataAllocator.freespaceIndexLength = freespaceIndexLength_;

                    dataAllocator.regionRover = readInt();

                    seek(freemapLength_ + FREEMAP_HEADER_SIZE);

                    int[] freespaceIndex_ = new int[freespaceIndexLength_];

                    for (int i = 0; i < freespaceIndexLength_; i++) {
                        // The index is stored bitwise-inverted. Example: 5 is stored as the short
                        // 0xFFFA, and ~(-6) & 0xFFFF gives 5 again.
                        freespaceIndex_[i] = (~readShort()) & 0xFFFF;
                    }
                    dataAllocator.freespaceIndex = freespaceIndex_;
                }

            } catch (EOFException e) {
                return true;
            }

            return false; // success
        }

        /**
         * Flushes the allocator's own buffer first, then writes the header at offset 0 and the
         * inverted index after the map region; making it durable is left to the caller's
         * forceOutput.
         */
        protected void writeHeader(boolean padFlag) throws java.io.IOException {
            int freemapLength_ = dataAllocator.freemapLength;
            int freespaceIndexLength_ = dataAllocator.freespaceIndexLength;

            flushFreemapBuffer();
            buffer.reset();
            buffer.write(FREEMAP_VERIFIER_BYTES);
            buffer.writeInt(databaseID);
            buffer.writeInt(dataAllocator.nChunks);
            buffer.writeInt(dataAllocator.nAllocatedChunks);
            buffer.writeInt(freemapLength_);
            buffer.writeInt(freespaceIndexLength_);
            buffer.writeInt(dataAllocator.regionRover);

            if (padFlag) {
                // pad out to header size
                long i = FREEMAP_HEADER_SIZE - buffer.size();
                while (i-- > 0) {
                    buffer.writeByte(0);
                }
            }
            seek(0);
            write(buffer.getBytes(), 0, buffer.size());
            seek(freemapLength_ + FREEMAP_HEADER_SIZE);
            int[] freespaceIndex_ = dataAllocator.freespaceIndex;
            buffer.reset();
            for (int i = 0; i < freespaceIndexLength_; i++) {
                buffer.writeShort((short) ~freespaceIndex_[i]);
            }
            write(buffer.getBytes(), 0, buffer.size());

        }

    } // CachedFreemap

    /**
     * Creates a CachedFreemap for the given file with its own enclosing ObjectTable.
     */
    public static CachedFreemap makeCachedFreemap(String pathname) {
        // A fresh ObjectTable serves only as the enclosing instance, and its constructor still
        // performs the expiry check; the freemap is always opened read-write.
        try {
            ObjectTable ot = new ObjectTable();
            CachedFreemap result = ot.new CachedFreemap(pathname, "rw", new java.io.File(pathname));
            return result;
        } catch (IOException ex) {
            throw new FatalInternalException("couldn't make CachedFreemap");
        }
    }

    /**
       Return true if session has a lock on this database
       (either read or write.)
    */
    public boolean hasLock(Session session) {
	// Reports the lock state held for the session on the shared table file.
	return (OTFile.hasLock(session));
    }
}
