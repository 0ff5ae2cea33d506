/*
 * Checks the first screen's playlist manager through the screen. A saved list aged past a day is
 * expanded again on the next launch, and a refresh whose station cannot be reached ends with an
 * error status while the old list stays shown.
 */
package com.fenvetor.canadaradioaceh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MenuItem;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import station.StationServer;

/** The playlist manager's status through its screen: a stale list and a failed expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	@Test
	public void aListOlderThanADayIsExpandedAgain() throws Exception {
		ActivityController<Activity> first = AppHost.launch();
		// Destroying the first screen and settling lets its list be saved before it is aged by 25
		// hours.
		first.pause().stop().destroy();
		AppHost.settle();
		long dayAndHourAgo = Screens.ageSavedList(first.get(), Radio153430.class, 25);

		Activity activity = AppHost.launch().get();
		// The new save time must be more than 24 hours after the aged one, which means the list
		// was expanded anew rather than reloaded.
		assertTrue(Screens.savedListTime(activity, Radio153430.class) > dayAndHourAgo + Duration.ofHours(24).toMillis());
		assertEquals(PlaylistStatus.SAVED, Radio153430_PlaylistManager.readStatus(activity));
		assertEquals(3, Screens.list(activity).getAdapter().getItemCount());
	}

	@Test
	public void aRefreshThatCannotExpandStopsTheSpinnerAndKeepsTheList() {
		Activity activity = AppHost.launch().get();
		MenuItem refresh = Screens.toolbar(activity).getMenu().findItem(R.id.refresh);
		// The station is started again in finally, so later tests still find it.
		StationServer.stopStation(StationServer.port(2));
		try {
			Screens.menu(activity, R.id.refresh);
		} finally {
			StationServer.startStation(StationServer.port(2));
		}
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio153430_PlaylistManager.readStatus(activity));
		assertEquals(3, Screens.list(activity).getAdapter().getItemCount());
	}
}
