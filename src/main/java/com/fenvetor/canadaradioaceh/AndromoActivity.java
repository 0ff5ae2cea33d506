/*
 * Base activity for the app's screens. onCreate has the subclass build its layout first, then sets
 * up the toolbar and a navigation drawer whose entries come from a string array of activity class
 * names. onPostCreate hands the toolbar's colour back to the subclass. A Handler posts
 * onDelayedAdLoad on every resume and withdraws it on pause. NavigationHelper uses
 * getParentClassNamesArray to decide whether up navigation has a target.
 */
package com.fenvetor.canadaradioaceh;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of the station screens. onCreate has the subclass set its content view, installs the
 * layout's Toolbar as the action bar and fills the navigation drawer with the screens named in
 * R.array.activity_000_classes.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Null when the toolbar is disabled or the layout has none; the drawer toggle and onPostCreate
	 * check for that.
	 */
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	/**
	 * Set only for non-detail screens that have both a toolbar and a drawer; onPostCreate syncs it
	 * when present.
	 */
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Bound to the thread that constructs the activity, which is the main thread, so the posted
	 * runnable runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * A single instance, so removeCallbacks in onPause withdraws exactly what onResume posted.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public final void run() {
			onDelayedAdLoad();
		}
	};

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once the subclass has built its views: defaultColor is the toolbar's background
	 * colour, sampledColor the colour for controls drawn on it; -1 means none.
	 */
	protected abstract void onToolbarSwatchReady(int defaultColor, int sampledColor);

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Sets the screen's layout. Called from onCreate before the toolbar and drawer are looked up.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before the findViewById calls below, which find nothing until the subclass has
		// set its layout.
		setContentView();

		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ListView drawerList = (ListView) findViewById(R.id.drawer_list);
		if (drawerLayout != null && drawerList != null) {
			// Final so the click listener can capture it. A list position is also an index into
			// this array, because titles is built in the same order.
			final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String[] titles = new String[classNames.length];
			for (int i = 0; i < classNames.length; i++) {
				titles[i] = getScreenTitle(classNames[i]);
			}
			drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
			drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openScreen(classNames[position]);
				}
			});

			// A detail screen has no drawer button in its toolbar.
			if (toolbar != null && !isDetailActivity()) {
				drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
				drawerLayout.addDrawerListener(drawerToggle);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (drawerToggle != null) {
			drawerToggle.syncState();
		}

		// The subclass's onCreate has returned, so its controls exist. The control colour is left
		// to the subclass (-1), which reads it from the toolbar theme.
		int toolbarColor = -1;
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			if (background instanceof ColorDrawable) {
				// Only a plain colour background yields a colour; any other drawable leaves -1.
				toolbarColor = ((ColorDrawable) background).getColor();
			}
		}
		onToolbarSwatchReady(toolbarColor, -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posting instead of calling lets onResume finish first. If the screen pauses before the
		// message runs, onPause removes it and no load happens.
		handler.post(delayedAdLoad);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(delayedAdLoad);
	}

	/**
	 * Runs after the screen has resumed. The base class shows no ads of its own; subclasses load
	 * theirs here.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * The screens inflate all of their items themselves, so no app-wide items are added; the
	 * menu is shown. Every caller passes false for option.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean option) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The screen's label from the manifest, or its class name when it is not declared.
	 */
	private String getScreenTitle(String className) {
		PackageManager packageManager = getPackageManager();
		try {
			return packageManager.getActivityInfo(new ComponentName(this, className), 0).loadLabel(packageManager).toString();
		}
		catch (PackageManager.NameNotFoundException e) {
			// For example, "a.b.RadioActivity" gives "RadioActivity". A name with no dot is
			// returned whole, because lastIndexOf gives -1.
			return className.substring(className.lastIndexOf('.') + 1);
		}
	}

	private void openScreen(String className) {
		// The drawer closes even when the chosen entry is the current screen, which is then not
		// started again.
		drawerLayout.closeDrawer(GravityCompat.START);
		if (className.equals(getClass().getName())) {
			return;
		}
		try {
			startActivity(new Intent(this, Class.forName(className)));
		}
		catch (ClassNotFoundException e) {
			// An unknown class name is only logged, and the user stays on the current screen.
			e.printStackTrace();
		}
	}

	/**
	 * Answers whether an activity has a parent screen to navigate up to.
	 */
	public static class NavigationHelper {

		/**
		 * True if the activity's parent class names name another activity declared in the
		 * manifest. style names the caller's navigation style (every caller passes "material");
		 * it does not change the answer.
		 */
		public boolean isReachable(Activity activity, String style) {
			// Activities outside this hierarchy have no parent list to consult.
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
			if (classNames == null) {
				return false;
			}
			for (String className : classNames) {
				// A parent equal to the activity's own class is skipped, so a screen is never its
				// own up target. resolveActivity returns null when no such activity is declared.
				if (!className.equals(activity.getClass().getName())
						&& new Intent().setClassName(activity, className).resolveActivity(activity.getPackageManager()) != null) {
					return true;
				}
			}
			return false;
		}
	}
}
