/*
 * Adds the Set type to a map view without changing any behavior.
 */
package com.zenvenix.util;

import java.util.Set;

class TypedMapSetView extends TypedMapCollectionView implements Set {

    TypedMapSetView(TypedMap m, int viewWhat) {
	super(m, viewWhat);
    }
}
