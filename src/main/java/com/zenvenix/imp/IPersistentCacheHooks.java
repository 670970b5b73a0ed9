/*
 * Declares hooks for before flushing and after loading cache contents.
 */
package com.zenvenix.imp;

public interface IPersistentCacheHooks
{
	void preFlushContentsToCache();	
	void postInitializeContentsFromCache();	
}
