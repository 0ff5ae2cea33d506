package com.fenvetor.canadaradioaceh;

import static com.fenvetor.canadaradioaceh.Screens.ageSavedList;
import static com.fenvetor.canadaradioaceh.Screens.click;
import static com.fenvetor.canadaradioaceh.Screens.contextMenu;
import static com.fenvetor.canadaradioaceh.Screens.list;
import static com.fenvetor.canadaradioaceh.Screens.menu;
import static com.fenvetor.canadaradioaceh.Screens.openFromDrawer;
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
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/** Radio153432's jobs, each used as a person would, started from the screen or from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class Radio153432Test {

	@Test
	public void startShowsTheListFromItsManagerAndPlaysTheFirstStation() {
		Activity activity = AppHost.launch(Radio153432.class).get();

		assertEquals("Coast Stations", toolbar(activity).getTitle());
		assertEquals(2, list(activity).getAdapter().getItemCount());
		assertEquals("Lighthouse FM", text(row(activity, 1), R.id.title));
		// the .pls entry was expanded into the stream it names
		assertEquals("http://localhost:18001/stream", ((AudioListAdapter) list(activity).getAdapter()).getItem(1).uri);
		assertEquals(PlaylistStatus.SAVED, Radio153432_PlaylistManager.getStatus(activity));
		assertTrue(activity.getFileStreamPath("Radio153432_playlist.json").exists());
		AudioService service = AppHost.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals("Harbour Radio", text(activity, R.id.track_title));
	}

	@Test
	public void controlsDriveTheServiceAndTheNotificationLeadsBack() {
		Activity activity = AppHost.launch(Radio153432.class).get();
		AudioService service = AppHost.service(AudioService.class);

		row(activity, 1).performClick();
		AppHost.settle();
		assertTrue(service.isPlaying());
		assertEquals("Lighthouse FM", service.getNowPlayingText());

		click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		int before = activity.findViewById(R.id.time_current).getVisibility();
		AppHost.run(600);
		assertNotEquals(before, activity.findViewById(R.id.time_current).getVisibility());

		click(activity, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Lighthouse FM", service.getNowPlayingText());
		click(activity, R.id.prev);
		assertEquals("Harbour Radio", service.getNowPlayingText());
		click(activity, R.id.next);
		assertEquals("Lighthouse FM", service.getNowPlayingText());

		PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
		Intent back = shadowOf(tap).getSavedIntent();
		assertTrue(back.getBooleanExtra("fromNotification", false));
		Activity reopened = AppHost.launch(back).get();
		assertEquals(Radio153432.class, reopened.getClass());
		// no auto-play from the notification: the station keeps playing
		assertTrue(service.isPlaying());
		assertEquals("Lighthouse FM", service.getNowPlayingText());

		click(reopened, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void trackInfoShowsTheStationFiguresOrTellsThatTheStationDoesNotAnswer() {
		Activity activity = AppHost.launch(Radio153432.class).get();

		Dialog info = trackInfo(activity, 0);
		String figures = text(info, R.id.shoutcast_text);
		assertTrue(figures, figures.startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 160)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_max_listeners, 300)));
		assertTrue(text(info, R.id.title_text).contains("Station 6 - Stand-in Song 6"));
		info.dismiss();

		StationServer.stopStation(StationServer.port(6));
		try {
			Dialog failed = trackInfo(activity, 0);
			assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			assertEquals("Harbour Radio", text(failed, R.id.title_text));
			assertEquals(View.GONE, failed.findViewById(R.id.shoutcast_text).getVisibility());
		} finally {
			StationServer.startStation(StationServer.port(6));
		}
	}

	@Test
	public void aStationWhoseServerHasNoFiguresPageIsNotAskedAgain() throws IOException {
		Activity activity = AppHost.launch(Radio153432.class).get();
		StationServer.stopStation(StationServer.port(6));
		AtomicInteger asked = new AtomicInteger();
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", StationServer.port(6)), 0);
		other.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		other.start();
		try {
			trackInfo(activity, 0).dismiss();
			assertEquals(1, asked.get());
			assertEquals(1, ShadowToast.shownToastCount());

			Dialog again = trackInfo(activity, 0);
			assertEquals(1, asked.get());
			assertEquals(1, ShadowToast.shownToastCount());
			assertEquals("Harbour Radio", text(again, R.id.title_text));
		} finally {
			other.stop(0);
			StationServer.startStation(StationServer.port(6));
		}
	}

	@Test
	public void shareSendsTheNowPlayingTextAndTheRowsStation() {
		Activity activity = AppHost.launch(Radio153432.class).get();

		menu(activity, R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Harbour Radio http://localhost:18006/stream", sent.getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(activity, 1, activity.getString(R.string.audio_context_menu_share));
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Lighthouse FM http://localhost:18001/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theSavedListIsReloadedWithinADayAndRefreshReexpandsIt() throws IOException {
		ActivityController<Activity> first = AppHost.launch(Radio153432.class);
		first.pause().stop().destroy();
		AppHost.settle();
		long expanded = ageSavedList(first.get(), Radio153432.class, 23);

		Activity activity = AppHost.launch(Radio153432.class).get();
		assertEquals(expanded, savedListTime(activity, Radio153432.class));
		assertEquals(2, list(activity).getAdapter().getItemCount());

		MenuItem refresh = toolbar(activity).getMenu().findItem(R.id.refresh);
		toolbar(activity).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		AppHost.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(savedListTime(activity, Radio153432.class) > expanded);
	}

	@Test
	public void aListOlderThanADayIsExpandedAnew() throws IOException {
		ActivityController<Activity> first = AppHost.launch(Radio153432.class);
		first.pause().stop().destroy();
		AppHost.settle();
		long expanded = ageSavedList(first.get(), Radio153432.class, 25);

		Activity activity = AppHost.launch(Radio153432.class).get();
		assertTrue(savedListTime(activity, Radio153432.class) > expanded);
		assertEquals(2, list(activity).getAdapter().getItemCount());
	}

	@Test
	public void aRefreshThatCannotReachThePlaylistStopsTheSpinnerAndKeepsTheList() {
		Activity activity = AppHost.launch(Radio153432.class).get();
		MenuItem refresh = toolbar(activity).getMenu().findItem(R.id.refresh);

		StationServer.stopStation(StationServer.port(1));
		try {
			toolbar(activity).getMenu().performIdentifierAction(R.id.refresh, 0);
			assertTrue(refresh.isActionViewExpanded());
			AppHost.settle();
			assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio153432_PlaylistManager.getStatus(activity));
			assertFalse(refresh.isActionViewExpanded());
			assertEquals(2, list(activity).getAdapter().getItemCount());
		} finally {
			StationServer.startStation(StationServer.port(1));
		}
	}

	@Test
	public void optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack() {
		Activity activity = AppHost.launch(Radio153432.class).get();
		AudioService service = AppHost.service(AudioService.class);

		menu(activity, R.id.repeat_mode_all);
		menu(activity, R.id.shuffle_mode_on);
		SharedPreferences prefs = activity.getSharedPreferences(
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
		ActivityController<Activity> controller = AppHost.launch(Radio153432.class);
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
	public void theDrawerOpensThisScreenAndLeadsOnFromIt() {
		Activity start = AppHost.launch().get();
		openFromDrawer(start, "Coast Stations");
		Activity activity = AppHost.follow().get();
		assertEquals(Radio153432.class, activity.getClass());
		assertEquals(2, list(activity).getAdapter().getItemCount());

		ListView drawer = activity.findViewById(R.id.drawer_list);
		assertEquals(activity.getResources().getStringArray(R.array.activity_000_classes).length, drawer.getCount());
		openFromDrawer(activity, "Radio Stations");
		assertEquals(Radio153430.class, AppHost.follow().get().getClass());
	}
}
