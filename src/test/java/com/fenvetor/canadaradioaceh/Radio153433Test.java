/*
 * Robolectric tests that launch the Radio153433 screen through AppHost, use it as a person would,
 * and check both the screen and the shared AudioService. Shared scenarios run through Screens,
 * given this screen's own titles, row counts and stream addresses; the tests here cover what
 * differs for this screen. Local streams come from StationServer. A test that stops a station
 * restarts it in a finally block, so later tests still find every station answering. Each helper
 * step settles AppHost's queued work before the asserts read state.
 */
package com.fenvetor.canadaradioaceh;

import static com.fenvetor.canadaradioaceh.Screens.ageSavedList;
import static com.fenvetor.canadaradioaceh.Screens.click;
import static com.fenvetor.canadaradioaceh.Screens.list;
import static com.fenvetor.canadaradioaceh.Screens.savedListTime;
import static com.fenvetor.canadaradioaceh.Screens.text;
import static com.fenvetor.canadaradioaceh.Screens.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import station.StationServer;

/** Radio153433's jobs, each used as a person would, on the screen as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class Radio153433Test {

	@Test
	public void startShowsTheListFromItsManagerAndPlaysTheFirstStation() {
		// AppHost.launch gives a controller; get takes the screen it started, with the list and
		// player already set up by the time the helpers read them.
		Activity activity = AppHost.launch(Radio153433.class).get();

		Screens.showsTheListFromItsManagerAndPlaysTheFirstStation(activity, "Prairie Stations", 2, "Prairie Radio", "Lakeside FM",
			"http://localhost:18003/stream");
		// Radio153433's manager is read through getStatus, where Radio153434's uses readStatus;
		// after a first start both must report the list as SAVED.
		assertEquals(PlaylistStatus.SAVED, Radio153433_PlaylistManager.getStatus(activity));
	}

	@Test
	public void theAutoPlayTrackExtraPicksTheStation() {
		// AutoPlayTrack is a zero-based row index: 1 picks the second row, Lakeside FM, in place
		// of the first station a plain start plays.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), Radio153433.class).putExtra("AutoPlayTrack", 1);
		Activity activity = AppHost.launch(start).get();

		AudioService service = AppHost.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Lakeside FM", service.getNowPlayingText());
		// The service's text and the screen's title view must agree, so the screen has caught up
		// with the station the extra chose.
		assertEquals("Lakeside FM", text(activity, R.id.track_title));
	}

	@Test
	public void controlsDriveTheServiceAndTheNotificationLeadsBack() {
		Screens.controlsDriveTheServiceAndTheNotificationLeadsBack(Radio153433.class, "Prairie Radio", "Lakeside FM");
	}

	@Test
	public void trackInfoShowsTheStationFiguresOrTheErrorPath() {
		Activity activity = AppHost.launch(Radio153433.class).get();

		// Row 0's local station answers with bitrate 64 and 100 maximum listeners; the figures
		// text must begin with the online status and hold both values.
		Dialog info = trackInfo(activity, 0);
		String figures = text(info, R.id.shoutcast_text);
		assertTrue(figures, figures.startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 64)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_max_listeners, 100)));
		assertTrue(text(info, R.id.title_text).contains("Station 2 - Stand-in Song 2"));

		// Stopping the station behind port(3) makes row 1's request fail; the finally restarts it
		// even when an assert throws.
		StationServer.stopStation(StationServer.port(3));
		try {
			// On the failing path the dialog still opens, with the row's own title and the figures
			// view hidden rather than left empty.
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
		// The station is down for this first ask only, so row 1's first request fails before the
		// rotation.
		StationServer.stopStation(StationServer.port(3));
		try {
			trackInfo(controller.get(), 1);
		} finally {
			StationServer.startStation(StationServer.port(3));
		}

		// the screen keeps the station it should not ask again across rotation; this one is not it
		controller.recreate();
		// Settling lets the recreated screen finish starting before the second ask; the bitrate 96
		// figure proves the station was queried again, not skipped for its earlier failure.
		AppHost.settle();
		Dialog info = trackInfo(controller.get(), 1);
		assertTrue(text(info, R.id.shoutcast_text).contains(controller.get().getString(R.string.metadata_bitrate, 96)));
	}

	@Test
	public void shareSendsTheNowPlayingTextAndTheRowsStation() {
		Screens.shareSendsTheNowPlayingTextAndTheRowsStation(Radio153433.class, "Prairie Radio", "http://localhost:18002/stream",
			"Lakeside FM", "http://localhost:18003/stream");
	}

	@Test
	public void theSavedListIsReloadedWithinADayAndRefreshReexpandsIt() throws IOException {
		Screens.theSavedListIsReloadedWithinADayAndRefreshReexpandsIt(Radio153433.class, 2);
	}

	@Test
	public void aListOlderThanADayIsExpandedAfresh() throws Exception {
		ActivityController<Activity> first = AppHost.launch(Radio153433.class);
		// Destroying and settling lets the first start finish writing its list before the file is
		// rewritten to look 25 hours old, beyond the one day a reload accepts.
		first.pause().stop().destroy();
		AppHost.settle();
		long expanded = ageSavedList(first.get(), Radio153433.class, 25);

		Activity activity = AppHost.launch(Radio153433.class).get();
		// A newer save time than the aged one means the list was expanded afresh rather than
		// loaded from the file.
		assertTrue(savedListTime(activity, Radio153433.class) > expanded);
		assertEquals(2, list(activity).getAdapter().getItemCount());
	}

	@Test
	public void optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack() {
		Screens.optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack(Radio153433.class);
	}

	@Test
	public void anOpenTrackInfoDialogSurvivesRotation() {
		Screens.anOpenTrackInfoDialogSurvivesRotation(Radio153433.class, 2);
	}

	@Test
	public void theDrawerOpensTheScreenWithoutCuttingOffThePlayingStation() {
		// Launching with no class starts the default screen, whose drawer lists every screen in
		// activity_000_classes; the entry is found by class name so the array's order does not
		// matter.
		Activity activity = AppHost.launch().get();
		ListView drawer = activity.findViewById(R.id.drawer_list);
		int entry = Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes))
			.indexOf(Radio153433.class.getName());

		assertEquals("Prairie Stations", drawer.getAdapter().getItem(entry).toString());
		shadowOf(drawer).performItemClick(entry);
		Activity opened = AppHost.follow().get();
		assertEquals(Radio153433.class, opened.getClass());
		assertEquals(2, list(opened).getAdapter().getItemCount());
		// Opening from the drawer leaves the service on Station One, which the default screen
		// started, instead of switching to this screen's first row.
		assertEquals("Station One", AppHost.service(AudioService.class).getNowPlayingText());
	}

	@Test
	public void aStationPausedOnAnotherScreenGivesWayToTheFirstStation() {
		Activity other = AppHost.launch().get();
		// Pausing on the other screen first is the case where this screen takes over: it plays its
		// own first station rather than leaving the paused one.
		click(other, R.id.pause);

		AppHost.launch(Radio153433.class);
		AudioService service = AppHost.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Prairie Radio", service.getNowPlayingText());
	}
}
