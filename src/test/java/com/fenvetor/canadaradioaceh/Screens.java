package com.fenvetor.canadaradioaceh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.robolectric.shadows.ShadowDialog;

/** What a person does on a station screen, and what the screen's saved list says, for the screens' tests. */
final class Screens {

	private Screens() {}

	/** Long-presses a row and picks "Track info": the progress dialog, then the info dialog. */
	static Dialog trackInfo(Activity activity, int index) {
		contextMenu(activity, index, activity.getString(R.string.audio_context_menu_track_info));
		Dialog info = shadowOf(activity).getDialogById(2);
		assertTrue(info.isShowing());
		return info;
	}

	static void contextMenu(Activity activity, int index, String entry) {
		row(activity, index).performLongClick();
		AppHost.settle();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entry.equals(entries.getAdapter().getItem(i).toString())) {
				shadowOf(entries).performItemClick(i);
				AppHost.settle();
				return;
			}
		}
		throw new AssertionError("no " + entry + " in the context menu");
	}

	static void menu(Activity activity, int id) {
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
		return list(activity).findViewHolderForAdapterPosition(index).itemView;
	}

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
		loader.start(context, screen.getSimpleName() + "_playlist.json");
		return loader.lastModified;
	}

	/**
	 * Makes the screen's saved list as old as if it had been expanded the given hours ago, and gives
	 * that time. (The app reads the real clock, which Robolectric's clock does not move.)
	 */
	static long ageSavedList(Context context, Class<?> screen, int hours) throws IOException {
		String file = screen.getSimpleName() + "_playlist.json";
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.start(context, file);
		Playlist saved = loader.finish(context);
		saved.lastModified = System.currentTimeMillis() - Duration.ofHours(hours).toMillis();
		new Playlist.PlaylistLoader(saved).save(context, file);
		return saved.lastModified;
	}
}
