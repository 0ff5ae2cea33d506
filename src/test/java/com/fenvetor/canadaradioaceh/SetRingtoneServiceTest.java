/*
 * Tests that start SetRingtoneService by intent and collect the local broadcasts it sends back. A
 * ContentProvider registered under the "media" authority takes the media store's place, keeping
 * each inserted row so the test can read the DATA path of the file the service copied. results()
 * must be called before set: it registers the receiver that the service's later broadcasts fill,
 * stripping the shared prefix to leave just the action's name. External storage is reported
 * mounted before each test, so copies land in the public folders.
 */
package com.fenvetor.canadaradioaceh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Setting an item as ringtone, notification or alarm sound, started by intent. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Extra names and broadcast actions all start with this prefix; results() cuts it off to keep
	 * only the suffix.
	 */
	private static final String PREFIX = "com.fenvetor.canadaradioaceh.SetRingtoneService.";

	/**
	 * Stand-in for the media store, whose Robolectric version refuses the DATA column: it keeps the rows
	 * inserted (row n has id n) and finds none.
	 */
	public static class StandInMediaStore extends ContentProvider {
		/**
		 * Rows in insert order: list index n - 1 holds row n.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the list size after adding, so the first insert gets id 1, the second id
			// 2.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			return row(uri).getAsString(MediaColumns.MIME_TYPE);
		}

		ContentValues row(Uri uri) {
			// The id is turned back into a list index by taking 1 off; an id past the list's size
			// throws IndexOutOfBoundsException.
			return rows.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private StandInMediaStore media;

	@Before
	public void mount() {
		// With storage reported mounted, the public ringtone, notification and alarm folders are
		// used for the copies.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under "media" so the media store URIs the service inserts into resolve to
		// this provider.
		media = Robolectric.setupContentProvider(StandInMediaStore.class, "media");
	}

	@Test
	public void anAssetBecomesTheDefaultSoundOfEachType() throws IOException {
		byte[] asset;
		// The expected bytes are read from the same asset the service is asked to copy,
		// tones/silence.mp3.
		try (InputStream in = app.getAssets().open("tones/silence.mp3")) {
			asset = in.readAllBytes();
		}
		List<String> results = results();
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < types.length; i++) {
			set(new AudioItem("silence.mp3", "Silence", "", AudioItem.Type.ASSET), types[i]);

			// The type's default sound URI points at a row inserted here; that row's DATA column
			// gives the copy's path.
			File copy = new File(media.row(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]))
				.getAsString(MediaColumns.DATA));
			// Each type's copy goes to its own folder: ringtones, notifications, then alarms, in
			// the order of types.
			assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), copy.getParentFile());
			assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
		}
		// One RINGTONE_SET per type, in the order the types were set, and no ERROR.
		assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
	}

	@Test
	public void aLiveStreamIsAnError() {
		List<String> results = results();
		set(new AudioItem("http://localhost:18001/stream", "Station 1", "", AudioItem.Type.LIVE),
			RingtoneManager.TYPE_RINGTONE);
		// A LIVE stream is refused with a single ERROR and no RINGTONE_SET.
		assertEquals(Arrays.asList("ERROR"), results);
	}

	private void set(AudioItem item, int type) {
		app.startService(new Intent(app, SetRingtoneService.class)
			.putExtra(PREFIX + "AUDIO_ITEM", item)
			.putExtra(PREFIX + "AUDIO_FOLDER", "tones")
			.putExtra(PREFIX + "RINGTONE_TYPE", type));
		AppHost.settle();
	}

	private List<String> results() {
		// Queued work is run before registering, so only broadcasts sent after this point are
		// collected.
		AppHost.settle();
		List<String> results = new ArrayList<>();
		// AudioServiceTest.filter builds a filter for the RINGTONE_SET action; ERROR is added so
		// both results land in the same list.
		IntentFilter filter = AudioServiceTest.filter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
		return results;
	}
}
