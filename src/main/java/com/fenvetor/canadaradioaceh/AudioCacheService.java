/*
 * Runs as an Android service, both started and bound, that keeps one live in-memory audio cache
 * map tied to a cache file name. It turns requests into intents for the loader, saver, downloader
 * and updater services. Their results come back as local broadcasts to four inner receivers. The
 * receivers update the map, the set of pending downloads and the foreground download notification,
 * then send the service's own local broadcasts to the rest of the app. Timestamps of changes and
 * saves decide when the map is written back to its file, and a static registry makes each map
 * reachable by file name through findCache.
 */
package com.fenvetor.canadaradioaceh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio Cache Service keeps the audio cache in the background, saves it
 * to file, loads it from file and downloads files into the cache.
 */
public class AudioCacheService extends Service implements AudioCacheBinding {
    /**
     * Static map from cache file name to its map, shared by every caller of registerCache and
     * findCache. It stays null until the first registration with a non-empty name, so readers must
     * check it for null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Set in onCreate. Every broadcast and receiver registration in this class goes through it, so
     * no broadcasting method may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * File the live map belongs to. Empty means no file has been chosen yet; switchCache(String)
     * then keeps the in-memory items for the first file it is given instead of dropping them.
     */
    private String currentFileName = "";
    /**
     * Name handed to the running saver, or empty when no save runs. startSaver refuses a second
     * save of the same name while it is set, and the saver receiver reacts only to results for
     * this name.
     */
    private String savingFileName;
    /**
     * Name handed to the running plain load, or empty when none runs. startLoader refuses to start
     * the same name again while it is set. The loader receiver clears it on LOADED for the current
     * file, on CANCELLED or on an error.
     */
    private String loadingFileName;
    /**
     * A load waiting for the running save. Every saver outcome starts it and clears it, and
     * startLoader clears it when it starts that same file directly.
     */
    private String queuedFileName = "";

    /**
     * The receivers are created and registered in onCreate, then unregistered and nulled in
     * onDestroy. The null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock milliseconds of the last item status change, load or merge. It is compared with
     * lastSaveTime to decide whether the map still needs saving.
     */
    private long lastChangeTime;
    /**
     * Start time, not end time, of the last save the saver reported as SAVED.
     */
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime when that save succeeds.
     */
    private long saveStartTime;
    /**
     * URIs with a download in flight. The set is null rather than empty once its last entry is
     * removed, so every reader checks for null and addPending recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. cacheFileForUrl adds one per
     * started download. Each finish, cancel or error that releases a pending URI subtracts one,
     * and at zero or below the count is clamped to 0, the map is flushed and the notification is
     * dropped.
     */
    private int activeDownloads;

    /**
     * Optional extra receiver of item status changes, called by statusListener after the
     * STATUS_CHANGE broadcast whenever it is not null.
     */
    private AudioCacheBinding.StatusListener listener;

    /**
     * Attached to every map the service adopts. A removal inside a map becomes a DELETED
     * broadcast. A failed removal becomes an ERROR broadcast whose message names the file path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String filename, String filepath, boolean removed) {
            if (removed) {
                broadcastDeleted(filename, filepath);
            }
            else {
                broadcastErrorMessage(filename,
                    getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };
    /**
     * The live map, replaced on switches and merges and set to null in onDestroy, which is why the
     * binding methods check it for null first.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    /**
     * register audio cache for a filename
     *
     * @param theFilename the filename
     * @param theAudioCache the audio cache
     */
    public static void registerCache(String theFilename, AudioCacheMap theAudioCache) {
        // Null or empty names are ignored, so the registry never holds an empty key. A null map
        // removes the entry instead of storing it: registerCache("a", null) drops "a".
        if (theFilename != null && theFilename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (theAudioCache != null) {
                    cacheRegistry.put(theFilename, theAudioCache);
                }
                else {
                    cacheRegistry.remove(theFilename);
                }
            }
        }
    }

    /**
     * find audio cache for a filename
     *
     * @param theFilename the filename
     * @return audio cache
     */
    public static AudioCacheMap findCache(String theFilename) {
        // Gives null for a null or empty name, for an unknown name, and before anything was ever
        // registered.
        AudioCacheMap result = null;

        if (theFilename != null && theFilename.length() > 0 && cacheRegistry != null) {
            result = cacheRegistry.get(theFilename);
        }
        return result;
    }

    /**
     * mark file not found
     *
     * @param theContext the context
     * @param theFilename the filename
     */
    private static void markNotFound(Context theContext, String theFilename) {
        // Sets a "notfound_" flag for the name in the service's private preferences. A file name
        // "old.cache" gives the key "notfound_old.cache", which mergeAndLoad reads so it never
        // loads that file again. apply writes the change in the background.
        if (theFilename != null && theFilename.length() > 0) {
            SharedPreferences prefs = theContext.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + theFilename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * flush cache
     */
    private void flushCache() {
        // Saves to the current file only if something changed after the last successful save
        // started. For example, a save started at 1000 and a change at 1500 leave lastSaveTime
        // 1000 below lastChangeTime 1500, so a save starts.
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Start saver
     *
     * @param theFileName the file name to save to
     * @param theAudioCache the audio cache
     */
    private void startSaver(String theFileName, AudioCacheMap theAudioCache) {
        // A null or empty name, or a null map, does nothing.
        if (theFileName != null && theFileName.length() > 0
            && theAudioCache != null) {

            // A request for the name already being saved is dropped, so at most one save per name
            // runs at a time. A different name replaces savingFileName, and results for the
            // earlier name are then ignored by the saver receiver.
            if (!theFileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name, not the map, so the map is registered
                // under that name first, where findCache can return it.
                registerCache(theFileName, theAudioCache);
                intent.putExtra("com.fenvetor.canadaradioaceh.extra.FILENAME",
                    theFileName);
                savingFileName = theFileName;
                // Taken before the save starts, so a change made while the file is being written
                // still counts as newer than this save.
                saveStartTime = System.currentTimeMillis();

                // On API 26 and up this uses startForegroundService, so the started service has to
                // call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * switch cache
     *
     * @param theFileName the file name
     * @param loadFromCache merge the current cache into the registered one
     */
    private void switchCache(String theFileName, boolean loadFromCache) {
        // Checks whether a map is already registered for the new name before deciding whether a
        // load from file is needed.
        AudioCacheMap replacement = findCache(theFileName);
        if (replacement == null) {
            // With no registered map, loadFromCache keeps the live map and moves it under the new
            // name; otherwise a fresh empty map replaces it. Either way the map is registered and
            // the loader is started to fill it from file.
            if (!loadFromCache || cache == null) cache = new AudioCacheMap(cacheListener);
            cache.itemStatusListener = statusListener;
            registerCache(theFileName, cache);

            startLoader(theFileName);
        }
        else {
            // A registered map is adopted and rewired to this service's listeners. With
            // loadFromCache, the live map's items are merged into it first, so items tracked in
            // memory survive the switch.
            replacement.deleteListener = cacheListener;
            replacement.itemStatusListener = statusListener;
            if (loadFromCache && cache != null
                && replacement != cache) {
                replacement.merge(cache);
                cache = replacement;
            }
            else {
                cache = replacement;
            }
        }
        // Set last, so that once this method returns currentFileName names the map held in cache.
        currentFileName = theFileName;
    }

    /**
     * has data changed from last save?
     *
     * @return true=yes
     */
    private boolean hasChangedSinceSave() {
        // The comparison is strict, so equal times count as unchanged. Both fields start at 0, so
        // a new service reports no change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for every download notification, so each use sets its own content text
     * before build.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * get notification builder
     *
     * @return builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id "audio_cache" matches the channel created in onCreate on API 26 and up.
        // Ongoing and only-alert-once keep the repeated progress updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder
                (getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(
                    android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /** save the current cache to file
      *
      * @param theFileName the file name
      */
    private void saveCache(String theFileName) {
        // Saves whether or not anything changed; callers that want a conditional save check
        // hasChangedSinceSave first, as the SAVE_CACHE action does.
        startSaver(theFileName, cache);
    }

    /**
     * add file name to pending list
     *
     * @param theFileName the file name
     */
    private void addPending(String theFileName) {
        // Created on first use, because the removal paths set the set back to null when it
        // empties. ArraySet ignores duplicates, so adding a URI twice leaves one entry.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(theFileName);
    }

    /**
     * broadcast an error without message
     */
    final void broadcastError() {
        // ERROR broadcast with an empty FILE and no message. It is used for save and load
        // failures, and for download failures that carry no message text.
        Intent intent = new Intent();
        intent.setAction("com.fenvetor.canadaradioaceh.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvetor.canadaradioaceh.extra.FILE",
            "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /** load cache from file
      *
      * @param theFileName the file name
      */
    final void startLoader(String theFileName) {
        // A null or empty name starts nothing.
        if (theFileName != null && theFileName.length() > 0) {
            // A load already running for this name is not started again until the loader receiver
            // frees loadingFileName.
            if (!theFileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.fenvetor.canadaradioaceh.extra.FILENAME",
                    theFileName);
                loadingFileName = theFileName;

                // Started with plain startService, unlike the saver and updater, which are started
                // as foreground services.
                startService(intent);

                // A direct start satisfies a queued request for the same file, so the saver
                // receiver will not start it a second time.
                if (theFileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * STATUS change listener. Broadcast
     * AUDIO_CACHE_STATUS_CHANGE of status change.
     */
    private StatusListener statusListener = new StatusListener() {
        // Set on every map the service adopts. Each item status change marks the map changed for
        // the next flush, then sends STATUS_CHANGE with the enum name as text (DOWNLOADING becomes
        // "DOWNLOADING") and the URI, then passes the change on to listener.
        @Override
        public final void onStatusChange(String theFromUri,
            CacheItem.CacheStatus theStatus) {

            //update last change for saver
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.fenvetor.canadaradioaceh.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenvetor.canadaradioaceh.extra.STATUS", theStatus.name());
            intent.putExtra("com.fenvetor.canadaradioaceh.extra.FILE", theFromUri);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChange(theFromUri, theStatus);
            }
        }
    };

    @Override
    public final void switchCache(String theFileName) {
        // The name must not be null; an empty name is ignored.
        if (theFileName.length() > 0) {
            if (cache != null) {
                // Switching to the file already in use is a no-op and starts no save or load.
                if (theFileName.equals(currentFileName)) {
                    // nothing to do
                    return;
                }

                // With no current file, the items already in memory are carried into the new file
                // instead of being dropped.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(theFileName, true);
                    return;
                }

                // Otherwise the outgoing map is registered and saved under its old name before it
                // is replaced. saveCache reads cache, so this order is what makes the save write
                // the old map.
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            // Also reached when cache is null; then a fresh or registered map is adopted and
            // nothing is saved.
            switchCache(theFileName, false);
        }
    }

    @Override
    public final boolean cacheFileForUrl(String theFromUri, boolean theOverwrite,
        boolean theAuto, PendingIntent theNotifyComplete) {
        // A URI that is already downloading returns true at once, so repeated requests neither
        // start a second download nor raise activeDownloads.
        if (isPending(theFromUri)) {
            return true;
        }
        if (cache != null && theFromUri != null && theFromUri.length() > 0) {
            // Without overwrite, an item the map reports as cached is reused only if its file
            // still exists on disk. It is then set to READY and ALREADY_IN_CACHE is broadcast with
            // its path. A cached item whose file is gone falls through to a new download.
            if (!theOverwrite && cache.isCached(theFromUri)) {
                String path = cache.getFilePath(theFromUri);
                if (new File(path).exists()) {
                    cache.setStatus(theFromUri, CacheItem.CacheStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.fenvetor.canadaradioaceh.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI",
                        theFromUri);
                    intent.putExtra("com.fenvetor.canadaradioaceh.extra.TO_PATH",
                        path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // When CachePolicy does not allow caching, nothing is queued and the method returns
            // false.
            if (CachePolicy.isCachingAllowed()) {
                // Set to QUEUED before the downloader starts, so cancelRequest can already send a
                // cancel for it.
                cache.setStatus(theFromUri, CacheItem.CacheStatus.QUEUED);

                // The result of mkdirs is ignored; it is also false when the directory already
                // exists.
                File dirs = new File(cache.getDirectory());
                dirs.mkdirs();

                // The map chooses the target name and stores it on the item. TO_PATH is then read
                // back through getFilePath, so the downloader writes exactly where the map will
                // later look.
                String theToUri = cache.createFileName(theFromUri);
                cache.setFileName(theFromUri, theToUri);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI",
                    theFromUri);
                intent.putExtra("com.fenvetor.canadaradioaceh.extra.TO_PATH",
                    cache.getFilePath(theFromUri));
                intent.putExtra("com.fenvetor.canadaradioaceh.extra.ACCEPT_HEADER",
                    "audio/*");
                intent.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY",
                    theAuto);
                // The current cache file name travels with the download and comes back in the
                // downloader's broadcasts. There FileDownloaderReceiver compares it with
                // currentFileName to tell this map's downloads from those of another cache file.
                intent.putExtra("com.fenvetor.canadaradioaceh.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);
                intent.putExtra("com.fenvetor.canadaradioaceh.extra.TIMESTAMP", System.currentTimeMillis());
                if (theNotifyComplete != null) {
                    intent.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY_INTENT",
                        theNotifyComplete);
                }
                // The downloader always gets OVERWRITE false. theOverwrite only decides whether
                // the cached-file check above is skipped.
                intent.putExtra("com.fenvetor.canadaradioaceh.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                    "com.fenvetor.canadaradioaceh.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                {
                    // The foreground notification goes up before the downloader starts, and the
                    // count rises by one. Calling startForeground again with the same id updates
                    // the single notification. The receivers take it down when the count drops
                    // back to zero.
                    Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                }
                startService(intent);
                // Added after the start. The downloader's DOWNLOADING broadcast adds the URI
                // again, and the set absorbs the duplicate.
                addPending(theFromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * is it already downloading?
     *
     * @param theFileName the file name
     * @return boolean yes
     */
    final boolean isPending(String theFileName) {
        // Returns false for a null URI and whenever no downloads are pending.
        return pendingDownloads != null && theFileName != null
            && pendingDownloads.contains(theFileName);
    }

    @Override
    public final boolean queueFileForUrl(String theFromUri) {
        // Same as a download request with no overwrite, no autoplay and no completion intent.
        return cacheFileForUrl(theFromUri, false, false, null);
    }

    @Override
    public final void cancelRequest(String theFromUri) {
        if (cache != null) {
            if (theFromUri != null && theFromUri.length() > 0) {
                // A cancel is sent only for items in QUEUED or DOWNLOADING; any other status
                // leaves the request alone.
                CacheItem.CacheStatus status = cache.getStatus(theFromUri);
                if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {

                    // The cancel is sent to FileDownloader as an action intent. The map's status
                    // changes only when the downloader's CANCELLED broadcast comes back.
                    Intent intent = new Intent(
                        "com.fenvetor.canadaradioaceh.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                    intent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI",
                        theFromUri);
                    intent.putExtra("com.fenvetor.canadaradioaceh.extra.TIMESTAMP",
                        System.currentTimeMillis());
                    intent.putExtra("com.fenvetor.canadaradioaceh.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);

                    startService(intent);
                }
            }
        }
    }

    /**
     * broadcast that a file was downloaded
     *
     * @param theFromUri the from URI
     * @param theToPath the to path
     */
    final void broadcastDownloaded(String theFromUri, String theToPath) {
        // Tells the app that a download finished, giving the source URI and the local path.
        Intent intent = new Intent();
        intent.setAction("com.fenvetor.canadaradioaceh.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", theFromUri);
        intent.putExtra("com.fenvetor.canadaradioaceh.extra.TO_PATH", theToPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final boolean deleteItem(final String theFromUri) {
        if (cache != null && theFromUri != null
            && theFromUri.length() > 0) {
            // Returns true for any cached item while caching is allowed, before the file is
            // actually removed. The outcome arrives later as a DELETED or ERROR broadcast. In
            // every other case the method returns false.
            if (CachePolicy.isCachingAllowed()) {
                if (cache.isCached(theFromUri)) {
                    final String path = cache.getFilePath(theFromUri);

                    // An empty path leaves the item unchanged but the method still returns true.
                    if (path != null && path.length() > 0) {
                        File targetFile = new File(path);
                        if (targetFile.exists()) {
                            // The file is removed by FileDeleteTask. Its callback resets the
                            // downloaded flag and sets the item to READY only when the delete
                            // succeeded; a failure sends an error naming the path.
                            FileDeleteTask deleteTask = new
                                FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean theDeleted) {
                                            if (theDeleted) {
                                                cache.setDownloaded(theFromUri, false);
                                                cache.setStatus(theFromUri, CacheItem.CacheStatus.READY);

                                                broadcastDeleted(theFromUri, path);
                                            }
                                            else {
                                                broadcastErrorMessage(theFromUri,
                                                    getString(R.string.unable_to_delete_file,
                                                        path));
                                            }
                                        }
                                    });
                            deleteTask.execute(path);
                        }
                        else {
                            // A file that is already gone needs no task: the item is reset at
                            // once, and no DELETED broadcast is sent.
                            cache.setDownloaded(theFromUri, false);
                            cache.setStatus(theFromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sent both after deleteItem succeeds and from cacheListener, with the source URI and the
     * removed path.
     */
    final void broadcastDeleted(String theFromUri, String theToPath) {
        Intent intent = new Intent();
        intent.setAction("com.fenvetor.canadaradioaceh.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", theFromUri);
        intent.putExtra("com.fenvetor.canadaradioaceh.extra.TO_PATH", theToPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void mergeAndLoad(String theFilename) {
        // A file flagged by markNotFound is never loaded here again, so a file that was already
        // merged and deleted is not merged a second time.
        if (theFilename.length() > 0) {
            boolean notFound = false;
            if (theFilename != null && theFilename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);

                if (prefs != null) {
                    notFound =
                        prefs.getBoolean("notfound_" + theFilename, false);
                }
            }

            if (!notFound) {
                // Merging the current file into itself is skipped. The loader is asked for
                // MERGE_AND_DELETE, and its result is handled on the merge path of the loader
                // receiver. loadingFileName is not set, so this does not block a plain load of the
                // same name.
                if (!theFilename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.fenvetor.canadaradioaceh.extra.FILENAME",
                        theFilename);
                    intent.putExtra("com.fenvetor.canadaradioaceh.extra.MERGE_AND_DELETE",
                        true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * broadcast that a cache file was loaded
     *
     * @param theFilename the file name
     */
    final void broadcastLoaded(String theFilename) {
        // LOADED is sent after a plain load of the current file and after a successful merge.
        Intent intent = new Intent();
        intent.setAction("com.fenvetor.canadaradioaceh.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvetor.canadaradioaceh.extra.FILENAME", theFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcast that loading or saving a cache file was cancelled
     *
     * @param theFilename the file name
     */
    final void broadcastCancelled(String theFilename) {
        // CANCELLED is shared by the saver and loader paths, so receivers get only the file name
        // and not which operation was cancelled.
        Intent intent = new Intent();
        intent.setAction("com.fenvetor.canadaradioaceh.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvetor.canadaradioaceh.extra.FILENAME", theFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcast an error with a message
     *
     * @param theFilename the file name
     * @param theErrorMessage the error message
     */
    final void broadcastErrorMessage(String theFilename, String theErrorMessage) {
        // For downloads and deletions the FILE extra carries the source URI rather than a cache
        // file name.
        Intent intent = new Intent();
        intent.setAction("com.fenvetor.canadaradioaceh.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvetor.canadaradioaceh.extra.ERROR_MESSAGE",
            theErrorMessage);
        intent.putExtra("com.fenvetor.canadaradioaceh.extra.FILE", theFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemStatus(String theFromUri,
        CacheItem.CacheStatus theStatus) {
        // These binding setters do nothing when no map exists, as after onDestroy.
        if (cache != null) {
            cache.setStatus(theFromUri, theStatus);
        }
    }

    @Override
    public final void setItemFlag(String theFromUri, boolean theFlag) {
        if (cache != null) {
            cache.setDownloaded(theFromUri, theFlag);
        }
    }

    @Override
    public final void setProgress(String theFromUri, int theProgress) {
        if (cache != null) {
            cache.setProgress(theFromUri, theProgress);
        }
    }

    @Override
    public final CacheItem getItem(String theFromUri) {
        if (cache != null) {
            return cache.getItem(theFromUri);
        }
        else {
            // Gives an empty item instead of null when there is no map, so callers need no null
            // check.
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isTracked(String theFromUri) {
        if (cache != null) {
            return cache.isTracked(theFromUri);
        }
        else {
            return false;
        }
    }

    @Override
    public final boolean isInCache(String theFromUri) {
        if (cache != null) {
            return cache.isCached(theFromUri);
        }
        else {
            return false;
        }
    }

    @Override
    public final String getFilePath(String theFromUri) {
        if (cache != null) {
            return cache.getFilePath(theFromUri);
        }
        else {
            // Gives an empty string when there is no map.
            return "";
        }
    }

    @Override
    public IBinder onBind(Intent theIntent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent theIntent) {
        // Returning true tells Android to call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Obtained first, because every receiver registration below uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
            getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one has low importance, is hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT
            >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel
                (notificationChannel);
        }

        // The field initializer has already made a map, so this mostly just wires up the listener.
        // It also replaces the map if it is null or the shared EMPTY map.
        if (cache == null
            || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        cache.itemStatusListener = statusListener;

        // Each receiver listens for the result actions of one started service. All four filters
        // require CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.fenvetor.canadaradioaceh.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenvetor.canadaradioaceh.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenvetor.canadaradioaceh.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenvetor.canadaradioaceh.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenvetor.canadaradioaceh.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver
                        (downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                "com.fenvetor.canadaradioaceh.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fenvetor.canadaradioaceh.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fenvetor.canadaradioaceh.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registration also clears savingFileName, so no save is considered running when
                // the service starts.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                "com.fenvetor.canadaradioaceh.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fenvetor.canadaradioaceh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.fenvetor.canadaradioaceh.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fenvetor.canadaradioaceh.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    loaderReceiver, loaderFilter);

                // Likewise no load is considered running after the loader receiver is registered.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                "com.fenvetor.canadaradioaceh.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.fenvetor.canadaradioaceh.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.fenvetor.canadaradioaceh.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final flush, so this instance does not hear the
        // result of that last save.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Unsaved changes go to the current file. startSaver registers the map under that name, so
        // it stays reachable through the registry after cache is set to null below.
        flushCache();

        if (cache != null) {
            // The listeners are detached so a map left in the registry no longer calls back into
            // this destroyed service.
            cache.itemStatusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent theIntent, int theFlags, int theStartId) {
        // theIntent is read without a null check. START_NOT_STICKY below means Android does not
        // recreate a killed service unless start intents are still pending.
        String action = theIntent.getAction();

        if (action != null) {
            // START only makes sure the service is running, for example before clients bind to it.
            if (action.equals("com.fenvetor.canadaradioaceh.AudioCache.action.START")) {
                // nothing to do, the service is started
            }
            else {
                if (action.equals("com.fenvetor.canadaradioaceh.AudioCache.action.SAVE_CACHE")) {
                    String filename = theIntent.getStringExtra(
                        "com.fenvetor.canadaradioaceh.extra.FILENAME");

                    // A missing or empty FILENAME falls back to the current file. If that is empty
                    // too, saveCache gets an empty name and startSaver does nothing.
                    if (filename == null
                        || filename.length() == 0) {
                        if (currentFileName != null &&
                            currentFileName.length() > 0) {
                            filename = currentFileName;
                        }
                    }

                    // With ONLY_IF_CHANGED set, the save runs only if hasChangedSinceSave, just as
                    // flushCache does, but to the chosen file.
                    boolean onlyIfChanged = theIntent.getBooleanExtra(
                        "com.fenvetor.canadaradioaceh.extra.ONLY_IF_CHANGED",
                        false);

                    if (!onlyIfChanged || hasChangedSinceSave()) {
                        saveCache(filename);
                    }
                }
                else {
                    if (action.equals("com.fenvetor.canadaradioaceh.AudioCache.action.LOAD_CACHE")) {
                        String filename = theIntent.getStringExtra(
                            "com.fenvetor.canadaradioaceh.extra.FILENAME");

                        if (filename == null
                            || filename.length() == 0) {
                            if (currentFileName != null &&
                                currentFileName.length() > 0) {
                                filename = currentFileName;
                            }
                        }
                        // Does not change currentFileName. When the load finishes, the loader
                        // receiver adopts the result only if it names the current file.
                        startLoader(filename);
                    }
                    else {
                        if (action.equals("com.fenvetor.canadaradioaceh.AudioCache.action.SET_ITEM")) {
                            // not handled
                        }
                        else {
                            if (action.equals("com.fenvetor.canadaradioaceh.AudioCache.action.DOWNLOAD")) {
                                String fromUri = theIntent.getStringExtra(
                                    "com.fenvetor.canadaradioaceh.extra.FROM_URI");
                                boolean overWrite =
                                    theIntent.getBooleanExtra(
                                        "com.fenvetor.canadaradioaceh.extra.OVERWRITE",
                                        false);
                                boolean autoplay =
                                    theIntent.getBooleanExtra(
                                        "com.fenvetor.canadaradioaceh.extra.AUTOPLAY",
                                        false);
                                PendingIntent autoplayIntent =
                                    theIntent.getParcelableExtra(
                                        "com.fenvetor.canadaradioaceh.extra.AUTOPLAY_INTENT");

                                // A missing FROM_URI arrives as null, which cacheFileForUrl
                                // rejects by returning false.
                                cacheFileForUrl(fromUri, overWrite, autoplay, autoplayIntent);
                            } else {
                                if (action.equals("com.fenvetor.canadaradioaceh.AudioCache.action.DELETE")) {
                                    String fromUri =
                                        theIntent.getStringExtra(
                                            "com.fenvetor.canadaradioaceh.extra.FROM_URI");
                                    // deleteItem returns false for a null URI and does nothing.
                                    deleteItem(fromUri);
                                }
                            }
                        }
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles results from AudioCacheUpdater, to which FileDownloaderReceiver hands downloads that
     * belong to another cache file. KEY carries the source URI and PATH the local path, as set
     * there.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.canadaradioaceh.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.fenvetor.canadaradioaceh.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra(
                        "com.fenvetor.canadaradioaceh.extra.PATH");

                    // For those downloads autoplay fires here, after the updater has reported
                    // back. A PendingIntent that was cancelled is ignored.
                    if (intent.getBooleanExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();

                            } catch (PendingIntent.CanceledException cx) {
                            }
                        }
                    }

                    // Only a URI still pending frees a slot of activeDownloads; for any other URI
                    // only the DOWNLOADED broadcast goes out.
                    if (isPending(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        // Clamping at zero stops a surplus decrement from leaving a negative
                        // count. For example, one active download goes from 1 to 0, the map is
                        // flushed and stopForeground(true) removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            else if ("com.fenvetor.canadaradioaceh.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // The updater's cancel and error results only free the pending slot; they send
                // nothing to the app.
                String fromUri = intent.getStringExtra(
                    "com.fenvetor.canadaradioaceh.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.fenvetor.canadaradioaceh.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.fenvetor.canadaradioaceh.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for the name in savingFileName and drops results for any older name.
     * Every outcome clears savingFileName, which allows the next save, and starts the queued load,
     * if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.canadaradioaceh.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.fenvetor.canadaradioaceh.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        // The save counts from when it was started, so a change made while the
                        // saver was writing is saved by the next flush. hasChangedSinceSave
                        // compares this time against lastChangeTime.
                        lastSaveTime = saveStartTime;

                        // The saver's success is passed on to the app under the service's own
                        // SAVED action.
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.fenvetor.canadaradioaceh.AudioCache.broadcast.SAVED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.fenvetor.canadaradioaceh.extra.FILENAME",
                            filename);
                        localBroadcastManager.sendBroadcast(outIntent);

                        savingFileName = "";
                        if (queuedFileName != null
                            && queuedFileName.length() > 0) {
                            startLoader(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            }
            else if ("com.fenvetor.canadaradioaceh.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.fenvetor.canadaradioaceh.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        // Unlike a success, a cancelled save leaves lastSaveTime unchanged, so the
                        // next flush still sees the changes as unsaved.
                        broadcastCancelled(filename);
                        savingFileName = "";
                        if (queuedFileName != null
                            && queuedFileName.length() > 0) {
                            startLoader(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            }
            else if ("com.fenvetor.canadaradioaceh.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.fenvetor.canadaradioaceh.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        // A save failure is reported without a file name or message, and
                        // lastSaveTime is left unchanged.
                        broadcastError();
                        savingFileName = "";
                        if (queuedFileName != null &&
                            queuedFileName.length() > 0) {
                            startLoader(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: a plain load started by startLoader, and a merge load started by
     * mergeAndLoad. The MERGE_AND_DELETE extra on each result tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.canadaradioaceh.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.fenvetor.canadaradioaceh.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.fenvetor.canadaradioaceh.extra.MERGE_AND_DELETE",
                        false)) {
                        boolean merged = false;
                        // Looks up the map registered under the loaded file's name. When there is
                        // none, nothing is merged and no broadcast is sent.
                        if (filename != null && filename.length() > 0
                            && !filename.equals(currentFileName)) {
                            AudioCacheMap mergeCache =
                                findCache(filename);

                            if (mergeCache != null) {
                                mergeCache.deleteListener = cacheListener;
                                mergeCache.itemStatusListener = statusListener;
                                // The live map's items are merged into the loaded map. That map
                                // then becomes the live map and is registered under
                                // currentFileName, so the merged file's items now belong to the
                                // current file.
                                if (mergeCache != cache && cache != null) {
                                    mergeCache.merge(cache);
                                }
                                cache = mergeCache;
                                registerCache(currentFileName, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. That file is deleted in the background, and the
                                // callback ignores whether the delete worked.
                                File deleteTarget = getFileStreamPath(
                                    filename);

                                String deleteTargetPath =
                                    deleteTarget.getAbsolutePath();

                                if (deleteTarget.exists()) {

                                    FileDeleteTask mergedFileDeleteTask =
                                        new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {

                                                @Override
                                                public final void onComplete(boolean deleted) {
                                                }
                                            });

                                    mergedFileDeleteTask.execute(
                                        deleteTargetPath);
                                }
                                // The merged name is flagged as not found and dropped from the
                                // registry, so mergeAndLoad will not load it again and findCache
                                // no longer returns its map.
                                AudioCacheService.markNotFound(
                                    AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (AudioCacheService.cacheRegistry != null) {
                                        AudioCacheService.cacheRegistry.remove(filename);
                                    }
                                }

                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marking the change makes the next flush save the merged result to
                            // the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load is adopted only while it still names the current file.
                        if (filename.equals(currentFileName)) {
                            // With loadFromCache, the map registered under this name is adopted;
                            // if it is not the live map, the live items are merged into it first.
                            switchCache(filename, true);

                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.fenvetor.canadaradioaceh.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.fenvetor.canadaradioaceh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.FILENAME");

                // For a merge load, a missing file is flagged so later merges skip it, and no
                // error goes out.
                if (intent.getBooleanExtra("com.fenvetor.canadaradioaceh.extra.MERGE_AND_DELETE",
                    false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // For a plain load, only the load that is running gets an error broadcast, and
                    // loadingFileName is then freed.
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.fenvetor.canadaradioaceh.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.fenvetor.canadaradioaceh.extra.FILENAME");

                // Errors from merge loads are ignored. Errors from the running plain load are
                // reported without a message and free loadingFileName.
                if (!intent.getBooleanExtra("com.fenvetor.canadaradioaceh.extra.MERGE_AND_DELETE",
                    false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. fileMatches is true when the download was started for the
     * current cache file. A result also updates the live map when that map tracks the URI, even if
     * the download began for another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra(
                "com.fenvetor.canadaradioaceh.extra.AUDIO_CACHE_FILENAME");
            boolean fileMatches = filename != null && filename.equals(currentFileName);

            if ("com.fenvetor.canadaradioaceh.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.fenvetor.canadaradioaceh.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileMatches || cache.isTracked(fromUri)) {

                        String theToPath =
                            intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Marks the URI pending, so a download that began for another file also
                        // counts as pending here.
                        addPending(fromUri);

                        Intent updaterIntent = new Intent();
                        // Passes the start of the download on to the app with its URI and target
                        // path.
                        updaterIntent.setAction("com.fenvetor.canadaradioaceh.AudioCache.broadcast.DOWNLOADING");
                        updaterIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        updaterIntent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI",
                            fromUri);
                        updaterIntent.putExtra("com.fenvetor.canadaradioaceh.extra.TO_PATH",
                            theToPath);
                        localBroadcastManager.sendBroadcast(updaterIntent);
                    }
                }
            }

            // This test follows a plain if rather than else-if, but the action strings differ, so
            // at most one branch of the receiver runs for each broadcast.
            if ("com.fenvetor.canadaradioaceh.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.fenvetor.canadaradioaceh.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileMatches || cache.isTracked(fromUri)) {

                        String theToPath =
                            intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.TO_PATH");

                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // Autoplay fires here only for downloads of the current file or ones with
                        // no cache file name. Downloads of another file leave autoplay to the
                        // updater receiver, which gets these extras copied below.
                        if ((fileMatches || filename == null || filename.length() == 0)
                            && intent.getBooleanExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();

                                } catch (PendingIntent.CanceledException cx) {
                                }
                            }
                        }

                        boolean pendingDownload = isPending(fromUri);

                        // A download of the current file, or any URI still pending, clears it from
                        // the pending set and frees a notification slot; any other URI gets only
                        // the DOWNLOADED broadcast.
                        if (fileMatches || pendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            broadcastDownloaded(fromUri, theToPath);
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushCache();
                                stopForeground(true);
                            }
                        }
                        else {
                            broadcastDownloaded(fromUri, theToPath);
                        }
                    }
                    if (!fileMatches) {
                        // the download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra(
                            "com.fenvetor.canadaradioaceh.extra.TO_PATH");

                        // The cache file name, the URI and the path must all be non-empty.
                        // Otherwise the download is recorded only in the live map, and only if
                        // that map tracks the URI.
                        if (filename != null && filename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    Intent updaterIntent =
                                        new Intent(
                                            "com.fenvetor.canadaradioaceh.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(),
                                            AudioCacheUpdater.class);

                                    if (intent != null) {
                                        // All of the downloader's extras are copied first,
                                        // including AUTOPLAY and AUTOPLAY_INTENT;
                                        // AUDIO_CACHE_FILENAME, KEY and PATH are then set over
                                        // them.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.fenvetor.canadaradioaceh.extra.AUDIO_CACHE_FILENAME",
                                        filename);

                                    updaterIntent.putExtra("com.fenvetor.canadaradioaceh.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PATH",
                                        path);

                                    // Started as a foreground service; its SAVED, CANCELLED or
                                    // ERROR result returns through AudioCacheUpdaterReceiver.
                                    ContextCompat.startForegroundService(
                                        AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.fenvetor.canadaradioaceh.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.fenvetor.canadaradioaceh.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fileMatches || cache.isTracked(fromUri)) {

                        // A missing extra reads as 0. With TOTAL_BYTES missing, setProgress(0, 0,
                        // false) shows no progress bar.
                        long progressBytes =
                            intent.getLongExtra("com.fenvetor.canadaradioaceh.extra.PROGRESS_BYTES", 0);
                        long totalBytes =
                            intent.getLongExtra("com.fenvetor.canadaradioaceh.extra.TOTAL_BYTES", 0);
                        String progressStatusText;

                        String toPath =
                            intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.TO_PATH");
                        if (toPath != null) {
                            // Keeps only the last path segment, so "/a/b/track.mp3" shows as
                            // "track.mp3". A backslash is searched for only when the path has no
                            // slash.
                            int lastSeparator = toPath.lastIndexOf('/');

                            if (lastSeparator < 0) {
                                lastSeparator = toPath.lastIndexOf('\\');
                            }

                            if (lastSeparator >= 0) {
                                toPath = toPath.substring(lastSeparator + 1);
                            }

                            progressStatusText = toPath;
                        } else {
                            progressStatusText = "";
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(progressStatusText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place instead of adding a new one.
                        notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);
                    }
                }
            }
            else if ("com.fenvetor.canadaradioaceh.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.fenvetor.canadaradioaceh.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fileMatches || cache.isTracked(fromUri)) {
                        // Setting CANCELLED triggers statusListener, which sends the STATUS_CHANGE
                        // broadcast; no other broadcast goes out here.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        boolean pendingDownload = isPending(fromUri);

                        if (fileMatches || pendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.fenvetor.canadaradioaceh.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.fenvetor.canadaradioaceh.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fileMatches || cache.isTracked(fromUri)) {
                        // Set before the error broadcast, so the item's status already reads ERROR
                        // when receivers of that broadcast query it.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra(
                            "com.fenvetor.canadaradioaceh.extra.ERROR_MESSAGE");

                        // The downloader's own message is passed on together with the URI when it
                        // has one. Otherwise the generic ERROR goes out with no file and no
                        // message.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                        else {
                            broadcastError();
                        }

                        boolean pendingDownload = isPending(fromUri);

                        // Same release rule as for a finished download: a URI of the current file,
                        // or one still pending, frees its slot, and the last slot to go triggers
                        // the flush and stopForeground.
                        if (fileMatches || pendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
