package com.fenvetor.canadaradioaceh;

import static com.fenvetor.canadaradioaceh.Screens.ageSavedList;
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

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/** The first screen's jobs, each used as a person would from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Radio153430Test {

	@Test
	public void startShowsTheListFromItsManagerAndPlaysTheFirstStation() {
		Activity activity = AppHost.launch().get();

		assertEquals("Radio Stations", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		assertEquals(3, list(activity).getAdapter().getItemCount());
		assertEquals("Station Two", text(row(activity, 1), R.id.title));
		assertEquals(PlaylistStatus.SAVED, Radio153430_PlaylistManager.readStatus(activity));
		assertTrue(activity.getFileStreamPath("Radio153430_playlist.json").exists());
		AudioService service = AppHost.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals("Station One", text(activity, R.id.track_title));
	}

	@Test
	public void controlsDriveTheServiceAndTheNotificationLeadsBack() {
		Activity activity = AppHost.launch().get();
		AudioService service = AppHost.service(AudioService.class);

		row(activity, 1).performClick();
		AppHost.settle();
		assertTrue(service.isPlaying());
		assertEquals("Station Two", service.getNowPlayingText());

		click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		int before = activity.findViewById(R.id.time_current).getVisibility();
		AppHost.run(600);
		assertNotEquals(before, activity.findViewById(R.id.time_current).getVisibility());

		click(activity, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Station Two", service.getNowPlayingText());
		click(activity, R.id.next);
		assertEquals("Station Three", service.getNowPlayingText());
		click(activity, R.id.prev);
		assertEquals("Station Two", service.getNowPlayingText());

		PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
		Intent back = shadowOf(tap).getSavedIntent();
		assertTrue(back.getBooleanExtra("fromNotification", false));
		Activity reopened = AppHost.launch(back).get();
		assertEquals(Radio153430.class, reopened.getClass());
		assertEquals("Station Two", service.getNowPlayingText());

		click(reopened, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void trackInfoShowsTheStationFiguresOrTheErrorPath() {
		Activity activity = AppHost.launch().get();

		Dialog info = trackInfo(activity, 0);
		String figures = text(info, R.id.shoutcast_text);
		assertTrue(figures, figures.startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 128)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_max_listeners, 50)));
		assertTrue(text(info, R.id.title_text).contains("Station 1 - Stand-in Song 1"));

		StationServer.stopStation(StationServer.port(3));
		try {
			Dialog failed = trackInfo(activity, 2);
			assertEquals("Station Three", text(failed, R.id.title_text));
			assertEquals(View.GONE, failed.findViewById(R.id.shoutcast_text).getVisibility());
		} finally {
			StationServer.startStation(StationServer.port(3));
		}
	}

	@Test
	public void shareSendsTheNowPlayingTextAndTheRowsStation() {
		Activity activity = AppHost.launch().get();

		menu(activity, R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Station One http://localhost:18001/stream", sent.getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(activity, 2, activity.getString(R.string.audio_context_menu_share));
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Station Three"));
	}

	@Test
	public void theSavedListIsReloadedWithinADayAndRefreshReexpandsIt() throws Exception {
		ActivityController<Activity> first = AppHost.launch();
		first.pause().stop().destroy();
		AppHost.settle();
		long expanded = ageSavedList(first.get(), Radio153430.class, 23);

		Activity activity = AppHost.launch().get();
		assertEquals(expanded, savedListTime(activity, Radio153430.class));
		assertEquals(3, list(activity).getAdapter().getItemCount());

		MenuItem refresh = toolbar(activity).getMenu().findItem(R.id.refresh);
		toolbar(activity).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		AppHost.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(savedListTime(activity, Radio153430.class) > expanded);
	}

	@Test
	public void optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack() {
		Activity activity = AppHost.launch().get();
		AudioService service = AppHost.service(AudioService.class);

		menu(activity, R.id.repeat_mode_all);
		menu(activity, R.id.shuffle_mode_on);
		android.content.SharedPreferences prefs = activity.getSharedPreferences(
			"com.fenvetor.canadaradioaceh.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

		menu(activity, R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		menu(activity, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void anOpenTrackInfoDialogSurvivesRotation() {
		ActivityController<Activity> controller = AppHost.launch();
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
	public void theDrawerListsTheScreensAndOpensOne() {
		Activity activity = AppHost.launch().get();
		ListView drawer = activity.findViewById(R.id.drawer_list);
		String[] screens = activity.getResources().getStringArray(R.array.activity_000_classes);

		assertEquals(screens.length, drawer.getCount());
		assertEquals("Radio Stations", drawer.getAdapter().getItem(0).toString());
		shadowOf(drawer).performItemClick(1);
		Activity opened = AppHost.follow().get();
		assertEquals(screens[1], opened.getClass().getName());
		assertEquals(opened.getTitle(), drawer.getAdapter().getItem(1).toString());
	}
}
