/*
 * Mutable record of one cache entry; a new item starts READY, not cached, with progress 0 and no
 * path.
 */
package com.talbelor;

public class CacheItem {

	public enum CacheStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

	public CacheStatus status = CacheStatus.READY;
	// True when the file is in the cache.
	public boolean flag;
	public int progress;
	public String path;

	public static CacheItem empty() {
		// A new object on each call, so a caller that changes it never affects another caller.
		return new CacheItem();
	}
}
