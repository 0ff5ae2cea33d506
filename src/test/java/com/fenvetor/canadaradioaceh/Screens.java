/*
 * Shared steps and whole scenarios for every station screen's tests. A scenario takes the screen
 * class and the titles, addresses and row counts that screen's data should show, launches it
 * through AppHost and checks the screen and the shared AudioService together. The small steps
 * (click, menu, contextMenu, trackInfo) each settle AppHost after acting, so queued work has run
 * before the caller asserts. Rows are reached through RecyclerView view holders, so only laid-out
 * rows can be read. The saved-list helpers read and rewrite the screen's
 * "<SimpleName>_playlist.json" through Playlist.PlaylistLoader, the same file name the first
 * scenario checks exists.
 */
package com.fenvetor.canadaradioaceh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every station screen does, each used as a person would, and the steps they are made of,
 * for the screens' tests.
 */
final class Screens {

	/**
	 * Only static helpers; no instances.
	 */
	private Screens() {}

	/**
	 * The started screen shows its title and its list, the second row expanded from its .pls entry
	 * into the stream it names, saved to the screen's file, and plays the first station.
	 */
	static void showsTheListFromItsManagerAndPlaysTheFirstStation(Activity activity, String title, int rows,
			String first, String second, String secondStream) {
		assertEquals(title, toolbar(activity).getTitle());
		assertEquals(rows, list(activity).getAdapter().getItemCount());
		assertEquals(second, text(row(activity, 1), R.id.title));
		// The file is named after the screen's simple class name, as savedListTime and
		// ageSavedList expect.
		assertTrue(activity.getFileStreamPath(activity.getClass().getSimpleName() + "_playlist.json").exists());
		AudioService service = AppHost.service(AudioService.class);
		// The service holds the expanded stream address for row 1, not the .pls entry the list was
		// built from.
		assertEquals(secondStream, service.getPlaylist().getUri(1));
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals(first, text(activity, R.id.track_title));
	}

	/**
	 * Tapping the second row plays it; Pause shows Play and the time blinks; Play resumes; Prev and
	 * Next move; the notification leads back without restarting the station; Stop stops. The current
	 * station's row is marked throughout, also when Next moves it while stopped.
	 */
	static void controlsDriveTheServiceAndTheNotificationLeadsBack(Class<? extends Activity> screen, String first, String second) {
		Activity activity = AppHost.launch(screen).get();
		AudioService service = AppHost.service(AudioService.class);

		// A row tap does not go through click, so it settles here itself before the service is
		// read.
		row(activity, 1).performClick();
		AppHost.settle();
		assertTrue(service.isPlaying());
		assertEquals(second, service.getNowPlayingText());
		assertMarked(activity, 1);

		click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// The current-time view's visibility is read, then 600 ms of scheduler time is run; a
		// changed visibility shows the paused display blinked within that span.
		int before = activity.findViewById(R.id.time_current).getVisibility();
		AppHost.run(600);
		assertNotEquals(before, activity.findViewById(R.id.time_current).getVisibility());

		click(activity, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(second, service.getNowPlayingText());
		click(activity, R.id.prev);
		assertEquals(first, service.getNowPlayingText());
		assertMarked(activity, 0);
		click(activity, R.id.next);
		assertEquals(second, service.getNowPlayingText());
		assertMarked(activity, 1);

		// The foreground notification's contentIntent is a PendingIntent; its shadow gives the
		// Intent it would start, which must carry fromNotification.
		Intent back = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertTrue(back.getBooleanExtra("fromNotification", false));
		// Starting that Intent must reopen the same screen class and leave the service playing the
		// second station, not restarted from the first.
		Activity reopened = AppHost.launch(back).get();
		assertEquals(screen, reopened.getClass());
		assertTrue(service.isPlaying());
		assertEquals(second, service.getNowPlayingText());

		click(reopened, R.id.stop);
		assertTrue(service.isStopped());
		// Next while stopped still moves the current station, so the mark is checked against
		// whatever index the playlist now reports rather than a fixed one.
		click(reopened, R.id.next);
		assertMarked(reopened, service.getPlaylist().getCurrentIndex());
	}

	/** The row at index, the service's current station, is the one row shown activated. */
	static void assertMarked(Activity activity, int index) {
		assertEquals(index, AppHost.service(AudioService.class).getPlaylist().getCurrentIndex());
		// Every row from 0 to the adapter's count is checked, so the marked row is the only one
		// activated; findViewHolderForAdapterPosition returns null for a row not laid out, so row
		// then fails.
		for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
			assertEquals("row " + i, i == index, row(activity, i).isActivated());
		}
	}

	/** The menu's Share sends the playing station and its address; the second row's Share... sends that row's. */
	static void shareSendsTheNowPlayingTextAndTheRowsStation(Class<? extends Activity> screen, String first, String firstUrl,
			String second, String secondUrl) {
		Activity activity = AppHost.launch(screen).get();

		menu(activity, R.id.share);
		// getNextStartedActivity removes the intent it returns, so the second call below sees only
		// the row's share.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to " + first + " " + firstUrl, sent.getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(activity, 1, activity.getString(R.string.audio_context_menu_share));
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to " + second + " " + secondUrl, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * A list saved 23 hours ago is loaded again without expanding; Refresh expands it anew with the
	 * spinner running until it is done. A Refresh that ends while the screen is away leaves the
	 * player the expanded list.
	 */
	static void theSavedListIsReloadedWithinADayAndRefreshReexpandsIt(Class<? extends Activity> screen, int rows)
			throws IOException {
		ActivityController<? extends Activity> first = AppHost.launch(screen);
		first.pause().stop().destroy();
		AppHost.settle();
		// 23 hours keeps the saved list inside the one day a reload accepts.
		long expanded = ageSavedList(first.get(), screen, 23);

		ActivityController<? extends Activity> controller = AppHost.launch(screen);
		Activity activity = controller.get();
		// An unchanged save time shows the list was loaded from the file, not expanded again.
		assertEquals(expanded, savedListTime(activity, screen));
		assertEquals(rows, list(activity).getAdapter().getItemCount());

		MenuItem refresh = toolbar(activity).getMenu().findItem(R.id.refresh);
		toolbar(activity).getMenu().performIdentifierAction(R.id.refresh, 0);
		// The refresh item's expanded action view is the spinner: open while the refresh runs,
		// collapsed once settling lets it finish.
		assertTrue(refresh.isActionViewExpanded());
		AppHost.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(savedListTime(activity, screen) > expanded);

		toolbar(activity).getMenu().performIdentifierAction(R.id.refresh, 0);
		// The screen is paused and stopped before the second refresh can finish; the service's
		// playlist must still end with the same save time as the file, so the result reached the
		// player without the screen.
		controller.pause().stop();
		AppHost.settle();
		assertEquals(savedListTime(activity, screen), AppHost.service(AudioService.class).getPlaylist().lastModified);
	}

	/** Repeat and shuffle are set on the playing list and kept in the preferences; Go to toasts; Stop stops. */
	static void optionsMenuSetsAndKeepsModesStopsAndGoesToTheTrack(Class<? extends Activity> screen) {
		Activity activity = AppHost.launch(screen).get();
		AudioService service = AppHost.service(AudioService.class);

		menu(activity, R.id.repeat_mode_all);
		menu(activity, R.id.shuffle_mode_on);
		// Modes are kept under the AudioActivity preferences name, stored as the enum constant
		// names.
		SharedPreferences prefs = activity.getSharedPreferences(
			"com.fenvetor.canadaradioaceh.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

		menu(activity, R.id.goto_current_track);
		// With these modes set, Go to answers with the no_current_track toast instead of moving
		// the list.
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		menu(activity, R.id.stop);
		assertTrue(service.isStopped());
	}

	/**
	 * The shuffle button turns shuffle on and off again, the repeat button steps through one track, all
	 * tracks and off to one track again, and a Refresh keeps shuffle on.
	 */
	static void modeButtonsToggleShuffleCycleRepeatAndARefreshKeepsShuffle(Class<? extends Activity> screen) {
		Activity activity = AppHost.launch(screen).get();
		AudioService service = AppHost.service(AudioService.class);

		click(activity, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		click(activity, R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);

		// Four taps: the fourth giving ONE_TRACK again shows the cycle wraps round after OFF.
		Playlist.RepeatMode[] cycle = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
			Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK };
		for (Playlist.RepeatMode mode : cycle) {
			click(activity, R.id.indicator_repeat);
			assertEquals(mode, service.getPlaylist().repeatMode);
		}

		// Shuffle is turned on again, then the list is replaced by a refresh; the service's
		// playlist must still shuffle afterwards.
		click(activity, R.id.indicator_shuffle);
		menu(activity, R.id.refresh);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
	}

	/** A track-info dialog open on a rotation is made anew with the same figures, over the same list. */
	static void anOpenTrackInfoDialogSurvivesRotation(Class<? extends Activity> screen, int rows) {
		ActivityController<? extends Activity> controller = AppHost.launch(screen);
		Dialog info = trackInfo(controller.get(), 0);
		// The figures are taken before recreating, to compare with the dialog rebuilt on the new
		// screen.
		String figures = text(info, R.id.shoutcast_text);

		controller.recreate();
		AppHost.settle();
		// The dialog is looked up by the same id trackInfo uses; assertNotSame shows it was built
		// again on the new screen rather than carried over.
		Dialog restored = shadowOf(controller.get()).getDialogById(2);
		assertNotSame(info, restored);
		assertTrue(restored.isShowing());
		assertEquals(figures, text(restored, R.id.shoutcast_text));
		assertEquals(text(info, R.id.title_text), text(restored, R.id.title_text));
		assertEquals(rows, list(controller.get()).getAdapter().getItemCount());
	}

	/** Long-presses a row and picks "Track info": the progress dialog, then the info dialog. */
	static Dialog trackInfo(Activity activity, int index) {
		// contextMenu settles after choosing, so the progress stage has ended and the dialog read
		// here already shows the result or the error path.
		contextMenu(activity, index, activity.getString(R.string.audio_context_menu_track_info));
		Dialog info = shadowOf(activity).getDialogById(2);
		assertTrue(info.isShowing());
		return info;
	}

	static void contextMenu(Activity activity, int index, String entry) {
		// The long press shows the row's context menu as an AlertDialog, taken as the latest
		// dialog after settling.
		row(activity, index).performLongClick();
		AppHost.settle();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries are matched by their shown label, so their order does not matter; a missing
			// label ends in an AssertionError naming it.
			if (entry.equals(entries.getAdapter().getItem(i).toString())) {
				shadowOf(entries).performItemClick(i);
				AppHost.settle();
				return;
			}
		}
		throw new AssertionError("no " + entry + " in the context menu");
	}

	static void menu(Activity activity, int id) {
		// Runs the toolbar menu item with that id, with no flags, as a tap would.
		toolbar(activity).getMenu().performIdentifierAction(id, 0);
		AppHost.settle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		AppHost.settle();
	}

	static Toolbar toolbar(Activity activity) {
		return activity.findViewById(R.id.toolbar);
	}

	static RecyclerView list(Activity activity) {
		return activity.findViewById(R.id.recycler);
	}

	static View row(Activity activity, int index) {
		// findViewHolderForAdapterPosition gives null for a row not laid out, so index must be a
		// row on screen.
		return list(activity).findViewHolderForAdapterPosition(index).itemView;
	}

	/**
	 * Activity, View and Dialog each have their own findViewById, so each gets an overload; an id
	 * that is not a TextView fails with ClassCastException.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Taps the drawer's entry with that title. */
	static void openFromDrawer(Activity activity, String title) {
		// Unlike the other steps, this one does not settle; the caller follows the started screen
		// itself.
		ListView drawer = activity.findViewById(R.id.drawer_list);
		for (int i = 0; i < drawer.getCount(); i++) {
			if (title.equals(drawer.getAdapter().getItem(i).toString())) {
				shadowOf(drawer).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no " + title + " in the drawer");
	}

	/** When the screen's saved list was expanded, as its file tells the manager's loader. */
	static long savedListTime(Context context, Class<?> screen) throws IOException {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Only start is called: lastModified is read from the loader after start alone, with no
		// finish.
		loader.start(context, screen.getSimpleName() + "_playlist.json");
		return loader.lastModified;
	}

	/**
	 * Makes the screen's saved list as old as if it had been expanded the given hours ago, and gives
	 * that time. (The app reads the real clock, which Robolectric's clock does not move.)
	 */
	static long ageSavedList(Context context, Class<?> screen, int hours) throws IOException {
		String file = screen.getSimpleName() + "_playlist.json";
		// The whole list is read back through start and finish so it can be saved again unchanged
		// except for its time.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.start(context, file);
		Playlist saved = loader.finish(context);
		// The time is counted back from the real clock: 23 hours is 82,800,000 ms before now.
		saved.lastModified = System.currentTimeMillis() - Duration.ofHours(hours).toMillis();
		// A loader built from the edited list writes it to the same file the screen loads.
		new Playlist.PlaylistLoader(saved).save(context, file);
		return saved.lastModified;
	}
}
