/*
 * Opens the first URL given to execute with MediaMetadataRetriever on a background thread and
 * stores what readTags returns. On the UI thread it passes those tags to the callback through
 * deliver, or null after a failure.
 */
package com.fenvetor.canadaradioaceh;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, execute(url).
 */
public class StreamInfoTask extends AudioInfoTask<String> {

	private final Callback callback;
	private String[] tags;

	public StreamInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			tags = readTags(retriever);
			return Boolean.TRUE;
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			return Boolean.FALSE;
		}
		finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		deliver(callback, success ? tags : null);
	}
}
