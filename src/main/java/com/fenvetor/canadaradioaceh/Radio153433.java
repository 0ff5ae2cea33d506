/*
 * Drives a radio station screen: it builds or loads a playlist, shows it in a RecyclerView, binds
 * to AudioService to play tracks, and mirrors playback in a small control bar. When the playlist
 * is expandable, onCreate asks Radio153433_PlaylistManager to load a saved JSON file, and the
 * answer arrives later as a local broadcast in PlaylistManagerReceiver; otherwise the list is
 * built at once from resource arrays. onStart binds the audio service and registers three
 * receivers, and onStop undoes each of them, so the two must stay balanced. The playlist field is
 * shared with the service (via setPlaylist and syncWithServicePlaylist) and the adapter, and
 * autoStart and autoPlayIndex let refreshAdapter or onServiceConnected, whichever first has both
 * list and service, start playback once. Context menu choices pass through permission checks and
 * dialogs before reaching setRingtone, sharing, downloads or the track info dialog.
 */
package com.fenvetor.canadaradioaceh;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvetor.canadaradioaceh.AudioService.PlaybackState;
import com.fenvetor.canadaradioaceh.CacheItem.CacheStatus;
import com.fenvetor.canadaradioaceh.Playlist.AdvanceMode;
import com.fenvetor.canadaradioaceh.Playlist.PlaylistExpander;
import com.fenvetor.canadaradioaceh.Playlist.PlaylistSource;
import com.fenvetor.canadaradioaceh.Playlist.RepeatMode;
import com.fenvetor.canadaradioaceh.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

@SuppressLint("NewApi")
@SuppressWarnings({"UnusedParameters", "deprecation"})
public class Radio153433 extends AndromoActivity implements
		AudioListAdapter.OnItemClickListener,
		AudioListAdapter.OnItemContextListener, View.OnClickListener {

	/**
	 * Activity base class
	 **/

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio153433_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// -1 means not yet resolved; onCreate fills it from AppInfo.getId, and both share fallbacks
	// pass it to AppInfo.getName to get the app's name.
	int appTitleRes = -1;

	// Lower-cases the fixed word and appends "_event", giving "radio_event".
	private static String getAnalyticsEventLabel() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Options menu interface
	 **/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The menu resource is inflated first; items not wanted on this screen are then removed
		// rather than hidden.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing on, the share action is pinned to the toolbar with a share icon; otherwise
		// it is removed so it cannot appear in the overflow either.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is only kept while the refresh item exists, and a spin requested before
		// the menu was built (refreshSpinning) is started here now that the item exists.
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Held so the spinner can be expanded or collapsed later; null while the menu is unbuilt or
	// refresh is unavailable.
	private MenuItem refreshMenuItem;
	// True when a spin was requested but no menu item existed yet; saved across recreation as
	// StartProgressWhenActionReady.
	private boolean refreshSpinning;
	// Whether the refresh item stays in the menu; set for expandable playlists and restored from
	// NeedRefreshAction.
	private boolean refreshAvailable;

	// Expands the refresh item's action view as a progress indicator, or, before the item exists,
	// sets refreshSpinning so onCreateOptionsMenu starts it later.
	private void showRefreshSpinner() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// remember to start it once the menu item exists
			pending = true;
		}
		refreshSpinning = pending;
	}

	// Collapses the action view if present and clears the pending flag in both cases, so a later
	// menu build does not restart the spin.
	void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// handled records whether a case consumed the item; unhandled ids fall through to the base
		// class below.
		boolean handled = false;
		switch (item.getItemId()) {
		// Stop is sent as a start command carrying the service's stop action rather than a direct
		// method call, and counts as handled even when no service is bound.
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
		}
			break;
		// This screen offers no jump to the current track; the item only shows a notice.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
		}
			break;
		// Saves scroll position and player state first, then asks the playlist manager to rebuild
		// the list from its sources, which also shows the spinner.
		case R.id.refresh: {
			savePreferences();
			startPlaylistExpand();
			handled = true;

			getAnalyticsEventLabel();
			getActivityTitleForAnalytics();
		}
			break;
		// Repeat changes count as handled only with a playlist loaded; without one the base class
		// gets the item.
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
			break;
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
			break;
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		}
			break;
		// Shuffle changes leave handled false, so the base class is also offered these ids after
		// the mode is set.
		case R.id.shuffle_mode_on: {
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
		}
			break;
		case R.id.shuffle_mode_off: {
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
		}
			break;
		case R.id.share: {
			String statusText = "";
			// Preference order: the service's live title (ignoring the no_track placeholder) plus
			// the remote uri, then the playlist's current item, then the app title.
			if (audioService != null && audioService.hasTrack()) {
				String currentText = audioService.getNowPlayingText();
				if (currentText != null && currentText.length() > 0
						&& !currentText.equals(getString(R.string.no_track))) {
					statusText = getString(R.string.listening_to, currentText);
				}
				// A remote stream's uri is appended after a space, e.g. now-playing text "Song"
				// gives the listening_to text for "Song" followed by " " and the uri.
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrl()) {
					if (statusText.length() > 0) {
						statusText += " ";
					}
					statusText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				statusText = buildListeningText(currentItem);
			}
			// Falls back to the app name when neither the service nor the playlist yields any
			// text.
			if (statusText.length() == 0) {
				statusText = getString(R.string.listening_to,
						AppInfo.getName(this, appTitleRes));
			}
			// Shares the text through a plain-text ACTION_SEND intent.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
			startActivity(sendIntent);
			handled = true;
		}
			break;
		}
		// Unhandled items are offered to the base class and its answer is returned unchanged.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	// Formats an item for sharing. For example, title "T", artist "B" and year "Y" give "T (B,
	// Y)". A remote item gets " " plus its uri appended. With no title the uri alone is used. The
	// result is wrapped in listening_to unless the text is empty.
	private String buildListeningText(AudioItem item) {

		String statusText = "";
		if (item != null
				&& (item.title != null && item.title.length() > 0)) {

			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean haveAlbum = (album != null && album.length() > 0);
			boolean haveArtist = (artist != null && artist.length() > 0);
			boolean haveYear = (year != null && year.length() > 0);
			statusText = item.title;
			// The bracket is written only when at least one of album, artist or year is non-empty;
			// present values are joined by ", " in album, artist, year order, so title "T", album
			// "A", artist "B", year "Y" give "T (A, B, Y)".
			if (haveAlbum || haveArtist || haveYear) {
				statusText += " (";
				if (haveAlbum) {
					statusText += album;
					if (haveArtist) {
						statusText += ", " + artist;
					}
					if (haveYear) {
						statusText += ", " + year;
					}
				} else if (haveArtist) {
					statusText += artist;
					if (haveYear) {
						statusText += ", " + year;
					}
				} else if (haveYear) {
					statusText += year;
				}
				statusText += ")";
			}
			if (item.isUrl()) {
				if (statusText.length() > 0) {
					statusText += " ";
				}
				statusText += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			statusText = item.uri;
		} else {
			statusText = "";
		}
		// An empty result stays empty, not wrapped, so callers can detect it and substitute the
		// app name.
		return statusText.length() > 0 ? getString(R.string.listening_to, statusText) : statusText;
	}

	// Remembers the request code and row index, then explains why write access to system settings
	// is needed; OK opens the settings screen for this package and its result returns through
	// onActivityResult under PERMISSIONS_REQUEST_WRITE_SETTINGS.
	private void handleWriteSettingsPermission(final int requestCode,
			final int index) {

		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		String rationale = getString(R.string.write_settings_permission_request);
		showPermissionDialog(rationale,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri makes the settings screen open on this app's own
							// entry.
							intent.setData(Uri
									.parse("package:com.fenvetor.canadaradioaceh"));
							startActivityForResult(intent,
									PERMISSIONS_REQUEST_WRITE_SETTINGS);
						}
							break;
						// Declining, any other button or cancelling clears the pending pair so no
						// later result replays the request.
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
							break;
						default: {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_WRITE_SETTINGS:
			// On return from the settings screen access is checked again; if granted, the stored
			// request and row resume through handleRingtonePermission, which then checks the
			// storage permission.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					handleRingtonePermission(pendingRequestCode,
							pendingItemIndex);
				}
			} else {
				// Refusal drops the pending request.
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}
		// Every result, including the settings one, is still passed to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent activity handling
	 **/

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	// Static, so one helper instance serves every instance of this activity.
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent activities come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static boolean enabled = true;

	/**
	 * Toolbar methods
	 **/

	private int tintColor = 0xDFFFFFFF;
	// Recomputed from tintColor in applyToolbarColors as its contrast colour against the toolbar
	// theme.
	private int secondaryTintColor = 0xDFFFFFFF;
	// Last primary colour from the toolbar swatch other than -1; it is also painted onto the
	// controls bar.
	private int toolbarColor;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
		// -1 means no swatch colour; then the controls bar keeps its background and
		// applyToolbarColors resolves the tint from the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(primaryTextColor);
	}

	private void applyToolbarColors(int tint) {

		// For -1 the tint becomes the toolbar theme's text colour; if that theme attribute
		// resolves to 0, tintColor keeps its previous value, starting from its initial one.
		if (tint == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tint = ThemeUtils.getTextColor(ThemeUtils.getTheme(
						this, toolbarTheme));
				tintColor = tint;
			}
		} else {
			tintColor = tint;
		}
		// The secondary colour starts as the tint and becomes its theme contrast colour only when
		// a toolbar theme resolves.
		secondaryTintColor = tintColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryTintColor = ThemeUtils.getContrastColor(
					ThemeUtils.getTheme(this, toolbarTheme), tintColor);
		}

		{
			// Icons are tinted with SRC_IN, which keeps each icon's shape but replaces its colour;
			// each view is looked up and skipped if the layout lacks it.
			ImageView button = (ImageView) findViewById(R.id.play);
			if (button != null) {
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView button = (ImageView) findViewById(R.id.pause);
			if (button != null) {
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView text = (TextView) findViewById(R.id.track_title);
			if (text != null) {
				text.setTextColor(tintColor);
			}
		}
		{
			TextView text = (TextView) findViewById(R.id.time_current);
			if (text != null) {
				text.setTextColor(tintColor);
			}
		}
		{
			ImageView button = (ImageView) findViewById(R.id.stop);
			if (button != null) {
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Activity lifecycle methods
	 **/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* audio managers */
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio153433_activity_title);

		// When found, the stub is replaced by the radio_controls layout; a null inflate result
		// hides the stub instead.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// The inflated root keeps the id from radio_controls instead of taking the stub's id.
			viewStub.setInflatedId(View.NO_ID);
			View controls = viewStub.inflate();
			if (controls == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already held, and each one present routes its clicks
		// to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
		// size, so it can skip full relayouts.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleRes == -1) {
			appTitleRes = AppInfo.getId(this);
		}
		boolean showingTrackInfo = false;
		// The local showingTrackInfo becomes true when the dialog was open or a fetch was in
		// progress; it only chooses the saved file's accepted age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Restores the dialog texts, scroll offset and title so the track info dialog and
			// title bar reappear as they were.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is reapplied at once, before any service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		/* check if we have started from notification */
		boolean startedFromNotification = false;

		// AutoPlayTrack is read only on a fresh start, so a rotation does not replay it; -1 means
		// no track requested.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			startedFromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}
		// Playback auto-starts only on a fresh launch that did not come from the notification.
		autoStart = (savedInstanceState == null && !startedFromNotification);

		// If the manager is idle, the source decides: expandable sources load the saved JSON,
		// others are built at once from the resource arrays.
		if (!Radio153433_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio153433_track_types,
					R.array.Radio153433_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// The saved file is accepted up to one day old normally, but 0 is passed as the
				// age limit when the info dialog was showing or being fetched.
				loadPlaylistFromFile(!this.showingTrackInfo && !showingTrackInfo ? ONE_DAY_IN_MILLISECONDS : 0L);
			} else {
				// A fixed playlist built from the four resource arrays, with repeat off and the
				// current shuffle mode; refreshAdapter shows it and may start playback.
				PlaylistExpander expander = new PlaylistExpander(
						this);
				expander.name = "Radio153433/radio_playlist_547629_504518_153433";
				expander = expander.loadResources(this, R.array.Radio153433_track_files,
						R.array.Radio153433_track_titles, R.array.Radio153433_track_descriptions,
						R.array.Radio153433_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClass = this.getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy its broadcast delivers the list later; on a fresh start
			// expandability is computed here because no saved state holds it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio153433_track_types,
						R.array.Radio153433_track_files);
				refreshAvailable = playlistExpandable;
			}
			// An expansion already running shows the spinner, which PLAYLIST_EXPANDED or an
			// expansion error later hides.
			if (Radio153433_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		// lastRotation records the starting display rotation.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// The tint is resolved from the theme until onToolbarSwatchReady supplies a colour.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		// Reloads the content ad into the same container once the base class signals a delayed
		// load.
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	private boolean hasNewHtml(String uri) {
		// True for a non-null uri other than the one recorded in lastBadHtml; onPrepareDialog uses
		// it to choose between a metadata fetch and the fallback runnable.
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onDestroy() {
		// A running metadata fetch is cancelled with interruption allowed, and the fetch and
		// service references are dropped before the base teardown.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are handed to the manager for saving unless a save is already
		// running.
		if (playlistExpandable && !Radio153433_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still waiting for its connection is undone too. Both flags are reset so onStart
		// binds again. audioService is kept until onDestroy.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// trackTitleView is cleared so the next updatePlaybackUi fetches the title from the
		// service; with seekBar null, progressUpdater drives only the time text until resetSeekBar
		// looks it up again.
		trackTitleView = null;

		seekBar = null;

		// The spinner is collapsed here; onRestart may start a new expansion.
		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		// Saves scroll position and player state whenever the screen loses focus, and clears
		// retaining, which onRetainCustomNonConfigurationInstance sets during a configuration
		// change.
		super.onPause();
		savePreferences();
		retaining = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable list refreshes ads and reacts to the manager's last status:
		// EXPANDED starts a fresh expansion, SAVED reloads the file if under a day old, other
		// statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio153433_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(ONE_DAY_IN_MILLISECONDS);
			}
		}
	}

	/**
	 * Activity on screen
	 **/

	@Override
	protected void onStart() {
		super.onStart();

		// The preferred player mode is re-read on each start.
		playerType = PodcastPreferences.getPlayerMode(this);

		// Binding happens once until onStop; serviceStarting marks a bind in flight so a second
		// onStart does not bind again before the connection arrives.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent startIntent = new Intent(
					"com.fenvetor.canadaradioaceh.audio.action.START", null,
					this, AudioService.class);
			// Player type 3 is the same value this screen writes to audioService.playerType
			// wherever it hands over the playlist.
			startIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Receivers are created only when absent, since onStop unregisters and nulls each one.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fenvetor.canadaradioaceh.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.canadaradioaceh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.canadaradioaceh.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.canadaradioaceh.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.canadaradioaceh.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Listens for the ringtone service's success and error actions.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fenvetor.canadaradioaceh.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.canadaradioaceh.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Playlist manager outcomes (loaded, not loaded, saved, expanded, error) all go to
		// PlaylistManagerReceiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the UI up to date at once in case the service is already bound from an earlier
		// start.
		updatePlaybackUi();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The dialog's scroll position is read live only while it is showing; otherwise no
		// TrackInfoScrollY is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Playlist manager methods
	 **/

	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter; later calls hand the existing adapter the new
		// playlist.
		if (recyclerView.getAdapter() == null) {

			RecyclerView.Adapter adapter = new AudioListAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_radio153433);
			recyclerView.setAdapter(adapter);

		} else {

			AudioListAdapter adapter = (AudioListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		{
			// Scrolls to the first fully visible row stored by savePreferences, or to row 0 when
			// none was stored.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
		}

		/* check if we need to auto-start playback */
		if (playlist != null && audioService != null) {
			// An AutoPlayTrack index from the launching intent takes priority over autoStart and
			// is consumed after one attempt. Playback starts only if the service is stopped, or
			// is paused on a different playlist. This keeps an ongoing session from
			// being interrupted.
			if (autoPlayIndex >= 0) {
				boolean needToStartPlaying = false;
				final Playlist currentPlaylist = audioService.getPlaylist();
				boolean currentPlaylistOK = playlist.isSameList(currentPlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !currentPlaylistOK)) {
					needToStartPlaying = true;
				}
				if (needToStartPlaying) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (autoStart) {
				boolean needToStartPlaying = false;
				final Playlist currentPlaylist = audioService.getPlaylist();
				boolean currentPlaylistOK = playlist.isSameList(currentPlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !currentPlaylistOK)) {
					needToStartPlaying = true;
				}
				if (needToStartPlaying) {
					playTrack(0);
				}
			} else {
				return;
			}
			// autoStart is cleared after one attempt whether or not playback started, so a later
			// playlist refresh cannot start playback again.
			autoStart = false;
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
		// activity-private getPreferences file that holds listIndex.
		return getSharedPreferences("com.fenvetor.canadaradioaceh.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private ShuffleMode getPlaylistMode() {

		// Preference order: the local playlist's shuffle mode, then the service's, then SEQUENTIAL
		// when neither exists.
		ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		// Applies the mode to the service and the local list, stores its enum name under
		// REPEAT_MODE, and toasts the message if any; menu callers pass null for no toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously before returning.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setPlaylistMode(ShuffleMode mode, String message) {
		// The mode is written to the local list and to the service's own list object, which may be
		// a different instance, then stored under PLAYLIST_MODE.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		// One Toast is reused with its text replaced, so rapid toggles update the shown message
		// instead of queueing new toasts.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void startPlaylistExpand() {
		// A named playlist built without resources, with the current shuffle mode and repeat off,
		// is registered with the manager as the target; the intent carries the resource array ids
		// to expand from and the JSON file to save to afterwards.
		Intent intent = new Intent(
				"com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio153433_PlaylistManager.class);
		PlaylistExpander builder = new PlaylistExpander(this);
		builder.name = "Radio153433/radio_playlist_547629_504518_153433";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.ownerClass = this.getClass().getName();
		// The target playlist is registered before the service is started.
		Radio153433_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio153433_track_files);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio153433_track_titles);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio153433_track_descriptions);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio153433_track_types);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME",
				"Radio153433_playlist.json");
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	private void loadPlaylistFromFile(long acceptableAgeMillis) {
		// Asks the manager to load the JSON file if it is no older than acceptableAgeMillis; the
		// answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
		// expansion.
		Intent intent = new Intent(
				"com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.action.LOAD",
				null, this, Radio153433_PlaylistManager.class);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME",
				"Radio153433_playlist.json");
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.MAX_AGE_MILLISECS",
				acceptableAgeMillis);
		startService(intent);
	}

	private void savePlaylistToFile() {
		// The manager saves the playlist registered through setCurrentPlaylist, so the current
		// list is registered before the service starts.
		Intent intent = new Intent(
				"com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.action.SAVE",
				null, this, Radio153433_PlaylistManager.class);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME",
				"Radio153433_playlist.json");
		Radio153433_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Matches the given playlist with the one held by the audio service and
	 * hands it to the service.
	 */
	private void syncWithServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initDefaults();
				// If the service's list differs from the activity's but holds the same tracks, the
				// loaded list's current index is moved to the service's track; a different track
				// set returns without handing anything over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameList(loadedPlaylist)) {
						return;
					}
					// The service's index is trusted only if its item is the one actually playing;
					// otherwise the playing item is searched in the loaded list with indexOf and
					// then by uri, e.g. a reloaded list where the track moved from row 3 to row 5
					// gets index 5.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1
							|| !AudioItem.areSame(
									servicePlaylist.getItem(serviceIndex),
									audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							serviceIndex = loadedPlaylist.indexOf(serviceItem);
							if (serviceIndex == -1) {
								serviceIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					// -1 or an out-of-range index leaves the loaded list's current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(serviceIndex)) {
						loadedPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The loaded list takes the service's playback state, including when the two lists
				// are equal.
				loadedPlaylist.state = audioService.getState();
			}
			// When the service holds no list yet, the loaded list is handed over without any
			// matching.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * PlaylistManager methods
	 */

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Local broadcasts are delivered on the main thread, so the fields below are touched
			// without locking.
			String action = intent.getAction();
			if ("com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced: the service may take the new list only if
				// it has none or already plays the old list's tracks.
				boolean currentPlaylistOK = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameList(playlist));

				// A loaded list starts with repeat off and the activity's current shuffle mode.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist loadedPlaylist = Radio153433_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// tweak playlist if required to match the one in the
					// service
					syncWithServicePlaylist(playlist);

					refreshAdapter();

					// The merged list is written back to the file.
					savePlaylistToFile();

					if (currentPlaylistOK) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// If the service is paused on this list, the time display starts blinking.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}

			} else if ("com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// No usable saved file: rebuild the list from its sources.
				startPlaylistExpand();

			} else if ("com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				boolean currentPlaylistOK = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameList(playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist loadedPlaylist = Radio153433_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// tweak playlist if required to match the one in the
					// service
					syncWithServicePlaylist(playlist);

					refreshAdapter();

					if (currentPlaylistOK) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops on each EXPANDED broadcast, even when no playlist came back.
				hideRefreshSpinner();

			} else if ("com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.broadcast.ERROR"
					.equals(action)) {

				String error = intent
						.getStringExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.STATUS");
				if (error != null) {
					// The status extra holds a PlaylistStatus name; only an expansion failure
					// needs UI work here.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
					case ERROR_LOADING: {
						break;
					}
					case ERROR_SAVING: {
						break;
					}
					case ERROR_EXPANDING: {
						hideRefreshSpinner();
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * AudioService handling
	 **/

	private int autoPlayIndex = -1;

	// This screen has no caching, so onServiceConnected always calls setAutoStart(false).
	private static boolean isCacheEnabled() {
		return false;
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	private void updatePlaybackUi() {

		// Only refreshes when the service holds this screen's list; the title is reloaded only
		// after trackTitleView was cleared, and a playing service starts the once-a-second
		// progressUpdater.
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				// -1 from getCurrentPosition means no position and shows 0:00.
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play or pause is shown: pause only when playing this screen's list, so a
		// service playing another list leaves play visible.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private void stopBlinking() {
		// Stops the blink timer and forces the time text visible, since the timer may have stopped
		// while it was hidden.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setTrackTitle(String text) {

		// statusText is kept even when no view exists, so it reaches the saved state and onCreate
		// reapplies it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void playTrack(int index) {

		if (playlist != null) {
			// The local list's index is set first; the item comes from the adapter, so an index
			// the adapter lacks plays nothing.
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				// The service gets this list, player type 3 and auto-start off, then a play
				// command with the index through startService, which starts the service if needed.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing trackTitleView makes the next updatePlaybackUi fetch the new title.
				trackTitleView = null;
				// If not yet bound, the same play intent is used to bind, and onServiceConnected
				// updates the UI later.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	// True when the service holds a list with the same tracks as this screen's, whatever its
	// playback state; most UI updates are gated on it.
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameList(audioService.getPlaylist());
	}

	// Uri for which hasNewHtml returns false; volatile so a write from another thread is seen by
	// the main thread.
	volatile String lastBadHtml;

	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		// The info is compared by reference with ShoutcastInfo.empty(); a real result adds the
		// current song and a five-line status block of online state, current and unique listeners,
		// peak, maximum and bitrate.
		if (info != null && info != ShoutcastInfo.empty()) {
			/* build status text */
			String newline = System.getProperty("line.separator");
			// Song "S" on item "Station" gives "Station", two line separators, then "S"; an empty
			// song title leaves just the item title.
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + newline + newline + info.getSongTitle()
					: item.title;
			shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ newline
					+ getString(
							R.string.metadata_current_listeners,
							info.currentListeners,
							info.uniqueListeners)
					+ newline
					+ getString(
							R.string.metadata_peak_listeners,
							info.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners,
							info.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate,
							info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared, so updateTrackInfoViews hides those rows for these
		// items.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo status) {
		// Clears the fetch state at once, then on the main handler swaps the progress dialog for
		// the track info dialog with its scroll reset to the top.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					setTrackInfo(item, status);
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	@Override
	public void onAudioItemClick(int index) {
		// Negative indices are ignored.
		if (index >= 0) {
			playTrack(index);

			getAnalyticsEventLabel();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Ringtone service handling
	 **/

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvetor.canadaradioaceh.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.fenvetor.canadaradioaceh.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	private String getSetTypeName(int type) {

		// Maps a RingtoneManager type to its display name; any other type throws
		// IllegalArgumentException, so callers must pass one of the three types.
		int id;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	private void setRingtone(int index, int ringtoneType) {
		// Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
		// and for ringtones a phone; only then is SetRingtoneService started. Each failed check
		// shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Live streams cannot become a sound; the toast names the sound type.
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSetTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhone()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Ringtones need telephony; notification and alarm sounds are still
						// allowed on devices without it.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the sound type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * onClick handler
	 **/

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			final Intent intent;
			// Play hands the list to the service and sends its current index; without a playlist
			// index 0 is sent.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex()
							: 0;
					intent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", index);
					intent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventLabel();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it plays this list; otherwise only the
				// local current index moves and the list is redrawn.
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE from the mode getPlaylistMode reports,
				// with a toast naming the new state.
				ShuffleMode mode = getPlaylistMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The cases step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, from the
				// list's current mode.
				RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (mode) {
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				default:
					break;
				}
			}
		}
	}

	/**
	 * List view context menu methods
	 **/

	@Override
	public void onCreateItemMenu(ContextMenu menu, int index) {
		// Each item's id is the row index and its group id the action: 6 track info, 1 ringtone, 2
		// notification, 3 alarm, 4 share; onContextItemSelected decodes them.
		if (playlist != null && playlist.isValidIndex(index)) {

			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				// A null item gets a generic header but still the sound and share entries.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone entries appear only on phones; with the flags as initialised, only track
			// info and share are offered.
			if (ringtoneEnabled && isPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean isPhone() {
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports a device
		// without telephony.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the playlist index set in onCreateItemMenu; the group id
		// selects the action.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			// Each sound action first needs write access to system settings; with it,
			// handleRingtonePermission runs the storage step, otherwise the settings request comes
			// first with the same code and row.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleRingtonePermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
					} else {
						handleWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						handleRingtonePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
					} else {
						handleWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						handleRingtonePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
					} else {
						handleWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
					}
					return true;
				}
				break;
			}
			case 4: {
				// Shares the selected row rather than the playing track.
				if (shareEnabled) {
					Intent sendIntent = null;
					String statusText = "";
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							statusText = buildListeningText(selectedItem);
							// Same fallback as the options menu: the app name when the item gives
							// no text.
							if (statusText.length() == 0) {
								statusText = getString(R.string.listening_to,
										AppInfo.getName(this, appTitleRes));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			}
			// pendingItem must be set before showDialog, because onPrepareDialog reads it to
			// decide what to fetch.
			case 6: {
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;
			}
			// Downloads the track, then plays it: the cache request carries a PendingIntent that
			// starts AudioService with the index, playlist id, manager prefix, optional title, and
			// a second PendingIntent that reloads the saved playlist.
			case 11: {
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(index);
					if (playItem != null
							&& playItem.isDownloadable()
							&& !playItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from
						// NotificationIds.nextId(), so two requests never overwrite each other's
						// extras.
						int requestCode = NotificationIds.nextId();
						Playlist dlPlaylist = playlist;
						String title = playItem.title;
						Intent playIntent = new Intent(
								"com.fenvetor.canadaradioaceh.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);
						if (dlPlaylist != null) {
							playIntent.putExtra(
									"com.fenvetor.canadaradioaceh.extra.PLAYLIST_ID",
									dlPlaylist.id);
						}
						playIntent.putExtra(
								"com.fenvetor.canadaradioaceh.extra.PLAYLIST_MANAGER_PREFIX",
								Radio153433_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.fenvetor.canadaradioaceh.extra.TITLE",
									title);
						}
						Intent loadIntent = Radio153433_PlaylistManager
								.createLoadIntent(this,
										"Radio153433_playlist.json");
						playIntent.putExtra(
								"com.fenvetor.canadaradioaceh.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										NotificationIds.nextId(),
										loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(
								this, requestCode, playIntent,
								0);
						if (pendingIntent != null) {
							// A bound cache service takes the request directly; otherwise an
							// AudioCacheService DOWNLOAD intent with autoplay carries it.
							if (cacheService != null) {
								cacheService.cacheFileForUrl(playItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.fenvetor.canadaradioaceh.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", playItem.uri);
								cacheIntent.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventLabel();
							getActivityTitleForAnalytics();
							return true;
						}
						// A null PendingIntent shows an error but still consumes the item.
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			// Queues a download without autoplay, using the same bound-or-intent split as above.
			case 12: {
				if (playlist != null) {
					AudioItem queuedItem = playlist.getItem(index);
					if (queuedItem != null && queuedItem.isDownloadable()
							&& !queuedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueFileForUrl(queuedItem.uri);
							return true;
						}
						Intent cacheIntent = new Intent("com.fenvetor.canadaradioaceh.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", queuedItem.uri);
						cacheIntent.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service.
				if (playlist != null && cacheService != null) {
					AudioItem cancelledItem = playlist.getItem(index);
					if (cancelledItem != null) {
						cacheService.cancelRequest(cancelledItem.uri);
						return true;
					}
				}
				break;
			}
			// Both ids play the row's track.
			case 14:
			case 15: {
				playTrack(index);
				getAnalyticsEventLabel();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				if (audioService != null && playlist != null) {
					boolean sameAsService = playlist.isSameList(audioService
							.getPlaylist());
					// Pause, stop and reset act only on the service's playlist and only for
					// the current index.
					if (sameAsService && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean sameAsService = playlist.isSameList(audioService
							.getPlaylist());
					if (sameAsService && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			// Reset rewinds the service's track when this row is current there and zeroes cached
			// progress for the uri; otherwise only cached progress is zeroed, which needs the
			// cache service.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean modified = false;
					boolean sameAsService = playlist.isSameList(audioService
							.getPlaylist());
					if (sameAsService && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetTrack();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						modified = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							modified = true;
						}
					}
					if (modified) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem deletedItem = playlist.getItem(index);
					if (deletedItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(deletedItem.uri);
							return true;
						}
						Intent cacheIntent = new Intent("com.fenvetor.canadaradioaceh.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", deletedItem.uri);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			}
			default:
				// Unknown group ids go to the base class.
				return super.onContextItemSelected(item);
			}
			// Any case that breaks out ends here, so the item counts as handled even when its
			// conditions failed.
			return true;
		}
		// An item id of -1 goes to the base class.
		return super.onContextItemSelected(item);
	}

	/**
	 * Permissions handling code
	 */

	private void handleRingtonePermission(int requestCode, int index) {

		// Stores the request so onRequestPermissionsResult can finish it; without storage
		// permission it asks, after a rationale dialog if the system suggests one, and returns,
		// otherwise it sets the sound at once.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			boolean explanationRequired = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (explanationRequired) {

				String rationale = getString(R.string.file_save_permission_request);
				showPermissionDialog(rationale,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									// OK requests with the stored code, so the later permission
									// result maps back to the same sound type.
									ActivityCompat.requestPermissions(
											Radio153433.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
								}
									break;
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingRequestCode = -1;
									pendingItemIndex = -1;
								}
									break;
								default: {
									pendingRequestCode = -1;
									pendingItemIndex = -1;
								}
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});

			} else {
				String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
			return;
		}

		// Codes 1 to 3 map to the three RingtoneManager types; any other code sets nothing.
		switch (requestCode) {
		case PERMISSIONS_REQUEST_SET_RINGTONE: {
			setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
			setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
			setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		}
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_SET_RINGTONE: {
			// The sound is set only when the first result is granted; the stored pendingItemIndex
			// names the row.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		// The pending pair is cleared for every result, including unrelated request codes.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void showPermissionDialog(String rationale,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener that tells them apart by the which argument; back or a
		// touch outside goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@SuppressWarnings("all")
	private boolean canWriteSettings() {
		// Before Android 6.0 (M) writing system settings needs no runtime grant, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// Values 1 to 3 identify the sound type through the permission flow and match context menu
	// groups 1 to 3.
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

	// A separate code lets onActivityResult tell the settings screen's result apart.
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	// -1 in either field means no request is pending.
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Dialog box handlers
	 */

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs each time a dialog is shown; for the progress dialog it starts the fetch for
		// pendingItem.
		switch (id) {
		case TRACK_INFO_DIALOG: {
			updateTrackInfoViews();
			break;
		}
		case PROGRESS_DIALOG: {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams get a BitrateInfoTask for the station's listener data unless the
				// uri is the one in lastBadHtml, in which case a fallback runnable is posted
				// instead.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						BitrateInfoTask.ResultCallback infoListener = new Radio153433_MetadataResultCallback(this, item);
						BitrateInfoTask metadataFetchTask = new BitrateInfoTask(infoListener);
						metadataTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] { item.uri });
					} else {
						handler.post(new Radio153433_TrackInfoFallbackRunnable(this, item));
					}
				} else {

					// Other items: assets are read through an AssetFileDescriptor, any other uri
					// through StreamInfoTask; both report to the same callback.
					pendingItem = item;
					AudioInfoTask.Callback trackInfoListener = new Radio153433_TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask =
							new AssetInfoTask(trackInfoListener);
						metadataTask = assetInfoTask;
						try {
							String assetPath = item.uri;
							String folder = playlist.folder;
							// Assets sit under the playlist folder when one is set, e.g. folder
							// "music" and uri "a.mp3" give "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							AssetManager assets = getAssets();
							AssetFileDescriptor fileDescriptor = assets.openFd(assetPath);
							assetInfoTask.execute(new AssetFileDescriptor[] { fileDescriptor });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio153433_TrackInfoErrorRunnable(this));
							}
							return;
						}
					} else {
						StreamInfoTask streamInfoTask =
							new StreamInfoTask(trackInfoListener);
						metadataTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item the progress dialog is removed on the next main-loop pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
			}
			break;
		}
		}
	}

	// Fills the track info dialog's views from the trackInfo fields; nothing to do until the
	// dialog has been created and is to show track info.
	void updateTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {

			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text instead.
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
			}

			{
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, shoutcast, description) shows its
				// heading, divider line and text only when its value is non-empty; otherwise all
				// three are GONE.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
			}

			{
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
			}

			{
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
			}

			{
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
			}

			{
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable so it runs after
						// the new text is laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@SuppressWarnings(value = {"all"})
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG: {
			// trackInfoView is kept so updateTrackInfoViews and onSaveInstanceState can reach its
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear showingTrackInfo, so the saved state records
						// the dialog as closed.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		}
		case PROGRESS_DIALOG: {
			// Cancelling cancels a running fetch and removes the dialog; with no task the cancel
			// only dismisses it.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			return dialog;
		}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Track info handling
	 */

	AudioInfoTask metadataTask;
	// Item whose info is being fetched; saved as GettingTrackInfo so an interrupted fetch can
	// start again when the progress dialog is prepared.
	AudioItem pendingItem;

	// Dialog ids for showDialog, removeDialog and the two dialog callbacks.
	static final int TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	// True while the track info dialog is meant to be open; updateTrackInfoViews does nothing when
	// false.
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Vertical scroll offset of the info dialog, saved and restored across recreation.
	int scrollY;
	private View trackInfoView;

	/**
	 * Broadcast handling
	 */

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Broadcasts are ignored entirely while the service holds another list.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.fenvetor.canadaradioaceh.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent
						.getStringExtra("com.fenvetor.canadaradioaceh.extra.STATE");

				// The state extra holds a PlaybackState name.
				switch (PlaybackState.valueOf(state)) {
				case Stopped: {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopping clears the title unless it already shows the no_track text.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Preparing counts as playing for the buttons, and progress restarts at 0:00.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				case Playing: {
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				// Paused shows play and blinks the time display.
				case Paused: {
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}
				default: {
					break;
				}
				}

				// The list is redrawn after every state change so row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.fenvetor.canadaradioaceh.broadcast.POSITION_CHANGED".equals(action)) {

				// The seek bar moves only if it has been looked up; the time text updates either
				// way.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.fenvetor.canadaradioaceh.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
							"com.fenvetor.canadaradioaceh.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(seekPosition));
				}

			} else if ("com.fenvetor.canadaradioaceh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String newTitle = intent
						.getStringExtra("com.fenvetor.canadaradioaceh.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; with the service stopped, a new text is blanked
				// unless the title currently shows no_track.
				if (newTitle == null || newTitle.length() == 0) {
					newTitle = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						PlaybackState playbackState = audioService
								.getState();
						if (playbackState == PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText
										.equals(getString(R.string.no_track))) {
									newTitle = "";
								}
							}
						}
					}
				}
				setTrackTitle(newTitle);

			} else if ("com.fenvetor.canadaradioaceh.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.fenvetor.canadaradioaceh.broadcast.ERROR".equals(action)) {

				String error = intent
						.getStringExtra("com.fenvetor.canadaradioaceh.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes from the binder's serviceReference; serviceBound and the UI are
			// updated before the playlist is reconciled.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				final Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, adopts this screen's list.
				if (currentPlaylist == null
						|| currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCacheEnabled());
				} else {
					// If the service already plays the same tracks, the activity adopts the
					// service's instance so both share its current index and state.
					boolean currentPlaylistOK = playlist
							.isSameList(currentPlaylist);
					if (currentPlaylistOK) {
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isCacheEnabled());

						AudioListAdapter adapter = (AudioListAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}

					}
				}
				// Pending auto-play runs here when refreshAdapter could not because the service
				// was not yet bound; unlike refreshAdapter, no check of the service's state is
				// made, and the flags are cleared so it runs once.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoStart = false;
				} else if (autoStart) {
					playTrack(0);
					autoStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Keeps the cache service reference taken from the binder and marks it bound.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// switchCache runs before mergeAndLoad, so this screen's cache file is merged into
			// audio_cache.dat.
			cacheService.switchCache("audio_cache.dat");
			cacheService
					.mergeAndLoad("Radio153433_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Disconnect clears the bound flag and the binding holder.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Each receiver is non-null exactly while registered with broadcastManager, between onStart
	// and onStop.
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cache handling
	 **/

	private boolean isCachedFileAvailable(String path) {
		// True only with a cache service and a non-empty path whose mapped file exists on disk.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	// Background pass reconciling the cache service's per-uri records with the files on disk and
	// with what the audio service is playing; it returns whether any record changed so
	// onPostExecute can redraw the list.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The owning activity; it must be set before execute, since doInBackground dereferences
		 * it.
		 */
		Radio153433 radio;

		@Override
		protected final Object doInBackground(Object[] arg0) {
			Playlist currentPlaylist = radio.playlist;
			boolean anyChanges = false;
			if (currentPlaylist != null && radio.cacheService != null) {
				boolean keepCache = CachePolicy.isCachingAllowed();
				boolean autoQueue = CachePolicy.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					final boolean samePlaylist = radio.playlist
							.isSameList(radio.audioService.getPlaylist());
					// For another playlist the current item is AudioItem.empty(), so no row is
					// treated as current.
					final AudioItem currentItem = samePlaylist ? radio.audioService
							.getCurrentItem() : AudioItem.empty();
					int n = radio.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean thisItemCurrent = item
									.isSameItem(currentItem);
							if (radio.cacheService.isTracked(uri)) {
								CacheItem cacheItem = radio.cacheService
										.getItem(uri);
								// A record flagged downloaded loses the flag when caching is not
								// allowed or its file is gone.
								if (cacheItem.downloaded) {
									if (!(keepCache && radio.isCachedFileAvailable(cacheItem.fileName))) {
										radio.cacheService.setItemFlag(uri, false);
										anyChanges = true;
									}
								} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
									if (keepCache && radio.isCachedFileAvailable(cacheItem.fileName)) {
										radio.cacheService.setItemFlag(uri, true);
									} else {
										radio.cacheService.setItemStatus(uri,
												CacheStatus.NONE);
									}
									anyChanges = true;
								}
								CacheStatus status = cacheItem.status;
								// With auto-download on, QUEUED entries are queued again; PLAYING
								// or STREAMING entries that are not the current item here become
								// STOPPED.
								if (autoQueue && status == CacheStatus.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										radio.cacheService.queueFileForUrl(item.uri);
									}
								} else if ((status == CacheStatus.PLAYING
										|| status == CacheStatus.STREAMING)
										&& (!samePlaylist || !thisItemCurrent)) {
									radio.cacheService.setItemStatus(uri,
											CacheStatus.STOPPED);
									anyChanges = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; in any other state it is left
							// alone.
							if (samePlaylist && thisItemCurrent) {
								CacheStatus currentStatus;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										currentStatus = CacheStatus.STREAMING;
									} else {
										currentStatus = CacheStatus.PLAYING;
									}
								} else {
									if (!radio.audioService.isPaused()) {
										continue;
									}
									currentStatus = CacheStatus.PAUSED;
								}
								radio.cacheService.setItemStatus(uri, currentStatus);
								anyChanges = true;
							}
						}
					}
				} else {
					// Without the audio service only the download flags are reconciled; the
					// continue statements skip records that are already consistent so they do not
					// count as changes.
					int n = radio.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (radio.cacheService.isTracked(uri)) {
								CacheItem cacheItem = radio.cacheService
										.getItem(uri);
								if (cacheItem.downloaded) {
									if (keepCache && radio.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									radio.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.status != CacheStatus.DOWNLOADED) {
										continue;
									}
									if (keepCache && radio.isCachedFileAvailable(cacheItem.fileName)) {
										radio.cacheService.setItemFlag(uri, true);
									} else {
										radio.cacheService.setItemStatus(uri,
												CacheStatus.NONE);
									}
								}
								anyChanges = true;
							}
						}
					}
				}
			}
			return anyChanges;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when something changed, the task was not cancelled and the
			// activity still has its list.
			Boolean anyChanges = (Boolean) result;
			if (!isCancelled() && anyChanges && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	void savePreferences() {
		// Stores in this activity's private preferences the first fully visible row, 0 if none,
		// and with a playlist its state name and current index; refreshAdapter reads listIndex
		// back.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Activity instance variables
	 **/

	private PodcastPreferencesMode playerType = PodcastPreferencesMode.STREAM;
	// Set in onCreate for fresh launches and cleared after the first auto-play attempt.
	private boolean autoStart;
	// True from onRetainCustomNonConfigurationInstance until the next onPause.
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// The list shown here; a manager broadcast or the service's own instance on connect may
	// replace it.
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound;
	private AudioCacheBinding cacheBinding;
	// Created with the activity on its construction thread's looper; used to post dialog changes
	// from fetch callbacks.
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private CacheSyncTask cacheTask;
	private TextView currentTimeView;
	private SeekBar seekBar;
	// Visibility the blink runnable applies next; flipped on each tick.
	private boolean blinkVisible = false;
	private TextView trackTitleView;
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	private int lastRotation = -1;

	// Feature switches for the context menu; as initialised only sharing is on.
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean playlistExpandable;

	// 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age accepted for a saved playlist file.
	private static final long ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

	// Each tick flips the time text between VISIBLE and INVISIBLE; INVISIBLE keeps its layout
	// space so the bar does not shift.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Refreshes seek bar and time from the service and reposts itself every second while playing,
	// on the seek bar if held, else on the time view; a -1 position shows 0:00 and passes -1 to
	// the seek bar.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						setCurrentTimeText(formatTime(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
