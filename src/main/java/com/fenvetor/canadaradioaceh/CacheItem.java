/*
 * Holds one cache record whose fields are read and written directly; copy gives an independent
 * snapshot.
 */
package com.fenvetor.canadaradioaceh;

/**
 * One record of the audio cache: the file a source URI was (or is being) downloaded to, whether
 * the download is complete, its status and the stored playback position.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * True only for a completed download; fileName may be set while a download is still in
	 * progress.
	 */
	public boolean downloaded;
	/** Name of the file inside the cache directory; empty when none was chosen. */
	public String fileName = "";
	public CacheStatus status = CacheStatus.NONE;
	/** Playback position in milliseconds. */
	public int progress;

	/**
	 * A record for an untracked URI. Each call returns a new instance.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Field-by-field copy; all fields are primitives, an enum or an immutable String, so changing
	 * the copy never changes the original.
	 */
	CacheItem copy() {
		CacheItem result = new CacheItem();
		result.downloaded = downloaded;
		result.fileName = fileName;
		result.status = status;
		result.progress = progress;
		return result;
	}
}
