package com.zenvenix.filter.classfile;

/**
 * Marker for code generators that emit VM instructions. The generators write opcodes as
 * numeric literals, so no constant is declared here.
 */
public interface VMConstants {
}
