/*
 * Robolectric tests for the Radio153434 screen, which has three rows and the shuffle and repeat
 * buttons, each used as a person would. Shared scenarios go through Screens with this screen's own
 * values, while the tests here cover auto-play, track info failure toasts, asking again after a
 * failed request, and the drawer in both directions. Stations are served locally by StationServer.
 * A station stopped for a test is restarted in a finally block so later tests are unaffected.
 */
package com.fenvetor.canadaradioaceh;

import static com.fenvetor.canadaradioaceh.Screens.list;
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
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/** Radio153434's jobs, each used as a person would, the screen opened as the drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class Radio153434Test {

	@Test
	public void startShowsTheListFromItsManagerAndPlaysTheFirstStation() {
		Activity activity = AppHost.launch(Radio153434.class).get();

		Screens.showsTheListFromItsManagerAndPlaysTheFirstStation(activity, "River Stations", 3, "River Radio", "Forest FM",
			"http://localhost:18004/stream");
		// This manager is read through readStatus; a first start must leave the expanded list
		// SAVED.
		assertEquals(PlaylistStatus.SAVED, Radio153434_PlaylistManager.readStatus(activity));
	}

	@Test
	public void aStartWithAnAutoPlayTrackPlaysThatStationOnce() {
		// AutoPlayTrack 2 is the zero-based index of the third row, Island Radio.
		ActivityController<Activity> controller =
			AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), Radio153434.class).putExtra("AutoPlayTrack", 2));

		AudioService service = AppHost.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Island Radio", service.getNowPlayingText());

		// Stopping and then recreating from the same intent checks the extra is acted on once
		// only: the rebuilt screen must not start Island Radio again.
		Screens.click(controller.get(), R.id.stop);
		controller.recreate();
		AppHost.settle();
		assertTrue(service.isStopped());
	}

	@Test
	public void controlsDriveTheServiceAndTheNotificationLeadsBack() {
		Screens.controlsDriveTheServiceAndTheNotificationLeadsBack(Radio153434.class, "River Radio", "Forest FM");
	}

	@Test
	public void trackInfoShowsTheStationFiguresOrTheErrorPath() {
		Activity activity = AppHost.launch(Radio153434.class).get();

		Dialog info = trackInfo(activity, 0);
		String figures = text(info, R.id.shoutcast_text);
		assertTrue(figures, figures.startsWith(activity.getString(R.string.metadata_status_online)));
		// Row 0's station reports bitrate 192 and 250 maximum listeners.
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 192)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_max_listeners, 250)));
		assertTrue(text(info, R.id.title_text).contains("Station 5 - Stand-in Song 5"));
		// Dismissed so that the next trackInfo call, which looks up the same dialog id, asserts on
		// a dialog the new request showed.
		info.dismiss();

		// The station behind port(6) answers for row 2; with it down, the request fails, the
		// dialog keeps the row title, the figures view is hidden and the unable_to_get_track_info
		// toast is shown.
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
		// Unlike the Radio153433 case, no rotation comes between the two asks: the failed dialog
		// is dismissed, the station restarted, and the same screen asks again, with bitrate 160
		// showing it reached the station.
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
		Screens.shareSendsTheNowPlayingTextAndTheRowsStation(Radio153434.class, "River Radio", "http://localhost:18005/stream",
			"Forest FM", "http://localhost:18004/stream");
	}

	@Test
	public void theSavedListIsReloadedWithinADayAndRefreshReexpandsIt() throws IOException {
		Screens.theSavedListIsReloadedWithinADayAndRefreshReexpandsIt(Radio153434.class, 3);
	}

	@Test
	public void optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack() {
		Screens.optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack(Radio153434.class);
	}

	@Test
	public void modeButtonsToggleShuffleCycleRepeatAndARefreshKeepsShuffle() {
		Screens.modeButtonsToggleShuffleCycleRepeatAndARefreshKeepsShuffle(Radio153434.class);
	}

	@Test
	public void anOpenTrackInfoDialogSurvivesRotation() {
		Screens.anOpenTrackInfoDialogSurvivesRotation(Radio153434.class, 3);
	}

	@Test
	public void theDrawerOpensThisScreenAndListsTheOthers() {
		Activity start = AppHost.launch().get();
		// The array drives both drawers, so its length is also the number of entries expected in
		// the opened screen's own drawer.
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
		// Entry 0 of this screen's drawer leads to Radio153430, so the drawer works from here as
		// well as from the default screen.
		shadowOf(own).performItemClick(0);
		assertEquals(Radio153430.class, AppHost.follow().get().getClass());
	}
}
