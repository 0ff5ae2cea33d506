/*
 * Handles one intent at a time on the IntentService worker thread. It reads the named cache file,
 * parses its JSON into a map, registers the map with AudioCacheService and reports the outcome by
 * local broadcast. AudioCacheUpdater also calls read directly when no map is registered under a
 * name.
 */
package com.fenvetor.canadaradioaceh;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache file (an app-private file, FILENAME) into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED; or FILE_NOT_FOUND or ERROR. The
 * MERGE_AND_DELETE extra is echoed.
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST = "com.fenvetor.canadaradioaceh.AudioCacheLoader.broadcast.";
	private static final String EXTRA = "com.fenvetor.canadaradioaceh.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Reads a cache file written by AudioCacheSaver.write.
	 *
	 * @throws FileNotFoundException when there is no such file
	 */
	static AudioCacheMap read(Context theContext, String theFileName) throws IOException, JSONException {
		// The file is copied into memory under FILE_LOCK and parsed only after the lock is
		// released, so a concurrent AudioCacheSaver.write waits just for the copy.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		synchronized (AudioCacheSaver.FILE_LOCK) {
			InputStream in = theContext.openFileInput(theFileName);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			}
			finally {
				in.close();
			}
		}
		return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
	}

	@Override
	protected void onHandleIntent(Intent theIntent) {
		// Without an intent there is no file name, so nothing is loaded and nothing is broadcast.
		if (theIntent == null) {
			return;
		}
		String filename = theIntent.getStringExtra(EXTRA + "FILENAME");
		boolean mergeAndDelete = theIntent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false);
		String result;
		try {
			AudioCacheMap map = read(this, filename);
			AudioCacheService.registerCache(filename, map);
			result = "LOADED";
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException | RuntimeException e) {
			result = "ERROR";
		}

		// The action is the prefix plus the result, for example the prefix followed by LOADED, so
		// a receiver can register for each outcome separately.
		Intent intent = new Intent(BROADCAST + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
