/*
 * Drives a radio screen that lists playlist tracks in a RecyclerView and controls playback through
 * a bound AudioService. onCreate either builds the playlist from resource arrays or asks
 * Radio153434_PlaylistManager to load or expand a saved one. onStart binds the service and
 * registers local broadcast receivers, and onStop saves, unbinds and unregisters them, so the two
 * must stay paired. Playlist results arrive through PlaylistManagerReceiver and playback state
 * through AudioServiceReceiver, while audioConnection reconciles the activity's playlist with the
 * service's once bound. Context menu items open track info dialogs, share, manage cache downloads
 * and set ringtones, the last behind a settings screen and a storage permission request.
 */
package com.fenvetor.canadaradioaceh;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's row click and row
 * context listener, so onClick, onAudioItemClick and onCreateItemMenu receive events from views
 * this class wires up itself.
 */
public class Radio153434 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextListener
{
	// Private data
	private static boolean retainState = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether a parent screen can be navigated to.
	 */
	private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Last toolbar swatch color received in onToolbarSwatchReady, also painted as the background
	 * of the controls bar; it stays 0 until a color other than -1 arrives.
	 */
	private int swatchColor;
	/**
	 * Text last passed to setTrackTitle. It is saved under StatusText and restored in onCreate,
	 * and the service receiver compares it with the no_track string to decide whether a stop
	 * empties the title.
	 */
	private String statusText;
	/**
	 * Bound playback service, set in audioConnection.onServiceConnected. onStop leaves it set and
	 * only onDestroy clears it, so after a restart it still points at the earlier service object
	 * until the new binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;						// AudioCacheService binding
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cache reconciliation task; onStop cancels it with interruption and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;						// used for metadata dialog
	/**
	 * Vertical scroll of the track info dialog. onSaveInstanceState captures it from the live
	 * view, onCreate restores it (0 when absent), updateTrackInfoViews reapplies it and
	 * showTrackInfo resets it to 0 for a new item.
	 */
	int trackInfoScrollY;
	/**
	 * Values shown in the track info dialog. They are saved and restored with the instance state
	 * so a dialog shown again after rotation has the same text; an empty or null value hides that
	 * section.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose details are being fetched for dialog 3. It is set before showDialog(3), cleared
	 * when the task finishes or is cancelled, and saved as a parcel so a recreated activity knows
	 * a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	AudioInfoTask trackInfoTask;
	/**
	 * URI of a stream whose metadata is not requested again; when a live item's URI equals it,
	 * onPrepareDialog opens the details without starting a task. Declared volatile so a write from
	 * another thread becomes visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list needs expansion by the playlist manager service instead of a direct
	 * build from resource arrays. It decides whether onCreate loads a saved file, whether onStop
	 * saves one and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh start that did not come from the notification.
	 * updatePlaylistAdapter or onServiceConnected, whichever first sees both a service and a
	 * playlist, may start track 0 and then clears it.
	 */
	private boolean autoLoadPending;
	private boolean configurationChanging;
	/**
	 * Refresh action item, captured in onCreateOptionsMenu while refreshNeeded is true and null
	 * otherwise; startRefreshProgress and stopRefreshProgress expand or collapse its action view
	 * to show the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress records a spinner start requested before the menu item existed, so
	 * onCreateOptionsMenu can start it late; refreshNeeded decides whether the refresh item stays
	 * in the menu. Both survive rotation through the saved state.
	 */
	private boolean refreshInProgress, refreshNeeded;
	/**
	 * True while the track info dialog is up. updateTrackInfoViews fills views only while it is
	 * set, and while set onCreate loads the saved playlist with maxAge 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. It is replaced whole by the manager's loaded or expanded playlist,
	 * or by the service's own object when that holds the same list, so code re-reads the field
	 * instead of keeping a copy.
	 */
	private Playlist playlist;
	private AudioCacheBinding cacheBinding;

	/**
	 * Player views are looked up lazily on first use. onStop nulls trackTitleView and seekBar so
	 * they are found again, and a null trackTitleView also tells updatePlaybackUi to refresh the
	 * title.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;


	// Protected data
	protected RecyclerView recyclerView;
	/**
	 * Used by savePlaybackState to read the first fully visible row and by updatePlaylistAdapter
	 * to scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;


	/*
	onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The local broadcast manager is fetched early because onStart registers receivers with
		// it. Then controls are inflated and wired, saved state is restored, and the playlist is
		// built from resources, requested from the manager service, or left to a manager operation
		// already running, whose result arrives as a broadcast after onStart.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set screen title
		setToolbarTitle(R.string.Radio153434_activity_title);

		// Configure controls include
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// A layout without the stub skips inflation and leaves the buttons to the lookups below,
		// which tolerate their absence.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);

			// Inflate ViewStub before get view
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Configure player control buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Each button is looked up only if not already cached and gets this activity as listener;
		// missing buttons are skipped, and onClick tells the clicks apart by view id.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Configure audio item list
		recyclerView = findViewById(R.id.recycler);
		// The row count does not change the RecyclerView's own size, so layout can skip
		// remeasuring it on item changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app title, which the share text names when there is nothing else
		if (appTitleRes == -1)
			appTitleRes = AppInfo.getId(this);

		// Restore saved state if available
		final Bundle b = savedInstanceState;
		// Set when the saved state still holds an item whose info was being fetched; it lifts the
		// age limit on the saved playlist below just as an open info dialog does.
		boolean gettingTrackInfo = false;
		if (b != null)
		{
			// The bundle keys here mirror those written in onSaveInstanceState; a key renamed in
			// one place and not the other silently restores the default.
			showingTrackInfo = b.getBoolean("ShowingTrackInfo");
			lastBadHtml = b.getString("LastBad7Html");
			pendingTrackItem = b.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = b.getString("TrackInfoTitle");
			trackInfoAlbum = b.getString("TrackInfoAlbum");
			trackInfoArtist = b.getString("TrackInfoArtist");
			trackInfoYear = b.getString("TrackInfoYear");
			trackInfoShoutcast = b.getString("TrackInfoShoutcast");
			trackInfoDescription = b.getString("TrackInfoDescription");
			trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
			statusText = b.getString("StatusText");
			// Puts the saved status line back into the title view at once, before the service
			// reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			// A spinner that was pending or running at save time is restarted once
			// onCreateOptionsMenu has the refresh item.
			refreshInProgress = b.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = b.getBoolean("NeedRefreshAction");
			playlistExpandable = b.getBoolean("PlaylistIsExpandable");
		}

		// Check for intent extras
		final Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The requested track is played on a fresh start only, not again after a rotation
			autoPlayTrack = (b == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			// A launch from the playback notification keeps autoLoadPending false, so returning to
			// the screen does not start track 0.
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-load the selected track if this activity is started freshly
		autoLoadPending = (b == null) && !fromNotification;

		// Is playlist loading
		if (!Radio153434_PlaylistManager.isLoading(this))
		{
			// The track types and files arrays decide whether the list must be expanded; an
			// expandable list is loaded from the saved file and gets the refresh action.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio153434_track_types, R.array.Radio153434_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Load the playlist; no age limit while track info is shown or being fetched
				long maxAge;
				// The normal limit is 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
				if (showingTrackInfo || gettingTrackInfo)
					maxAge = 0L;
				else
					maxAge = 24 * 60 * 60 * 1000L;		// 24 hours
				// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
				// makes PlaylistManagerReceiver call expandPlaylist.
				loadPlaylist(maxAge);
			}
			else
			{
				// Create the playlist
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio153434/radio_playlist_547629_504518_153434";
				// The playlist is built from the files, titles, descriptions and types arrays;
				// shuffle mode comes from getPlaylistMode, which yields SEQUENTIAL here because
				// neither a playlist nor a service exists yet in a new instance.
				final Playlist.PlaylistExpander loaded = builder.loadResources(this, R.array.Radio153434_track_files,
						R.array.Radio153434_track_titles,
						R.array.Radio153434_track_descriptions,
						R.array.Radio153434_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClass = getClass().getName();
				// With no service bound yet, updatePlaylistAdapter below only attaches the list
				// and scrolls; autoplay waits for onServiceConnected.
				playlist = loaded.build();

				// Update the list adapter
				updatePlaylistAdapter();
			}
		}
		else
		{
			// The manager service is still busy from an earlier instance. After a rotation the
			// restored flags are kept; on a fresh start expandability is recomputed, and the
			// pending result reaches PlaylistManagerReceiver once onStart registers it.
			if (b == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio153434_track_types, R.array.Radio153434_track_files);
				refreshNeeded = playlistExpandable;
			}
			// No menu exists yet, so this only records refreshInProgress for onCreateOptionsMenu
			// to act on.
			if (Radio153434_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Set up volume control keys to adjust media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Reconfigure ad layout
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get display rotation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// The rotation is stored in displayRotation, which stays -1 when no display is returned.
		if (d != null)
			displayRotation = d.getRotation();

		// Use the toolbar theme color
		applyToolbarTheme(-1);
	}

	/*
	onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Builds the toolbar menu from the saved flags: share is pinned as an icon when
		// shareVisible is set, and the refresh item is kept only for expandable playlists.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Is the playlist able to be refreshed?
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Second half of the deferred spinner: a refresh started before the menu existed is
			// shown now that refreshMenuItem is set.
			if (refreshInProgress)
				startRefreshProgress();
		}
		else
		{
			// Without the refresh item, startRefreshProgress only records the flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Prepare the Screen's standard options menu to be displayed.  This is
	 * called right before the menu is shown, every time it is shown.  You can
	 * use this method to efficiently enable/disable items or otherwise
	 * dynamically modify the contents.
	 * <p/>
	 * <p>The default implementation updates the system menu items based on the
	 * activity's state.  Deriving classes should always call through to the
	 * base class implementation.
	 *
	 * @param menu The options menu as last shown or first initialized by
	 *             onCreateOptionsMenu().
	 * @return You must return true for the menu to be displayed;
	 * if you return false it will not be shown.
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Items this method handles return true directly; anything else goes to the base class,
		// whose answer is returned.
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.stop:
			{
				// Stop is delivered as a service command built from the service's own action
				// string and class; with no bound service the item still counts as handled but
				// does nothing.
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat changes need a loaded playlist; without one the item is passed to the
				// base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.refresh:
			{
				// The list position and playlist state are written to preferences before
				// expandPlaylist replaces the playlist, so updatePlaylistAdapter can scroll back
				// to the same row.
				savePlaybackState();
				expandPlaylist();
				handled = true;

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share:
			{
				String text = "";
				// Share text is chosen in order: the service's now playing text plus the stream
				// URL, then the playlist's current item, then the app name. For example, now
				// playing text X on a URL item gives listening_to(X), a space and the URI.
				if (audioService != null && audioService.hasTrack())
				{
					// Use the service's now playing text
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && !nowPlaying.isEmpty())
					{
						// The no_track placeholder leaves the text empty, so only the URL, if any,
						// is shared from the service.
						if (!nowPlaying.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, nowPlaying);
						}
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isUrl())
					{
						if (text.length() > 0)
							text += " ";
						text += ai.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Use the current playlist item
					AudioItem ai = playlist.getCurrentItem();
					// buildNowPlayingText already wraps the text in listening_to, or returns an
					// empty string when the item has neither title nor URI.
					text = buildNowPlayingText(ai);
				}
				if (text.length() == 0)
				{
					// Fallback when nothing else produced text, naming the app through appTitleRes
					// resolved in onCreate.
					text = getString(R.string.listening_to, AppInfo.getName(this, appTitleRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				// The item answers with a toast saying there is no current track, whatever the
				// playback state.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}
		else
			return true;
		return false;
	}

	/*
	onStart
	 */
	@Override
	protected void onStart()
	{
		// super.onStart runs first. The final updatePlaybackUi call refreshes controls from the
		// service reference kept across onStop, and on a first start does nothing until
		// onServiceConnected runs.
		super.onStart();

		// Get the player type
		playerType = PodcastPreferences.getPlayerMode(this);

		// Bind to the AudioService
		if (!serviceBound && !serviceStarting)
		{
			// serviceStarting blocks a second bind while the first is still waiting for
			// onServiceConnected; BIND_AUTO_CREATE creates the service if it is not running. The
			// player type extra carries the same value 3 assigned to audioService.playerType
			// elsewhere in this class.
			serviceStarting = true;
			final Intent intent = new Intent("com.fenvetor.canadaradioaceh.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receiver for audio state updates
		if (audioReceiver == null)
		{
			// Receivers are created and registered only when null, and onStop unregisters and
			// nulls them, so each start registers exactly one instance of each.
			final IntentFilter filter = new IntentFilter("com.fenvetor.canadaradioaceh.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.canadaradioaceh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.canadaradioaceh.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.canadaradioaceh.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.canadaradioaceh.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Register broadcast receiver for ringtone events
		if (setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.fenvetor.canadaradioaceh.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.canadaradioaceh.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Register broadcast receiver for playlist updates
		if (playlistManagerReceiver == null)
		{
			// Playlist manager results (loaded, not loaded, saved, expanded, error) drive playlist
			// replacement and the refresh spinner through PlaylistManagerReceiver.
			final IntentFilter filter = new IntentFilter("com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Get current service status
		updatePlaybackUi();
	}

	/*
	onStop
	 */
	@Override
	protected void onStop()
	{
		// Undoes what onStart set up: saves an expandable playlist, cancels the cache task,
		// unbinds, unregisters the three receivers and forgets views that are looked up again
		// later.
		super.onStop();

		// Save the playlist
		if (playlistExpandable)
		{
			// A save is skipped while the manager is already saving or expanding; expandPlaylist
			// asks for a save after expansion, so that file is written by the manager.
			if (!Radio153434_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// Stop background tasks
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the AudioService, also while the bind still waits for its connection
		if (serviceBound || serviceStarting)
		{
			// unbindService is allowed while a bind is still pending; clearing both flags lets the
			// next onStart bind again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Unregister broadcast receivers
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/*
	onDestroy
	 */
	@Override
	protected void onDestroy()
	{
		// Cancel any active background tasks
		if (trackInfoTask != null)
		{
			// Cancels a running info fetch with interruption so its result callbacks do not reach
			// a destroyed activity; in a recreation onSaveInstanceState has already stored
			// pendingTrackItem before this point.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// No longer hold a reference to the service
		audioService = null;

		super.onDestroy();
	}

	/*
	onClick
	 */
	@Override
	public void onClick(View view)
	{
		// Button clicks are told apart by view id. Play, pause and stop need a bound service and
		// are ignored without one; previous and next fall back to moving the local selection.
		if (view != null)
		{
			final int id = view.getId();

			if (id == R.id.play)
			{
				// Play hands the activity's playlist to the service before the command so the
				// service plays this list, starting at the current index, or at 0 when there is no
				// playlist.
				if (audioService != null)
				{
					// Start playing the current track
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service already holds this same list, the service steps the track;
				// otherwise only the local selection moves and the rows are redrawn, with nothing
				// played.
				if (isPlayingThisPlaylist())
				{
					final Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					final Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggle shuffle mode
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					// Shuffle toggles between the two modes based on the effective mode, and
					// setPlaylistMode applies the new mode to both playlists and saves it.
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Toggle repeat mode
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist
					// the switch sees OFF, so the tap sets ONE_TRACK on the service and in
					// preferences only.
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/*
	onBackPressed
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/*
	onResume
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Called after {@link #onStop} when the current activity is being
	 * re-displayed to the user (the user has navigated back to it).  It will
	 * be followed by {@link #onStart} and then {@link #onResume}.
	 * <p/>
	 * <p><em>Derived classes must call through to the super class's
	 * implementation of this method.  If they do not, an exception will be
	 * thrown.</em></p>
	 *
	 * @see #onStop
	 * @see #onStart
	 * @see #onResume
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Back from a stop with an expandable list, the manager status decides the refresh:
		// EXPANDED starts a new expansion, SAVED reloads the saved file with the 24-hour limit,
		// and other statuses leave the current list.
		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Radio153434_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Use cached playlist unless it's older than 24 hours
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	/*
	onRetainCustomNonConfigurationInstance
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/*
	onSaveInstanceState
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is written only while a fetch is pending; onCreate reads a missing key as null
		// and treats that as no fetch.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// key is omitted and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save scrolling position of track info
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Spinner and menu flags go with the state so onCreate can restore the refresh item and a
		// pending spinner after rotation.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * This method is called after {@link #onStart} when the activity is
	 * being re-initialized from a previously saved state, given here in
	 * <var>savedInstanceState</var>.
	 *
	 * @param savedInstanceState the data most recently supplied in {@link #onSaveInstanceState}.
	 * @see #onCreate
	 * @see #onSaveInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	onPause
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// A pause stores the list position and playlist state in preferences, which
		// updatePlaylistAdapter reads back to scroll the list.
		savePlaybackState();
		configurationChanging = false;
	}

	// Protected helper methods

	/* Set the main view contents */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/* (hook) Is the toolbar enabled on this page? */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/* (hook) Get the activity title for analytics */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio153434_activity_title);
	}

	/* (hook) Get the activity type for analytics */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/* (hook) Get the array of class names of parents */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/* (hook) Is there a parent activity? */
	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	/* (hook) Is this a detail activity? */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/* (hook) Set up toolbar colors */
	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor)
	{
		// -1 means no swatch color, so the controls bar keeps its background; applyToolbarTheme
		// then treats a textColor of -1 as a request for the theme's own color.
		if (color != -1)
		{
			swatchColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(swatchColor);
		}
		applyToolbarTheme(textColor);
	}

	/* (hook) Should the color control the entire window? */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/* (hook) Ads are ready to be loaded */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The content ad is requested again when the base class signals that delayed ads may load;
		// onCreate makes the first request.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/* (hook) Create an activity-specific dialog */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Dialog 2 shows the track details. Its root view is kept in trackInfoView so
			// updateTrackInfoViews can fill it and onSaveInstanceState can read its scroll
			// position; both the OK button and cancel clear showingTrackInfo.
			case 2:
			{
				// Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			// Dialog 3 is an indeterminate progress shown while details are fetched; the work
			// itself starts in onPrepareDialog.
			case 3:
			{
				// Get track info
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress cancels the fetch and removes the managed
						// dialog, so the next showDialog(3) creates a fresh one; with no task
						// running nothing happens here.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
			}
		}

		return super.onCreateDialog(id);
	}

	/* (hook) Prepare the dialog */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is refilled each time it is shown. Dialog 3 starts a fetch chosen by the item:
		// stream metadata for live items, tag reading from an asset file descriptor for asset
		// items, and a URI read for other files.
		if (id == 2)
		{
			updateTrackInfoViews();
		}
		else if (id == 3)
		{
			final AudioItem ai = pendingTrackItem;
			if (ai != null)
			{
				// A live stream whose URI is null or equals lastBadHtml skips the network request
				// and opens the details with the item alone.
				if (ai.type.isLiveStream())
				{
					// Stream metadata
					if (hasNewHtml(ai.uri))
					{
						pendingTrackItem = ai;
						// The metadata callback is wrapped so that an error also posts the failure
						// toast; results are passed through unchanged.
						final MetadataResultCallback figures = new MetadataResultCallback(this, ai);
						BitrateInfoTask.ResultCallback callback = new BitrateInfoTask.ResultCallback() {
							@Override
							public void onResult(ShoutcastInfo info)
							{
								figures.onResult(info);
							}

							@Override
							public void onError(String html, int code)
							{
								// The task follows an error with an empty result, which shows the
								// item alone; the failure toast is posted to the handler.
								figures.onError(html, code);
								if (handler != null)
									handler.post(new TrackInfoErrorRunnable(Radio153434.this));
							}
						};
						BitrateInfoTask task = new BitrateInfoTask(callback);
						// Stored so the progress dialog's cancel listener and onDestroy can stop
						// it.
						trackInfoTask = task;
						task.execute(ai.uri);
					}
					else
					{
						// showTrackInfo with the empty info fills the title and description from
						// the item and leaves the stream status section empty.
						showTrackInfo(ai, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Describe the audio file
					pendingTrackItem = ai;
					// The wrapper clears the task and pending item before the result is shown, so
					// a later cancel of dialog 3 has nothing left to cancel.
					final TrackInfoLoadedCallback loaded = new TrackInfoLoadedCallback(this, ai);
					AudioInfoTask.Callback callback = new AudioInfoTask.Callback() {
						@Override
						public void handleResult(AudioItem item, String title, String album, String artist, String year)
						{
							trackInfoTask = null;
							pendingTrackItem = null;
							loaded.handleResult(item, title, album, artist, year);
						}

						@Override
						public void handleError(AudioItem item)
						{
							// The task follows an error with empty tags, which show the item
							// alone; the failure toast is posted to the handler.
							if (handler != null)
								handler.post(new TrackInfoErrorRunnable(Radio153434.this));
						}
					};
					// Assets are opened as file descriptors relative to the playlist folder.
					// Example: folder music and uri a.mp3 give music/a.mp3; a null or empty folder
					// uses the uri alone.
					if (ai.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String file = ai.uri;
							String folder = playlist.folder;
							if ((folder != null) && (!"".equals(folder)))
								file = folder + "/" + file;
							task.execute(getAssets().openFd(file));
						}
						catch (IOException e)
						{
							// Opening the asset failed, so the task never runs and its state is
							// cleared; the posted runnable removes the progress, reports the asset
							// name and runs the fallback runnable for the item.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							// Posting defers these steps until the showDialog call that is
							// preparing this dialog has returned.
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										removeDialog(3);
										Toast.makeText(Radio153434.this, getString(R.string.error_could_not_access_resource, ai.uri), Toast.LENGTH_LONG).show();
										new TrackInfoFallbackRunnable(Radio153434.this, ai).run();
									}
								});
						}
					}
					else
					{
						// Other non-live items are read by URI with StreamInfoTask.
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(ai.uri);
					}
				}
			}
			else
			{
				// No item was pending, so the empty progress dialog is removed on the next handler
				// turn.
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
			}
		}
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields; nothing while the dialog is
	 * not showing.
	 */
	void updateTrackInfoViews()
	{
		if (showingTrackInfo && trackInfoView != null)
		{
			TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
			// An empty or missing title shows the track_has_no_title text instead.
			if (title != null)
				title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each optional section (artist, album, year, stream status, description) shows its
			// heading, divider and text only when its value is non-empty, and hides all three
			// otherwise so no empty heading remains.
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
			    if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
			    if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
			    if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
			    if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);

					// Restore the saved scroll position
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the dialog has been laid out with
						// the new text.
						scrollView.post(new Runnable() {
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
			    if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Do nothing
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the types passed by setAudioWithPermission and map to
		// ringtone, notification and alarm; pendingRequestArg holds the track position recorded
		// there. A denied or empty result sets nothing.
		switch (requestCode)
		{
			case 1:
			{
				// Permission granted: set the audio as the ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// Permission granted: set the audio as the notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// Permission granted: set the audio as the alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Request code 3 maps to the alarm type. setAudioAsRingtone and
					// getRingtoneTypeName accept only the ringtone, notification and alarm types.
					setAudioAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				// Since this request code is unknown just call the super method
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending pair is cleared after every result, including denials and codes handled by
		// the base class.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/*
	onActivityResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Code 50 is the return from the write settings screen opened by
			// requestWriteSettingsPermission. The result code is not used; canWriteSettings is
			// checked again, and if it now passes, the saved type and position move on to the
			// storage permission step.
			case 50:
			{
				// Returned from the settings screen that grants the write settings permission
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingRequestArg != -1))
						setAudioWithPermission(pendingRequestCode, pendingRequestArg);
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	onCreateContextMenu
	 */
	@Override
	public void onCreateItemMenu(ContextMenu menu, final int position)
	{
		// Context menus carry the action in the group id and the list position in the item id,
		// which onContextItemSelected decodes. Example: sharing row 4 adds an item with group 4
		// and id 4. An invalid position gets no menu items.
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			// Create a context menu for the list
			final AudioItem ai = playlist.getItem(position);
			if (ai != null)
			{
				menu.setHeaderTitle(ai.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Ringtone, notification and alarm entries appear only when their flags are set, and
			// the ringtone entry also needs telephony.
			if (ringtoneEnabled)
			{
				if (hasTelephony())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/*
	onContextItemSelected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem ai;

		// The item id carries the row position set in onCreateItemMenu; -1 goes straight to the
		// base class. Known groups return true even when their action was skipped.
		final int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					// Set ringtone
					if (ringtoneEnabled)
					{
						// Writing system settings is checked first; without it the user is sent to
						// the settings screen and the flow resumes in onActivityResult, otherwise
						// it goes straight to the storage permission check.
						if (canWriteSettings())
							setAudioWithPermission(1, position);
						else
							requestWriteSettingsPermission(1, position);
					}
					break;
				}
				case 2:
				{
					// Set notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
							setAudioWithPermission(2, position);
						else
							requestWriteSettingsPermission(2, position);
					}
					break;
				}
				case 3:
				{
					// Set alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
							setAudioWithPermission(3, position);
						else
							requestWriteSettingsPermission(3, position);
					}
					break;
				}
				case 4:
				{
					// Share
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							ai = playlist.getItem(position);
							if (ai != null)
							{
								// An item with neither title nor URI yields empty text, replaced
								// by the app name.
								String text = buildNowPlayingText(ai);
								if (text.length() == 0)
									text = getString(R.string.listening_to, AppInfo.getName(this, appTitleRes));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				}
				case 6:
				{
					// Track info
					if (playlist != null)
					{
						ai = playlist.getItem(position);
						if (ai != null)
						{
							// The item is parked in pendingTrackItem because showDialog takes no
							// item argument; onPrepareDialog(3) reads it to start the fetch.
							pendingTrackItem = ai;
							showDialog(3);
						}
					}
					break;
				}
				case 11:
				{
					// Download file
					if (playlist != null)
					{
						ai = playlist.getItem(position);
						// Only downloadable, non-live items can be downloaded.
						if ((ai != null) && (ai.isDownloadable()) && (!ai.type.isLiveStream()))
						{
							// Set up playback once the download is complete
							final int id = NotificationIds.nextId();
							// The intent built here plays the track once its download completes:
							// it carries the position, the playlist id, the manager's action
							// prefix, the title and a pending intent that reloads the saved
							// playlist.
							final Playlist pl = playlist;
							final String title = ai.title;
							final Intent intent = new Intent("com.fenvetor.canadaradioaceh.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", position);
							intent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);
							if (pl != null)
								intent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYLIST_ID", pl.id);
							intent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYLIST_MANAGER_PREFIX",
									Radio153434_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								intent.putExtra("com.fenvetor.canadaradioaceh.extra.TITLE", title);
							final Intent loadIntent = Radio153434_PlaylistManager.newLoadIntent(this,
									"Radio153434_playlist.json");
							// Each PendingIntent gets a fresh request code from
							// NotificationIds.nextId, because the platform hands back an existing
							// PendingIntent for an equal intent with the same request code and
							// keeps its old extras.
							intent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
							final PendingIntent playIntent = PendingIntent.getService(this, id, intent, 0);
							if (playIntent != null)
							{
								// With the cache service bound the download is requested directly;
								// otherwise an explicit DOWNLOAD command with the same autoplay
								// intent starts the service.
								if (audioCacheService != null)
								{
									audioCacheService.cacheFileForUrl(ai.uri, false, true, playIntent);
								}
								else
								{
									final Intent downloadIntent = new Intent("com.fenvetor.canadaradioaceh.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", ai.uri);
									downloadIntent.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY_INTENT", playIntent);

									startService(downloadIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case 12:
				{
					// Queue download
					if (playlist != null)
					{
						ai = playlist.getItem(position);
						if ((ai != null) && (ai.isDownloadable()) && (!ai.type.isLiveStream()))
						{
							// Queued downloads follow the same two paths, without an autoplay
							// intent.
							if (audioCacheService != null)
							{
								audioCacheService.queueFileForUrl(ai.uri);
							}
							else
							{
								final Intent downloadIntent = new Intent("com.fenvetor.canadaradioaceh.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", ai.uri);
								downloadIntent.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY", false);

								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancel download
					if ((playlist != null) && (audioCacheService != null))
					{
						// Cancelling needs the bound cache service; without it the selection is
						// ignored.
						ai = playlist.getItem(position);
						if (ai != null)
						{
							audioCacheService.cancelRequest(ai.uri);
						}
					}
					break;
				}
				case 14:
				case 15:
				{
					// Play the selected track
					playTrack(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					// Pause playback
					if (audioService != null)
					{
						// Pause and stop act only when the service holds this list and the row is
						// its current track, so choosing them on another row does nothing.
						if ((playlist != null) && (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							final Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17:
				{
					// Stop playback
					if (audioService != null)
					{
						if ((playlist != null) && (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							final Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18:
				{
					// Reset the cache progress of this track
					if ((audioService != null) && (playlist != null))
					{
						boolean changed = false;
						// For the service's current track the player is reset as well as the cache
						// progress; for other rows only the cache progress is zeroed, which needs
						// the bound cache service. The list is redrawn only when something
						// changed.
						if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.resetTrack();
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19:
				{
					// Remove from cache
					if (playlist != null)
					{
						ai = playlist.getItem(position);
						if (ai != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(ai.uri);
							}
							else
							{
								final Intent removeIntent = new Intent("com.fenvetor.canadaradioaceh.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								removeIntent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", ai.uri);

								startService(removeIntent);
							}
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	// AudioListAdapter.OnItemClickListener implementation

	@Override
	public void onAudioItemClick(int position)
	{
		// Negative positions, such as RecyclerView's -1 for a row without a position, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}


	// Private helper methods

	/**
	 * Start playing the track at the given position
	 * @param posn The selected position
	 */
	private void playTrack(int posn)
	{
		// Sets the playlist's current index, takes the item from the adapter, and starts playback
		// through the service; nothing is played without an adapter item or a service object.
		if (playlist != null)
			playlist.setCurrentIndex(posn);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		final AudioItem ai = (adapter != null) ? adapter.getItem(posn) : null;
		if (ai != null)
		{
			// Start/restart the music
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// The service's playlist is replaced with this one before the play command, so the
				// index in the intent refers to this list.
				audioService.setAutoStart(false);
				final Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", posn);
				// Clearing trackTitleView afterwards makes the next updatePlaybackUi call fetch
				// the title from the service again.
				startService(intent);

				// Update the UI when necessary
				trackTitleView = null;
				// When no binding is active, the play intent is also used to bind; serviceStarting
				// keeps onStart from binding a second time, and the UI waits for
				// onServiceConnected.
				if (!serviceBound)
				{
					// Wait until the service is connected to get the updates
					serviceStarting = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					// Update now
					updatePlaybackUi();
			}
		}
	}

	/**
	 * Asks the manager service to expand the playlist from the resource arrays. A playlist
	 * template with name, source and modes is handed over through the static setLoadedPlaylist
	 * before the command starts; the result arrives as PLAYLIST_EXPANDED or as an ERROR with
	 * status ERROR_EXPANDING, both of which stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		// Prepare the playlist expand intent
		final Intent intent = new Intent("com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio153434_PlaylistManager.class);
		Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);

		builder.name = "Radio153434/radio_playlist_547629_504518_153434";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClass = getClass().getName();
		Radio153434_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILES_RES_ID", R.array.Radio153434_track_files);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio153434_track_titles);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio153434_track_descriptions);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio153434_track_types);

		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME", "Radio153434_playlist.json");
		// The manager saves the expanded list itself, which is why onStop skips its own save while
		// an expansion runs.
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Trigger spinner display
		startRefreshProgress();
	}

	/**
	 * Can be called from a task callback, so it clears the task state at once and posts the view
	 * work to handler, which was created with the activity on the main thread.
	 */
	void showTrackInfo(final AudioItem ai, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);

					// An info that is null or is the empty() instance gives the bare item;
					// otherwise the song title joins the station title. Example: title Radio One
					// and song Song give Radio One, two line separators, then Song; an empty song
					// title leaves Radio One.
					if ((info != null) && (info != ShoutcastInfo.empty()))
					{
						final String nl = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0) ? ai.title + nl + nl + info.getSongTitle() : ai.title;
						// The stream status text is five lines joined by the line separator:
						// online or offline, current and unique listeners, peak, maximum and
						// bitrate.
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ nl
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ nl
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ nl
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ nl
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = ai.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked for a stream, so their sections hide; the
					// description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = ai.description;
					trackInfoScrollY = 0;

					// showingTrackInfo must be set before showDialog(2), because onPrepareDialog
					// fills the views through updateTrackInfoViews, which does nothing while the
					// flag is false.
					showingTrackInfo = true;
					showDialog(2);
				}
			});
	}

	void savePlaybackState()
	{
		int i;

		if (layoutManager != null)
		{
			// The first fully visible row is stored; -1, returned when no row is fully visible
			// such as for an empty list, is stored as 0.
			i = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (i == -1)
				i = 0;

			// Store the list position and player state in the shared prefs
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			// getPreferences is private to this activity and separate from the file used by
			// getPrefs. commit writes synchronously, so the values are stored before onPause
			// returns.
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", i);
					if (playlist != null)
					{
						// Save player state and track index
						editor.putString("playerState", playlist.state.name());
						// Player state and current index are stored alongside, while
						// updatePlaylistAdapter reads back only listIndex.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	private void loadPlaylist(long maxAge)
	{
		// The manager loads the saved JSON file under the given age limit in milliseconds and
		// answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		final Intent intent = new Intent("com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager.action.LOAD",
				null, this, Radio153434_PlaylistManager.class);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME", "Radio153434_playlist.json");
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		// Prepare the playlist save intent
		final Intent intent = new Intent("com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager.action.SAVE",
				null, this, Radio153434_PlaylistManager.class);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME", "Radio153434_playlist.json");

		// The playlist is handed to the manager through its static slot before the SAVE command,
		// so the service finds it when it handles the intent.
		Radio153434_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	private void updatePlaylistAdapter()
	{
		// Set up the UI based on the updated list (if it's visible)
		if (recyclerView == null)
			return;

		RecyclerView.Adapter adapter;
		// The first call creates the adapter with this activity as click and context listener and
		// the radio row layout; later calls swap the playlist into the existing adapter.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter((adapter = new AudioListAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_radio153434)));
		else
			if ((adapter = recyclerView.getAdapter()) != null)
				((AudioListAdapter) adapter).setPlaylist(playlist);

		int listIndex = 0;
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			// Load and set the currently selected index
			listIndex = settings.getInt("listIndex", 0);
			// Scrolls back to the row stored by savePlaybackState, or 0 when none was stored.
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Set up playback if configured
		if (playlist != null)
		{
			if (audioService != null)
			{
				// Autoplay needs both a playlist and a service. A requested track wins over the
				// fresh-start track 0, and either plays only when the service is stopped, or
				// paused on a different list, so a paused track of this same list stays paused.
				// Example: AutoPlayTrack 3 while this list is paused plays nothing and still
				// resets autoPlayTrack.
				if (autoPlayTrack >= 0)
				{
					final boolean fromService = playlist.isSameList(audioService.getPlaylist());

					// Attempt to resume playback
					if (audioService.isStopped() || (audioService.isPaused() && !fromService))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoLoadPending)
				{
					final boolean fromService = playlist.isSameList(audioService.getPlaylist());

					// Select the first track
					if (audioService.isStopped() || (audioService.isPaused() && !fromService))
					{
						playTrack(0);
					}
				}
				else
					return;		// didn't really change states

				// Reached after either autoplay branch, since with neither pending the method has
				// already returned; without a service both flags stay for onServiceConnected.
				autoLoadPending = false;
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown and play hidden only while playing and the service holds this list; in
		// every other case play is shown, so exactly one of the two is visible when both exist.
		boolean playingThisTrack = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingThisTrack)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingThisTrack)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updatePlaybackUi()
	{
		// Acts only when the service holds this list. The title is refreshed only when
		// trackTitleView is null, a position of -1 shows 0:00, and while playing progressUpdater
		// is scheduled one second ahead.
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getCurrentPosition();
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000L);
			}
			else
				setCurrentTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setAudioWithPermission(final int type, final int index)
	{
		// Record the initiating code and arg for possible use after
		// getting permissions
		pendingRequestCode = type;
		// The type and position are recorded before any dialog or request, because the permission
		// answer arrives later in onRequestPermissionsResult, which reads them from these fields.
		pendingRequestArg = index;

		// Check for permission to write file
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier denial the rationale is shown first; OK requests the permission
			// with the recorded type as request code, while Cancel or dismissal clears the pending
			// pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user before requesting again
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Radio153434.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
			}
			else
			{
				// Request the permission; the result arrives in onRequestPermissionsResult
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// This app has permission to write the file
			switch (type)
			{
				// Storage permission is already held, so the audio is set now: types 1, 2 and 3
				// map to ringtone, notification and alarm, and the pending pair is cleared
				// afterwards.
				case 1:
				{
					setAudioAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAudioAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAudioAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Checks and hands the selected track to SetRingtoneService: it needs mounted external
	 * storage, a playlist, a valid row, a non-live item and, for ringtones only, telephony; each
	 * failure shows a toast naming the reason.
	 */
	private void setAudioAsRingtone(final int index, final int type)
	{
		String str;

		// Check for external storage
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(Radio153434.this, getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Set the ringtone
		if (playlist != null)
		{
			// Get the selected item
			AudioItem ai = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (ai != null)
			{
				if (ai.type.isLiveStream())
				{
					// Can't set live stream as a ringtone
					str = getRingtoneTypeName(type);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, str),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Only the ringtone type needs telephony; notification and alarm sounds work without
				// it.
				if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Start the service to set the ringtone.
				final Intent intent = new Intent(this, SetRingtoneService.class);
				// The service receives the item, the playlist folder and the ringtone type.
				intent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.AUDIO_ITEM", ai);
				intent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(Radio153434.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Radio153434.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument; closing
		// the dialog any other way calls the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void startRefreshProgress()
	{
		// If the action is ready, display the progress now.
		// Otherwise, start it when the action becomes ready.
		if (refreshMenuItem != null)
		{
			// With the item present the spinner shows now; otherwise the request is remembered in
			// refreshInProgress for onCreateOptionsMenu.
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}

	void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			// One Toast is reused, so a new message replaces the one showing instead of queueing
			// behind it; null or empty text shows nothing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setPlaylistMode(final Playlist.ShuffleMode mode,
								 final String message)
	{
		if (playlist != null)
		{
			// The mode is applied to both the activity's playlist and the service's, which can be
			// different objects, then saved under PLAYLIST_MODE in the shared preferences of
			// getPrefs.
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		// Save the setting
		final SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Feedback
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode mode,
							   final String message)
	{
		// Set the mode
		if (audioService != null)
		{
			// Repeat mode goes to the service and the playlist, then is saved under REPEAT_MODE; a
			// feedback toast appears only for a non-empty message, which menu selections do not
			// pass.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Save the setting
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Feedback
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private SharedPreferences getPrefs()
	{
		// A preferences file separate from the per-activity file of getPreferences; it holds
		// PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.fenvetor.canadaradioaceh.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Precedence: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL.
		Playlist.ShuffleMode mode;

		// Is the playlist loaded?
		if (playlist != null)
			mode = playlist.shuffleMode;
		else if (audioService != null)
		{
			// Use the service's playlist mode
			mode = audioService.getShuffleMode();
		}
		else
		{
			// Otherwise, default to normal playback
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private String getRingtoneTypeName(final int type)
	{
		int id;

		switch (type)
		{
			// Maps the three RingtoneManager types to their display names for toasts.
			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}
			default:
			{
				// Any other type throws.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(id);
	}

	private boolean isPlayingThisPlaylist()
	{
		// True when the service's playlist is the same list as this activity's, whether or not it
		// is currently playing.
		return ((audioService != null) && (playlist != null) && (playlist.isSameList(audioService.getPlaylist())));
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private void requestWriteSettingsPermission(final int type, final int index)
	{
		// Record the initiating code and arg for possible use after
		// getting permissions
		pendingRequestCode = type;
		// Records the pair as setAudioWithPermission does, then explains why the settings screen
		// is needed before opening it; Cancel or dismissal discards the pair.
		pendingRequestArg = index;

		// Explain to the user why the permission is needed
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Launch the setting panel to acquire WRITE_SETTINGS permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is opened for this package with request code
								// 50, which onActivityResult matches to continue the pending
								// request.
								intent.setData(Uri.parse("package:com.fenvetor.canadaradioaceh"));
								Radio153434.this.startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// Public methods

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Check action to see what's going on
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's list, so another
			// playlist's playback does not change this screen.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.fenvetor.canadaradioaceh.broadcast.STATE_CHANGED".equals(action))
			{
				// State changed (playing, paused, stopped)
				final String stateString = intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.STATE");
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Preparing shows the new title, shows pause, stops the blinking time and
					// resets the seek bar and time to 0:00.
					case Preparing:
						// Get the current track info and reset the timer display
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped resets position and buttons, stops blinking, and empties the title
					// unless it already shows the no_track text.
					case Stopped:
						// Reset the position display
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;
					// Playing refreshes from the service, which can schedule progressUpdater, and
					// stops blinking.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused blinks the time display through blinker instead of updating it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					default:
						break;
				}

				// Update the list adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after each STATE_CHANGED broadcast handled here.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenvetor.canadaradioaceh.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position changed
				if (seekBar != null)
				{
					// The position extra goes to the seek bar, when found, and to the time text; a
					// missing extra reads as 0.
					int pos = intent.getIntExtra("com.fenvetor.canadaradioaceh.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.fenvetor.canadaradioaceh.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.fenvetor.canadaradioaceh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now playing text changed
				String nowPlaying = intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no_track string.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
					nowPlaying = getString(R.string.no_track);
				else
				{
					// Keep a previous message in the status area while stopped
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.fenvetor.canadaradioaceh.broadcast.TRACK_CHANGED".equals(action))
			{
				// Track changed
			}
			else if ("com.fenvetor.canadaradioaceh.broadcast.ERROR".equals(action))
			{
				// Audio service error
				String error = intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.ERROR_MESSAGE");
				if (error != null)
				{
					// Service errors replace the title text; a missing message leaves it
					// unchanged.
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		// Public methods

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		// Public methods

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Check action to see what's going on
			String action = intent.getAction();

			if ("com.fenvetor.canadaradioaceh.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Ringtone was set
			}
			else if ("com.fenvetor.canadaradioaceh.SetRingtoneService.ERROR".equals(action))
			{
				// Error setting ringtone
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		// Public methods

		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isSourcePlaylist;

			// Check action to see what's going on
			String action = intent.getAction();

			if ("com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Playlist was loaded
				isSourcePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameList(playlist)));

				// Repeat is reset to OFF, while the shuffle mode is read through getPlaylistMode
				// from the old playlist before it is replaced, so the user's choice carries over.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Radio153434_PlaylistManager.getLoadedPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncWithService carries the service's current track and state into the new
					// list where it can and gives it to the service; the adapter is then updated
					// and the list saved again.
					syncWithService(playlist);
					updatePlaylistAdapter();
					savePlaylist();

					if (isSourcePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// A paused track of this list blinks the time, as onServiceConnected does.
					if ((audioService != null) && (isPlayingThisPlaylist()))
					{
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist was not loaded (must be expanded)
				expandPlaylist();
			}
			else if ("com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Playlist was expanded
				isSourcePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameList(playlist)));

				// Same replacement as for a loaded list, without the save, since expandPlaylist
				// asked the manager to save after expanding; the spinner stops even when no
				// playlist was produced.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Radio153434_PlaylistManager.getLoadedPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					updatePlaylistAdapter();

					if (isSourcePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Playlist was saved
			}
			else if ("com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Received if there was an error saving, loading or expanding
				String status = intent.getStringExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.STATUS");
				if (status == null)
					return;

				// Only an expansion error needs handling here, to stop the spinner; save and load
				// errors leave the screen as it is.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus)
				{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}

	/*
	 * Background task that keeps the cache states in line with the playlist
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Reconciles cache records with files and playback for each playlist item on a background
		 * thread. A record flagged downloaded loses the flag when CachePolicy disallows caching or
		 * its file is gone; a DOWNLOADED status without the flag gains it if the file exists, or
		 * else returns to NONE.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist current = playlist;
			boolean changed = false;
			if ((current != null) && (audioCacheService != null))
			{
				boolean storageAvailable = CachePolicy.isCachingAllowed();
				boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
				if (audioService != null)
				{
					// With a service, queued items are requeued when auto download is on, PLAYING
					// or STREAMING records of rows other than the current one become STOPPED, and
					// the current row of this list takes STREAMING, PLAYING or PAUSED from the
					// player.
					boolean playingThis = playlist.isSameList(audioService.getPlaylist());
					AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem ai = playlist.getItem(i);
						if (ai != null)
						{
							String uri = ai.uri;
							boolean isCurrent = ai.isSameItem(currentItem);
							if (audioCacheService.isTracked(uri))
							{
								CacheItem cached = audioCacheService.getItem(uri);
								// Example: a record flagged downloaded whose fileName is empty
								// fails cacheFileExists, so the flag is cleared and changed
								// becomes true.
								if (cached.downloaded)
								{
									if (!(storageAvailable && cacheFileExists(cached.fileName)))
									{
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cached.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (storageAvailable && cacheFileExists(cached.fileName))
										audioCacheService.setItemFlag(uri, true);
									else
										audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									changed = true;
								}
								CacheItem.CacheStatus state = cached.status;
								if (downloadAllowed && state == CacheItem.CacheStatus.QUEUED)
								{
									if (ai.isDownloadable() && !ai.type.isLiveStream())
										audioCacheService.queueFileForUrl(ai.uri);
								}
								else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) && (!playingThis || !isCurrent))
								{
									audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							if (playingThis && isCurrent)
							{
								CacheItem.CacheStatus newState;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										newState = CacheItem.CacheStatus.STREAMING;
									else
										newState = CacheItem.CacheStatus.PLAYING;
								}
								else
								{
									// A current item that is neither playing nor paused keeps its
									// status, and continue skips the update.
									if (!audioService.isPaused())
										continue;
									newState = CacheItem.CacheStatus.PAUSED;
								}
								audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file reconciliation runs; records whose flag and
					// file already agree are skipped by continue.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem ai = playlist.getItem(i);
						if (ai != null)
						{
							String uri = ai.uri;
							if (audioCacheService.isTracked(uri))
							{
								CacheItem cached = audioCacheService.getItem(uri);
								if (cached.downloaded)
								{
									if (storageAvailable && cacheFileExists(cached.fileName))
										continue;
									audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cached.status != CacheItem.CacheStatus.DOWNLOADED)
										continue;
									if (storageAvailable && cacheFileExists(cached.fileName))
										audioCacheService.setItemFlag(uri, true);
									else
										audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			// The result tells onPostExecute whether any record changed.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Rows are redrawn on the main thread only when something changed and the task was not
			// cancelled.
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}


	// Private helper methods

	private boolean hasNewHtml(String uri)
	{
		// False for a null URI or one equal to lastBadHtml, in which case onPrepareDialog skips
		// the metadata request.
		return ((uri != null) && (!uri.equals(lastBadHtml)));
	}

	private boolean cacheFileExists(String fileName)
	{
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// file at the service's path must exist.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void setTrackTitle(final String title)
	{
		// statusText is recorded even when the view is missing, so the text still reaches the
		// saved state.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void applyToolbarTheme(int color)
	{
		// -1 asks for the toolbar theme's text color; if the theme attribute does not resolve,
		// iconColor keeps its previous value.
		if (color == -1)
		{
			// Use the icon color of the toolbar theme
			final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeResId));
				iconColor = color;
			}
		}
		else
			iconColor = color;

		// Set text color
		textColor = iconColor;
		final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		// textColor becomes a contrast color for iconColor against the theme, or iconColor itself
		// when the theme cannot be resolved.
		if (themeResId != 0)
			textColor = ThemeUtils.getContrastColor(ThemeUtils.getTheme(this, themeResId), iconColor);

		// Tint the controls
		ImageView button = (ImageView) findViewById(R.id.play);
		// Play, pause, stop, the title and the elapsed time are tinted with iconColor.
		if (button != null)
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView view = (TextView) findViewById(R.id.track_title);
		if (view != null)
			view.setTextColor(iconColor);

		view = (TextView) findViewById(R.id.time_current);
		if (view != null)
			view.setTextColor(iconColor);

		button = (ImageView) findViewById(R.id.stop);
		if (button != null)
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as telephony present; otherwise any phone type other
		// than NONE counts.
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
				return true;
		}
		else
			return true;
		return false;
	}

	/**
	 * Aligns the new playlist with the service before handing it over; with no service or a null
	 * new list nothing happens. Callers set playlist to newPlaylist first, so the comparison with
	 * playlist below compares the service's list with the new one.
	 */
	private void syncWithService(final Playlist newPlaylist)
	{
		// Keep the player's state in sync with the new playlist
		if (audioService != null)
		{
			if (newPlaylist == null)
				return;

			Playlist old = audioService.getPlaylist();
			if (old != null)
			{
				Playlist.initDefaults();
				// When the service's list differs from the new one, a list that is not the same
				// list leaves the service untouched and returns early; otherwise the index of the
				// service's current item is carried into the new list.
				if (!old.isEqualTo(playlist))
				{
					if (!old.isSameList(newPlaylist))
						return;

					// Set up the track index so the new playlist matches the state of the old
					int index = old.getCurrentIndex();
					// The old index is kept if it still points at the service's current item; else
					// the item is searched in the new list, first as an item, then by URI.
					// Example: old index 2 pointing at another item, and a URI match at row 5,
					// give index 5. An unmatched item leaves the current index unchanged.
					if ((index == -1) || (!AudioItem.areSame(old.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null)
						{
							index = newPlaylist.indexOf(ai);

							// Attempt to find a match by URI
							if (index == -1)
								index = newPlaylist.indexOfUri(ai.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The service's playback state is copied whenever the service had a list, even
				// when the lists were equal.
				newPlaylist.state = audioService.getState();
			}

			// Use the newly built playlist
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private String buildNowPlayingText(AudioItem ai)
	{
		// An item with no title but a URI gives the URI alone; with neither the result stays empty
		// and is returned unwrapped, which callers replace with the app name.
		String nowPlaying = "";
		if (ai != null)
		{
			String title = ai.title;
			if ((title != null) && (title.length() > 0))
			{
				// Append the non-empty details in parentheses
				String[] parts = {ai.artist, ai.album, ai.year};
				// Example: title "Song", artist "A", empty album and year "1999" give "Song (A,
				// 1999)". The URI is appended when shareable, and a non-empty text is wrapped in the
				// listening_to string.
				StringBuilder details = new StringBuilder();
				for (String part : parts)
				{
					if ((part != null) && (part.length() > 0))
					{
						if (details.length() > 0)
							details.append(", ");
						details.append(part);
					}
				}
				if (details.length() > 0)
					title = title + " (" + details + ")";
				nowPlaying = ai.isUrl() ? title + " " + ai.uri : title;
			}
			else if ((ai.uri != null) && (ai.uri.length() > 0))
				nowPlaying = ai.uri;
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
	}

	private static String getAnalyticsEventName()
	{
		// Returns radio_event: the lowercased type name followed by _event.
		return "Radio".toLowerCase() + "_event";
	}


	// Instance Variables

	int appTitleRes = -1;
	// Request code (ringtone, etc) and an int arg (usually the track) for use after permission check
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private PodcastPreferencesMode playerType = PodcastPreferencesMode.STREAM;		// type of audio player
	private Toast toast = null;						// used for showing quick messages
	private int iconColor = 0xDFFFFFFF;				// the icon color
	private int textColor = 0xDFFFFFFF;				// text on colored bg
	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop; serviceStarting
	 * marks a bind in flight and is cleared by onStop.
	 */
	private boolean serviceBound = false;			// service binding
	private boolean serviceStarting = false;
	private boolean ringtoneEnabled = false;		// ringtone setting is enabled
	private boolean notificationEnabled = false;	// notification sound enabled
	private boolean alarmEnabled = false;			// alarm sound enabled
	private boolean shareEnabled = true;			// share setting enabled
	private boolean shareVisible = true;			// share button visible
	private boolean blinkVisible = false;			// used for current play time text
	/**
	 * Created with the activity, so runnables posted to it run on the main thread; task callbacks
	 * use it to reach the views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation read in onCreate; -1 until a display is returned.
	 */
	private int displayRotation = -1;
	private int autoPlayTrack = -1;					// set by notification's intent extra


	/*
	 * Service connection
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		/**
		 * Handle initiating playback when service connection is established.
		 * @param name ComponentName
		 * @param service IBinder
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get the AudioService object
			ServiceBinder binder = (ServiceBinder)service;
			// Once bound, the service object is taken from the binder, the UI refreshed and a
			// paused track of this list blinks. Then the playlists are reconciled and any pending
			// autoplay runs.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Get the current service status and update the track display
			updatePlaybackUi();

			if (audioService != null)
			{
				if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
				{
					if (blinker != null)
						blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist pl = audioService.getPlaylist();
				// A service with a non-empty copy of this same list keeps its object and the
				// activity and adapter switch to it; a service with no list or an empty one gets
				// this activity's list; a service holding another non-empty list is left as it is.
				if ((pl != null) && (pl.size() != 0))
				{
					// Use the service's playlist if it matches ours
					if (playlist.isSameList(pl))
					{
						playlist = pl;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// Set up the UI based on the updated list
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(pl);
					}
				}
				else
				{
					// Copy our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// A requested track is played here without the stopped or paused check of
				// updatePlaylistAdapter, and both autoplay flags are cleared; otherwise a fresh
				// start plays track 0.
				if (autoPlayTrack >= 0)
				{
					// Attempt to resume playback
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoLoadPending = false;
				}
				else
				{
					if (autoLoadPending)
					{
						playTrack(0);
						autoLoadPending = false;
					}
				}
			}
		}

		/**
		 * Handle clearing the service connection
		 * @param name ComponentName
		 */
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps the last object, so later calls still
			// reach it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get the AudioCacheService object
			final ServiceBinder binder = (ServiceBinder)service;
			// The shared cache file is selected before this activity's cache file is merged and
			// loaded.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Switch the cache file
			audioCacheService.switchCache("audio_cache.dat");

			// Merge this activity's cache file
			audioCacheService.mergeAndLoad("Radio153434_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Disconnect clears the binding flag and cacheBinding; audioCacheService keeps its
			// last value.
			cacheBound = false;
			cacheBinding = null;
		}
	};


	/*
	 * Current playback position controller (blinker)
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			// Each tick flips the time text between visible and invisible; callers of blinker.stop
			// set it visible afterwards so it is not left hidden.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Progress tracker
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			// Runs once a second while the service is playing: it shows the position, 0:00 for -1,
			// and reposts itself on the seek bar, or on the time view when there is no seek bar.
			// It stops rescheduling as soon as the service is no longer playing.
			if (audioService != null)
			{
				int pos;

				if (seekBar != null)
				{
					pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
						setCurrentTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}
