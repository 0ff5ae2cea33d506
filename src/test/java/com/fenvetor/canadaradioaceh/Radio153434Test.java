package com.fenvetor.canadaradioaceh;

import static com.fenvetor.canadaradioaceh.Screens.click;
import static com.fenvetor.canadaradioaceh.Screens.contextMenu;
import static com.fenvetor.canadaradioaceh.Screens.list;
import static com.fenvetor.canadaradioaceh.Screens.menu;
import static com.fenvetor.canadaradioaceh.Screens.row;
import static com.fenvetor.canadaradioaceh.Screens.savedListTime;
import static com.fenvetor.canadaradioaceh.Screens.text;
import static com.fenvetor.canadaradioaceh.Screens.toolbar;
import static com.fenvetor.canadaradioaceh.Screens.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/** Radio153434's jobs, each used as a person would, the screen opened as the drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class Radio153434Test {

	@Test
	public void startShowsTheListFromItsManagerAndPlaysTheFirstStation() {
		Activity activity = AppHost.launch(Radio153434.class).get();

		assertEquals("River Stations", toolbar(activity).getTitle());
		assertEquals(3, list(activity).getAdapter().getItemCount());
		assertEquals("Forest FM", text(row(activity, 1), R.id.title));
		assertEquals(PlaylistStatus.SAVED, Radio153434_PlaylistManager.readStatus(activity));
		assertTrue(activity.getFileStreamPath("Radio153434_playlist.json").exists());
		AudioService service = AppHost.service(AudioService.class);
		assertEquals("http://localhost:18004/stream", service.getPlaylist().getUri(1));
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals("River Radio", text(activity, R.id.track_title));
	}

	@Test
	public void aStartWithAnAutoPlayTrackPlaysThatStation() {
		AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), Radio153434.class).putExtra("AutoPlayTrack", 2));

		AudioService service = AppHost.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Island Radio", service.getNowPlayingText());
	}

	@Test
	public void controlsDriveTheServiceAndTheNotificationLeadsBack() {
		Activity activity = AppHost.launch(Radio153434.class).get();
		AudioService service = AppHost.service(AudioService.class);

		row(activity, 1).performClick();
		AppHost.settle();
		assertTrue(service.isPlaying());
		assertEquals("Forest FM", service.getNowPlayingText());

		click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		int before = activity.findViewById(R.id.time_current).getVisibility();
		AppHost.run(600);
		assertNotEquals(before, activity.findViewById(R.id.time_current).getVisibility());

		click(activity, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Forest FM", service.getNowPlayingText());
		click(activity, R.id.next);
		assertEquals("Island Radio", service.getNowPlayingText());
		click(activity, R.id.prev);
		assertEquals("Forest FM", service.getNowPlayingText());

		PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
		Activity reopened = AppHost.launch(shadowOf(tap).getSavedIntent()).get();
		assertEquals(Radio153434.class, reopened.getClass());
		assertEquals("Forest FM", service.getNowPlayingText());

		click(reopened, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void trackInfoShowsTheStationFiguresOrTheErrorPath() {
		Activity activity = AppHost.launch(Radio153434.class).get();

		Dialog info = trackInfo(activity, 0);
		String figures = text(info, R.id.shoutcast_text);
		assertTrue(figures, figures.startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 192)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_max_listeners, 250)));
		assertTrue(text(info, R.id.title_text).contains("Station 5 - Stand-in Song 5"));
		info.dismiss();

		StationServer.stopStation(StationServer.port(6));
		try {
			Dialog failed = trackInfo(activity, 2);
			assertEquals("Island Radio", text(failed, R.id.title_text));
			assertEquals(View.GONE, failed.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		} finally {
			StationServer.startStation(StationServer.port(6));
		}
	}

	/** Only a station whose page was turned down is left alone; one that did not answer is asked again. */
	@Test
	public void aStationThatDidNotAnswerIsAskedAgain() {
		Activity activity = AppHost.launch(Radio153434.class).get();
		StationServer.stopStation(StationServer.port(6));
		try {
			trackInfo(activity, 2).dismiss();
		} finally {
			StationServer.startStation(StationServer.port(6));
		}

		Dialog info = trackInfo(activity, 2);
		assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 160)));
	}

	@Test
	public void shareSendsTheNowPlayingTextAndTheRowsStation() {
		Activity activity = AppHost.launch(Radio153434.class).get();

		menu(activity, R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to River Radio http://localhost:18005/stream", sent.getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(activity, 1, activity.getString(R.string.audio_context_menu_share));
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Forest FM http://localhost:18004/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theSavedListIsReloadedWithinADayAndRefreshReexpandsIt() throws Exception {
		ActivityController<Activity> first = AppHost.launch(Radio153434.class);
		long expanded = savedListTime(first.get(), Radio153434.class);
		first.pause().stop().destroy();

		ShadowSystemClock.advanceBy(Duration.ofHours(23));
		Activity activity = AppHost.launch(Radio153434.class).get();
		assertEquals(expanded, savedListTime(activity, Radio153434.class));
		assertEquals(3, list(activity).getAdapter().getItemCount());

		MenuItem refresh = toolbar(activity).getMenu().findItem(R.id.refresh);
		toolbar(activity).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		AppHost.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(savedListTime(activity, Radio153434.class) > expanded);
	}

	@Test
	public void optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack() {
		Activity activity = AppHost.launch(Radio153434.class).get();
		AudioService service = AppHost.service(AudioService.class);

		menu(activity, R.id.repeat_mode_single);
		menu(activity, R.id.shuffle_mode_on);
		android.content.SharedPreferences prefs = activity.getSharedPreferences(
			"com.fenvetor.canadaradioaceh.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

		menu(activity, R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		menu(activity, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void anOpenTrackInfoDialogSurvivesRotation() {
		ActivityController<Activity> controller = AppHost.launch(Radio153434.class);
		Dialog info = trackInfo(controller.get(), 0);
		String figures = text(info, R.id.shoutcast_text);

		controller.recreate();
		AppHost.settle();
		Dialog restored = shadowOf(controller.get()).getDialogById(2);
		assertNotSame(info, restored);
		assertTrue(restored.isShowing());
		assertEquals(figures, text(restored, R.id.shoutcast_text));
		assertEquals(3, list(controller.get()).getAdapter().getItemCount());
	}

	@Test
	public void theDrawerOpensThisScreenAndListsTheOthers() {
		Activity start = AppHost.launch().get();
		String[] screens = start.getResources().getStringArray(R.array.activity_000_classes);
		int index = Arrays.asList(screens).indexOf(Radio153434.class.getName());
		ListView drawer = start.findViewById(R.id.drawer_list);

		assertEquals("River Stations", drawer.getAdapter().getItem(index).toString());
		shadowOf(drawer).performItemClick(index);
		Activity activity = AppHost.follow().get();
		assertEquals(Radio153434.class, activity.getClass());
		assertEquals(3, list(activity).getAdapter().getItemCount());

		ListView own = activity.findViewById(R.id.drawer_list);
		assertEquals(screens.length, own.getCount());
		shadowOf(own).performItemClick(0);
		assertEquals(Radio153430.class, AppHost.follow().get().getClass());
	}
}
