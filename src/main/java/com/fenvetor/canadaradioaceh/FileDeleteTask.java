/*
 * Deletes the given paths on a worker thread and reports one combined result to the optional
 * callback.
 */
package com.fenvetor.canadaradioaceh;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		/**
		 * Called on the main thread.
		 *
		 * @param deleted true when every file is gone
		 */
		void onComplete(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback theCallback) {
		callback = theCallback;
	}

	@Override
	protected Boolean doInBackground(String... thePaths) {
		// With no paths, the result stays true.
		boolean deleted = true;
		for (String path : thePaths) {
			File file = new File(path);
			// A path that was already missing counts as deleted; only a file still present after
			// delete fails.
			if (!file.delete() && file.exists()) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean theDeleted) {
		// A null callback is allowed; the deletion still happens.
		if (callback != null) {
			callback.onComplete(theDeleted);
		}
	}
}
