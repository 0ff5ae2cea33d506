/*
 * Runs playlist work on the IntentService worker thread: each queued intent either loads a
 * playlist file, expands the current playlist from four string-array resources, or saves it.
 * Progress is kept in the status field and mirrored into private shared preferences by setStatus,
 * so the static getStatus and is… helpers can read it from any component. Outcomes are sent as
 * local broadcasts whose actions start with ACTION_PREFIX. The static currentPlaylist links the
 * steps: a load sets it, and later expand and save intents read it. Cancel intents are intercepted
 * in onStartCommand on the main thread, which flags the running loader or expander.
 */
package com.fenvetor.canadaradioaceh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio153433_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions are this prefix plus "broadcast.PLAYLIST_LOADED",
	 * "broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"
	 * or "broadcast.ERROR"; getActionPrefix exposes it so receivers can build the same actions.
	 */
	private static final String ACTION_PREFIX = "com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager.";
	
	private static final String PROPS_FILENAME = "com.fenvetor.canadaradioaceh.Radio153433.PlaylistManager";
	private static final String PROP_STATUS = "STATUS";
	
	private static final String EXTRA_FILENAME = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.PLAYLIST_ID";
	
	// default maximum age of a loaded playlist: one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	
	public Radio153433_PlaylistManager() {
		super("Radio153433_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio153433_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
		// accepted; load intents built without this extra get the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * set them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
	 * and leaves the reason in status, such as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
    		try {
    			// The time is taken before loading starts, so age is measured from when the
    			// request began rather than when reading finished.
    			long now = System.currentTimeMillis();
				loader.start(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) { 
		    		long age = now - loader.lastModified;
		    		// Example with the default: a file last modified two days earlier gives age
		    		// 172800000, above 86400000, so it is STALE and null is returned; a negative
		    		// age, from a modification time in the future, is also stale unless
		    		// maxAgeMillis is 0 or less.
		    		if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.finish(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
		    		}
		    		else {
		    			setStatus(PlaylistStatus.STALE);
		    		}
				}
				else {
					// A cancelled load is reported as CANCELLED_LOADING by the caller.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
    		catch (FileNotFoundException ex) {
    			setStatus(PlaylistStatus.NOT_FOUND);
			} 
    		catch (IOException ex) {
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The loader field is also reused by savePlaylist, which is why onDestroy checks for SAVING
	 * before marking it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PROPS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PROP_STATUS)) {
				String statusStr = prefs.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name());
				// The stored string is parsed by name, so it must match a PlaylistStatus constant;
				// a missing key leaves UNKNOWN.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts as both loading and saving, because an expand intent can end with a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared by every service instance and other components through the static accessors; LOAD and
	 * EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Saves a playlist to a file
	 * @param playlist The playlist to be saved
	 * @param fileName Name of the file where the playlist will be saved
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast, as does an IOException from save.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
	    		try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
			    	i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			    	i.addCategory(Intent.CATEGORY_DEFAULT);
			    	i.putExtra(EXTRA_FILENAME, fileName);
			    	broadcastManager.sendBroadcast(i);
			    	return;
				} catch (IOException e) {
					e.printStackTrace();
					
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call right after sees the new value;
	 * broadcastError reads the status field, so callers must set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PROPS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PROP_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
    	Intent i = new Intent();
    	i.setAction(ACTION_PREFIX + "broadcast.ERROR");
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(EXTRA_STATUS, status.name());
    	if (fileName != null) {
    		i.putExtra(EXTRA_FILENAME, fileName);
    	}
    	if (playlistId != null) {
    		i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so destroying the service does not mark a running
		// save as cancelled; a running or done expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isActive() || loader.isPaused())) {
				// mark the running loader as cancelled
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isDone())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// The cancel flags are checked after loading because onStartCommand may set
					// them meanwhile; this replaces whatever status loadPlaylist left, such as
					// ERROR_LOADING, with CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null) {
				    	Intent i = new Intent();
				    	i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
				    	i.addCategory(Intent.CATEGORY_DEFAULT);
				    	currentPlaylist = playlist;
				    	i.putExtra(EXTRA_FILENAME, fileName);
				    	i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	broadcastManager.sendBroadcast(i);
					}
					else {
				    	// Here status still holds the reason from loadPlaylist, for example STALE
				    	// or NOT_FOUND, and receivers get it in the broadcast.
				    	Intent i = new Intent();
				    	i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				    	i.addCategory(Intent.CATEGORY_DEFAULT);
				    	i.putExtra(EXTRA_STATUS, status.name());
				    	i.putExtra(EXTRA_FILENAME, fileName);
				    	broadcastManager.sendBroadcast(i);
					}
				}
				else  {
					// A missing or empty filename fails before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding needs a playlist set by an earlier load or setCurrentPlaylist; reading
				// it once keeps this run on one playlist even if the static changes meanwhile.
				final Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = source.id; 
					// All four resource ids must be supplied: getStringArray throws
					// Resources.NotFoundException for the default 0.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion is asked for by the extra and skipped for an empty
					// filename; a null filename gets through here but savePlaylist rejects it.
					boolean shouldSave = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
							String[] files = res.getStringArray(fileResId);
							String[] titles = res.getStringArray(titleResId);
							String[] desc = res.getStringArray(descResId);
							String[] types = res.getStringArray(typesResId);
							expander.filesRes = fileResId;
							expander.titlesRes = titleResId;
							expander.trackTypesRes = typesResId;
							expander.descriptionsRes = descResId;
							expander.ownerClass = source.ownerClass;
							// The resource ids are stored on the expander next to the arrays it
							// expands, and ownerClass is carried over from the source.
							playlist = expander.expand(files, titles, desc, types).build();
							}
						}
					}
					// A cancel sent through onStartCommand during expansion is only noticed here,
					// after expand and build have returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
				    	Intent i = new Intent();
				    	i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
				    	i.addCategory(Intent.CATEGORY_DEFAULT);
				    	currentPlaylist = playlist;
				    	i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	broadcastManager.sendBroadcast(i);
						// When a save follows, the final status becomes SAVED or ERROR_SAVING
						// rather than EXPANDED.
						if (shouldSave) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; with none set, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist source = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(source, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
			    // cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already running on the worker thread instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, after which onDestroy runs its own cancellation
				// checks on the loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
