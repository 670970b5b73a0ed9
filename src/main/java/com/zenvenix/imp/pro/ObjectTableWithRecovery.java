package com.zenvenix.imp.pro;

import com.zenvenix.DatabaseNeedsRecoveryException;

import java.io.File;
import java.io.IOException;

/**
 * The object table of PSE Pro, which recovers a database whose last commit did not finish.
 * Writes are shadowed: the first write of an object in a transaction goes to new space, the
 * entry keeps the committed offset and is stamped with the next transaction number, and the
 * committed copies are freed only at commit. Recovery therefore rolls back to the last
 * committed state.
 */
public class ObjectTableWithRecovery extends ObjectTable {

    protected ObjectTableWithRecovery() {
        imAPro = true;
    }

    /**
     * Called on open when the OT header says a commit was in progress or when the freemap does
     * not belong to the database. The entries stamped with the unfinished transaction are put
     * back, the data file header is moved back if the commit had already advanced it, and the
     * freemap is rebuilt from the live entries. Each step is forced before the OT header is
     * marked quiescent, so a crash during recovery leaves it to be run again.
     * @param writable whether the database is open for update; needed to recover a commit
     * @param dataHeaderChanged the data file header is one transaction ahead
     * @param freemapInvalid the freemap header does not belong to the database
     */
    public void recoverDatabase(boolean writable, boolean dataHeaderChanged, boolean freemapInvalid, File OTFileF, File dataFileF, File freemapF) throws IOException {
        // Not needing recovery means the call came only because the freemap was invalid.
        if (commitState != CS_NEEDS_RECOVERY) {
            // Only the freemap is bad: rebuild it, in memory alone when read-only.
            rebuildAllocationTable();
            if (writable) {
                freemap.writeHeader(true);
                freemap.forceOutput();
            }
            return;
        }
        // A read-only open is refused before anything is changed.
        if (!writable) {
            throw new DatabaseNeedsRecoveryException(
                    dataFilePathname,
                    "A crash occurred while committing this database.  Open it for update to recover it.");
        }
        // The rollback is forced before the data header and freemap are rewritten, since both
        // depend on the rolled-back entries.
        undoOTChanges(false);
        nModifiedSectors = 0;
        OTFile.forceOutput();
        if (dataHeaderChanged) {
            writeDataFileHeader(false);
        }
        // The freemap is rebuilt after the rollback, so the space written by the unfinished commit
        // counts as free.
        rebuildAllocationTable();
        freemap.writeHeader(true);
        freemap.forceOutput();
        proOrPSE = PP_PRO;
        // The header is written last. A crash before this point leaves the commit state needing
        // recovery, so recovery runs again.
        commitState = CS_QUIESCENT;
        writeOTFileHeader(false);
    }
}
