/*
 * Shows a radio station playlist in a RecyclerView and drives a bound AudioService through
 * start-service intents for play, pause, stop and track changes. On creation the list is either
 * built directly from resource arrays or requested from the playlist manager service, which loads
 * or expands a saved JSON file and answers with local broadcasts handled by
 * PlaylistManagerReceiver; that receiver swaps in the new list, syncs it to the service and
 * refreshes the adapter. Playback state, position and now-playing text come back as
 * AudioServiceReceiver broadcasts that update the buttons, title, time text and a blinking timer
 * while paused. Per-row context menus open a track info dialog filled by background tasks, share
 * text, set ringtones after permission checks, or drive downloads through the audio cache service.
 * Binding and receiver registration happen in onStart and are undone in onStop, so the activity
 * only reacts to broadcasts while started.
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

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener; refreshPlaylistAdapter passes this instance to the adapter for all three
 * roles.
 */
public class Radio153430 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextListener {
	/**
	 * The list shown in the RecyclerView; stays null until it is built from resources or delivered
	 * by the manager, and can be swapped for the service's own instance in onServiceConnected so
	 * both share one object.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeTextView;
	private TextView trackTitleView;

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it survives
	 * onStop and lets onStart refresh the controls on a restart before the new connection arrives;
	 * nearly every use null-checks it.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection when the cache service connects; the context-menu download actions
	 * fall back to start-service intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheBinding audioCacheBinding;
	
	/**
	 * True while the track info dialog (id 2) should be visible; it is saved across recreation,
	 * and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState and
	 * reapplied by a posted scroll in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	
	private View trackInfoView;
	
	/**
	 * Text for the info dialog; a null or empty field hides that field's heading, divider and text
	 * in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched behind the progress dialog (id 3); stored as a parcelable
	 * so a rotation during the fetch can resume it, and cleared when the fetch ends or is
	 * cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	
	/**
	 * Running info task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	AudioInfoTask trackInfoTask;
	
	/**
	 * Saved and restored under the key "LastBad7Html"; when it equals a live stream's uri,
	 * isNewHtml returns false and the dialog is shown with empty station info instead of starting
	 * a fetch.
	 */
	volatile String lastFetchedHtml;
	
	private static boolean enabled = true;
	/**
	 * True when the resource arrays describe a playlist the manager service must expand; it
	 * decides whether onStop saves the list and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 on a fresh launch that did not come from a notification;
	 * whichever of onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a
	 * service consumes it.
	 */
	private boolean autoPlayPending;
	private boolean resumeAfterRetain;
	/**
	 * Remembers that the refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh menu item is kept when the options menu is built.
	 */
	private boolean refreshAvailable;
	
	private MenuItem refreshMenuItem;
	
	// Flag indicating whether we have called bind on the service.
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before any connection arrives, so onStart does not
	 * bind twice and onStop still unbinds a connection that is only pending.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Tracks the cache service connection; cleared with audioCacheBinding when it disconnects.
	 */
	private boolean cacheBound;
	
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of queuing another toast.
	 */
	private Toast toast = null;
	
	/**
	 * Last text given to the title view; kept even when no view exists, saved as "StatusText" and
	 * compared with no_track when a stop clears the title.
	 */
	private String statusText;
	
	/**
	 * Static, so one helper is shared by every instance of this activity for the isParentReachable
	 * check.
	 */
	private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();

    /**
     * ARGB colour: white with alpha 0xDF, used until applyThemeColors finds a theme or sampled
     * colour.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarColor;
	
	/**
	 * Resource id for the app title, resolved once in onCreate and used for the fallback share
	 * text.
	 */
	int appTitleRes = -1;
	
	/**
	 * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and track index kept while a
	 * permission flow is in progress; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from the podcast preferences in every onStart.
	 */
	private PodcastPreferencesMode playerType = PodcastPreferencesMode.STREAM;	
	
	private boolean ringtoneEnabled = false;            // include "Set as Ringtone" option in the context menu
	private boolean notificationSoundEnabled = false;   // include "Set as Notification Sound" option in the context menu
	private boolean alarmSoundEnabled = false;          // include "Set as Alarm Sound" option in the context menu
	private boolean shareItemEnabled = true;            // include "Share..." option in the context menu
	private boolean shareAllEnabled = true;             // include "Share" button in the options menu
	
	/**
	 * Next visibility the blinker gives the time text; flipped on every blink.
	 */
	private boolean timeVisible = false;
	
	/**
	 * A Handler made without a looper uses the looper of the constructing thread, the main thread
	 * for an activity, so background task callbacks post their UI work through it.
	 */
	private final Handler uiHandler = new Handler();
	
    private int lastDisplayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, read only on a fresh launch; -1 means none, and
	 * once played it is reset to -1.
	 */
	private int autoPlayIndex = -1;
	
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than being hard-coded.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
	    @Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
	        // The service runs in our own process, so its binder gives direct access to it.
	        audioService = (AudioService) ((ServiceBinder) service).serviceReference.get(); 
	        serviceBound = true;
            updatePlaybackUi();
            
            // If the service already holds this list in the paused state, for example after the
            // activity was recreated, blinking resumes so the paused state shows at once.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            	startBlinking();
            }
            
            // adjust this activity's playlist based on what the AudioService has,
            // or set the AudioService's playlist from ours
        	if (playlist != null && audioService != null) {
            	Playlist svcList = audioService.getPlaylist();
            	
            	// A service list with items wins only when it is the same list; a non-empty but
            	// different list is left alone, and the activity keeps showing its own copy.
            	if (svcList != null && svcList.size() != 0) {
            		// the AudioService has the same list loaded, so use its copy
            		if (playlist.isSameList(svcList)) {
                		// Adopting the service's instance makes index and state changes made by
                		// the service visible to the adapter without copying.
                		playlist = svcList;
    	    			audioService.playerType = 3;
    	    			audioService.setAutoStart(false);
            			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                             adapter.setPlaylist(svcList);
                        }
            		}
            	}
            	else {
            		// the AudioService doesn't have a list of its own (yet),
            		// so set it based on the list and index we have
            		audioService.setPlaylist(playlist);
	    			audioService.playerType = 3;
    				audioService.setAutoStart(false);
                }
                
            	// see if we're supposed to automatically start playing on launch
	        	if (autoPlayIndex >= 0) {
	        		playTrack(autoPlayIndex);
	            	autoPlayIndex = -1;
	            	autoPlayPending = false;
	        		return;
	        	}
	        	if (autoPlayPending) {
	            	playTrack(0);
	            	autoPlayPending = false;
	        	}
            }
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName arg0) {
	        serviceBound = false;
	    }
	};
	
	/**
	 * On connect the cache service is switched to the shared "audio_cache.dat" cache and then
	 * merges this activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
	        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
	        cacheBound = true;
	        
	        audioCacheService.switchCache("audio_cache.dat");
	        audioCacheService.mergeAndLoad("Radio153430_cache.dat");
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName arg0) {
	        cacheBound = false;
	        audioCacheBinding = null;
	    }
	};

    /**
     * Each tick flips the time text between visible and invisible; startBlinking runs it while
     * paused and stopBlinking leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeTextView != null) {
				timeTextView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}});

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so updates stop by
	 * themselves after a pause or stop; a position of -1 means the service has none and shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
		public final void run() {
            if (audioService != null && seekBar != null) {	
            	int currentPosition = audioService.getCurrentPosition();
            	if (currentPosition != -1) {
                	seekBar.setProgress(currentPosition);
                	setTimeText(formatTime(currentPosition));
            	}
            	else {
                	seekBar.setProgress(currentPosition);
                	setTimeText("0:00");
            	}
            	
            	if (audioService.isPlaying()) {
                	seekBar.postDelayed(progressUpdater, 1000); // 1 second
            	}
            }
            else if (audioService != null) {
            	int currentPosition = audioService.getCurrentPosition();
            	if (currentPosition != -1) {
                	setTimeText(formatTime(currentPosition));
            	}
            	else {
                	setTimeText("0:00");
            	}
            	
            	if (audioService.isPlaying()) {
                	timeTextView.postDelayed(progressUpdater, 1000); // 1 second
            	}
            }
        }
    };
	
	/**
	 * Order of preference: the activity's list, then the service's mode, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		if (playlist != null) {
			return playlist.shuffleMode;
		}
		if (audioService != null) {
			return audioService.getShuffleMode();
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Only the activity's list is consulted; without one the mode reads as OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Named preferences store for the PLAYLIST_MODE and REPEAT_MODE values written by
	 * setShuffleMode and setRepeatMode; the scroll position uses the activity's own getPreferences
	 * store instead.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.fenvetor.canadaradioaceh.AudioActivity", Context.MODE_PRIVATE);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio153430_activity_title);
        
        // finish inflating the contents of our ViewStub, so the control
		// references are populated properly
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
			// The stub is replaced by the radio_controls layout; with NO_ID the inflated root
			// keeps whatever id its layout gives it instead of taking one from the stub.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
        
        // set click handlers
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
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that item changes never change its own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean newTaskIntent = false;
        if (appTitleRes == -1) {
        	appTitleRes = AppInfo.getId(this);
        }
        
        // flag controlling the default automatic action on launch
        boolean haveSavedPlaylistInfo = false;
        
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			haveSavedPlaylistInfo = showingTrackInfo;
			lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
			
			// get the item that we may be in the process of fetching info for, in case it was rotated
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				haveSavedPlaylistInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title text back on screen after recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
			// Read only on a fresh launch; after a rotation the index is -1, so recreating the
			// activity does not restart a track.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			newTaskIntent = intent.getBooleanExtra("fromNotification", false);
        }

		// start playing automatically on launch if not rotated and not launched from a notification
        autoPlayPending = savedInstanceState == null && !newTaskIntent;

        // Only start a load or build when the manager is not already loading; otherwise its
        // broadcast will deliver the list.
        if (!Radio153430_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio153430_track_types, R.array.Radio153430_track_files);
        	
        	if (playlistExpandable) {
        		refreshAvailable = true;
        		// Maximum age: one day. It drops to 0 when track info was being shown or fetched
        		// before the restart.
        		long maxAge = !showingTrackInfo && !haveSavedPlaylistInfo ? 
		    			Radio153430_PlaylistManager.MAX_AGE_MILLISECS : 
		    			0L;

		    	// Starts the manager asynchronously; the answer arrives as PLAYLIST_LOADED, or
		    	// PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
		    	loadPlaylistFile(maxAge);
        	}
        	else {
		    	// Non-expandable lists are built synchronously from the four resource arrays. A
		    	// new instance has no playlist and no service yet, since binding starts in
		    	// onStart, so getPlaylistMode returns SEQUENTIAL here.
		    	Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
		    	ex.name = "Radio153430/radio_playlist_547629_504518_153430";
		    	
		    	Playlist.PlaylistExpander loaded = ex.loadResources(this, R.array.Radio153430_track_files, R.array.Radio153430_track_titles, R.array.Radio153430_track_descriptions, R.array.Radio153430_track_types);
		    	loaded.source = Playlist.PlaylistSource.AUTOMATIC;
		    	loaded.shuffleMode = getPlaylistMode();
		    	loaded.repeatMode = Playlist.RepeatMode.OFF;
		    	loaded.ownerClass = getClass().getName();
		    	playlist = loaded.build();

		    	// audioService is still null at this point, so the adapter is attached without any
		    	// auto-play, leaving autoPlayPending for onServiceConnected.
		    	refreshPlaylistAdapter();
        	}
        }
        else {
        	// On a fresh start during a load the flags are recomputed; after recreation the saved
        	// values are kept.
        	if (savedInstanceState == null) {
        		refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Radio153430_track_types, R.array.Radio153430_track_files);
        	}
        	
        	// The options menu may not exist yet, in which case startRefreshAnimation only sets
        	// refreshPending.
        	if (Radio153430_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastDisplayRotation = display.getRotation();
		}
                
		// -1 means no sampled colour, so applyThemeColors falls back to the toolbar theme's text
		// colour.
		applyThemeColors(-1);
    } // onCreate
    
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
     
	@Override
	protected void onToolbarSwatchReady(int defaultColor, int sampledColor) {
        // -1 marks a missing default colour; only a real one is applied to the controls bar
        // background.
        if (defaultColor != -1) {
			toolbarColor = defaultColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(sampledColor);
	}    
   	
	/**
	 * A sampledColor of -1 takes the toolbar theme's text colour when the attribute resolves, and
	 * otherwise keeps the previous themeColor. SRC_IN tinting swaps each icon's colour for
	 * themeColor while keeping its shape; the title and time text get the same colour.
	 */
	private void applyThemeColors(int sampledColor) {
       	if (sampledColor == -1) {
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			
			if (resId != 0) {
				sampledColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, resId));
				themeColor = sampledColor;	
			}
		}
		else {
			themeColor = sampledColor;	
		}
        
        toolbarTextColor = themeColor;
		int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

		if (resId != 0) {
			// The toolbar text colour is the theme's contrast colour against themeColor when the
			// theme attribute resolves, and otherwise equals themeColor.
			toolbarTextColor = ThemeUtils.getContrastColor(ThemeUtils.getTheme(this, resId), themeColor);
		}

        ImageView icon;
		icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
 	
    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
    	// start delayed loading of ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
    protected void onStart() {
        super.onStart();
        
        // Player mode is re-read on every start, so changes made elsewhere take effect when
        // returning.
        playerType = PodcastPreferences.getPlayerMode(this);
        
        // Binds once per start with the START action and player type 3; BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
        	serviceBindRequested = true;
        	Intent intent = new Intent("com.fenvetor.canadaradioaceh.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
		// Each receiver is registered with the local broadcast manager only when its field is
		// null; onStop unregisters and nulls all three, so each start registers them again exactly
		// once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.canadaradioaceh.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.canadaradioaceh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.canadaradioaceh.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.canadaradioaceh.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.canadaradioaceh.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
        
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.canadaradioaceh.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.canadaradioaceh.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
        
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

        // On a restart audioService still holds its old reference, so the controls are refreshed
        // here before the new connection arrives.
        updatePlaybackUi();
    }

	/**
	 * Asks the manager service to load the saved JSON playlist; maxAge is passed through for the
	 * manager to judge the saved file.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager.action.LOAD", null, this, Radio153430_PlaylistManager.class);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME", "Radio153430_playlist.json");
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }
	
    @Override
	protected void onResume() {
		super.onResume();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position, player state and current track are saved on every pause so a rotation
		// or restart can restore them.
		savePlaylistPosition();
		resumeAfterRetain = false;
	}
	
    @Override
	protected void onStop() {
		super.onStop();
		
    	// Expandable lists are written back on stop unless a save is already running.
    	if (playlistExpandable && !Radio153430_PlaylistManager.isSaving(this)) {
        	savePlaylist();
    	}
        
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
		if (serviceBound || serviceBindRequested) {
			// Detach our existing or still pending connection.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Cached views are dropped so they are looked up again; a null title view also makes
        // updatePlaybackUi rewrite the title on the next refresh.
        trackTitleView = null;
        seekBar = null;
        
        // Also clears refreshPending; while stopped, the expansion result would not reach this
        // activity because the receivers are gone.
        stopRefreshAnimation();
    }
    
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Store the item we may be fetching so it isn't lost on rotation.
        if (pendingTrackInfoItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        
        // Keys written here mirror the ones onCreate reads back.
        savedInstanceState.putString("LastBad7Html", lastFetchedHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only captured while the dialog is shown; otherwise onCreate reads
        // the default of 0.
        if ( showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
            	trackInfoScrollY = scrollView.getScrollY();
            	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
    protected void onRestart() {
		// On return from the background, expandable lists follow the manager's status: EXPANDED
		// expands again, SAVED reloads with the one-day maximum age, and any other status leaves
		// the list as it is.
		super.onRestart();

    	// expand, reload or do nothing depending on file properties
		if (playlistExpandable) {
			AdManager.refresh();

	    	PlaylistStatus status = Radio153430_PlaylistManager.readStatus(this);
	    	
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    		return;
	    	}
	    	if (status == PlaylistStatus.SAVED) {
	    		loadPlaylistFile(Radio153430_PlaylistManager.MAX_AGE_MILLISECS);
	    	}
		}
    }

    private static String getEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
		return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio153430_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // When enabled, sharing is forced into the action bar with an explicit icon; otherwise the
        // item is removed.
        if (shareAllEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        }
        }
        else {
        	menu.removeItem(R.id.share);
        }
        
        // The refresh item is remembered so the animation can run on it, and a request made before
        // the menu existed is replayed now; without refresh the reference is cleared so start and
        // stop only toggle the flag.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) { 
        // Items not marked handled, including both shuffle items, go on to the superclass, whose
        // result is returned.
        boolean handled = false;

    	switch (item.getItemId()) {
	        case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		handled = true;
	            break;
	        case R.id.refresh:
	        	// The scroll position is saved before expanding, so refreshPlaylistAdapter can
	        	// restore it when the new list arrives.
	        	savePlaylistPosition();
	        	expandPlaylist();
            	getEventName();
            	getActivityTitleForAnalytics();
	        	handled = true;
		    	break;
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
		        	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		        	handled = true;
	        	}
	        	break;
	        case R.id.repeat_mode_off:
	        	if (playlist != null) {
		        	setRepeatMode(Playlist.RepeatMode.OFF, null);
		        	handled = true;
	        	}
	        	break;
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
		        	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		        	handled = true;
	        	}
	        	break;
            case R.id.share:
            	String info = "";
            	
            	// The service path builds listening_to from the now-playing text unless it is
            	// empty or no_track, then appends the uri for URL items. Example: text "Morning
            	// Show" and a URL item give the formatted listening_to text, a space, then the
            	// uri.
            	if (audioService != null && audioService.hasTrack()) {
            		String trackTitle = audioService.getNowPlayingText();
            		
            		if (trackTitle != null && trackTitle.length() > 0
            				&& !trackTitle.equals(getString(R.string.no_track))) {
                		info = getString(R.string.listening_to, trackTitle);
            		}

                	AudioItem audioItem = audioService.getCurrentItem();
                	if (audioItem != null && audioItem.isUrl()) {
		            	if (info.length() > 0) {
		            		info = info + " ";
		            	}
		            	info = info + audioItem.uri;
                	}
            	}
            	else if (playlist != null && playlist.getCurrentIndex() != -1) {
            		info = buildListeningToText(playlist.getCurrentItem());
            	}
            	
            	// When the service path produced no text, the app's name is shared instead.
            	String shareText = info.length() == 0
            			? getString(R.string.listening_to, AppInfo.getName(this, appTitleRes)) : info;
		        Intent shareIntent = new Intent(Intent.ACTION_SEND);
		        shareIntent.setType("text/plain");
		        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		        startActivity(shareIntent);
	        	handled = true;
	        	break;
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        	break;
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        	break;
	        case R.id.stop:
		    	if (audioService != null) {
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
                }
		    	handled = true;
		        break;
	        default:
	        	break;
        }
        
        if (!handled) {
            // try again in super class
            if ( super.onOptionsItemSelected(item)) { 
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
	protected Dialog onCreateDialog(int id) {
    	switch (id) {
    	case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					} 
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					} 
				}).
				create();
    	case 3:
    		// Cancelling the progress dialog cancels the running task and removes dialog 3, so the
    		// next showDialog(3) builds a fresh dialog and starts a new fetch.
    		ProgressDialog dialog = new ProgressDialog(this);
    		dialog.setMessage(getString(R.string.getting_track_info));
    		dialog.setIndeterminate(true);
        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
    				if (trackInfoTask != null) {
	    				trackInfoTask.cancel(true);
	    				trackInfoTask = null;
	    				pendingTrackInfoItem = null;
	    				removeDialog(3);
    				} 
                }
            });
        	return dialog;
    	default:
            return super.onCreateDialog(id);
    	}
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

    	// Dialog 2 is filled each time it is shown; each optional field shows its heading, divider
    	// and text only when the value is non-empty, and otherwise all three are GONE.
    	if (id == 2) {
        	if ( showingTrackInfo && trackInfoView != null) {
		        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
		        if (titleTextView != null) {
		        	String titleString;
		            // An empty or null title falls back to the track_has_no_title string.
		            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
		            	titleString = getString(R.string.track_has_no_title);
		            }
		            else {
		            	titleString = trackInfoTitle;
		            }
		            titleTextView.setText(titleString);
		        }
	        	
		        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			        if (artistHeading != null) {
			        	artistHeading.setVisibility(View.VISIBLE);
			        }
			        if (artistLine != null) {
			        	artistLine.setVisibility(View.VISIBLE);
			        }
		        	if (artistTextView != null) {
		        		artistTextView.setText(trackInfoArtist);
		        		artistTextView.setVisibility(View.VISIBLE);
		        	}
	    		}
	        	else {
			        if (artistHeading != null) {
			        	artistHeading.setVisibility(View.GONE);
			        }
			        if (artistLine != null) {
			        	artistLine.setVisibility(View.GONE);
			        }
		        	if (artistTextView != null) {
		        		artistTextView.setVisibility(View.GONE);
		        	}
	        	}
	    		
		        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = trackInfoView.findViewById(R.id.album_line);
		        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
	        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			        if (albumHeading != null) {
			        	albumHeading.setVisibility(View.VISIBLE);
			        }
			        if (albumLine != null) {
			        	albumLine.setVisibility(View.VISIBLE);
			        }
		        	if (albumTextView != null) {
		        		albumTextView.setText(trackInfoAlbum);
		        		albumTextView.setVisibility(View.VISIBLE);
		        	}
	    		}
	        	else {
			        if (albumHeading != null) {
			        	albumHeading.setVisibility(View.GONE);
			        }
			        if (albumLine != null) {
			        	albumLine.setVisibility(View.GONE);
			        }
		        	if (albumTextView != null) {
		        		albumTextView.setVisibility(View.GONE);
		        	}
	        	}
	    		
		        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = trackInfoView.findViewById(R.id.year_line);
		        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
	        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
			        if (yearHeading != null) {
			        	yearHeading.setVisibility(View.VISIBLE);
			        }
			        if (yearLine != null) {
			        	yearLine.setVisibility(View.VISIBLE);
			        }
		        	if (yearTextView != null) {
		        		yearTextView.setText(trackInfoYear);
		        		yearTextView.setVisibility(View.VISIBLE);
		        	}
	    		}
	        	else {
			        if (yearHeading != null) {
			        	yearHeading.setVisibility(View.GONE);
			        }
			        if (yearLine != null) {
			        	yearLine.setVisibility(View.GONE);
			        }
		        	if (yearTextView != null) {
		        		yearTextView.setVisibility(View.GONE);
		        	}
	        	}
	        	
		        View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			        if (shoutHeading != null) {
			        	shoutHeading.setVisibility(View.VISIBLE);
			        }
			        if (shoutLine != null) {
			        	shoutLine.setVisibility(View.VISIBLE);
			        }
		        	if (shoutTextView != null) {
		        		shoutTextView.setText(trackInfoShoutcast);
		        		shoutTextView.setVisibility(View.VISIBLE);
		        	}
	    		}
	        	else {
			        if (shoutHeading != null) {
			        	shoutHeading.setVisibility(View.GONE);
			        }
			        if (shoutLine != null) {
			        	shoutLine.setVisibility(View.GONE);
			        }
		        	if (shoutTextView != null) {
		        		shoutTextView.setVisibility(View.GONE);
		        	}
	        	}
	        	
		        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
	        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			        if (descriptionHeading != null) {
			        	descriptionHeading.setVisibility(View.VISIBLE);
			        }
			        if (descriptionLine != null) {
			        	descriptionLine.setVisibility(View.VISIBLE);
			        }
		        	if (descriptionTextView != null) {
		        		descriptionTextView.setText(trackInfoDescription);
		        		descriptionTextView.setVisibility(View.VISIBLE);
		        		
		        		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		        		if (scrollView != null) {
	        				// Posting the scroll lets it run after the dialog has laid out its
	        				// content, when the saved offset can take effect; this early return
	        				// means the scroll is only restored when a description is present.
	        				scrollView.post(new Runnable() {
								@Override
								public final void run() {   
									scrollView.scrollTo(0, trackInfoScrollY);
								} 
	        				});
		        		}
		        		return;
		        	}
	    		}
	        	else {
			        if (descriptionHeading != null) {
			        	descriptionHeading.setVisibility(View.GONE);
			        }
			        if (descriptionLine != null) {
			        	descriptionLine.setVisibility(View.GONE);
			        }
		        	if (descriptionTextView != null) {
		        		descriptionTextView.setVisibility(View.GONE);
		        	}
	        	}
    		}
    	}
    	else if (id == 3) {
    		final AudioItem audioItem = pendingTrackInfoItem;
    		
    		if (audioItem != null) {
    			// live streams: fetch the station metadata
    			if (audioItem.type.isLiveStream()) {
    				// A stream whose uri differs from lastFetchedHtml gets a bitrate task whose
    				// result goes to showTrackInfo; the same uri shows the dialog at once with
    				// empty station info.
    				if (isNewHtml(audioItem.uri)) {
    					pendingTrackInfoItem = audioItem;
    					BitrateInfoTask bitrateTask = new BitrateInfoTask(info -> showTrackInfo(audioItem, info));
    					trackInfoTask = bitrateTask;
    					bitrateTask.execute(new String[]{audioItem.uri});
    					return;
    				}
					showTrackInfo(audioItem, ShoutcastInfo.empty());
        			return;
    			}

				// Asset and stream items share this callback: it clears the task state, then on
				// the main thread swaps the progress dialog for the info dialog with the item's
				// title and description and the fetched artist, album and year.
				pendingTrackInfoItem = audioItem;
				AudioInfoTask.Callback trackInfoListener = (it, title, album, artist, year) -> {
					trackInfoTask = null;
					pendingTrackInfoItem = null;
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								trackInfoTitle = audioItem.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				};

    			// asset files are read through a file descriptor
    			if (audioItem.isAsset()) {
    				AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
    				trackInfoTask = assetTask;
	                try {
	                	String fileName = audioItem.uri;
		    			// The playlist folder becomes a path prefix; for example folder "radio"
		    			// and uri "a.mp3" open "radio/a.mp3".
		    			String folderName = playlist.folder;

						// asset files may live in a subfolder named by the playlist
						if (folderName != null && !"".equals(folderName)) {
							fileName = folderName.concat("/").concat(fileName);
						}

        			    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
        			    return;
	                }
	                catch (IOException e) {
	                    e.printStackTrace();

	                	trackInfoTask = null;
    					pendingTrackInfoItem = null;
		                if (uiHandler != null) {
		                	uiHandler.post(new Runnable() {
		        	            @Override
		        	            public final void run() {
		                            removeDialog(3);
		        	            }
		        	        });
		                }
		            	return;
	                }
    			}

				// Any item that is neither a live stream nor an asset is read through the stream
				// task using its uri.
				StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
				trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
            	return;
    		}
    		
        	// With no pending item there is nothing to fetch, so the progress dialog is just
        	// dismissed.
        	if (uiHandler != null) {
	            uiHandler.post(new Runnable() {
	                @Override
	                public final void run() {
	                    removeDialog(3);
	                }
	            });
        	}
    	}
    }
    
    /**
     * False for a null uri or one equal to lastFetchedHtml, true otherwise.
     */
    private boolean isNewHtml(String url) {
		if (url == null) {
			return false;
		}
		
		if (lastFetchedHtml != null && lastFetchedHtml.equals(url)) {
			return false;
		}

		return true;
    }
    
    /**
     * The task references are cleared on the calling thread; the dialog swap, field update and
     * scroll reset run on the main thread through uiHandler.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
        
        if (uiHandler != null) {
        	uiHandler.post(new Runnable() {
        		@Override
        		public final void run() {   
        			removeDialog(3);
        			setTrackInfo(audioItem, info);
            		trackInfoScrollY = 0;
                	showingTrackInfo = true;
            		showDialog(2);
            	}
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
		String stationText;

		// An identity comparison: the shared empty instance counts as no station info, like null.
		if (info != null && info != ShoutcastInfo.empty()) {
        	String lineBreak = System.getProperty("line.separator");
        	
    		// Example: station title "Radio X" and song "Hit" give "Radio X", two line breaks,
    		// then "Hit"; an empty song title leaves the station title alone.
    		if (info.getSongTitle().length() > 0) {
        		trackInfoTitle = audioItem.title + lineBreak + lineBreak + info.getSongTitle();
        	}
    		else {
        		trackInfoTitle = audioItem.title;
    		}

    		// Five lines: online or offline status (online when the field is non-zero), current
    		// and unique listeners, peak, maximum, and bitrate.
    		stationText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
    			+ lineBreak
    			+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
    			+ lineBreak
    			+ getString(R.string.metadata_peak_listeners, info.peakListeners)
    			+ lineBreak
    			+ getString(R.string.metadata_max_listeners, info.maxListeners)
    			+ lineBreak
    			+ getString(R.string.metadata_bitrate, info.bitrate);
    	}
    	else {
    		trackInfoTitle = audioItem.title;
    		stationText = "";
    	}
		
		trackInfoShoutcast = stationText;
		// Artist, album and year are emptied so their rows hide in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
    }
	
    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback cannot touch a destroyed activity.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
		pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }
	
	/**
	 * The mode goes onto both the activity's list and the service's list (which may be the same
	 * object) and is persisted by name with a synchronous commit; a toast appears only for a
	 * non-empty message, so the menu path stays silent and the indicator tap announces it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist svcList = null;
		if (audioService != null) {
			svcList = audioService.getPlaylist();
		}
		if (svcList != null) {
			svcList.shuffleMode = mode;
		}
    	
        SharedPreferences prefs = getAppPreferences();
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
	
	/**
	 * Like setShuffleMode, but the service receives the mode through its setter and REPEAT_MODE is
	 * stored.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
	        }
        }

        if (message != null && message.length() > 0) {
	    	showToast(message);
        }
	}
	
	/**
	 * The same listener handles OK and Cancel, telling them apart by the button code passed to it.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when the service is playing this activity's list; playback of another
		// list shows the play button here.
		boolean showPause = isPlaying && isPlaylistPlaying();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
            }
            else {
				playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
            }
            else {
				pauseButton.setVisibility(View.GONE);
            }
		}
	}

	/**
	 * True only with a connected cache service, a non-empty name and a file that exists at the
	 * path the service maps it to.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private static String formatTime(int mSec) {
		return TimeFormatter.format(mSec);
	}
	
    /**
     * The request is remembered before asking; OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles, and the other buttons or a
     * cancel clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
    	pendingRequestCode = requestCode;
    	pendingItemIndex = index;
    	
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
				        switch (which) {
						     case DialogInterface.BUTTON_NEGATIVE:
					    	    	pendingRequestCode = -1;
					            	pendingItemIndex = -1;
						         return;
						     case DialogInterface.BUTTON_POSITIVE:
							 	   Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								   intent.setData(Uri.parse("package:com.fenvetor.canadaradioaceh"));
								   startActivityForResult(intent, 50);
						         return;
						     default:
					    	    	pendingRequestCode = -1;
					            	pendingItemIndex = -1;
						         return;
				        }	
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
				    	pendingRequestCode = -1;
				    	pendingItemIndex = -1;
					}
				}
		);	
    }

    /**
     * Hands newList to the service. If the service already holds a list that differs from the
     * activity's list, that list must be the same list as newList or nothing changes; the
     * service's current track is then located in newList, first by its index, then by item, then
     * by uri, and applied when valid. The service's playback state is copied onto newList before
     * the handover.
     */
    private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist svcList = audioService.getPlaylist();

			if (svcList != null) {
				Playlist.initDefaults();

				if (!svcList.isEqualTo(playlist)) {
					if (!svcList.isSameList(newList)) {
						return;
					}

					// find the service's current track in the new list
					int index = svcList.getCurrentIndex();
					// The service's index is trusted only when it still points at the item the
					// service is playing.
					if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newList.indexOf(audioItem);
							if (index == -1) {
								index = newList.indexOfUri(audioItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				newList.state = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
    }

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
	 * index is the track index passed from the context menu. Request codes 1, 2 and 3 select
	 * ringtone, notification and alarm.
	 */
	private void handleRingtonePermission(int requestCode, int index) {
    	pendingRequestCode = requestCode;
    	pendingItemIndex = index;
    	
		// Without storage permission the request goes through the system, after a rationale dialog
		// when one is advised; the pending code and index stay set for onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        showConfirmDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
						        switch (which) {
								     case DialogInterface.BUTTON_NEGATIVE:
						    	    	pendingRequestCode = -1;
						            	pendingItemIndex = -1;
								         return;
								     case DialogInterface.BUTTON_POSITIVE:
								    	    ActivityCompat.requestPermissions(Radio153430.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								         return;
								     default:
						    	    	pendingRequestCode = -1;
						            	pendingItemIndex = -1;
								         return;
						        }	
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
						    	pendingRequestCode = -1;
						    	pendingItemIndex = -1;
							}
						}
				);	
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

    	// Permission is already held, so the track is set right away and the pending request is
    	// cleared.
    	switch (requestCode) {
        	case 1:
        		setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case 2:
        		setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case 3:
        		setAsRingtone(index, RingtoneManager.TYPE_ALARM);
        		break;
        	default:
        		break;
    	}
        pendingRequestCode = -1;
        pendingItemIndex = -1;
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public void onClick(View v) {
        if (v != null) {
	        int id = v.getId();
	    	// Play always hands this activity's list to the service and starts the current index,
	    	// or 0 with no list.
	    	if (id == R.id.play) {
	        	if (audioService != null) {
	    			audioService.setPlaylist(playlist);
	    			audioService.playerType = 3;
		            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    		intent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    		intent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);
		            startService(intent);
		            getEventName();
		            getActivityTitleForAnalytics();
	        	}
	    	}
	    	else if (id == R.id.pause) {
	        	if (audioService != null) {
	                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(intent);
	        	}
	    	}
			else if (id == R.id.stop) {
			    	if (audioService != null) {
			            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			            startService(intent);
	                }
			    }
	    	else if (id == R.id.prev) {
	    		// While the service plays this list the command goes to the service
	    		// (isPlaylistPlaying guarantees audioService is set); otherwise only the local
	    		// index moves and the rows are redrawn, with no playback.
	    		if (isPlaylistPlaying()) {
		            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		            startService(intent);
	    		}
	    		else {
	    	    	if (playlist != null) {
	    				playlist.previous();
	    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    				if (adapter != null) { 
	    					adapter.notifyDataSetChanged();
	    				}
	    	    	}
	    	    	else {
	    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	    	}
	    		}
	    	}
	    	else if (id == R.id.next) {
	    		if (isPlaylistPlaying()) {
		            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		            startService(intent);
	    		}
	    		else {
	    	    	if (playlist != null) {
	    				playlist.next(Playlist.AdvanceMode.MANUAL);
	    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    				if (adapter != null) {  
	    					adapter.notifyDataSetChanged();
	    				}
	    	    	}
	    	    	else {
	    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	    	}
	    		}
	    	}
	    	else if (id == R.id.indicator_shuffle) {
        		// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
        		// new mode.
        		if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        		}
    			else {
    				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
        	}
	    	else if (id == R.id.indicator_repeat) {
	        	// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	        	switch (getRepeatMode()) {
	        	case ALL_TRACKS:
	        		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	        		break;
	        	case OFF:
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	        		break;
	        	case ONE_TRACK:
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	        		break;
	        	default:
	        		break;
	        	}
	    	}
        }
	}
	
	private void expandPlaylist() {
    	// The expander built here is passed to the manager through setLastPlaylist; the intent
    	// carries the four resource array ids, the file name and the save flag, and the result
    	// arrives as PLAYLIST_EXPANDED.
    	Intent intent = new Intent("com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio153430_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio153430/radio_playlist_547629_504518_153430";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClass = getClass().getName();
		
		Radio153430_PlaylistManager.setLastPlaylist(expander.build());
		
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILES_RES_ID", R.array.Radio153430_track_files);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio153430_track_titles);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio153430_track_descriptions);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio153430_track_types);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME", "Radio153430_playlist.json");
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
    }
   
	/**
	 * Creates the adapter on the first call and otherwise swaps its list, then scrolls to the
	 * listIndex saved by savePlaylistPosition (0 if none).
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
            		new AudioListAdapter(
            				this, 
            				this,
            				this,
            				playlist, 
            				R.layout.audio_list_row_radio153430)
            		);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setPlaylist(playlist);
            }
        }
        
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    if (prefs != null) {
		    int lastIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
		        layoutManager.scrollToPosition(lastIndex);
			}
	    }

        // Auto-play starts only when nothing of this list is running: the service must be stopped,
        // or paused on a different list. Example: paused on this same list leaves it paused. The
        // index is cleared either way, and autoPlayPending is cleared after both branches.
        if (playlist != null && audioService != null) {
	        if (autoPlayIndex >= 0) {
                boolean isSameList = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
	            	playTrack(autoPlayIndex);
	            }
    	        autoPlayIndex = -1;
	        }
	        else {
	        	if (!autoPlayPending) {
	        		return;
	        	}
                boolean isSameList = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
	            	playTrack(0);
	            }
	        }
        	autoPlayPending = false;
        }
	}

	/**
	 * The index is set first so the adapter and the service agree on the current item; playback
	 * needs both an item and the service.
	 */
	private void playTrack(int trackIndex) {
    	if (playlist != null) {
	    	playlist.setCurrentIndex(trackIndex);
    	}
    	
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", trackIndex);
			startService(intent);
	        // Clearing the cached title view makes updatePlaybackUi write the new track's title.
	        trackTitleView = null;
            // If not bound, the same play intent is used to bind, and onServiceConnected refreshes
            // the controls once connected.
            if (!serviceBound) {
	        	serviceBindRequested = true;
        		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        		return;
            }
            updatePlaybackUi();
		}
	}

	private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
		refreshPending = false;
	}
	
	/**
	 * With no menu item yet, the request is deferred through refreshPending until
	 * onCreateOptionsMenu runs.
	 */
	private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
			refreshPending = true;
        }
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The time text is forced visible so stopping mid-blink never leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && timeTextView != null) {
			blinker.stop();
			timeTextView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
        if (seekBar != null) {
    		seekBar.setProgress(0);
        }
		setTimeText("0:00");
	}
	
	/**
	 * True when the service holds the same list as this activity, whether or not audio is playing;
	 * most UI updates and broadcast handling depend on it.
	 */
	private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Before API level 23 there is no runtime write-settings check, so it reads as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * @return true if the device reports a phone radio, or if telephony
	 *         information is not available
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * An empty grantResults means the request was cancelled. pendingItemIndex holds the track
	 * index. The pending request is cleared after every result, including unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		 switch (requestCode) {
		     case 1: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
		        }
		        break;
		    }
		     case 2: {
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
		    }
		     case 3: {
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
		        }
		        break;
		    }
	         default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	             break;
		 }
    	 pendingRequestCode = -1;
    	 pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen continues a pending ringtone request with the
		// storage check if permission was granted, and otherwise drops it.
		if (requestCode == 50) { // write settings permission screen
        	if (canWriteSettings()) {
            	if (pendingRequestCode != -1 && pendingItemIndex != -1) {
            		handleRingtonePermission(pendingRequestCode, pendingItemIndex);
            	}
        	}
        	else {
    	    	pendingRequestCode = -1;
    	    	pendingItemIndex = -1;
        	}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Only runs while the service holds this list; the title is set only when no title view is
     * cached, so text set by broadcasts is not overwritten.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
            	if (trackTitleView == null) {
            		setTrackTitle(audioService.getNowPlayingText()); // will set trackTitleView
            	}
                
            	int currentPosition = audioService.getCurrentPosition();
            	if (currentPosition != -1) {
                	setTimeText(formatTime(currentPosition));
            	}
            	else {
                	setTimeText("0:00");
            	}
            	
            	if (audioService.isPlaying() && timeTextView != null) {
                	timeTextView.postDelayed(progressUpdater, 1000); // 1 second
            	}
            }
            else {
            	setTimeText("0:00");
            }
		    
			updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Throws for any type other than alarm, ringtone or notification; the callers pass only those
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	int stringId;
    	switch (ringtoneType) {
	    	case RingtoneManager.TYPE_ALARM:
	    		stringId = R.string.alarm_sound;
	    		break;
	    	case RingtoneManager.TYPE_RINGTONE:
	    		stringId = R.string.ringtone;
	    		break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		stringId = R.string.notification_sound;
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: "+ringtoneType);
    	}
    	return getString(stringId);
    }

	/**
	 * Requires mounted external storage and a valid index; live streams are refused, and the
	 * ringtone type is refused on devices without telephony. Otherwise SetRingtoneService gets the
	 * item, the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			
	        if (playlist != null) {
	    		if (playlist.isValidIndex(index)) {
	        		item = playlist.getItem(index);
	    		}
		        
				if (item != null) {
		            if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
		            }
			
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

	    			Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

	       	        setRingtoneIntent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.AUDIO_ITEM", item);
	       	        setRingtoneIntent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    			setRingtoneIntent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    			
	    	        startService(setRingtoneIntent);
				    return;	
		        }
				else {
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        }
	        }
	        else {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * statusText is recorded even when no view exists, so saved state and stop handling still see
     * it.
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
    
    private void setTimeText(String time) {
    	if (timeTextView == null) {
        	timeTextView = (TextView) findViewById(R.id.time_current);
    	}
    	
    	if (timeTextView != null) {
    		timeTextView.setText(time);
    	}
    }
	
    @Override
	public final void onAudioItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
        
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}
	
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

	        if (ringtoneEnabled && hasTelephony()) {
		        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
	        }
	        
	        if (notificationSoundEnabled) {
		        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
	        }
	        
	        if (alarmSoundEnabled) {
		        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        
	        if (shareItemEnabled) {
		        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	        }
		}
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// track info
		if (groupId == 6) {
    		// Showing dialog 3 triggers onPrepareDialog, which starts the fetch for the pending
    		// item.
    		if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
    			if (audioItem != null) {
	        		pendingTrackInfoItem = audioItem;
	                showDialog(3);
				}
    		}
    		return true;
		}
		
		switch (groupId) {
			// Groups 1 to 3 first need write-settings permission, then storage permission, before
			// the track is set.
			case 1:
        		if (ringtoneEnabled) {
					if (canWriteSettings()) {
	        			handleRingtonePermission(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
					return true;
        		}
				break;
			case 2:
        		if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						handleRingtonePermission(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
					return true;
        		}
				break;
			case 3:
        		if (alarmSoundEnabled) {
					if (canWriteSettings()) {
        				handleRingtonePermission(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
					return true;
        		}
				break;
			// Sharing a row uses buildListeningToText, falling back to the app name when the item
			// has neither title nor uri.
			case 4:
        		if (shareItemEnabled) {
		        	Intent shareIntent = null;
		        	if (playlist != null) {
		        		AudioItem audioItem = playlist.getItem(trackIndex);
			        	if (audioItem != null) {
			            	String info = buildListeningToText(audioItem);
			            	String shareText = info.length() == 0
			            			? getString(R.string.listening_to, AppInfo.getName(this, appTitleRes)) : info;

		        	        shareIntent = new Intent(Intent.ACTION_SEND);
		        	        shareIntent.setType("text/plain");
		        	        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			        	}
			        	else {
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			        	}
		            }
		        	else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
		        	
		        	if (shareIntent != null) {
				        startActivity(shareIntent);
				        return true;
		        	}
        		}
				break;
			// Download then play: a PLAY intent with track index, player type, playlist id,
			// manager prefix, title and a pending load intent (so the service can reload the
			// playlist) is wrapped in a PendingIntent that the cache service or the download
			// action fires when done.
			case 11:
				// download, then play when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = NotificationIds.nextId();

						Playlist dlPlaylist = playlist;
						String dlTitle = audioItem.title;
						Intent playIntent = new Intent("com.fenvetor.canadaradioaceh.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);

						if (dlPlaylist != null) {
							playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYLIST_ID", dlPlaylist.id);
						}
						playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYLIST_MANAGER_PREFIX", Radio153430_PlaylistManager.getPrefix());
						
						if (dlTitle != null && !dlTitle.isEmpty()) {
							playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.TITLE", dlTitle);
						}
					    Intent loadIntent = Radio153430_PlaylistManager.createLoadIntent(this, "Radio153430_playlist.json");
						playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

						PendingIntent contentIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (contentIntent != null) {
			    			if (audioCacheService != null) {
						        audioCacheService.cacheFileForUrl(audioItem.uri, false, true, contentIntent);
			    			}
			    			else {
				    			// queue for downloading
				    			Intent downloadIntent = new Intent("com.fenvetor.canadaradioaceh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    			downloadIntent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", audioItem.uri);
				    			downloadIntent.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY", true);
				    			downloadIntent.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY_INTENT", contentIntent);
				    			startService(downloadIntent);
			    			}
			    			getEventName();
			    			getActivityTitleForAnalytics();
			    			return true;
						}
		                // A null PendingIntent is reported as an error but still counts as
		                // handled.
		                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		        		return true;
					}
				}
				break;
			// Queues the download through the bound cache service, or else through a DOWNLOAD
			// intent with autoplay off.
			case 12:
				// download without playing
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueFileForUrl(audioItem.uri);
			        		return true;
						}
		    			Intent downloadIntent = new Intent("com.fenvetor.canadaradioaceh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    			downloadIntent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", audioItem.uri);
		    			downloadIntent.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY", false);
		    			startService(downloadIntent);
		        		return true;
					}
				}
				break;
			case 13:
				// pause download
				if (playlist != null && audioCacheService != null) {
		    		AudioItem audioItem = playlist.getItem(trackIndex);
			    	if (audioItem != null) {
				        audioCacheService.cancelRequest(audioItem.uri);
		        		return true;
			    	}
				}
				break;
			// Both groups simply play the selected track.
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the row is the current track of the list the service
			// holds.
			case 16:
				// pause this track if it is the current one
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
			    	audioService.setAutoStart(false);
	        		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(intent);
				    return true;
				}
				break;
			case 17:
				// stop this track if it is the current one
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
			    	audioService.setAutoStart(false);
	        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    	            startService(intent);
        	    	return true;
				}
				break;
			// For the current track the service resets playback and the cached progress goes to 0;
			// for any other track only the cache progress is reset, which needs the cache service.
			case 18:
				// reset the playback position of this track
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
				    	audioService.setAutoStart(false);
				    	audioService.resetTrack();

    					if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
    					}
    					reset = true;
					}
			        else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						reset = true;
			        }

					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// delete the cached file
				if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(trackIndex);
			    	if (audioItem != null) {
			    		if (audioCacheService != null) {
					        audioCacheService.deleteItem(audioItem.uri);
							return true;
			    		}
		    			Intent deleteIntent = new Intent("com.fenvetor.canadaradioaceh.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    			deleteIntent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", audioItem.uri);
		    			startService(deleteIntent);
		        		return true;
			    	}
				}
				break;
			default:
	            return super.onContextItemSelected(item);
		}
	    // Handled groups that did nothing still end here and report the item as consumed.
	    return true;
    }
	
	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", and album "B"
	 * alone gives "Song (B)". URL items get their uri appended, an empty title falls back to the
	 * uri, and a non-empty result is wrapped in listening_to.
	 */
	private String buildListeningToText(AudioItem audioItem) {
        String trackInfo = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
            	String artist = audioItem.artist;
            	String album = audioItem.album;
            	String year = audioItem.year;
            	
            	boolean hasArtist = artist != null && artist.length() > 0;
            	boolean hasAlbum = album != null && album.length() > 0;
            	boolean hasYear = year != null && year.length() > 0;
            	
            	if (hasArtist || hasAlbum || hasYear) {
            		String details = trackTitle + " (";
            		if (hasArtist) {
	            		details = details + artist;
	            		if (hasAlbum) {
	            			details = details + ", " + album;
	            		}
	            		if (hasYear) {
	            			details = details + ", " + year;
		            	}
            		}
            		else if (!hasAlbum) {
	            		if (hasYear) {
	            			details = details + year;
		            	}
            		}
            		else {
            			details = details + album;
	            		if (hasYear) {
	            			details = details + ", " + year;
		            	}
            		}
            		trackTitle = details + ")";
            	}

            	if (audioItem.isUrl()) {
            		trackInfo = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
            	}
            	else {
	            	trackInfo = trackTitle;
            	}
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
           		trackInfo = audioItem.uri;
            }
		}

    	return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : trackInfo;
	}

    @Override protected boolean getHandleCustomWindowColor() { return false; }

	private void savePlaylistPosition() {
        // save the position in the playlist so it can be restored after rotation
        if (layoutManager != null) {
	        // -1 means no row is fully visible, stored as 0 so scrollToPosition gets a valid
	        // index.
	        int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastIndex == -1) {
				lastIndex = 0;
			}

        	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	    if (prefs != null) {
    	        SharedPreferences.Editor editor = prefs.edit();
    	        if (editor != null) {
    	        	editor.putInt("listIndex", lastIndex);
    	        	
    		        if (playlist != null) {
            	        // The player state is stored by enum name next to the current index;
            	        // commit writes synchronously.
            	        editor.putString("playerState", playlist.state.name());
            	        editor.putInt("currentTrack", playlist.getCurrentIndex());
    	        	}
    				editor.commit();
    	        }
    	    }
        }
	}
	
	/**
	 * The list travels to the manager through the static setLastPlaylist slot, so it must be set
	 * before the SAVE intent is started.
	 */
	private void savePlaylist() {
    	Intent intent = new Intent("com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager.action.SAVE", null, this, Radio153430_PlaylistManager.class);
		intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME", "Radio153430_playlist.json");
		Radio153430_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag marks a configuration-change retain; onPause clears it again.
		resumeAfterRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		// The content layout is audio_main; the controls stub inside it is inflated in onCreate.
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies manager results to this activity; the repeat and shuffle modes are read before the
	 * list is replaced so the user's choices carry over.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when the service has no list or holds
				// the same list as the old one, so it may take the new list.
				boolean isSourcePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newList = Radio153430_PlaylistManager.getLastPlaylist();
				
				if (newList != null) {
		        	playlist = newList;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	syncServicePlaylist(playlist);
		        	refreshPlaylistAdapter();
		        	// The loaded list is written back, and the service gets it only if it was
		        	// playing the previous copy or had none.
		        	savePlaylist();
		        	if (isSourcePlaylist) {
		        		audioService.setPlaylist(playlist);
		        		audioService.playerType = 3;
		        	}
					updatePlaybackUi();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
    		}
			if ("com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
	        // Same as loading but without a save here, since the expand request asked the manager
	        // to save; the refresh animation stops even if no list came back.
	        if ("com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSourcePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newList = Radio153430_PlaylistManager.getLastPlaylist();

				if (newList != null) {
		        	playlist = newList;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	syncServicePlaylist(playlist);
		        	refreshPlaylistAdapter();
		        	if (isSourcePlaylist) {
		        		audioService.setPlaylist(playlist);
		        		audioService.playerType = 3;
		        	}
				}
	        	stopRefreshAnimation();
	        	return;
	        }
			if (!"com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.fenvetor.canadaradioaceh.Radio153430.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	String status = intent.getStringExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.STATUS");
	        	if (status != null) {
	        		// An unknown status name makes valueOf throw; only ERROR_EXPANDING has an
	        		// effect, stopping the animation.
	        		switch (PlaylistStatus.valueOf(status)) {
	        			case ERROR_SAVING:
	        			case ERROR_LOADING:
	        				break;
	        			case ERROR_EXPANDING:
	        				stopRefreshAnimation();
	        				return;
	        			default:
	        				return;
	        		}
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
	 * Receives {@link AudioService} broadcasts and updates the media transport controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service holds this list, so playback from another
			// list never changes these controls.
			if (!isPlaylistPlaying()) {
				return;
			}
	        
	        if ("com.fenvetor.canadaradioaceh.broadcast.STATE_CHANGED".equals(action)) {
	        	String stateString = intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.STATE");
	        	
	    	    switch (AudioService.PlaybackState.valueOf(stateString)) {
	    		    // Preparing shows pause, resets progress and takes the title from the service;
	    		    // Stopped resets progress and clears the title unless it already reads
	    		    // no_track; Playing runs a full refresh; Paused starts blinking. Rows are
	    		    // redrawn after every state change.
	    		    case Preparing:
	    		    	if (audioService != null) {
	    		    		setTrackTitle(audioService.getNowPlayingText());
	    		    	}
	    				updatePlayPauseButtons(true);
	    				stopBlinking();
	    				if (seekBar != null) {
	    	    			seekBar.setProgress(0);
	    				}
	    				setTimeText("0:00");
	    		    	break;
	    		    case Stopped:
	    		    	resetProgress();
	    				updatePlayPauseButtons(false);
	    				stopBlinking();
	        			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                        setTrackTitle("");
	        			}
	    		    	break;
	    		    case Playing:
	    		    	updatePlaybackUi();
	    		    	updatePlayPauseButtons(true);
	    		    	stopBlinking();
	    		    	break;
	    		    case Paused:
	    				updatePlayPauseButtons(false);
	    				startBlinking();
	    		    	break;
				default:
					break;
	    	    }
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { 
		        	adapter.notifyDataSetChanged();
				}
	        }
	        else if ("com.fenvetor.canadaradioaceh.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (seekBar != null) {
	        		// A missing position extra defaults to 0.
	        		int position = intent.getIntExtra("com.fenvetor.canadaradioaceh.extra.SEEK_POSITION", 0);
	    			seekBar.setProgress(position);
	    			setTimeText(formatTime(position));
	        	}
	        	else {
	        		int position = intent.getIntExtra("com.fenvetor.canadaradioaceh.extra.SEEK_POSITION", 0);
	    			setTimeText(formatTime(position));
	        	}
	        }
	        else if ("com.fenvetor.canadaradioaceh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String text = intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.NOW_PLAYING_TEXT");
	        	// Empty text becomes no_track; non-empty text arriving after a stop is blanked
	        	// unless the title already reads no_track.
	        	if (text != null && text.length() != 0) {
	        		if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
	        				&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
	        			text = "";
	        		}
		        }
	        	else {
		        	text = getString(R.string.no_track);
	        	}
        		setTrackTitle(text);
	        }
			else if (!"com.fenvetor.canadaradioaceh.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fenvetor.canadaradioaceh.broadcast.ERROR".equals(action)) {
	        	// An error message replaces the title when present.
	        	String error = intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.ERROR_MESSAGE");
	        	if (error != null) {
	        		setTrackTitle(error);
	        	}
	        }
		}
	}
	
	/**
	 * Reconciles the cache service's records with the playlist in the background and reports
	 * whether anything changed; doInBackground reads everything through activity, so that field
	 * has to be assigned before execute. Each loop checks isCancelled, so the cancel in onStop
	 * ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio153430 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean hasChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null) {

				boolean allowCaching = CachePolicy.isCachingAllowed();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				
				// With a service, the item it is playing is treated as active only when the
				// service holds this list; otherwise an empty item stands in and matches no row.
				if (activity.audioService != null) {
					boolean hasTrack = activity.playlist.isSameList(activity.audioService.getPlaylist());
	                AudioItem activeItem = hasTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
			            	boolean isActiveItem = item.isSameItem(activeItem);

					    	if (activity.audioCacheService.isTracked(uri)) {
					    		CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						        // A downloaded flag is cleared when caching is off or the file is
						        // gone; a DOWNLOADED status without the flag is either flagged
						        // (file present) or reset to NONE.
						        if (cacheItem.downloaded) {
						        	if (!(allowCaching && activity.isCachedFileAvailable(cacheItem.fileName))) {
							    		activity.audioCacheService.setItemFlag(uri, false);
						            	hasChanged = true;
						        	}
						        }
						        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
					        		if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
								    	activity.audioCacheService.setItemFlag(uri, true);
					        		}
					        		else {
								    	activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
					        		}
					            	hasChanged = true;
						        }
			                    CacheItem.CacheStatus status = cacheItem.status;
			                    // With auto-download on, queued items that can be downloaded and
			                    // are not live streams are queued again; PLAYING or STREAMING on
			                    // any row that is not the active track becomes STOPPED.
			                    if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {	                    	
			                    	if (item.isDownloadable() && !item.type.isLiveStream()) {
				        				activity.audioCacheService.queueFileForUrl(item.uri);
			                    	}
			                    }
			                    else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
			                    		&& (!hasTrack || !isActiveItem)) {
	                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
	                                hasChanged = true;
			                    }
				        	}
				        	// The active row reflects the service: STREAMING or PLAYING while
				        	// playing, PAUSED when paused, and it is left unchanged in any other
				        	// state.
				        	if (hasTrack && isActiveItem) {
				        		CacheItem.CacheStatus newStatus;
				        		if (activity.audioService.isPlaying()) {
				        			if (activity.audioService.isStreaming()) {
				        				newStatus = CacheItem.CacheStatus.STREAMING;
				    				}
				        			else {
				        				newStatus = CacheItem.CacheStatus.PLAYING;
				        			}
				        		}
				        		else {
				        			if (!activity.audioService.isPaused()) {
				        				continue;
				        			}
				        			newStatus = CacheItem.CacheStatus.PAUSED;
				        		}
			    				activity.audioCacheService.setItemStatus(uri, newStatus);
			            		hasChanged = true;
				        	}
						}
					}	
				}
				else {
					// Without a service only the downloaded flags and DOWNLOADED status are
					// reconciled; play states are untouched.
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							
					    	if (activity.audioCacheService.isTracked(uri)) {
					    		CacheItem cacheItem = activity.audioCacheService.getItem(uri);
					    		
						        if (cacheItem.downloaded) {
						        	if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
						        		continue;
						        	}
						    		activity.audioCacheService.setItemFlag(uri, false);
						        }
						        else {
						        	if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
					        			continue;
						        	}
					        		if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
								    	activity.audioCacheService.setItemFlag(uri, true);
					        		}
					        		else {
								    	activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
					        		}
						        }
				            	hasChanged = true;
				        	}
						}	
					}
				}
			}
			return hasChanged;
		}
		
	    @Override
	    protected final void onCancelled() {
	    }

	   @Override
	   protected final void onPostExecute(Object result) {
		   Boolean hasChanged = (Boolean) result;
		   // Rows are redrawn only for an uncancelled run that changed something.
		   if (!isCancelled() && hasChanged && activity.recyclerView != null) {
			   RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			   if (adapter != null) { 
				   adapter.notifyDataSetChanged();
			   }
		   }
	   }
	}

}
