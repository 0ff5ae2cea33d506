/*
 * Runs the Radio153432 screen's jobs through the shared Screens scenarios and through tests of its
 * own. Unlike the other two screens, its track info also shows a toast when a station does not
 * answer. Its manager's status is read with getStatus. Its own tests cover a stale saved list, a
 * refresh that cannot reach the playlist, and leaving by the drawer. Stations stopped for a test
 * are restarted in finally.
 */
package com.fenvetor.canadaradioaceh;

import static com.fenvetor.canadaradioaceh.Screens.ageSavedList;
import static com.fenvetor.canadaradioaceh.Screens.list;
import static com.fenvetor.canadaradioaceh.Screens.openFromDrawer;
import static com.fenvetor.canadaradioaceh.Screens.savedListTime;
import static com.fenvetor.canadaradioaceh.Screens.text;
import static com.fenvetor.canadaradioaceh.Screens.toolbar;
import static com.fenvetor.canadaradioaceh.Screens.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/** Radio153432's jobs, each used as a person would, started from the screen or from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class Radio153432Test {

	@Test
	public void startShowsTheListFromItsManagerAndPlaysTheFirstStation() {
		Activity activity = AppHost.launch(Radio153432.class).get();

		Screens.showsTheListFromItsManagerAndPlaysTheFirstStation(activity, "Coast Stations", 2, "Harbour Radio", "Lighthouse FM",
			"http://localhost:18001/stream");
		assertEquals(PlaylistStatus.SAVED, Radio153432_PlaylistManager.getStatus(activity));
	}

	@Test
	public void controlsDriveTheServiceAndTheNotificationLeadsBack() {
		Screens.controlsDriveTheServiceAndTheNotificationLeadsBack(Radio153432.class, "Harbour Radio", "Lighthouse FM");
	}

	@Test
	public void trackInfoShowsTheStationFiguresOrTellsThatTheStationDoesNotAnswer() {
		Activity activity = AppHost.launch(Radio153432.class).get();

		Dialog info = trackInfo(activity, 0);
		String figures = text(info, R.id.shoutcast_text);
		assertTrue(figures, figures.startsWith(activity.getString(R.string.metadata_status_online)));
		// This station reports a bitrate of 160 and a listener limit of 300.
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 160)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_max_listeners, 300)));
		assertTrue(text(info, R.id.title_text).contains("Station 6 - Stand-in Song 6"));
		// Dismissed before the same row's info is asked for again.
		info.dismiss();

		StationServer.stopStation(StationServer.port(6));
		try {
			Dialog failed = trackInfo(activity, 0);
			// With the station down, this screen shows the unable_to_get_track_info toast and
			// still opens the dialog with the row's title alone.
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
		// Another server on the station's port answers 404 to every request and counts the
		// requests.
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
			// The first lookup asks once and shows one toast.
			assertEquals(1, ShadowToast.shownToastCount());

			Dialog again = trackInfo(activity, 0);
			// The second lookup asks nothing and shows no new toast, so the screen remembered this
			// station.
			assertEquals(1, asked.get());
			assertEquals(1, ShadowToast.shownToastCount());
			assertEquals("Harbour Radio", text(again, R.id.title_text));
		} finally {
			// This server is stopped before the station restarts, as both need the same port.
			other.stop(0);
			StationServer.startStation(StationServer.port(6));
		}
	}

	@Test
	public void shareSendsTheNowPlayingTextAndTheRowsStation() {
		Screens.shareSendsTheNowPlayingTextAndTheRowsStation(Radio153432.class, "Harbour Radio", "http://localhost:18006/stream",
			"Lighthouse FM", "http://localhost:18001/stream");
	}

	@Test
	public void theSavedListIsReloadedWithinADayAndRefreshReexpandsIt() throws IOException {
		Screens.theSavedListIsReloadedWithinADayAndRefreshReexpandsIt(Radio153432.class, 2);
	}

	@Test
	public void aListOlderThanADayIsExpandedAnew() throws IOException {
		ActivityController<Activity> first = AppHost.launch(Radio153432.class);
		// Destroying the screen and settling lets the list be saved before it is aged by 25 hours.
		first.pause().stop().destroy();
		AppHost.settle();
		long expanded = ageSavedList(first.get(), Radio153432.class, 25);

		Activity activity = AppHost.launch(Radio153432.class).get();
		// A save time newer than the aged one means the list was expanded again.
		assertTrue(savedListTime(activity, Radio153432.class) > expanded);
		assertEquals(2, list(activity).getAdapter().getItemCount());
	}

	@Test
	public void aRefreshThatCannotReachThePlaylistStopsTheSpinnerAndKeepsTheList() {
		Activity activity = AppHost.launch(Radio153432.class).get();
		MenuItem refresh = toolbar(activity).getMenu().findItem(R.id.refresh);

		// Stopping port 1 makes the refresh fail, as the ERROR_EXPANDING status below shows.
		StationServer.stopStation(StationServer.port(1));
		try {
			toolbar(activity).getMenu().performIdentifierAction(R.id.refresh, 0);
			// The spinner is checked once before settling, while the refresh is still pending, and
			// again after the refresh has failed.
			assertTrue(refresh.isActionViewExpanded());
			AppHost.settle();
			assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio153432_PlaylistManager.getStatus(activity));
			assertFalse(refresh.isActionViewExpanded());
			// Both earlier rows stay shown after the failure.
			assertEquals(2, list(activity).getAdapter().getItemCount());
		} finally {
			StationServer.startStation(StationServer.port(1));
		}
	}

	@Test
	public void optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack() {
		Screens.optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack(Radio153432.class);
	}

	@Test
	public void modeButtonsToggleShuffleCycleRepeatAndARefreshKeepsShuffle() {
		Screens.modeButtonsToggleShuffleCycleRepeatAndARefreshKeepsShuffle(Radio153432.class);
	}

	@Test
	public void anOpenTrackInfoDialogSurvivesRotation() {
		Screens.anOpenTrackInfoDialogSurvivesRotation(Radio153432.class, 2);
	}

	@Test
	public void theDrawerOpensThisScreenAndLeadsOnFromIt() {
		Activity start = AppHost.launch().get();
		openFromDrawer(start, "Coast Stations");
		Activity activity = AppHost.follow().get();
		assertEquals(Radio153432.class, activity.getClass());
		assertEquals(2, list(activity).getAdapter().getItemCount());

		ListView drawer = activity.findViewById(R.id.drawer_list);
		// This screen's drawer lists as many screens as the class array names.
		assertEquals(activity.getResources().getStringArray(R.array.activity_000_classes).length, drawer.getCount());
		openFromDrawer(activity, "Radio Stations");
		assertEquals(Radio153430.class, AppHost.follow().get().getClass());
	}
}
