package com.zenvenix.tools;

/**
 * The number of objects of one type, and the bytes they take, counted by an
 * <code>Accumulator</code>.
 */
public class AccumulatorEntry {
    final String typeName;
    int count;
    long bytes;

    AccumulatorEntry(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Returns s cut or padded with spaces to width characters: padded on the
     * right when leftAlign is true, on the left otherwise.
     */
    public static String padOrTruncate(String s, int width, boolean leftAlign) {
        // Too long a string keeps its first width characters even when right-aligned:
        // "12345678901" at width 10 becomes "1234567890".
        if (s.length() >= width)
            return s.substring(0, width);
        StringBuffer sb = new StringBuffer(width);
        if (leftAlign)
            sb.append(s);
        for (int i = s.length(); i < width; i++)
            sb.append(' ');
        if (!leftAlign)
            sb.append(s);
        return sb.toString();
    }
}
