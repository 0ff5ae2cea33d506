/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers send ACTION_* intents, and onHandleIntent
 * dispatches them to loadPlaylist, to the inline expansion or to savePlaylist. Successful results
 * go into the static currentPlaylist, and AudioService is notified. Each step writes a
 * PlaylistStatus name to private shared preferences, so the static helpers can query progress from
 * any ContextWrapper. ACTION_CANCEL is caught in onStartCommand on the main thread, where it sets
 * a volatile flag and cancels the active loader or expander; the worker checks these after its
 * long steps.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists in the background.
 */
public class Radio153432_PlaylistManager extends IntentService {
    /**
     * The ACTION_* values pick the branch in onHandleIntent, except ACTION_CANCEL, which takes
     * effect in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.action.CANCEL";
    /**
     * The EXTRA_* keys use a shorter prefix than the action and broadcast names, so
     * getActionPrefix does not match them.
     */
    public static final String EXTRA_FILENAME = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long. A value of 0 or less turns off the staleness check, and when the extra is
     * absent the default is 24 hours (86,400,000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only read during an expand, and only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file that holds the single "STATUS" key shared by getStatus
     * and setStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager";

    /**
     * All BROADCAST_* intents go through LocalBroadcastManager, so only receivers in this process
     * get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.broadcast.ERROR";
    /**
     * EXTRA_PLAYLIST_ID carries Playlist.id, and EXTRA_STATUS carries the PlaylistStatus enum name
     * at the moment of sending.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.fenvetor.canadaradioaceh.PlaylistManager.extra.STATUS";

    /**
     * Shared across service instances and with callers in the process. It is set after a
     * successful load or expand, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Marked volatile because onStartCommand and onDestroy read these on the main thread while the
     * worker thread assigns them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy used for broadcast extras and in onDestroy; outside code reads the persisted
     * copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio153432_PlaylistManager() {
        // The name given to the worker thread.
        super("Radio153432_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper c) {
        return(getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus st = getStatus(c);
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus st = getStatus(c);
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key was never written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        // Restore preferences
        SharedPreferences settings = c.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String n = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(n);
        }

        return(value);
    }

    /**
     * Updates the field first, then persists it with commit(), which writes synchronously, so a
     * later getStatus from any context sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (settings!= null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());

                // Commit the edits!
                editor.commit();
            }
        }
    }

    /**
     * Creates an intent that makes this service perform ACTION_LOAD.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check, so a load started this way accepts a file
        // of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio153432_PlaylistManager.class);
        intent.putExtra(Radio153432_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio153432_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Radio153432_PlaylistManager.ACTION_CANCEL.equals(action)) {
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

        // Queues the intent for onHandleIntent, CANCEL included; that branch then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public  void onDestroy() {
        // The loader is left alone while a save is in progress; otherwise a loader that is active
        // or paused is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isActive() || loader.isPaused()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null) {
            // The expander is cancelled whether it is still running or already done.
            if (expander.isRunning() || expander.isDone()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Get the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * Set as the current playlist
     * @param value The new current playlist
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Matches the ACTION_* and BROADCAST_* constants, not the EXTRA_* keys.
     */
    public static String getActionPrefix() {
        return("com.fenvetor.canadaradioaceh.Radio153432.PlaylistManager.");
    }

    /**
     * Receivers tell the failure kind apart by EXTRA_STATUS, for example ERROR_LOADING versus
     * CANCELLED_LOADING. The filename and id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so status queries see the
                // request as soon as the worker starts it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist stores its own outcome status (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) before returning.
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just as a
                    // cancel arrives is discarded. An expander left over from an earlier EXPAND in
                    // this instance also counts.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio153432_PlaylistManager.setCurrentPlaylist(p);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        // A null result means STALE, NOT_FOUND or ERROR_LOADING. For example, with
                        // the default one-day limit, a file modified 25 hours ago gives STALE and
                        // this broadcast.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPl = null;
                // Expansion always works on the current playlist. If none is loaded, the request
                // ends in ERROR_EXPANDING with no ids (see the else branch at the end).
                Playlist p = Radio153432_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    String playlistId = p.id;
                    // All four resource ids default to 0, which is never a valid id, so
                    // getStringArray would throw Resources.NotFoundException. Callers must pass
                    // all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save flag is still read, and
                    // savePlaylist then reports ERROR_SAVING for the null name.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if (p != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The resource ids and the owner class are copied onto the
                                // expander alongside the arrays it expands.
                                expander.filesRes = filesResId;
                                expander.titlesRes = titlesResId;
                                expander.trackTypesRes = trackTypesResId;
                                expander.descriptionsRes = descriptionsResId;
                                expander.ownerClass = p.ownerClass;
                                expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a built playlist, mirroring the load
                    // branch.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPl != null) {
                        // AudioService is notified before currentPlaylist is replaced and the
                        // broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPl);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio153432_PlaylistManager.setCurrentPlaylist(expandedPl);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // The save runs synchronously on the same worker thread, so status moves
                        // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPl, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current. If nothing has been loaded, savePlaylist receives
                // null and reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = Radio153432_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Rejects a null playlist and a null or empty filename. In that case no loader is created and
     * the loader field keeps its old value.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a cancel or onDestroy now acts on this save loader,
            // although onDestroy skips it while status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    // Only IOException is caught here; the error broadcast carries ERROR_SAVING
                    // and the filename.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Loading takes two steps: start reads the file and records lastModified, and finish builds
     * the Playlist only if the age check passes. A stale file therefore never produces a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent in start does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.start(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // A cancelled load is reported as CANCELLED_LOADING by the caller.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return (null);
                }
                long fileModifiedMillisecs = loader.lastModified;
                // Example: with a max age of 86,400,000 ms and a file modified 90,000,000 ms ago,
                // the difference exceeds the limit and the result is STALE with null. A
                // modification time in the future gives a negative difference and is also treated
                // as stale.
                long diffMillisecs = now - fileModifiedMillisecs;
                if (maxAgeMillisecs > 0 && (diffMillisecs < 0 || diffMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE); // p has already been initialized to null
                } else {
                    p = loader.finish(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(p);
    }
}
