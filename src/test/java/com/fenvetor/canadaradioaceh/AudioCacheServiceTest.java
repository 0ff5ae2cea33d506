/*
 * Each test begins with mounted external storage, the local StationServer and a fresh
 * AudioCacheService. It starts the service with intents, lets AppHost.settle run them to the end,
 * then checks files, the service's map, local broadcasts, the download notification and autoplay
 * broadcasts. Receivers registered on LocalBroadcastManager gather intents into lists that the
 * assertions count. restart acts as a new process by clearing the static cacheRegistry, so any
 * state kept after it must come back from disk.
 */
package com.fenvetor.canadaradioaceh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

/** The audio cache service's jobs, started by intent, and the rules of its map, statuses and downloads. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefixes of the service's actions, its broadcasts, the downloader's broadcasts and the
	 * extras.
	 */
	private static final String ACTION = "com.fenvetor.canadaradioaceh.AudioCache.action.";
	private static final String BROADCAST = "com.fenvetor.canadaradioaceh.AudioCache.broadcast.";
	private static final String DOWNLOADER = "com.fenvetor.canadaradioaceh.FileDownloader.broadcast.";
	private static final String EXTRA = "com.fenvetor.canadaradioaceh.extra.";
	/**
	 * Files served by StationServer; serverBytes fetches them again to compare contents.
	 */
	private static final String FILE_A = "http://localhost:18001/files/a.mp3";
	private static final String FILE_B = "http://localhost:18002/files/b.mp3";
	/**
	 * Action of the PendingIntent passed as autoplay; autoplaysSent counts the broadcasts that
	 * carry it.
	 */
	private static final String AUTOPLAY = "test.AUTOPLAY";

	private final Context app = RuntimeEnvironment.getApplication();
	private AudioCacheService service;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StationServer.start();
		restart();
	}

	@Test
	public void aDownloadLandsInTheCacheAndAsksForPlayOnce() throws IOException {
		List<Boolean> notificationWhileDownloading = new ArrayList<>();
		// Records, at every DOWNLOADING broadcast, whether the download notification was showing
		// at that moment.
		receive(i -> notificationWhileDownloading.add(downloadNotificationShows()), DOWNLOADER + "DOWNLOADING");
		List<Intent> downloaded = receive(BROADCAST + "DOWNLOADED");

		send(download(FILE_A, autoplay()));

		File file = new File(service.getFilePath(FILE_A));
		// The cached file sits in the app's folder under external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.fenvetor.canadaradioaceh/cache"), file.getParentFile());
		assertArrayEquals(serverBytes(FILE_A), Files.readAllBytes(file.toPath()));
		assertTrue(service.isInCache(FILE_A));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(FILE_A).status);
		assertEquals(1, downloaded.size());
		// A single DOWNLOADING broadcast, sent while the notification was up; the notification is
		// gone once the download ends.
		assertEquals(Arrays.asList(true), notificationWhileDownloading);
		assertFalse(downloadNotificationShows());
		// The autoplay PendingIntent is sent once for the one download.
		assertEquals(1, autoplaysSent());
	}

	@Test
	public void aCachedUrlAndAnEmptyUriAreNotDownloadedAndLeaveNoNotification() {
		send(download(FILE_A, null));
		// The folder listing is taken after the first download so the later requests can be shown
		// to add no files.
		String[] cached = new File(service.getFilePath(FILE_A)).getParentFile().list();
		// These receivers are registered after the first download, so they only see the repeat and
		// the empty URI.
		List<Intent> requests = receive(DOWNLOADER + "DOWNLOADING", DOWNLOADER + "ERROR");
		List<Intent> already = receive(BROADCAST + "ALREADY_IN_CACHE");

		send(download(FILE_A, null));
		// An empty URI gives neither a downloader request nor ALREADY_IN_CACHE.
		send(download("", null));

		assertEquals(0, requests.size());
		// Only the repeated, already cached URL reports ALREADY_IN_CACHE.
		assertEquals(1, already.size());
		assertArrayEquals(cached, new File(service.getFilePath(FILE_A)).getParentFile().list());
		assertFalse(downloadNotificationShows());
	}

	@Test
	public void deleteRemovesTheFileAndTheMapSaysSo() {
		send(download(FILE_A, null));
		File file = new File(service.getFilePath(FILE_A));
		List<Intent> deleted = receive(BROADCAST + "DELETED");

		send(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", FILE_A));

		assertFalse(file.exists());
		assertFalse(service.isInCache(FILE_A));
		// Deleting keeps the item in the map, set back to READY.
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(FILE_A).status);
		assertEquals(1, deleted.size());
	}

	@Test
	public void aSavedCacheComesBackAfterARestartAndMergeAddsAnotherFilesItems() {
		// Gives FILE_B a status in other.dat's map only, then returns to the default map.
		service.switchCache("other.dat");
		service.setItemStatus(FILE_B, CacheItem.CacheStatus.PAUSED);
		service.switchCache("audio_cache.dat");
		send(download(FILE_A, null));
		service.setProgress(FILE_A, 1234);
		send(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
		// describe joins the file name, downloaded flag, status and progress.
		String saved = describe(service.getItem(FILE_A));
		assertEquals("a1.mp3 true DOWNLOADED 1234", saved);

		restart();
		// After a new process the map is read from audio_cache.dat, so FILE_B, which only
		// other.dat held, is missing.
		service.switchCache("audio_cache.dat");
		AppHost.settle();
		assertEquals(saved, describe(service.getItem(FILE_A)));
		assertFalse(service.isTracked(FILE_B));

		service.mergeAndLoad("other.dat");
		AppHost.settle();
		// The merged FILE_B has an empty file name, hence the leading space; FILE_A keeps its
		// saved values and other.dat is deleted.
		assertEquals(" false PAUSED 0", describe(service.getItem(FILE_B)));
		assertEquals(saved, describe(service.getItem(FILE_A)));
		assertFalse(app.getFileStreamPath("other.dat").exists());
	}

	@Test
	public void aChangeMadeWhileTheMapIsBeingWrittenIsSavedByTheNextFlush() throws Exception {
		service.switchCache("audio_cache.dat");
		service.setItemStatus(FILE_A, CacheItem.CacheStatus.QUEUED);
		AppHost.settle();
		// holding lets the test wait until the other thread owns FILE_LOCK before the save begins.
		CountDownLatch holding = new CountDownLatch(1);
		Thread other = new Thread(() -> {
			// the status changes after the saver has read the map, while it waits to write it
			synchronized (AudioCacheSaver.FILE_LOCK) {
				holding.countDown();
				// Spins until the saver thread is blocked on the lock inside
				// AudioCacheSaver.write.
				while (!waitingToWrite()) {
					Thread.onSpinWait();
				}
				service.setItemStatus(FILE_A, CacheItem.CacheStatus.PAUSED);
			}
		});
		other.start();
		holding.await();
		// settle waits for pool work, and the other thread only releases the lock after changing
		// the status, so both writes have finished when send returns.
		send(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
		other.join();

		restart();
		service.switchCache("audio_cache.dat");
		AppHost.settle();
		// Only the map read back after a restart shows whether PAUSED reached the disk.
		assertEquals(CacheItem.CacheStatus.PAUSED, service.getItem(FILE_A).status);
	}

	@Test
	public void aRepeatRequestIsNeitherDownloadedNorCountedAgain() {
		List<String> statusesOfA = new ArrayList<>();
		receive(i -> {
			String status = i.getStringExtra(EXTRA + "STATUS");
			if (FILE_A.equals(i.getStringExtra(EXTRA + "FILE"))
				&& (statusesOfA.isEmpty() || !status.equals(statusesOfA.get(statusesOfA.size() - 1)))) {
				statusesOfA.add(status);
			}
		}, BROADCAST + "STATUS_CHANGE");
		List<Intent> requests = receive(DOWNLOADER + "DOWNLOADING");

		// All three intents are queued before a single settle, so the second FILE_A request
		// arrives while the first one is still pending.
		send(download(FILE_A, null), download(FILE_A, null), download(FILE_B, null));

		// One downloader request each for FILE_A and FILE_B.
		assertEquals(2, requests.size());
		assertTrue(service.isInCache(FILE_A));
		assertTrue(service.isInCache(FILE_B));
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOfA);
		assertFalse(downloadNotificationShows());
	}

	@Test
	public void aFailedDownloadEndsInErrorSaysWhichUrlAndWhyAndLeavesNoNotification() {
		// A path the server answers with 404.
		String missing = "http://localhost:18001/files/missing.txt";
		List<Intent> errors = receive(BROADCAST + "ERROR");

		send(download(missing, null));

		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(missing).status);
		assertFalse(service.isInCache(missing));
		assertEquals(1, errors.size());
		assertEquals(missing, errors.get(0).getStringExtra(EXTRA + "FILE"));
		// The message is the download_error_http string built from the status code and the URL.
		assertEquals(app.getString(R.string.download_error_http, 404, missing),
			errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertFalse(downloadNotificationShows());
	}

	@Test
	public void aDownloadAskedBeforeACacheFileIsChosenIsKeptByTheFirstChoice() {
		// calls of a bound screen, before the download is under way
		service.queueFileForUrl(FILE_A);
		// The first cache choice comes after the queued URL, yet that URL still ends up
		// downloaded.
		service.switchCache("audio_cache.dat");
		AppHost.settle();

		assertTrue(service.isInCache(FILE_A));
		assertFalse(downloadNotificationShows());
	}

	@Test
	public void aDownloadForTheCacheFileLeftMeanwhileIsRecordedThereAndAsksForPlayOnce() throws Exception {
		service.switchCache("first.dat");
		AppHost.settle();
		service.cacheFileForUrl(FILE_A, false, true, autoplay());
		// The map is switched before the download started above has finished.
		service.switchCache("second.dat");
		// the second file's map tracks the URL too
		service.setItemStatus(FILE_A, CacheItem.CacheStatus.QUEUED);
		AppHost.settle();

		// first.dat is read directly from disk: the finished download is recorded in the map that
		// was current when it was asked for.
		assertTrue(AudioCacheLoader.read(app, "first.dat").isCached(FILE_A));
		assertEquals(1, autoplaysSent());
		assertFalse(downloadNotificationShows());
	}

	/** Stops the service and starts it anew in a new process: the static registry of maps is gone too. */
	private void restart() {
		// The first call, from start(), has no service to stop.
		if (service != null) {
			app.stopService(new Intent(app, AudioCacheService.class));
			AppHost.settle();
		}
		// Clearing the static registry forces the next instance to load its maps from disk.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		send(new Intent(ACTION + "START", null, app, AudioCacheService.class));
		service = AppHost.service(AudioCacheService.class);
	}

	private Intent download(String uri, PendingIntent autoplay) {
		Intent intent = new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class);
		intent.putExtra(EXTRA + "FROM_URI", uri);
		// The AUTOPLAY extra is true exactly when a PendingIntent is passed along.
		intent.putExtra(EXTRA + "AUTOPLAY", autoplay != null);
		intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
		return intent;
	}

	private void send(Intent... intents) {
		for (Intent intent : intents) {
			app.startService(intent);
		}
		// A single settle after all the starts, so intents sent together are queued together.
		AppHost.settle();
	}

	private PendingIntent autoplay() {
		// Request code 0 and an equal intent give an equal PendingIntent on every call;
		// FLAG_IMMUTABLE stops the sender from filling it in.
		return PendingIntent.getBroadcast(app, 0, new Intent(AUTOPLAY), PendingIntent.FLAG_IMMUTABLE);
	}

	private int autoplaysSent() {
		int sent = 0;
		// Counts every recorded broadcast with the AUTOPLAY action, so repeated sends add up.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (AUTOPLAY.equals(intent.getAction())) {
				sent++;
			}
		}
		return sent;
	}

	/** Only the download notification counts: Robolectric leaves a stopped service's own notification behind. */
	private boolean downloadNotificationShows() {
		return shadowOf(app.getSystemService(NotificationManager.class))
			.getNotification(R.id.audio_download_notification) != null;
	}

	/** Whether a thread waits for the cache file lock in AudioCacheSaver.write. */
	private static boolean waitingToWrite() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// Only a BLOCKED thread whose stack includes AudioCacheSaver.write counts; a thread
			// blocked anywhere else does not.
			if (thread.getKey().getState() == Thread.State.BLOCKED) {
				for (StackTraceElement frame : thread.getValue()) {
					if (frame.getClassName().equals(AudioCacheSaver.class.getName()) && frame.getMethodName().equals("write")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static String describe(CacheItem item) {
		return item.fileName + " " + item.downloaded + " " + item.status + " " + item.progress;
	}

	private static byte[] serverBytes(String url) throws IOException {
		// Fetches the same URL directly to get the expected bytes.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private List<Intent> receive(String... actions) {
		List<Intent> received = new ArrayList<>();
		receive(received::add, actions);
		return received;
	}

	private void receive(Consumer<Intent> sink, String... actions) {
		// The filter starts from the first action, and then every action is added to it.
		IntentFilter filter = AudioServiceTest.filter(actions[0]);
		for (String action : actions) {
			filter.addAction(action);
		}
		// Receivers are never unregistered; AppHost drops them with the LocalBroadcastManager
		// singleton at the start of the next test.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sink.accept(intent);
			}
		}, filter);
	}
}
