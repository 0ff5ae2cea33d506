/*
 * Shared helpers for the tag lookup tasks. readTags pulls four fields from a
 * MediaMetadataRetriever in a fixed order, release frees the retriever, and deliver turns the
 * resulting array, or its absence, into Callback calls.
 */
package com.fenvetor.canadaradioaceh;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track info tasks, so a screen can hold and cancel whichever one runs.
 * The result tells whether the lookup succeeded; each task keeps what it found itself and
 * calls back on the main thread, on failure too (a cancelled task does not call back).
 */
public abstract class AudioInfoTask<P> extends AsyncTask<P, Void, Boolean> {

	/**
	 * Receives the tags read by StreamInfoTask and AssetInfoTask; a tag the file lacks is null.
	 * On failure handleError(item) comes first, then handleResult(item, null, null, null, null),
	 * because a screen closes its progress dialog in handleResult. These tasks are given no item,
	 * so item is null.
	 */
	public interface Callback {
		void handleResult(AudioItem item, String title, String album, String artist, String year);

		default void handleError(AudioItem item) {}
	}

	/**
	 * Reads title, album, artist and year from a retriever whose data source is set.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) {
		// deliver relies on this order: title, album, artist, year. extractMetadata gives null for
		// a tag the file lacks.
		return new String[] {
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
		};
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// A failure to release is only logged, so it never replaces the lookup's own result.
			retriever.release();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands tags to the callback; null tags mean the lookup failed.
	 */
	static void deliver(Callback callback, String[] tags) {
		if (tags == null) {
			callback.handleError(null);
			// A fresh array of four nulls keeps the tags[0] to tags[3] indexing below valid.
			tags = new String[4];
		}
		callback.handleResult(null, tags[0], tags[1], tags[2], tags[3]);
	}
}
