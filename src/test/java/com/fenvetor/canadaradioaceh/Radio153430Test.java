/*
 * Runs the first screen's jobs from a fresh launch, most of them through shared scenarios in
 * Screens that are given this screen's class, station titles, addresses and row count. Its own
 * tests check the track info figures read from a station, the dialog's fallback when a station is
 * down, and the drawer that lists and opens screens. Any station stopped for a test is started
 * again in finally so later tests find it.
 */
package com.fenvetor.canadaradioaceh;

import static com.fenvetor.canadaradioaceh.Screens.text;
import static com.fenvetor.canadaradioaceh.Screens.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

/** The first screen's jobs, each used as a person would from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class Radio153430Test {

	@Test
	public void startShowsTheListFromItsManagerAndPlaysTheFirstStation() {
		Activity activity = AppHost.launch().get();

		Screens.showsTheListFromItsManagerAndPlaysTheFirstStation(activity, "Radio Stations", 3, "Station One", "Station Two",
			"http://localhost:18002/stream");
		assertEquals(PlaylistStatus.SAVED, Radio153430_PlaylistManager.readStatus(activity));
	}

	@Test
	public void controlsDriveTheServiceAndTheNotificationLeadsBack() {
		Screens.controlsDriveTheServiceAndTheNotificationLeadsBack(Radio153430.class, "Station One", "Station Two");
	}

	@Test
	public void trackInfoShowsTheStationFiguresOrTheErrorPath() {
		Activity activity = AppHost.launch().get();

		Dialog info = trackInfo(activity, 0);
		// The figures text begins with the online status and holds this station's bitrate of 128
		// and listener limit of 50.
		String figures = text(info, R.id.shoutcast_text);
		assertTrue(figures, figures.startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 128)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_max_listeners, 50)));
		assertTrue(text(info, R.id.title_text).contains("Station 1 - Stand-in Song 1"));

		// With the third row's station stopped, that row's dialog falls back to the row's title
		// and hides the figures.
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
		Screens.shareSendsTheNowPlayingTextAndTheRowsStation(Radio153430.class, "Station One", "http://localhost:18001/stream",
			"Station Two", "http://localhost:18002/stream");
	}

	@Test
	public void theSavedListIsReloadedWithinADayAndRefreshReexpandsIt() throws IOException {
		Screens.theSavedListIsReloadedWithinADayAndRefreshReexpandsIt(Radio153430.class, 3);
	}

	@Test
	public void optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack() {
		Screens.optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack(Radio153430.class);
	}

	@Test
	public void modeButtonsToggleShuffleCycleRepeatAndARefreshKeepsBoth() {
		Screens.modeButtonsToggleShuffleCycleRepeatAndARefreshKeepsShuffle(Radio153430.class);
		// Beyond the shared scenario, the service's list keeps ONE_TRACK, the repeat mode the
		// buttons left it in.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, AppHost.service(AudioService.class).getPlaylist().repeatMode);
	}

	@Test
	public void anOpenTrackInfoDialogSurvivesRotation() {
		Screens.anOpenTrackInfoDialogSurvivesRotation(Radio153430.class, 3);
	}

	@Test
	public void theDrawerListsTheScreensAndOpensOne() {
		Activity activity = AppHost.launch().get();
		ListView drawer = activity.findViewById(R.id.drawer_list);
		String[] screens = activity.getResources().getStringArray(R.array.activity_000_classes);

		// The drawer has one row per class named in activity_000_classes, and the first row
		// carries this screen's title.
		assertEquals(screens.length, drawer.getCount());
		assertEquals("Radio Stations", drawer.getAdapter().getItem(0).toString());
		shadowOf(drawer).performItemClick(1);
		// Clicking row 1 opens the screen whose class is the second name in that array, titled as
		// its row.
		Activity opened = AppHost.follow().get();
		assertEquals(screens[1], opened.getClass().getName());
		assertEquals(opened.getTitle(), drawer.getAdapter().getItem(1).toString());
	}
}
