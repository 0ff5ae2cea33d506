/*
 * Keeps the ad container empty and hidden when content ads are requested, and refresh does
 * nothing.
 */
package com.fenvetor.canadaradioaceh;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: no ad is ever loaded, and the ad container
 * is left empty and gone.
 */
public class AdManager {

	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			// Clearing the container first removes anything left over from an earlier call. GONE
			// makes the container take no space in the layout.
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * Ads are reloaded here in the real network; the stand-in shows none, so there is nothing
	 * to reload.
	 */
	public static void refresh() {
	}
}
