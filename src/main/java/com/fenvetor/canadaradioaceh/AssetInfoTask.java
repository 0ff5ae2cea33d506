/*
 * AsyncTask that reads the tags of an asset descriptor in the background and hands them, or a
 * failure, to a Callback on the main thread.
 */
package com.fenvetor.canadaradioaceh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, execute(getAssets().openFd(path)); the descriptor is closed
 * afterwards.
 */
public class AssetInfoTask extends AudioInfoTask<AssetFileDescriptor> {

	private final Callback callback;
	private String[] tags;

	public AssetInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor afd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The descriptor refers to the packaged file, so the asset's offset and length select
			// its bytes.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			tags = readTags(retriever);
			return Boolean.TRUE;
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			return Boolean.FALSE;
		}
		finally {
			// Runs on both success and failure, so the retriever is released and the descriptor
			// closed either way.
			release(retriever);
			try {
				afd.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		deliver(callback, success ? tags : null);
	}
}
