/*
 * Saves a registered cache map to its app-private file on the service's worker thread, then
 * reports the outcome by local broadcast. write and FILE_LOCK are shared with
 * AudioCacheLoader.read and AudioCacheUpdater, so every read and write of a cache file goes
 * through the same lock. AudioCacheUpdater also uses buildForegroundNotification.
 */
package com.fenvetor.canadaradioaceh;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that app-private file and
 * broadcasts SAVED, or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST = "com.fenvetor.canadaradioaceh.AudioCacheSaver.broadcast.";
	private static final String EXTRA = "com.fenvetor.canadaradioaceh.extra.";

	/** Cache files are read and written under this lock, so no reader sees half a file. */
	static final Object FILE_LOCK = new Object();

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Writes a map in the form AudioCacheLoader.read reads.
	 */
	static void write(Context theContext, String theFileName, AudioCacheMap theMap)
		throws IOException, JSONException {
		// The map is serialised before the lock is taken, so the lock covers only the disk write.
		// toJson holds the map's own lock while it copies the records.
		byte[] bytes = theMap.toJson().toString().getBytes("UTF-8");
		synchronized (FILE_LOCK) {
			// MODE_PRIVATE replaces the old content instead of appending to it.
			OutputStream out = theContext.openFileOutput(theFileName, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			}
			finally {
				out.close();
			}
		}
	}

	/**
	 * The notification the cache services show while they run in the foreground, on the channel
	 * of AudioCacheService.
	 */
	static Notification buildForegroundNotification(Context theContext) {
		// Notification channels exist only from Android O on. Creating a channel with an existing
		// id keeps a single channel, so repeating this on every start adds nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
				theContext.getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			((NotificationManager) theContext.getSystemService(NOTIFICATION_SERVICE))
				.createNotificationChannel(channel);
		}
		// On versions before O, the builder ignores the channel id.
		return new NotificationCompat.Builder(theContext, "audio_cache")
			.setContentTitle(theContext.getString(R.string.status_saving_cache))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
	}

	@Override
	public int onStartCommand(Intent theIntent, int theFlags, int theStartId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On O and later, a service started with startForegroundService must call
			// startForeground promptly. It is done here, before the intent is queued for
			// onHandleIntent.
			startForeground(R.id.audio_cache_saver_notification, buildForegroundNotification(this));
		}
		return super.onStartCommand(theIntent, theFlags, theStartId);
	}

	@Override
	protected void onHandleIntent(Intent theIntent) {
		if (theIntent == null) {
			return;
		}
		String filename = theIntent.getStringExtra(EXTRA + "FILENAME");
		String result = "ERROR";
		// When no map is registered under the name there is nothing to save, and ERROR is
		// broadcast.
		AudioCacheMap map = AudioCacheService.findCache(filename);
		if (map != null) {
			try {
				write(this, filename, map);
				result = "SAVED";
			}
			catch (IOException | JSONException | RuntimeException e) {
				result = "ERROR";
			}
		}

		// Sent for every handled intent, carrying the file name so receivers can match it to their
		// request.
		Intent intent = new Intent(BROADCAST + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
