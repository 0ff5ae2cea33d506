/*
 * Derives both cache permissions from the single external-storage state.
 */
package com.fenvetor.canadaradioaceh;

import android.os.Environment;

/**
 * When the audio cache may be used. The cache lives on external storage (see
 * AudioCacheMap.getDirectory), so it is usable only while that storage is mounted writable.
 */
public class CachePolicy {

	/**
	 * Only static methods; no instances.
	 */
	private CachePolicy() {
	}

	/**
	 * @return true when files can be downloaded into, and deleted from, the cache
	 */
	public static boolean isCachingAllowed() {
		// Read-only mounts (MEDIA_MOUNTED_READ_ONLY) do not count.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Queued downloads are started again by themselves whenever the cache can take them.
	 *
	 * @return true when queued items may be downloaded without a request from the user
	 */
	public static boolean isAutoDownloadEnabled() {
		// Has no setting of its own; it follows the storage state alone.
		return isCachingAllowed();
	}
}
