/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent unpacks the
 * extras and turns the boolean from setRingtone into one of two local broadcasts. setRingtone
 * checks the type and item, builds a file name from the URI, streams the source into the public
 * folder and works out a MIME type. It then replaces any media store row for that path and makes
 * the new row the default sound.
 */
package com.fenvetor.canadaradioaceh;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies an item's audio to the public Ringtones, Notifications or Alarms folder, adds it to the
 * media store and makes it the default sound of that type. Extras: AUDIO_ITEM (AudioItem),
 * AUDIO_FOLDER (its asset folder), RINGTONE_TYPE (RingtoneManager.TYPE_*). The audio is an asset
 * in the folder, a URL (fetched over HTTP) or a local file. It broadcasts RINGTONE_SET, or ERROR
 * when it cannot (live streams included).
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix shared by the extra names and both broadcast actions.
	 */
	private static final String PREFIX = "com.fenvetor.canadaradioaceh.SetRingtoneService.";

	public SetRingtoneService() {
		// The name is given to the worker thread.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent theIntent) {
		boolean set = false;
		if (theIntent != null) {
			try {
				// A missing type reads as -1, which reaches the default case in setRingtone and
				// gives false.
				set = setRingtone((AudioItem) theIntent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
					theIntent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
					theIntent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
			}
			catch (IOException | RuntimeException e) {
				set = false;
			}
		}
		Intent intent = new Intent(set ? PREFIX + "RINGTONE_SET" : PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast is local, so only receivers registered through LocalBroadcastManager in
		// this process get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private boolean setRingtone(AudioItem theItem, String theFolder, int theType) throws IOException {
		String directoryType;
		switch (theType) {
			case RingtoneManager.TYPE_RINGTONE:
				directoryType = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directoryType = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directoryType = Environment.DIRECTORY_ALARMS;
				break;
			default:
				return false;
		}
		// All checks run before any file is touched, so a rejected item writes nothing.
		if (theItem == null || theItem.uri == null || theItem.uri.length() == 0
			|| theItem.type == null || theItem.type.isLiveStream()
			|| !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		File directory = Environment.getExternalStoragePublicDirectory(directoryType);
		// mkdirs is only tried when the folder is missing; if it fails, there is nowhere to write.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			return false;
		}

		String name = theItem.uri;
		int end = name.indexOf('?');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.length() == 0) {
			name = "audio";
		}
		// A file already at this name is overwritten by the FileOutputStream below.
		File target = new File(directory, name);

		String mimeType = null;
		HttpURLConnection connection = null;
		InputStream in;
		if (theItem.isAsset()) {
			in = getAssets().open(theFolder != null && theFolder.length() > 0
				? theFolder + "/" + theItem.uri : theItem.uri);
		}
		else if (theItem.isUrl()) {
			connection = (HttpURLConnection) new URL(theItem.uri).openConnection();
			// Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// getResponseCode sends the request; any final status other than 200 ends the attempt
			// before anything is written.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return false;
			}
			String contentType = connection.getContentType();
			if (contentType != null && contentType.startsWith("audio/")) {
				// Only an audio/ content type is kept, without its parameters: "audio/mpeg;
				// charset=x" gives "audio/mpeg".
				mimeType = contentType.split(";")[0].trim();
			}
			in = connection.getInputStream();
		}
		else {
			in = new FileInputStream(theItem.uri.startsWith("file:")
				? Uri.parse(theItem.uri).getPath() : theItem.uri);
		}
		// The nested finally blocks close the output, then the input and the connection, whether
		// or not the copy throws.
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (mimeType == null) {
			int dot = name.lastIndexOf('.');
			if (dot >= 0) {
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(dot + 1).toLowerCase(Locale.US));
			}
			if (mimeType == null) {
				mimeType = "audio/*";
			}
		}

		String path = target.getAbsolutePath();
		// The path decides between the internal and external audio tables.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		ContentResolver resolver = getContentResolver();
		// The row of a file copied before to the same path is replaced by a new one.
		Cursor cursor = resolver.query(contentUri, new String[] { BaseColumns._ID },
			MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
		// query may return null, in which case there are no old rows to remove.
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
				}
			}
			finally {
				cursor.close();
			}
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE,
			theItem.title != null && theItem.title.length() > 0 ? theItem.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// Exactly one of the three flags is true: the one for the requested type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, theType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, theType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, theType == RingtoneManager.TYPE_ALARM);
		Uri uri = resolver.insert(contentUri, values);
		// When the insert returns null, the copied file stays on disk but the result is failure.
		if (uri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, theType, uri);
		return true;
	}
}
