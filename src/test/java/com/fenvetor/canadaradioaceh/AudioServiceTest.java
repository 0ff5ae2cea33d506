/*
 * Drives the playback service with the same start intents the screens send, and checks what it
 * broadcasts and reports back. Each test builds a small playlist with list, installs it through
 * serviceWith, then sends actions with send, which starts the service and calls AppHost.settle
 * before the next step. Receivers registered through receive on the local broadcast manager
 * collect the state and error broadcasts. They must be registered before the action whose
 * broadcasts a test wants. ShadowMediaPlayer's media info provider sets each track's length, and
 * AppHost.run is given lengths measured against it.
 */
package com.fenvetor.canadaradioaceh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The playback service's state changes, driven by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void playPauseResumeAndStopGoThroughTheStates() {
		AudioService service = serviceWith(list("Radio153430/a", "a", "b"));
		// Registered after serviceWith's STOP, so that stop's broadcast is not in the list.
		List<String> states = states();

		send(AudioService.ACTION_PLAY, 1);
		send(AudioService.ACTION_PAUSE, -1);
		// Resuming the paused track goes straight to Playing, without a second Preparing.
		send(AudioService.ACTION_PLAY, 1);
		// Playing the index already playing broadcasts nothing, as the expected list of only five
		// entries shows.
		send(AudioService.ACTION_PLAY, 1);
		assertEquals("b", service.getNowPlayingText());
		send(AudioService.ACTION_STOP, -1);

		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
		// Stopping also leaves no foreground notification behind.
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void anEndedTrackAdvancesAsTheRepeatModeSays() {
		AudioService service = serviceWith(list("Radio153430/a", "a", "b"));
		// Every track lasts 1000 ms with no preparation delay, so 1200 is more than one track's
		// length and 2400 more than two.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		send(AudioService.ACTION_PLAY, 1);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Under ONE_TRACK the ended track, index 1 ("b"), plays again.
		AppHost.run(1200);
		assertEquals("b", service.getNowPlayingText());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Under ALL_TRACKS the end of the last track wraps to index 0 ("a").
		AppHost.run(1200);
		assertEquals("a", service.getNowPlayingText());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Under OFF, "a" ends and "b" plays. Then "b" ends with no next track, so the service
		// stops.
		AppHost.run(2400);
		assertTrue(service.isStopped());
	}

	@Test
	public void theManagersHooksTakeOnlyTheSameList() {
		Playlist playing = list("Radio153430/a", "a", "b");
		AudioService service = serviceWith(playing);
		send(AudioService.ACTION_PLAY, 1);

		// A list with another id is ignored, and the service keeps the very instance it was
		// playing.
		AudioService.onPlaylistLoaded(list("Radio153431/x", "x"));
		AppHost.settle();
		assertSame(playing, service.getPlaylist());

		Playlist reloaded = list("Radio153430/a", "a", "b");
		// A list with the same id replaces the playing one, takes over its track at index 1 and
		// keeps playing.
		AudioService.onPlaylistExpanded(reloaded);
		AppHost.settle();
		assertSame(reloaded, service.getPlaylist());
		assertEquals(1, reloaded.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aPlayerErrorStopsAndSaysWhichStation() {
		AudioService service = serviceWith(list("Radio153430/a", "a"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60_000, 0);
			// The error is set 500 ms into a 60 s track, so a run of 700 reaches it before the
			// track could end.
			info.scheduleErrorAtOffset(500, 1, -1004);
			return info;
		});
		List<String> errors = new ArrayList<>();
		receive(AudioService.BROADCAST_ERROR, i -> errors.add(i.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE)));

		send(AudioService.ACTION_PLAY, 0);
		AppHost.run(700);

		assertTrue(service.isStopped());
		// Exactly one error broadcast arrives, and its message names the station title "a".
		assertEquals(Arrays.asList(app.getString(R.string.audio_playback_error, "a")), errors);
	}

	/**
	 * Launching the first screen starts its own list playing, as Radio153430Test checks. A STOP
	 * therefore comes first, so the service is idle before the test's list is set.
	 */
	private AudioService serviceWith(Playlist list) {
		AppHost.launch();
		AudioService service = AppHost.service(AudioService.class);
		send(AudioService.ACTION_STOP, -1);
		service.setPlaylist(list);
		return service;
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		receive(AudioService.BROADCAST_STATE_CHANGED, i -> states.add(i.getStringExtra(AudioService.EXTRA_STATE)));
		return states;
	}

	/**
	 * Registers an anonymous receiver that hands every matching intent to sink. It stays
	 * registered for the rest of the test.
	 */
	private void receive(String action, java.util.function.Consumer<Intent> sink) {
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sink.accept(intent);
			}
		}, filter(action));
	}

	/**
	 * With CATEGORY_DEFAULT added, the filter matches intents of this action that carry no
	 * category or only the default one.
	 */
	static IntentFilter filter(String action) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/**
	 * Callers pass -1 as the index with PAUSE and STOP. Settling after each start keeps a test's
	 * steps in order.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		app.startService(intent);
		AppHost.settle();
	}

	/**
	 * Items point at localhost:18001 followed by their title and are all live. The owner is
	 * Radio153430's full class name.
	 */
	static Playlist list(String id, String... titles) {
		List<AudioItem> items = new ArrayList<>();
		for (String title : titles) {
			items.add(new AudioItem("http://localhost:18001/" + title, title, "", AudioItem.Type.LIVE));
		}
		Playlist list = new Playlist(items);
		list.id = id;
		list.ownerClass = Radio153430.class.getName();
		return list;
	}
}
