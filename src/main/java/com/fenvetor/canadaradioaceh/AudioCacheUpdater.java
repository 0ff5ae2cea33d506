/*
 * Runs on the IntentService worker thread. It checks the extras, finds or reads the map, marks the
 * URI downloaded and writes the whole map back under FILE_LOCK.
 */
package com.fenvetor.canadaradioaceh;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED records in cache file AUDIO_CACHE_FILENAME that the URI KEY was
 * downloaded to PATH: in the map registered under that name, otherwise in the file itself (a
 * missing file starts empty), then saves the file. It broadcasts SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT) or ERROR (KEY). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String BROADCAST = "com.fenvetor.canadaradioaceh.AudioCacheUpdater.broadcast.";
	private static final String EXTRA = "com.fenvetor.canadaradioaceh.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent theIntent, int theFlags, int theStartId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(R.id.audio_cache_updater_notification,
				AudioCacheSaver.buildForegroundNotification(this));
		}
		return super.onStartCommand(theIntent, theFlags, theStartId);
	}

	@Override
	protected void onHandleIntent(Intent theIntent) {
		if (theIntent == null
			|| !"com.fenvetor.canadaradioaceh.AudioCacheUpdater.action.SET_DOWNLOADED".equals(theIntent.getAction())) {
			return;
		}
		String key = theIntent.getStringExtra(EXTRA + "KEY");
		String path = theIntent.getStringExtra(EXTRA + "PATH");
		String filename = theIntent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");

		Intent intent;
		try {
			// Missing extras throw here, so the RuntimeException clause below turns them into an
			// ERROR broadcast.
			if (key == null || path == null || filename == null || filename.length() == 0) {
				throw new IllegalArgumentException("KEY, PATH and AUDIO_CACHE_FILENAME are required");
			}
			// A registered map is changed in place, so its listeners fire. A map read from the
			// file has no listeners.
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				}
				catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// Only the file's own name is stored: a PATH ending in "cache/a3.mp3" gives "a3.mp3".
			// This call must precede setDownloaded, because a new file name clears the downloaded
			// flag and deletes the record's previous file.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);

			intent = new Intent(BROADCAST + "SAVED");
			intent.putExtra(EXTRA + "PATH", path);
			intent.putExtra(EXTRA + "AUTOPLAY", theIntent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			PendingIntent autoplayIntent = theIntent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			if (autoplayIntent != null) {
				intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
			}
		}
		catch (IOException | JSONException | RuntimeException e) {
			intent = new Intent(BROADCAST + "ERROR");
		}
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// KEY is added after the try, so both SAVED and ERROR carry it, even when it is null.
		intent.putExtra(EXTRA + "KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
