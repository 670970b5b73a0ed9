package com.zenvenix.tools;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Counts objects and their bytes by type, for the listing that
 * <code>Database.show</code> prints.
 */
public class Accumulator {
    /**
     * Keyed by type name, so dump lists types in name order.
     */
    private final TreeMap entries = new TreeMap();

    /**
     * Counts one object of the named type that takes the given bytes.
     */
    public void Accumulate(String typeName, int bytes) {
        AccumulatorEntry e = (AccumulatorEntry) entries.get(typeName);
        // The first object of a type creates its entry.
        if (e == null)
            entries.put(typeName, e = new AccumulatorEntry(typeName));
        e.count++;
        e.bytes += bytes;
    }

    /**
     * Prints the counts and bytes of each type, by type name, and their totals.
     */
    public void dump(PrintStream out) {
        int count = 0;
        // The byte total is a long, since the sum over all types can exceed an int.
        long bytes = 0;
        out.println();
        out.println("   Objects      Bytes  Type");
        for (Iterator i = entries.values().iterator(); i.hasNext(); ) {
            AccumulatorEntry e = (AccumulatorEntry) i.next();
            print(out, e.count, e.bytes, e.typeName);
            count += e.count;
            bytes += e.bytes;
        }
        print(out, count, bytes, "Total");
    }

    private static void print(PrintStream out, int count, long bytes, String label) {
        // Right-aligned in 10 and 11 columns under the header. padOrTruncate cuts a wider number
        // to its first digits.
        out.println(AccumulatorEntry.padOrTruncate(Integer.toString(count), 10, false)
                    + AccumulatorEntry.padOrTruncate(Long.toString(bytes), 11, false)
                    + "  " + label);
    }
}
