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
		first.pause().stop().destroy();
		AppHost.settle();
		long dayAndHourAgo = System.currentTimeMillis() - Duration.ofHours(25).toMillis();
		Radio153430Test.dateSavedList(first.get(), dayAndHourAgo);

		Activity activity = AppHost.launch().get();
		assertTrue(Radio153430Test.savedListTime(activity) > dayAndHourAgo + Duration.ofHours(24).toMillis());
		assertEquals(PlaylistStatus.SAVED, Radio153430_PlaylistManager.readStatus(activity));
		assertEquals(3, Radio153430Test.list(activity).getAdapter().getItemCount());
	}

	@Test
	public void aRefreshThatCannotExpandStopsTheSpinnerAndKeepsTheList() {
		Activity activity = AppHost.launch().get();
		MenuItem refresh = Radio153430Test.toolbar(activity).getMenu().findItem(R.id.refresh);
		StationServer.stopStation(StationServer.port(2));
		try {
			Radio153430Test.menu(activity, R.id.refresh);
		} finally {
			StationServer.startStation(StationServer.port(2));
		}
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio153430_PlaylistManager.readStatus(activity));
		assertEquals(3, Radio153430Test.list(activity).getAdapter().getItemCount());
	}
}
