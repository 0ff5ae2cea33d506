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

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/** Radio153433's jobs, each used as a person would, on the screen as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class Radio153433Test {

	@Test
	public void startShowsTheListFromItsManagerAndPlaysTheFirstStation() {
		Activity activity = AppHost.launch(Radio153433.class).get();

		assertEquals("Prairie Stations", toolbar(activity).getTitle());
		assertEquals(2, list(activity).getAdapter().getItemCount());
		assertEquals("Lakeside FM", text(row(activity, 1), R.id.title));
		assertEquals(PlaylistStatus.SAVED, Radio153433_PlaylistManager.getStatus(activity));
		assertTrue(activity.getFileStreamPath("Radio153433_playlist.json").exists());
		AudioService service = AppHost.service(AudioService.class);
		// the list arrived after the service was bound, and the stopped service was started on it
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals("http://localhost:18003/stream", service.getPlaylist().getUri(1));
		assertEquals("Prairie Radio", text(activity, R.id.track_title));
	}

	@Test
	public void theAutoPlayTrackExtraPicksTheStation() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), Radio153433.class).putExtra("AutoPlayTrack", 1);
		Activity activity = AppHost.launch(start).get();

		AudioService service = AppHost.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Lakeside FM", service.getNowPlayingText());
		assertEquals("Lakeside FM", text(activity, R.id.track_title));
	}

	@Test
	public void controlsDriveTheServiceAndTheNotificationLeadsBack() {
		Activity activity = AppHost.launch(Radio153433.class).get();
		AudioService service = AppHost.service(AudioService.class);

		row(activity, 1).performClick();
		AppHost.settle();
		assertEquals("Lakeside FM", service.getNowPlayingText());

		click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		int before = activity.findViewById(R.id.time_current).getVisibility();
		AppHost.run(600);
		assertNotEquals(before, activity.findViewById(R.id.time_current).getVisibility());

		click(activity, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Lakeside FM", service.getNowPlayingText());
		click(activity, R.id.prev);
		assertEquals("Prairie Radio", service.getNowPlayingText());
		click(activity, R.id.next);
		assertEquals("Lakeside FM", service.getNowPlayingText());

		PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
		Intent back = shadowOf(tap).getSavedIntent();
		Activity reopened = AppHost.launch(back).get();
		assertEquals(Radio153433.class, reopened.getClass());
		assertEquals("Lakeside FM", service.getNowPlayingText());

		click(reopened, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void trackInfoShowsTheStationFiguresOrTheErrorPath() {
		Activity activity = AppHost.launch(Radio153433.class).get();

		Dialog info = trackInfo(activity, 0);
		String figures = text(info, R.id.shoutcast_text);
		assertTrue(figures, figures.startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 64)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_max_listeners, 100)));
		assertTrue(text(info, R.id.title_text).contains("Station 2 - Stand-in Song 2"));

		StationServer.stopStation(StationServer.port(3));
		try {
			Dialog failed = trackInfo(AppHost.launch(Radio153433.class).get(), 1);
			assertEquals("Lakeside FM", text(failed, R.id.title_text));
			assertEquals(View.GONE, failed.findViewById(R.id.shoutcast_text).getVisibility());
		} finally {
			StationServer.startStation(StationServer.port(3));
		}
	}

	@Test
	public void aStationThatDidNotAnswerIsAskedAgainAfterRotation() {
		ActivityController<Activity> controller = AppHost.launch(Radio153433.class);
		StationServer.stopStation(StationServer.port(3));
		try {
			trackInfo(controller.get(), 1);
		} finally {
			StationServer.startStation(StationServer.port(3));
		}

		// the screen keeps the station it should not ask again across rotation; this one is not it
		controller.recreate();
		AppHost.settle();
		Dialog info = trackInfo(controller.get(), 1);
		assertTrue(text(info, R.id.shoutcast_text).contains(controller.get().getString(R.string.metadata_bitrate, 96)));
	}

	@Test
	public void shareSendsTheNowPlayingTextAndTheRowsStation() {
		Activity activity = AppHost.launch(Radio153433.class).get();

		menu(activity, R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Prairie Radio http://localhost:18002/stream", sent.getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(activity, 1, activity.getString(R.string.audio_context_menu_share));
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Lakeside FM http://localhost:18003/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theSavedListIsReloadedWithinADayAndRefreshReexpandsIt() throws Exception {
		ActivityController<Activity> first = AppHost.launch(Radio153433.class);
		first.pause().stop().destroy();
		AppHost.settle();
		long expanded = ageSavedList(first.get(), Radio153433.class, 23);

		Activity activity = AppHost.launch(Radio153433.class).get();
		assertEquals(expanded, savedListTime(activity, Radio153433.class));
		assertEquals(2, list(activity).getAdapter().getItemCount());

		MenuItem refresh = toolbar(activity).getMenu().findItem(R.id.refresh);
		toolbar(activity).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		AppHost.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(savedListTime(activity, Radio153433.class) > expanded);
	}

	@Test
	public void aListOlderThanADayIsExpandedAfresh() throws Exception {
		ActivityController<Activity> first = AppHost.launch(Radio153433.class);
		first.pause().stop().destroy();
		AppHost.settle();
		long expanded = ageSavedList(first.get(), Radio153433.class, 25);

		Activity activity = AppHost.launch(Radio153433.class).get();
		assertTrue(savedListTime(activity, Radio153433.class) > expanded);
		assertEquals(2, list(activity).getAdapter().getItemCount());
	}

	@Test
	public void optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack() {
		Activity activity = AppHost.launch(Radio153433.class).get();
		AudioService service = AppHost.service(AudioService.class);

		menu(activity, R.id.repeat_mode_all);
		menu(activity, R.id.shuffle_mode_on);
		android.content.SharedPreferences prefs = activity.getSharedPreferences(
			"com.fenvetor.canadaradioaceh.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

		menu(activity, R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		menu(activity, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void anOpenTrackInfoDialogSurvivesRotation() {
		ActivityController<Activity> controller = AppHost.launch(Radio153433.class);
		Dialog info = trackInfo(controller.get(), 0);
		String figures = text(info, R.id.shoutcast_text);

		controller.recreate();
		AppHost.settle();
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals(figures, text(restored, R.id.shoutcast_text));
		assertEquals(2, list(controller.get()).getAdapter().getItemCount());
	}

	@Test
	public void theDrawerOpensTheScreenWithoutCuttingOffThePlayingStation() {
		Activity activity = AppHost.launch().get();
		ListView drawer = activity.findViewById(R.id.drawer_list);
		int entry = Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes))
			.indexOf(Radio153433.class.getName());

		assertEquals("Prairie Stations", drawer.getAdapter().getItem(entry).toString());
		shadowOf(drawer).performItemClick(entry);
		Activity opened = AppHost.follow().get();
		assertEquals(Radio153433.class, opened.getClass());
		assertEquals(2, list(opened).getAdapter().getItemCount());
		assertEquals("Station One", AppHost.service(AudioService.class).getNowPlayingText());
	}

	@Test
	public void aStationPausedOnAnotherScreenGivesWayToTheFirstStation() {
		Activity other = AppHost.launch().get();
		click(other, R.id.pause);

		AppHost.launch(Radio153433.class);
		AudioService service = AppHost.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Prairie Radio", service.getNowPlayingText());
	}
}
