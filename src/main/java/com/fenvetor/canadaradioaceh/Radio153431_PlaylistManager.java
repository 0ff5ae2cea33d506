/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the status field and in private SharedPreferences, so readStatus, isExpanding,
 * isLoadingOrExpanding and isSavingOrExpanding can read it from other components. The last loaded
 * or expanded playlist sits in a static field shared across service instances; ACTION_EXPAND and
 * ACTION_SAVE work on that playlist, so a load, an expand or setLoadedPlaylist must come first.
 * Cancel intents are acted on in onStartCommand on the main thread, before they are queued, and
 * flag the running loader or expander.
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

public class Radio153431_PlaylistManager extends IntentService {

    /**
     * The only key written to this preferences file is PREFKEY_STATUS. The file outlives the
     * service, so readStatus can report the state left by an earlier run.
     */
    private static final String PREFS_NAME =
            "com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";

    /**
     * onHandleIntent dispatches on these actions, but ACTION_CANCEL does its work in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this process get them,
     * and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys lack the Radio153431 segment that the actions and broadcasts have, so receivers
     * must match these exact strings.
     */
    private static final String EXTRA_FILENAME =
            "com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fenvetor.canadaradioaceh.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.fenvetor.canadaradioaceh.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.fenvetor.canadaradioaceh.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.fenvetor.canadaradioaceh.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenvetor.canadaradioaceh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenvetor.canadaradioaceh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenvetor.canadaradioaceh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The field is static so the playlist survives between service instances, because an
     * IntentService stops itself once its queue is empty.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Only a cancel intent sets this, and nothing here sets it back to false for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The worker thread writes this and onDestroy reads it on the main thread, which is why it is
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current job's loader and expander are held in fields so onStartCommand and onDestroy can
     * cancel them from the main thread. savePlaylist reuses loader for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, which the framework runs before any intent is handled, and needed by every
     * broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio153431_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Radio153431_PlaylistManager");
    }

    // ------------------------------------------------------------------------
    // Static methods for external use
    // ------------------------------------------------------------------------

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // When the key has never been written, the result stays UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
            String statusName =
                    prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio153431_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Reads the stored status, not the field, so it answers even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
     * Leaving the extra out would give DEFAULT_MAX_AGE_MILLISECS instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null,
                context, Radio153431_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    // ------------------------------------------------------------------------
    // Service lifecycle methods
    // ------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader wraps the playlist being written, so it is left alone and the save
        // is not cancelled. In any other state an active or paused loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isActive() || loader.isPaused()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isDone()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    // ------------------------------------------------------------------------
    // IntentService methods
    // ------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        // One worker thread runs these jobs, so they never overlap. A cancel intent still reaches
        // this method after onStartCommand has handled it, and the CANCEL branch does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // briefly reads as loading.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent pass 0 here, which disables the age check.
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist =
                            loadPlaylist(filename, maxAgeMillis);

                    // Cancellation takes priority over a result, so a playlist that was returned
                    // just before the cancel flag was set is discarded.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so a
                        // receiver that calls getLoadedPlaylist sees the new playlist.
                        setLoadedPlaylist(loadedPlaylist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before the loaded playlist is checked, so isExpanding
                // reports true from this point on.
                setStatus(PlaylistStatus.EXPANDING);
                // Only the source playlist's id, title and ownerClass are passed to the expander;
                // the tracks come from the resource arrays.
                Playlist expandingPlaylist = loadedPlaylist;
                if (expandingPlaylist != null) {
                    String playlistId = expandingPlaylist.id;
                    // Each id defaults to 0 when its extra is absent. getStringArray throws
                    // Resources.NotFoundException for an id with no array resource.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A missing extra gives null, which
                    // passes this test; if the flag is set, savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point skips expansion and returns without
                    // reaching the result checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so a cancel
                            // from onStartCommand can reach it mid-run.
                            expander = new Playlist.PlaylistExpander(
                                    expandingPlaylist.id,
                                    expandingPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.filesRes = filesResId;
                                expander.titlesRes = titlesResId;
                                expander.trackTypesRes = trackTypesResId;
                                expander.descriptionsRes = descriptionsResId;
                                expander.ownerClass = expandingPlaylist.ownerClass;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // This is checked before the result, so a cancel during expand reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The status is stored, AudioService is told and the static playlist is
                        // swapped in, all before the broadcast, so receivers see the expanded
                        // version.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // The save runs on the same worker thread after the expanded broadcast and
                        // moves status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getLoadedPlaylist holds; savePlaylist broadcasts ERROR_SAVING if
                // it is null.
                Playlist playlist = getLoadedPlaylist();

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    // ------------------------------------------------------------------------
    // Start commands
    // ------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent is delivered and before it is queued, which is
        // how a cancel can interrupt the job onHandleIntent is busy with.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // loadPlaylist and onHandleIntent see this state through loader.isCancelled().
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // A cancel intent is still passed on here and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // ------------------------------------------------------------------------
    // Intent actions logic
    // ------------------------------------------------------------------------

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader replaces any earlier one, so a cancel affects only the current load.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The time is taken before the file is read, so the age is measured from the
                // moment the load began.
                long nowMillis = System.currentTimeMillis();
                loader.start(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long lastModified = loader.lastModified;
                    // With maxAgeMillis 86400000 (one day), a file modified 25 hours ago gives
                    // ageMillis 90000000, which is over the limit, so it is STALE and null is
                    // returned. A lastModified in the future gives a negative age and is also
                    // STALE. With maxAgeMillis 0, neither test applies.
                    long ageMillis = nowMillis - lastModified;

                    if (maxAgeMillis > 0L
                            && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // finish runs only for a file within the age limit, and AudioService is
                        // told about the playlist on the worker thread.
                        result = loader.finish(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else {
                    // A cancelled load is reported as CANCELLED_LOADING by the caller.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND. This catch must come before IOException, which
                // is its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved. onDestroy sees SAVING and does
            // not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps the success path away from the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on bad input or when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // ------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------

    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it to report this status.
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, status.name());
                // commit writes synchronously, so readStatus sees the new value once this returns.
                // Every caller runs on the worker thread, so the main thread is not held up.
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status so receivers can tell the cancelled and error
     * states apart. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    // ------------------------------------------------------------------------
    // Getters and setters
    // ------------------------------------------------------------------------

    public static String getActionPrefix() {
        // This prefix matches the start of every action and broadcast name, but not the extra
        // keys.
        return "com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.";
    }
}
