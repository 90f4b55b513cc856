/*
 * Callback told of each status change of one tracked file's cache item.
 */
package com.talbelor;

public interface AudioCacheListener {
	void onStatusChanged(String file, CacheItem.CacheStatus status);
}
