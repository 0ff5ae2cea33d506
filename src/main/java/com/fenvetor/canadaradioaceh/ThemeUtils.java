/*
 * Reads colours and resource ids from a context's theme. Callers wrap a context with getTheme to
 * apply an overlay, then read text colours from the wrapped context.
 */
package com.fenvetor.canadaradioaceh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for colouring the player controls like the toolbar.
 */
public class ThemeUtils {

	/**
	 * The resource id a theme attribute points at, or 0 if the theme does not set it.
	 */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Because references are resolved, resourceId is that of the final resource; it stays 0
		// when the resolved value does not come from a resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The context's theme with the theme (or theme overlay) themeRes applied on top.
	 */
	public static Context getTheme(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * The primary text colour of the theme, the colour of the toolbar's title and icons.
	 */
	public static int getTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * The secondary text colour of the theme, or color if the theme has none.
	 */
	public static int getContrastColor(Context themed, int color) {
		return getColor(themed, android.R.attr.textColorSecondary, color);
	}

	private static int getColor(Context themed, int attr, int fallback) {
		TypedArray values = themed.obtainStyledAttributes(new int[] {attr});
		// Works for both a plain colour and a selector; the default colour is the one used for no
		// particular state.
		ColorStateList colors = values.getColorStateList(0);
		// The array is recycled before returning, since only the ColorStateList taken from it is
		// used afterwards.
		values.recycle();
		return colors != null ? colors.getDefaultColor() : fallback;
	}
}
