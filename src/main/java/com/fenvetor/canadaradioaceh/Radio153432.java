/*
 * Shows a list of radio tracks in a RecyclerView and controls playback through a bound
 * AudioService, using play, pause and stop buttons, a seek bar and a time label. Local broadcasts
 * and a one-second ticker keep those controls up to date. The track list is built straight from
 * resource arrays, unless Playlist.isExpandable says otherwise; in that case
 * Radio153432_PlaylistManager loads, expands or saves it from intents and answers through
 * PlaylistManagerReceiver. The activity's playlist field and the service's playlist are compared
 * with isSameList, and most control updates happen only when the two match. onStart binds to the
 * service and registers the receivers, and onStop undoes both, so code that uses the service has
 * to allow audioService to be null. The context menu on tracks leads to a track info dialog,
 * sharing, cache actions and a two-step permission flow for setting ringtones.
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
import android.content.res.AssetFileDescriptor;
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

import java.io.File;
import java.io.IOException;

public class Radio153432 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextListener {

	//-----------------------------------------------------------------
	// ACTIVITY SETUP
	//-----------------------------------------------------------------

	private static AndromoActivity.NavigationHelper parentNavigator = new AndromoActivity.NavigationHelper();

	private static boolean flagEnabled = true;

	/**
	 * -1 means the id is not resolved yet. onCreate fills it once from AppInfo.getId, and both
	 * share actions pass it to AppInfo.getName for their fallback text.
	 */
	int appTitleRes = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio153432_activity_title);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() { super.onBackPressed(); }
	@Override
	protected void onUserLeaveHint() { }

	/**
	 * Runs when the activity is recreated for a configuration change. configChanging is set here
	 * and reset to false in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//-----------------------------------------------------------------
	// SERVICES, BINDING, PENDING INTENTS
	//-----------------------------------------------------------------
	private AudioService audioService;
	/**
	 * serviceBinding becomes true when bindService is called, and serviceBound becomes true only
	 * once onServiceConnected runs. onStart checks both flags so it never binds twice, and onStop
	 * unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * On connect it takes the service reference, refreshes the controls and then reconciles the
	 * playlists. It also runs any auto-play requested at creation, because that request can only
	 * be carried out once a service is available.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The binder reaches the service through serviceReference. audioService can still be
			// null after this, and every use below checks for it.
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			// If the service is paused on this screen's list when the connection is made, the time
			// label starts blinking again.
			if (audioService != null) {
				if (isPlaybackActive()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					// service has no playlist yet: give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					// Both have playlists: see if they're the same
					if (playlist.isSameList(serviceList)) {
						// match up the Playlist objects
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// The adapter is pointed at the service's object as well, so the list and
						// the service read the same Playlist instance.
						AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// autoPlayTrack comes from the launch intent and takes priority over the request
				// to play the first track. Both are cleared after use so that a later reconnect
				// does not start playback again.
				if (autoPlayTrack >= 0) {
					// Play requested track
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						// Start first track
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only serviceBound is cleared here. audioService keeps its reference until onDestroy,
			// so a non-null audioService does not prove that the connection is live.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheBinding cacheBinding;

	/**
	 * On connect it switches the cache service to the shared audio_cache.dat store and then merges
	 * this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			// Resume cache
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndLoad("Radio153432_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The cache binding is dropped together with the cache service.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	//-----------------------------------------------------------------
	// BROADCAST RECEIVERS
	//-----------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles the audio service's local broadcasts. Every broadcast is ignored unless the
		 * service holds this screen's playlist, so playback started from another list never
		 * changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaybackActive()) {
				return;
			}

			if ("com.fenvetor.canadaradioaceh.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.STATE");
				// Enum valueOf throws on a missing or unknown name, so the STATE extra must always
				// carry a valid PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					// Playing stops the blinker and forces the label visible, because the blinker
					// may have stopped on an invisible tick.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// onStop clears seekBar, so it is looked up again before being reset to 0.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// statusText holds the last title passed to setTrackTitle. The title is
						// cleared unless it already shows the no_track text.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					// Preparing shows the new track's text, switches to the pause button and
					// resets progress to 0:00 before the first position update arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
				}
				// Every row is redrawn after any state change, so rows that show per-track state
				// stay in step with the service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvetor.canadaradioaceh.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when it is missing. When there is no seek bar,
				// only the time label changes.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.fenvetor.canadaradioaceh.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.fenvetor.canadaradioaceh.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.fenvetor.canadaradioaceh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes no_track. A non-empty text is blanked while the
				// service is stopped, unless the title already reads no_track, which matches what
				// the Stopped branch does.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.fenvetor.canadaradioaceh.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title unchanged.
				String message = intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService; its
	 * onReceive takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles broadcasts from Radio153432_PlaylistManager. The playlist never arrives in the
	 * intent: it is read from the manager's static getCurrentPlaylist, so the manager must set it
	 * before it broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// restartTrack is true when the service has no playlist, or still holds a list
				// matching the one this screen had before the load. In that case the service is
				// moved over to the freshly loaded object.
				boolean restartTrack = false;

				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null || oldPlaylist.isSameList(playlist)) {
						// Prepare to continue playing if old playlist matches the new one
						restartTrack = true;
					}
				}

				// A loaded list always starts with repeat OFF. Shuffle carries over, because
				// getPlaylistShuffleMode reads the old playlist before the field is replaced
				// below.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist newList = Radio153432_PlaylistManager.getCurrentPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs before setupTrackList, so the isSameList checks
					// inside setupTrackList compare against the list the service now holds.
					syncServicePlaylist(playlist);
					setupTrackList();
					// After a successful load, the list with its new shuffle and repeat settings
					// is handed back to the manager to be saved.
					savePlaylistState();

					if (restartTrack) {
						// restartTrack can only be true if audioService was non-null above, so
						// these calls always have a service.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					if (audioService != null) {
						if (isPlaybackActive()) {
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no playlist was loaded, a fresh expansion is
				// started. It answers with PLAYLIST_EXPANDED or an ERROR broadcast.
				expandPlaylist();
			} else if ("com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, with two differences. Nothing is saved here,
				// because EXPAND was sent with SAVE_AFTER_EXPANDING. The refresh spinner is
				// stopped even when no list came back.
				boolean restartTrack = false;

				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null || oldPlaylist.isSameList(playlist)) {
						// Prepare to continue playing if old playlist matches the new one
						restartTrack = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist newList = Radio153432_PlaylistManager.getCurrentPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupTrackList();

					if (restartTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} else if ("com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect: it stops the spinner that expandPlaylist
				// started. valueOf throws on a status name that PlaylistStatus does not have.
				String statusName = intent.getStringExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Each tick flips the time label between visible and invisible, and blinkVisible records which
	 * way the next tick goes. The blinker may stop on an invisible tick, so code that stops it
	 * sets the label VISIBLE itself.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable(){
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}});

	/**
	 * Polls the service once a second and reposts itself only while the service reports playing,
	 * so the loop ends on its own after a pause or stop. A position of -1 shows as 0:00, and the
	 * seek bar is given -1 as its progress.
	 */
	private Runnable progressTicker = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setTimeText(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(current);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				} else {
					int current = audioService.getCurrentPosition();
					if (current != -1) {
						setTimeText(TimeFormatter.format(current));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// This branch posts through timeCurrentView, which setTimeText has just
						// looked up. It therefore needs the layout to contain R.id.time_current.
						timeCurrentView.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

	//-----------------------------------------------------------------
	// CONSTANTS
	//-----------------------------------------------------------------

	private static final int MENU_ITEM_PLAY_AFTER_SAVE = 11;
	private static final int MENU_ITEM_SAVE = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_PLAY = 14;
	private static final int MENU_ITEM_PLAY_CACHED = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_RESET = 18;
	private static final int MENU_ITEM_DELETE_FROM_DEVICE = 19;
	/**
	 * onContextItemSelected switches on the group id, so the MENU_ITEM values 11 to 19 and the
	 * MENU_GROUP values 1 to 6 must not overlap.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * The ringtone, notification and alarm group values 1 to 3 also serve as the permission
	 * request codes in requestRingtonePermission and onRequestPermissionsResult.
	 */
	private final static int MENU_GROUP_RINGTONE = 1;
	private final static int MENU_GROUP_NOTIF_SOUND = 2;
	private final static int MENU_GROUP_ALARM = 3;
	private final static int MENU_GROUP_SHARE = 4;
	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it.
	 */
	private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

	//-----------------------------------------------------------------
	// TEMP DATA FIELDS
	//-----------------------------------------------------------------

	private boolean playlistExpandable;
	/**
	 * Asks for the first track to play once both the service and the list are ready. It is set
	 * only on a fresh launch that did not come from a notification.
	 */
	private boolean autoPlayPending;
	/**
	 * -1 means no specific track was asked for. Otherwise it holds the AutoPlayTrack index from
	 * the launch intent.
	 */
	private int autoPlayTrack = -1;
	/**
	 * These two fields carry a ringtone request through the settings screen and the permission
	 * dialogs: the MENU_GROUP value and the track index. -1 means nothing is pending.
	 */
	private int pendingPermRequest = -1;
	private int pendingItemIndex = -1;
	/**
	 * Non-null only while the options menu holds a refresh action. While it is null, the spinner
	 * methods only record progressPending.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that the spinner should run once the menu exists. It is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Controls whether the refresh action stays in the options menu. onCreate sets it for
	 * expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PodcastPreferencesMode playerType = PodcastPreferencesMode.STREAM;
	private CacheSyncTask syncTask;
	private Toast toast = null;
	private View trackInfoView;
	/**
	 * Both colours are replaced by applyToolbarTheme, using either the toolbar theme or the colour
	 * given by onToolbarSwatchReady.
	 */
	private int controlColor = 0xdfffffff;
	private int textColor = 0xdfffffff;
	/**
	 * These flags gate the ringtone, notification and alarm menu entries and their handlers. All
	 * three start false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean configChanging;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Tells the blinker which visibility its next tick applies.
	 */
	private boolean blinkVisible = false;
	/**
	 * Contents of the track info dialog. They are kept in fields so that onSaveInstanceState can
	 * store them and the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean trackInfoShowing;
	/**
	 * pendingTrackItem is the track whose info is being fetched, and pendingTask is the running
	 * fetch. Both are cleared when the fetch fails, finishes through the callbacks, or is
	 * cancelled.
	 */
	AudioItem pendingTrackItem;
	AudioInfoTask pendingTask;
	/**
	 * Holds the live-stream URL whose HTML metadata last failed, and isNewHtml compares against
	 * it. It is volatile so a write made on another thread is seen on the UI thread.
	 */
	volatile String lastBadHtml;

	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with no_track
	 * by the receiver.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created on the thread that builds the activity. Background fetch callbacks post their dialog
	 * work through it.
	 */
	private final Handler handler = new Handler();

	private int toolbarColor;

	/**
	 * Rotation of the default display, read once in onCreate. It stays -1 if there is no display.
	 */
	private int displayRotation = -1;

	//-----------------------------------------------------------------
	// EVENT HANDLERS
	//-----------------------------------------------------------------

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and the track list and restores saved dialog and menu state. It
		// then gets a playlist: from the manager when the list is expandable, or built directly
		// from resources otherwise.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio153432_activity_title);

		// The stub is replaced by radio_controls; if inflation returns no view, the stub is
		// hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// The inflated root keeps the id from its own layout instead of taking one from the
			// stub.
			controlsStub.setInflatedId(View.NO_ID);
			View view = controlsStub.inflate();
			if (view == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The button fields are null on a new instance. updatePlayPauseButtons repeats the same
		// lazy lookup.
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

		// Several methods use trackList without a null check, so audio_main must contain
		// R.id.recycler.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appTitleRes == -1) {
			appTitleRes = AppInfo.getId(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the dialog fields, title and menu flags that onSaveInstanceState wrote; the key
		// names must match on both sides.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = trackInfoShowing;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The AutoPlayTrack extra is honoured only when there is no saved state, so recreating
			// the activity does not replay it.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		if (savedInstanceState != null || fromNotification) {
			// Don't auto-play on orientation change
			autoPlayPending = false;
		} else {
			autoPlayPending = true;
		}

		// While the manager is already loading or expanding, no new request is sent and the
		// manager is left to finish. Only the refresh flag and, during an expansion, the spinner
		// are restored.
		if (!Radio153432_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio153432_track_types, R.array.Radio153432_track_files);
			if (playlistExpandable) {
				// Remote track list: refresh every 24 hours.
				refreshNeeded = true;
				// When track info was showing or pending, 0 is passed instead.
				loadPlaylist(trackInfoShowing || gettingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
			} else {
				// Fixed track list: build it from the resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio153432/radio_playlist_547629_504518_153432";
				// loadResources returns the builder that the later settings are applied to, so its
				// result replaces builder.
				builder = builder.loadResources(this, R.array.Radio153432_track_files, R.array.Radio153432_track_titles, R.array.Radio153432_track_descriptions, R.array.Radio153432_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				setupTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio153432_track_types, R.array.Radio153432_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio153432_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Hardware volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation is read once, here at creation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * Uses the activity's playlist first, then the service's current mode, and returns SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		if (playlist != null) {
			shuffleMode = playlist.shuffleMode;
		} else {
			if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Pause is shown only when playing is true and the service holds this screen's list; in every
	 * other case play is shown. When both buttons exist, exactly one of them is visible after each
	 * call.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean active = false;
		if (playing) {
			if (isPlaybackActive()) {
				active = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Writes the first fully visible row to this activity's private preferences, using 0 when no
	 * row is fully visible. With a playlist, it also writes the playlist's state and current
	 * index. setupTrackList reads listIndex back to restore the scroll position.
	 */
	void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						prefEditor.putString("playerState", playlist.state.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the caller goes
					// on.
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, and stores it
	 * under PLAYLIST_MODE in the shared AudioActivity preferences. A null or empty message
	 * suppresses the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Unlike shuffle, repeat reaches the service through setRepeatMode rather than being written
	 * onto the service's playlist. It is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", repeatMode.name());
				prefEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Builds the share text. For example, title Song, album Live and artist Band give "Song (Live,
	 * Band)", with the uri appended after a space for URL items. The result is then wrapped in
	 * listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else {
						if (hasArtist) {
							trackTitle += artist;
							if (hasYear) {
								trackTitle += ", " + year;
							}
						} else if (hasYear) {
							trackTitle += year;
						}
					}
					trackTitle += ")";
				}
				text = trackTitle;
				if (item.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// Without a title the text is the URI, or empty when there is none. Only a
				// non-empty result is wrapped in listening_to.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		// Empty text stays empty rather than becoming a listening_to phrase with nothing in it.
		// Callers rely on this to test for length 0 and fall back to the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Returns false when either audioService or playlist is null. Otherwise it returns isSameList
	 * of our playlist against the service's playlist.
	 */
	private boolean isPlaybackActive() {
		boolean active = false;
		if (audioService != null) {
			if (playlist != null) {
				active = playlist.isSameList(audioService.getPlaylist());
			}
		}
		return active;
	}

	/**
	 * Does nothing unless playback is active. The title is reloaded from the service only when
	 * trackTitleView is null, which is the case after onStop and after playTrackAt.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null) {
			if (isPlaybackActive()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int current = audioService.getCurrentPosition();
					if (current != -1) {
						setTimeText(TimeFormatter.format(current));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							// Starts the ticker, which keeps reposting itself while the service
							// plays.
							timeCurrentView.postDelayed(progressTicker, 1000);
						}
					}

				} else {
					setTimeText("0:00");
				}

				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initDefaults();
				// If the service holds a different object from ours but the same list as newList,
				// the service's current track is carried over. The index is found from the
				// service's current index or, when that does not match the playing item, by item
				// and then by URI in newList. If the service holds another list entirely, the
				// method returns and leaves the service untouched.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameList(newList)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// In both branches, newList takes the service's playback state before the service
				// is given it.
				newList.state = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only when the cache service is connected, the name is non-empty and a file exists at
	 * the path the service returns for that name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Before Android M, write-settings access needs no runtime grant, so the method returns true.
	 */
	private boolean canWriteSettingsManager() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * First step of the ringtone flow when WRITE_SETTINGS is missing. If the user agrees, the
	 * system settings screen opens, and onActivityResult continues with the stored values.
	 * Declining or cancelling clears them.
	 */
	private void requestWriteSettingsPermission(final int permType, final int index) {
		pendingPermRequest = permType;
		pendingItemIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvetor.canadaradioaceh"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermRequest = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Otherwise, PHONE_TYPE_NONE means there
	 * is no phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		} else {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
	}

	/**
	 * If the refresh item does not exist yet, progressPending records the request and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		boolean needRefresh = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			needRefresh = false;
		}
		progressPending = needRefresh;
	}

	void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * The intent carries only the file name, so the manager gets the playlist itself through its
	 * static setCurrentPlaylist before the SAVE intent is started.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.action.SAVE", null, this, Radio153432_PlaylistManager.class);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME", "Radio153432_playlist.json");
		Radio153432_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS. onCreate passes either 0 or 1000 * 60
	 * * 60 * 24 = 86,400,000, and onRestart passes 86,400,000.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.action.LOAD", null, this, Radio153432_PlaylistManager.class);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME", "Radio153432_playlist.json");
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Publishes a playlist with this screen's name and modes, but without loadResources, as the
	 * manager's current playlist. The manager is then asked to expand it from the resource arrays
	 * named by id and to save it afterwards. The spinner runs until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio153432_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Radio153432/radio_playlist_547629_504518_153432";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClass = getClass().getName();

		Playlist newList = expander.build();
		Radio153432_PlaylistManager.setCurrentPlaylist(newList);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILES_RES_ID", R.array.Radio153432_track_files);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio153432_track_titles);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio153432_track_descriptions);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio153432_track_types);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME", "Radio153432_playlist.json");
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * A colour of -1 means the control colour is taken from the toolbar theme's text colour; any
	 * other value is used as given. textColor becomes the theme's contrast colour for
	 * controlColor. The icons and the two text views below all get controlColor.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int toolbarThemeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeRes));
			}
		} else {
			controlColor = color;
		}

		textColor = controlColor;
		int toolbarThemeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			textColor = ThemeUtils.getContrastColor(ThemeUtils.getTheme(this, toolbarThemeRes), controlColor);
		}

		ImageView control;
		control = (ImageView) findViewById(R.id.play);
		if (control != null) {
			control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView) findViewById(R.id.pause);
		if (control != null) {
			control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView statusView;
		statusView = (TextView) findViewById(R.id.track_title);
		if (statusView != null) {
			statusView.setTextColor(controlColor);
		}
		statusView = (TextView) findViewById(R.id.time_current);
		if (statusView != null) {
			statusView.setTextColor(controlColor);
		}
		control = (ImageView) findViewById(R.id.stop);
		if (control != null) {
			control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	//-----------------------------------------------------------------
	// METHODS
	//-----------------------------------------------------------------

	@Override
	public void onAudioItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row position as its item id and a MENU_GROUP value as its group, which
	 * is how onContextItemSelected gets both back. The ringtone entry also needs telephony; the
	 * other entries depend only on their flags.
	 */
	@Override
	public void onCreateItemMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				if (hasPhoneService()) {
					menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIF_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The current index is set before the adapter lookup, so it changes even when there is no item
	 * at that position and the method returns early. With a service, the list and a play intent
	 * for the index are sent, and trackTitleView is cleared so that refreshPlaybackUi reloads the
	 * title.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;

			// When the activity is not yet bound, the same play intent is used to bind;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request codes 1 to 3 are the MENU_GROUP values passed by requestRingtonePermission;
			// other codes go to the superclass. pendingItemIndex holds the track position for
			// the request, not a RingtoneManager type.
			case MENU_GROUP_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case MENU_GROUP_NOTIF_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case MENU_GROUP_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending values are cleared whatever the outcome, including for codes passed to the
		// superclass.
		pendingPermRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * When returning from the write-settings screen, the result code is ignored and only canWrite
	 * decides. If access was granted, the stored request moves on to the storage permission step;
	 * otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_CODE: {
				if (canWriteSettingsManager()) {
					if (pendingPermRequest != -1 && pendingItemIndex != -1) {
						requestRingtonePermission(pendingPermRequest, pendingItemIndex);
					}
				} else {
					pendingPermRequest = -1;
					pendingItemIndex = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The second step after WRITE_SETTINGS needs WRITE_EXTERNAL_STORAGE. Pending values are stored
	 * first so the dialog and result callbacks can find them. With permission granted, a
	 * requestCode other than 1 to 3 does nothing.
	 */
	private void requestRingtonePermission(int requestCode, int index) {
		pendingPermRequest = requestCode;
		pendingItemIndex = index;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission == PackageManager.PERMISSION_GRANTED) {
			int ringtoneType;
			switch (requestCode) {
				case MENU_GROUP_RINGTONE:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setTrackAsRingtone(index, ringtoneType);
					break;
				case MENU_GROUP_NOTIF_SOUND:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setTrackAsRingtone(index, ringtoneType);
					break;
				case MENU_GROUP_ALARM:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setTrackAsRingtone(index, ringtoneType);
					break;
			}
			pendingPermRequest = -1;
			pendingItemIndex = -1;
		} else {
			// When a rationale is due, an explanation dialog comes first. Its OK button then makes
			// the request with pendingPermRequest as the request code.
			boolean needsExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (needsExplanation) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio153432.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, that there is a playlist and a valid item,
	 * that the item is not a live stream, and, for ringtones, that the device has a phone. Each
	 * failure shows a long toast, and only a request that passes every check reaches
	 * SetRingtoneService.
	 */
	private void setTrackAsRingtone(int menuIndex, final int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Hand the selected item and the playlist folder to SetRingtoneService.
			AudioItem selectedTrack = null;
			if (playlist != null) {
				if (playlist.isValidIndex(menuIndex)) {
					selectedTrack = playlist.getItem(menuIndex);
				}
				if (selectedTrack != null) {
					if (selectedTrack.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.AUDIO_ITEM", selectedTrack);
							intent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int stringRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringRes = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringRes = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringRes = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(stringRes);
	}

	/**
	 * Play sends the activity's playlist again with its current index, or 0 when there is no
	 * playlist. Pause and stop only send intents. Previous and next go to the service while it
	 * plays our list; otherwise they move the local playlist's index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);
				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any shuffle mode other than SEQUENTIAL switches to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF. Without a
			// playlist it starts from OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				} case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				} case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemMenu; -1 goes to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		// The MENU_ITEM values are matched here as group ids as well, next to the MENU_GROUP
		// values.
		switch (item.getGroupId()) {
			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						pendingTrackItem = selectedItem;
						// onPrepareDialog starts the fetch for pendingTrackItem when the progress
						// dialog is shown.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// Ringtone-type entries first go through WRITE_SETTINGS when that is missing, and then
			// through the storage permission.
			case MENU_GROUP_RINGTONE: {
				if (ringtoneAllowed) {
					if (canWriteSettingsManager()) {
						requestRingtonePermission(MENU_GROUP_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
					}
				}
				break;
			}

			case MENU_GROUP_NOTIF_SOUND: {
				if (notificationAllowed) {
					if (canWriteSettingsManager()) {
						requestRingtonePermission(MENU_GROUP_NOTIF_SOUND, index);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_NOTIF_SOUND, index);
					}
				}
				break;
			}

			case MENU_GROUP_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettingsManager()) {
						requestRingtonePermission(MENU_GROUP_ALARM, index);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
					}
				}
				break;
			}

			case MENU_GROUP_SHARE: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String nowPlaying = buildNowPlayingText(selectedItem);
							// An item with neither a title nor a URI gives empty text, so
							// listening_to is filled with the app name instead.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appTitleRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			// Applies to downloadable tracks that are not live streams. It builds a PendingIntent
			// that plays this index, carrying the playlist id and a second PendingIntent that
			// reloads the saved list, and passes it as the download's autoplay intent. Without a
			// connected cache service, the same request goes out as a DOWNLOAD intent with
			// AUTOPLAY set.
			case MENU_ITEM_PLAY_AFTER_SAVE: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets its own NotificationIds value as its request
						// code, so it is not merged with an earlier one aimed at the same service.
						int reqCode = NotificationIds.nextId();

						Playlist loadedPlaylist = playlist;
						String itemTitle = selectedItem.title;
						Intent playIntent = new Intent("com.fenvetor.canadaradioaceh.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);
						if (loadedPlaylist != null) {
							playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYLIST_ID", loadedPlaylist.id);
						}
						playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYLIST_MANAGER_PREFIX", Radio153432_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.TITLE", itemTitle);
						}

						Intent playlistLoadIntent = Radio153432_PlaylistManager.createLoadIntent(this, "Radio153432_playlist.json");
						playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), playlistLoadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.cacheFileForUrl(selectedItem.uri, false, true, pendingIntent);
							} else {
								Intent i = new Intent("com.fenvetor.canadaradioaceh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", selectedItem.uri);
								i.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY", true);
								i.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(i);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
							// Returns here directly; only the break statements reach the shared
							// return true at the end of the method.
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}

			case MENU_ITEM_SAVE: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueFileForUrl(selectedItem.uri);
						} else {
							Intent i = new Intent("com.fenvetor.canadaradioaceh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", selectedItem.uri);
							i.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			}

			case MENU_ITEM_CANCEL_DOWNLOAD: {
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						cacheService.cancelRequest(selectedItem.uri);
					}
				}
				break;
			}

			case MENU_ITEM_PLAY:
			case MENU_ITEM_PLAY_CACHED: {
				playTrackAt(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case MENU_ITEM_PAUSE: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean alreadyPlaying = playlist.isSameList(servicePlaylist);
					boolean playThis = alreadyPlaying && playlist.isCurrentIndex(index);
					if (playThis) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case MENU_ITEM_STOP: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean alreadyPlaying = playlist.isSameList(servicePlaylist);
					boolean playThis = alreadyPlaying && playlist.isCurrentIndex(index);
					if (playThis) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// The service resets the track only when this index is the current track of the list
			// it plays. Cache progress for the URI is set to 0 whenever the cache service is
			// connected, and the rows are redrawn if anything was reset.
			case MENU_ITEM_RESET: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean alreadyPlaying = playlist.isSameList(servicePlaylist);
					boolean playThis = alreadyPlaying && playlist.isCurrentIndex(index);
					boolean reset = false;
					if (playThis) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetTrack();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case MENU_ITEM_DELETE_FROM_DEVICE: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.uri);
						} else {
							Intent intent = new Intent("com.fenvetor.canadaradioaceh.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * showDialog builds each dialog once and reuses it until removeDialog is called.
	 * onPrepareDialog runs on every showing and does the actual work.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog cancels the fetch and removes the dialog, so the
						// next request builds a fresh one. With no task running, it does nothing.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so that updateTrackInfoViews and onSaveInstanceState can
				// reach the dialog's views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						trackInfoShowing = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						trackInfoShowing = false;
					}
				});
				return builder.create();

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * May be called from a background callback, so the dialog work is posted to the handler.
	 * Album, artist and year are cleared, so only the title, the Shoutcast block and the
	 * description can appear.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String title = item.title;
					String shoutcastString = "";

					// empty() is compared by identity.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String eol = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							title += eol + eol + shoutcastInfo.getSongTitle();
						}
						// A non-zero online value means online.
						String onlineStatus = getString((shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						// Builds five lines: online status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate, each from its own string
						// resource.
						shoutcastString = onlineStatus + eol
								+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol
								+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol
								+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					trackInfoTitle = title;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastString;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * A null URL is never new. Any other URL is new unless it equals the last failed one.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields. Every section whose value is
	 * empty is hidden along with its heading and line.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title = getString(R.string.track_has_no_title);
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title = trackInfoTitle;
				}
				textView.setText(title);
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after layout, and it restores the offset
					// saved in onSaveInstanceState.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * For the progress dialog, the fetch depends on the item's kind: live streams read HTML
	 * metadata through BitrateInfoTask, assets read local metadata through AssetInfoTask, and
	 * anything else uses StreamInfoTask. The error paths clear the pending fields and post the
	 * failure message to the handler.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (trackInfoShowing) {
				updateTrackInfoViews();
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Download HTML metadata
					if (!isNewHtml(item.uri)) {
						// Old bad URL - don't bother trying again
						showTrackInfo(item, ShoutcastInfo.empty());
					} else {
						pendingTrackItem = item;
						// MetadataResultListener receives both outcomes first. On error, the
						// callback then also clears the pending fields and posts the failure
						// message.
						final MetadataResultListener listener = new MetadataResultListener(this, item);
						BitrateInfoTask.ResultCallback callback = new BitrateInfoTask.ResultCallback() {
							@Override
							public void onError(String html, int code) {
								listener.onError(html, code);
								pendingTask = null;
								pendingTrackItem = null;
								if (handler == null) {
									return;
								}
								handler.post(new UnableToGetInfoRunnable(Radio153432.this));
							}
							@Override
							public void onResult(ShoutcastInfo info) {
								listener.onResult(info);
							}
						};

						BitrateInfoTask task = new BitrateInfoTask(callback);
						// pendingTask holds the running fetch so that cancelling the dialog or
						// onDestroy can cancel it; BitrateInfoTask is assignable to the
						// AudioInfoTask field.
						pendingTask = task;
						task.execute(item.uri);
					}
				} else {
					pendingTrackItem = item;
					AudioInfoTask.Callback callback = new AudioInfoTask.Callback() {
						@Override
						public void handleError(final AudioItem failedItem) {
							pendingTask = null;
							pendingTrackItem = null;
							if (handler == null) {
								return;
							}
							handler.post(new UnableToGetInfoRunnable(Radio153432.this));
						}
						@Override
						public void handleResult(final AudioItem resultItem, final String title, final String album, final String artist, final String year) {
							pendingTask = null;
							pendingTrackItem = null;

							if (handler == null) {
								return;
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									new InfoDialogCallback(Radio153432.this, item).handleResult(resultItem, title, album, artist, year);
								}
							});
						}
					};

					if (item.isAsset()) {
						// Get offline metadata
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							String fileName = item.uri;
							// Asset names are relative to the playlist's folder when it has one;
							// for example, folder radio and uri a.mp3 give radio/a.mp3.
							final String assetFolder = playlist.folder;
							if (assetFolder != null && !"".equals(assetFolder)) {
								fileName = assetFolder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Get online metadata
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no item to fetch, the failure message runnable is posted.
				if (handler != null) {
					handler.post(new UnableToGetInfoRunnable(this));
				}
			}
		}
	}

	/**
	 * onCreate reads every key back. The scroll offset is stored only while the info dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The refresh item is kept only when refreshNeeded is set, and it is captured so the spinner
	 * methods can expand or collapse its action view. A spinner requested before the menu existed
	 * starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu items for use in the action bar
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The repeat choices need a playlist; without one, the item goes to the superclass. The
	 * shuffle choices apply the mode and still pass the item to the superclass, because handled is
	 * set to false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Refresh saves the scroll position and starts a new expansion.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
				// While the service holds a track, the text is the service's now-playing text
				// (unless it is no_track), plus the URL for URL items. Otherwise it is the
				// playlist's current item through buildNowPlayingText. When nothing results, it
				// falls back to the app name.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String playingTitle = audioService.getNowPlayingText();
					if (playingTitle != null && playingTitle.length() > 0 && !playingTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, playingTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isUrl()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += currentItem.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(currentItem);
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appTitleRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the scroll position and playback state on every pause, so setupTrackList can restore
	 * the list position later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * A running metadata fetch is cancelled so its callback does not act on a finished activity.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * When an expandable list returns from the stopped state: EXPANDED status starts a new
	 * expansion, and SAVED status loads the file with the 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio153432_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	/**
	 * Binds to AudioService with a START intent unless a bind is already under way or complete,
	 * and registers the three local receivers. onStop undoes each step, so the receivers only run
	 * while the activity is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.fenvetor.canadaradioaceh.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.canadaradioaceh.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.canadaradioaceh.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.canadaradioaceh.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes from any service reference already held; a new bind refreshes again in
		// onServiceConnected.
		refreshPlaybackUi();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved row. With both a playlist and a service, it runs a pending auto-play only if the
	 * service is stopped, or paused on another list, so it never interrupts audio that is playing
	 * or paused on this list.
	 */
	private void setupTrackList() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio153432));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex defaults to 0, the top row.
			int prevPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(prevPosition);
			}
		}
		if (playlist == null || audioService == null) {
			return; // nothing further to check
		}

		if (autoPlayTrack >= 0) {
			// Play requested track
			Playlist audioServiceList = audioService.getPlaylist();
			boolean alreadyPlaying = playlist.isSameList(audioServiceList);
			boolean playPaused = audioService.isPaused() && !alreadyPlaying;
			if (audioService.isStopped() || playPaused) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else {
			if (!autoPlayPending) {
				return;
			}
			Playlist audioServiceList = audioService.getPlaylist();
			boolean alreadyPlaying = playlist.isSameList(audioServiceList);
			boolean playPaused = audioService.isPaused() && !alreadyPlaying;
			if (audioService.isStopped() || playPaused) {
				// Start first track
				playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then undoes
	 * onStart: it cancels the cache sync, unbinds, unregisters the receivers and drops the cached
	 * views and the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio153432_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistState();
			}
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound || serviceBinding) {
			// unbindService is called even if binding had only begun. Both flags are then reset so
			// that onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Clearing these makes the next refresh look the views up again and reread the title from
		// the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Background pass that reconciles the cache service's record for each playlist track with the
	 * files on disk and with what the audio service is doing, and returns whether anything
	 * changed. radio must be set before execute. onPostExecute then redraws the rows if something
	 * changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio153432 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist radioPlaylist = radio.playlist;
			boolean changed = false;
			if (radioPlaylist != null && radio.cacheService != null) {
				boolean cacheEnabled = CachePolicy.isCachingAllowed();
				boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					boolean isPlaying = radio.playlist.isSameList(radio.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int n = radio.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrent = item.isSameItem(currentItem);

						if (radio.cacheService.isTracked(uri)) {
							CacheItem cacheItem = radio.cacheService.getItem(uri);
							// A downloaded item loses its flag when caching is off or its file is
							// missing. An item with DOWNLOADED status but no flag gets the flag if
							// its file is present, and otherwise drops to NONE.
							if (cacheItem.downloaded) {
								if (!(cacheEnabled && radio.isCachedFilePresent(cacheItem.fileName))) {
									// file is gone - no longer downloaded
									radio.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (cacheEnabled && radio.isCachedFilePresent(cacheItem.fileName)) {
									radio.cacheService.setItemFlag(uri, true);
								} else {
									radio.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
							CacheItem.CacheStatus status = cacheItem.status;
							// With auto-download on, a QUEUED downloadable track that is not a
							// live stream is queued with the service again. PLAYING or STREAMING
							// marks on any track that is not the service's current track become
							// STOPPED.
							if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									// start next download
									radio.cacheService.queueFileForUrl(item.uri);
								}
							} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlaying || !isCurrent)) {
								// if not currently playing, set it not playing
								radio.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}
						// The current track's status then follows the service: STREAMING or
						// PLAYING while it plays, and PAUSED while it is paused. Any other service
						// state leaves the status alone.
						if (isPlaying && isCurrent) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
								} else {
									radio.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
								}
								changed = true;
							} else if (radio.audioService.isPaused()) {
								radio.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service, only the download flags and the DOWNLOADED status
					// are reconciled, as in the branch above.
					int n = radio.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (radio.cacheService.isTracked(uri)) {
							CacheItem cacheItem = radio.cacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (cacheEnabled && radio.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								radio.cacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && radio.isCachedFilePresent(cacheItem.fileName)) {
									radio.cacheService.setItemFlag(uri, true);
								} else {
									// Mark as not downloaded
									radio.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			// Returned boxed as a Boolean, which onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && radio.trackList != null) {
				RecyclerView.Adapter adapter = radio.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * "Radio" lowercased gives radio, so the result is radio_event.
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Looks the view up lazily and drops the text if the layout has no time_current.
	 */
	private void setTimeText(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * A named preferences file shared under the AudioActivity name, unlike getPreferences, whose
	 * file belongs to this activity class alone.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenvetor.canadaradioaceh.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the previous one.
	 */
	private void showToast(String message) {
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

	/**
	 * A bgColor of -1 leaves the controls' background as it is. fgColor goes to applyToolbarTheme,
	 * where -1 falls back to the theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(fgColor);
	}

}
