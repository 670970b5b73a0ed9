/*
 * Marks an OSHashtable collection view as a Set, adding no behavior.
 */
package com.zenvenix.util;

import java.util.Set;

class OSHashtableSetView extends OSHashtableCollectionView implements Set {
    OSHashtableSetView(OSHashtable t, int viewWhat) {
	super(t, viewWhat);
    }
}
