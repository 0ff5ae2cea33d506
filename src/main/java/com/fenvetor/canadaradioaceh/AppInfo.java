/*
 * Finds the app's label through its string resource when there is one, and otherwise through the
 * package manager, which also covers a plain-text label.
 */
package com.fenvetor.canadaradioaceh;

import android.content.Context;

/**
 * The app's name, as the share text names it.
 */
public class AppInfo {

	/**
	 * The string resource of the app's label, or 0 if the manifest gives the label as plain text.
	 */
	public static int getId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The label for the id from getId.
	 */
	public static String getName(Context context, int id) {
		if (id != 0) {
			return context.getString(id);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
