/*
 * Reads the player mode from the default shared preferences under one key and turns the stored
 * name into a mode.
 */
package com.fenvetor.canadaradioaceh;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the default shared preferences.
 */
public class PodcastPreferences {
	private static final String KEY_PLAYER_MODE = "player_mode";

	/**
	 * The stored mode name, or STREAM when none (or no known one) is stored.
	 */
	public static PodcastPreferencesMode getPlayerMode(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String name = prefs.getString(KEY_PLAYER_MODE, null);
		if (name != null) {
			// Matches names exactly and case-sensitively instead of calling valueOf, so an unknown
			// stored name falls back to STREAM rather than throwing.
			for (PodcastPreferencesMode mode : PodcastPreferencesMode.values()) {
				if (mode.name().equals(name)) {
					return mode;
				}
			}
		}
		return PodcastPreferencesMode.STREAM;
	}
}
