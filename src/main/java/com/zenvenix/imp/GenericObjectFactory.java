package com.zenvenix.imp;

/**
 * This class is an implementation factory for generic objects.
 */
class GenericObjectFactory implements PoolElementFactory {
    public PoolElement createObject(Object initArg) {
		// initArg must be an ObjectManager; any other argument throws ClassCastException.
		return ((ObjectManager)initArg).sv.makeGenericObject();
    }
}
