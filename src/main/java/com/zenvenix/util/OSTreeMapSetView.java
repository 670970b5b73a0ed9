/*
 * Marks an OSTreeMap collection view as a Set, adding no behavior.
 */
package com.zenvenix.util;

import java.util.Set;

class OSTreeMapSetView extends OSTreeMapCollectionView implements Set {
    OSTreeMapSetView(OSTreeMap m, int viewWhat) {
	super(m, viewWhat);
    }
}
