/*
 * Declares what a cache owner offers: switching the cache file in use, updating one item's status,
 * flag and progress, starting or cancelling downloads, looking up names, paths and items, and
 * merging in another cache.
 */
package com.talbelor;

public interface AudioCacheControl {
	void switchFile(String fileName);
	void setItemStatus(String key, CacheItem.CacheStatus status);
	void setItemFlag(String key, boolean flag);
	void setItemProgress(String key, int progress);
	void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status);
	boolean download(String from);
	void cancelDownload(String from);
	String getCacheName(String key);
	String getCachedPath(String key);
	boolean isCached(String key);
	boolean isTracked(String key);
	CacheItem getCacheItem(String key);
	void mergeCache(String cacheId);
}
