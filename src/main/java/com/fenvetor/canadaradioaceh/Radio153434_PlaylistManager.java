/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a
 * volatile field and to SharedPreferences, so other components can poll it through readStatus,
 * isLoading and the other static helpers without binding to the service. The playlist from a fresh
 * LOAD or a successful EXPAND is kept in a static field, which later EXPAND and SAVE intents read,
 * so they need a loaded playlist first. CANCEL is caught in onStartCommand on the main thread,
 * where it flags the running loader and expander and stops the service.
 */
package com.fenvetor.canadaradioaceh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio153434_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process, so it outlives each run of the service; set by a
     * fresh LOAD, a successful EXPAND or setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and the NOT_LOADED broadcast send its name as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy set its state to CANCELLED from the main
     * thread while the worker thread is using it; savePlaylist replaces it with a loader that
     * wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports a cancelled outcome.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast goes through
     * it, so receivers must register with LocalBroadcastManager in the same process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager.";

    private static final String ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX +"action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX +"action.SAVE";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX +"broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX +"ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +"PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PREFS_NAME = "com.fenvetor.canadaradioaceh.Radio153434.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";


    public Radio153434_PlaylistManager() {
        super(Radio153434_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds the LOAD intent; a max age of 0 tells loadPlaylist to accept a playlist of any age,
     * overriding the one-day default that onHandleIntent uses when the extra is absent.
     */
    static Intent newLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio153434_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and the saved
     * copy is young enough, otherwise null with the reason left in status. Example: with
     * maxAgeMillisecs 86400000, a file written 2 hours earlier has age 7200000 and is FRESH, one
     * written 25 hours earlier has age 90000000 and is STALE, and a lastModified in the future
     * gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before start so the age is measured from when the load began, not from
                // when reading ended.
                long currentTime = System.currentTimeMillis();
                loader.start(this, playlistFileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = currentTime - loader.lastModified;
                    if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        playlist = loader.finish(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    // A cancelled load is reported as CANCELLED_LOADING by the caller.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, separate from read errors, so
                // receivers can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it and broadcasts PLAYLIST_SAVED
     * with the file name, or sets ERROR_SAVING and broadcasts an error when the playlist or name
     * is null or empty or the write throws. Because the new loader replaces the field, a CANCEL
     * during the save sets this loader's state.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this,playlistFileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    //region Getters and updaters

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist;}
    /**
     * Reads the last status any instance persisted; UNKNOWN when the key was never written. A
     * stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREFS_KEY_STATUS)) {
                String statusName = sharedPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    /**
     * commit writes synchronously, so a readStatus call on another thread right after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(PREFS_KEY_STATUS, newStatus.name());
                sharedPrefsEditor.commit();
            }
        }
    }
    /**
     * Sends the status field's current name, so callers set the failure status before calling
     * this; a null file name or id leaves that extra out.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio153434_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {return loadedPlaylist;}
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //endregion

    //region Service lifecycle methods
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here; otherwise only an active or paused loader is
        // switched to CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isActive() || loader.isPaused())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so pollers see it even when the file name turns out to
            // be missing and the status drops straight to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            if (playlistFileName != null && !"".equals(playlistFileName)) {
                playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
                // Any one of three signals counts: the instance flag, the loader's state, or an
                // expander's state, including an expander left from an earlier EXPAND on this
                // instance.
                if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so a receiver calling getLoadedPlaylist
                // sees the new playlist.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, playlistFileName);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = loadedPlaylist;
            // Expansion works on the playlist from an earlier LOAD or EXPAND, so without one it
            // fails at once.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each id names a string array resource read below; 0 is not a resource id, so callers
            // must supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name disables saving, but a missing name passes this test: with the extra
            // absent and the flag true, saveAfterExpanding is true and savePlaylist then reports
            // ERROR_SAVING after expanding succeeds.
            boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before expand runs, so a CANCEL arriving meanwhile can
                    // reach it through onStartCommand.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander records the resource ids its arrays come from, and the current
                        // playlist's owner. The arrays are handed to expand.
                        expander.filesRes = filesResId;
                        expander.titlesRes = titlesResId;
                        expander.descriptionsRes = descriptionsResId;
                        expander.trackTypesRes = trackTypesResId;
                        expander.ownerClass = playlist.ownerClass;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist first, then it replaces the static
                // playlist before the broadcast so receivers read the new one.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Saving moves status on to SAVING and then SAVED or ERROR_SAVING, with its own
                // broadcast after PLAYLIST_EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, playlistFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }
    /**
     * Runs on the main thread when the intent arrives, while onHandleIntent may still be busy on
     * the worker thread, so CANCEL takes effect at once instead of waiting in the queue. The
     * intent is still passed to super, so it is also queued and reaches onHandleIntent, which
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    //endregion

}
