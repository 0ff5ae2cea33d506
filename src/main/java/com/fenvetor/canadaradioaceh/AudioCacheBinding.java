/*
 * Operations AudioCacheService offers a bound client on its cache, each addressed by source URI
 * like the records of AudioCacheMap.
 */
package com.fenvetor.canadaradioaceh;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheBinding {

	/**
	 * The type of AudioCacheMap.itemStatusListener; the map calls it with the record's current
	 * status after a file name, status, download flag or progress change.
	 */
	interface StatusListener {
		void onStatusChange(String fromUri, CacheItem.CacheStatus status);
	}

	void switchCache(String fileName);

	boolean cacheFileForUrl(String fromUri, boolean overwrite, boolean auto, PendingIntent notifyComplete);

	boolean queueFileForUrl(String fromUri);

	void cancelRequest(String fromUri);

	boolean deleteItem(String fromUri);

	void mergeAndLoad(String fileName);

	void setItemStatus(String fromUri, CacheItem.CacheStatus status);

	void setItemFlag(String fromUri, boolean flag);

	void setProgress(String fromUri, int progress);

	CacheItem getItem(String fromUri);

	boolean isTracked(String fromUri);

	boolean isInCache(String fromUri);

	String getFilePath(String fromUri);
}
