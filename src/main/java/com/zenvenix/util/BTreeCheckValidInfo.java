package com.zenvenix.util;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The state that BTreeNode.checkValid carries from node to node as it walks a
 * tree, and the failures it found.
 */
class BTreeCheckValidInfo {
    private final PrintStream ps;
    /** The last leaf visited. */
    BTreeNode prevLeaf;
    /** The number of leaf entries visited. */
    int nItems;
    /** The last key visited. */
    byte[] lastKey = new byte[0];
    /** Whether lastKey came from a leaf entry, rather than from the start or a parent. */
    boolean checkValue;
    /** The values seen under lastKey. */
    Set lastKeyValues = new HashSet();
    /** False once a check has failed. */
    boolean ok = true;

    BTreeCheckValidInfo(PrintStream ps) {
        this.ps = ps;
    }

    void assertFailure(String msg) {
        ok = false;
        // A null stream still records the failure in ok.
        if (ps != null)
            ps.println("BTree check failed: " + msg);
    }

    /**
     * Records the failure without throwing, so the walk goes on and reports every failure.
     */
    void odiAssert(boolean cond, String msg) {
        if (!cond)
            assertFailure(msg);
    }
}
