/*
 * Runs the Radio153431 screen's jobs against the local stations of StationServer, with the screen
 * launched directly or reached through the first screen's drawer. Beyond the shared Screens
 * scenarios, it checks track info for a live station, for a station that is down or has no figures
 * page, for a file whose tags come from ShadowMediaMetadataRetriever, and for an asset the app
 * lacks. The file and asset tests first write a saved list with saveListWithFiles, so the screen
 * loads those three rows instead of its usual two. Stations stopped for a test are restarted in
 * finally.
 */
package com.fenvetor.canadaradioaceh;

import static com.fenvetor.canadaradioaceh.Screens.contextMenu;
import static com.fenvetor.canadaradioaceh.Screens.list;
import static com.fenvetor.canadaradioaceh.Screens.openFromDrawer;
import static com.fenvetor.canadaradioaceh.Screens.text;
import static com.fenvetor.canadaradioaceh.Screens.toolbar;
import static com.fenvetor.canadaradioaceh.Screens.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/** Radio153431's jobs, each used as a person would, started from the screen or from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class Radio153431Test {

	/**
	 * Address of the file row; the metadata shadow keys its tags to this same string.
	 */
	private static final String SONG = "http://localhost:18004/files/song.mp3";

	@Test
	public void startShowsTheListFromItsManagerAndPlaysTheFirstStation() {
		Activity activity = AppHost.launch(Radio153431.class).get();

		Screens.showsTheListFromItsManagerAndPlaysTheFirstStation(activity, "Mountain Stations", 2, "Valley Radio", "Summit FM",
			"http://localhost:18005/stream");
		assertEquals(PlaylistStatus.SAVED, Radio153431_PlaylistManager.readStatus(activity));
	}

	@Test
	public void controlsDriveTheServiceAndTheNotificationLeadsBack() {
		Screens.controlsDriveTheServiceAndTheNotificationLeadsBack(Radio153431.class, "Valley Radio", "Summit FM");
	}

	@Test
	public void trackInfoShowsTheStationFigures() {
		Activity activity = AppHost.launch(Radio153431.class).get();

		Dialog info = trackInfo(activity, 0);
		String figures = text(info, R.id.shoutcast_text);
		assertTrue(figures, figures.startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 128)));
		// This station reports a listener limit of 200, where the first screen's station reports
		// 50.
		assertTrue(figures, figures.contains(activity.getString(R.string.metadata_max_listeners, 200)));
		assertTrue(text(info, R.id.title_text).contains("Station 4 - Stand-in Song 4"));
		// The description comes from the list entry for the row.
		assertEquals("Live station on port 18004", text(info, R.id.description_text));
	}

	@Test
	public void aStationThatDoesNotAnswerShowsItselfAloneAndIsAskedAgainLater() {
		ActivityController<Activity> controller = AppHost.launch(Radio153431.class);

		// While the station is down, the dialog shows only the row's title and hides the figures.
		StationServer.stopStation(StationServer.port(4));
		try {
			Dialog failed = trackInfo(controller.get(), 0);
			assertEquals("Valley Radio", text(failed, R.id.title_text));
			assertEquals(View.GONE, failed.findViewById(R.id.shoutcast_text).getVisibility());
			failed.dismiss();
		} finally {
			StationServer.startStation(StationServer.port(4));
		}

		// after a rotation the screen still knows which stations not to ask; this one is not among them
		controller.recreate();
		AppHost.settle();
		String figures = text(trackInfo(controller.get(), 0), R.id.shoutcast_text);
		assertTrue(figures, figures.contains(controller.get().getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void aStationWhoseServerHasNoFiguresPageIsNotAskedAgainEvenAfterRotation() throws IOException {
		ActivityController<Activity> controller = AppHost.launch(Radio153431.class);
		StationServer.stopStation(StationServer.port(4));
		AtomicInteger asked = new AtomicInteger();
		// Another server takes the station's port, answers 404 to every request and counts the
		// requests.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", StationServer.port(4)), 0);
		other.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		other.start();
		try {
			trackInfo(controller.get(), 0).dismiss();
			// Opening the dialog asks that server exactly once.
			assertEquals(1, asked.get());

			controller.recreate();
			AppHost.settle();
			Dialog again = trackInfo(controller.get(), 0);
			// After recreation the count is still 1, so the screen kept its note of this station
			// and did not ask again.
			assertEquals(1, asked.get());
			assertEquals("Valley Radio", text(again, R.id.title_text));
			assertEquals(View.GONE, again.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals("Live station on port 18004", text(again, R.id.description_text));
		} finally {
			// This server is stopped before the station restarts, since both bind the same port.
			other.stop(0);
			StationServer.startStation(StationServer.port(4));
		}
	}

	@Test
	public void trackInfoOfAFileShowsItsTagsEachInItsPlace() throws IOException {
		// Saved before launch, so the screen loads the three-row list from it.
		saveListWithFiles(RuntimeEnvironment.getApplication());
		ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ridge Song");
		ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Climbers");
		ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "High Passes");
		ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Activity activity = AppHost.launch(Radio153431.class).get();
		assertEquals(3, list(activity).getAdapter().getItemCount());

		Dialog info = trackInfo(activity, 1);
		// The title comes from the list entry, not the file's title tag. Artist, album and year
		// come from the tags.
		assertEquals("Mountain Song", text(info, R.id.title_text));
		assertEquals("The Climbers", text(info, R.id.artist_text));
		assertEquals("High Passes", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
		// A file row has no station figures to show.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfAMissingAssetIsToldByAToast() throws IOException {
		saveListWithFiles(RuntimeEnvironment.getApplication());
		Activity activity = AppHost.launch(Radio153431.class).get();

		// Row 2 is the asset entry, which the app does not hold.
		contextMenu(activity, 2, activity.getString(R.string.audio_context_menu_track_info));
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The failure is told only by the toast, and no managed dialog is left under either id.
		assertNull(shadowOf(activity).getDialogById(2));
		assertNull(shadowOf(activity).getDialogById(3));
	}

	@Test
	public void shareSendsTheNowPlayingTextAndTheRowsStation() {
		Screens.shareSendsTheNowPlayingTextAndTheRowsStation(Radio153431.class, "Valley Radio", "http://localhost:18004/stream",
			"Summit FM", "http://localhost:18005/stream");
	}

	@Test
	public void theSavedListIsReloadedWithinADayAndRefreshReexpandsIt() throws IOException {
		Screens.theSavedListIsReloadedWithinADayAndRefreshReexpandsIt(Radio153431.class, 2);
	}

	@Test
	public void optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack() {
		Screens.optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack(Radio153431.class);
	}

	@Test
	public void modeButtonsToggleShuffleCycleRepeatAndARefreshKeepsShuffle() {
		Screens.modeButtonsToggleShuffleCycleRepeatAndARefreshKeepsShuffle(Radio153431.class);
	}

	@Test
	public void anOpenTrackInfoDialogSurvivesRotation() {
		Screens.anOpenTrackInfoDialogSurvivesRotation(Radio153431.class, 2);
	}

	@Test
	public void theDrawerOpensThisScreenAndLeadsOnFromIt() {
		Activity start = AppHost.launch().get();
		// The screen reached after the drawer click is checked by class, toolbar title and row
		// count.
		openFromDrawer(start, "Mountain Stations");
		Activity activity = AppHost.follow().get();
		assertEquals(Radio153431.class, activity.getClass());
		assertEquals("Mountain Stations", toolbar(activity).getTitle());
		assertEquals(2, list(activity).getAdapter().getItemCount());

		// From this screen the drawer leads back to the first screen.
		openFromDrawer(activity, "Radio Stations");
		assertEquals(Radio153430.class, AppHost.follow().get().getClass());
	}

	/**
	 * Saves, as the screen's manager would, a list of the first station, a file at a web address and
	 * an asset the app does not hold.
	 */
	private static void saveListWithFiles(Context context) throws IOException {
		// The id and the file name are those this screen's manager reads, as the three-row count
		// in the tests shows. No title is given.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio153431/radio_playlist_547629_504518_153431", null);
		expander.ownerClass = Radio153431.class.getName();
		// Entries pair up by position: a live station, a file at SONG, and an asset named
		// missing.mp3.
		Playlist saved = expander.expand(
			new String[] {"http://localhost:18004/stream", SONG, "missing.mp3"},
			new String[] {"Valley Radio", "Mountain Song", "Missing Song"},
			new String[] {"Live station on port 18004", "A song file", "An asset"},
			new String[] {"live", "file", "asset"}).build();
		new Playlist.PlaylistLoader(saved).save(context, "Radio153431_playlist.json");
	}
}
