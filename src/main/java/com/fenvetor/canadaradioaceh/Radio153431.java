/*
 * Runs the radio screen: it lists a Playlist in a RecyclerView and drives a bound AudioService
 * that does the actual playback, with play, pause, stop, previous, next, shuffle and repeat
 * controls. The list comes from Radio153431_PlaylistManager, a service started with LOAD or EXPAND
 * intents; it hands the result back through its static loaded-playlist slot and a local broadcast
 * that PlaylistManagerReceiver handles. The player reports state, position, now-playing text and
 * errors through broadcasts to AudioServiceReceiver, and this screen refreshes its buttons, time
 * label and rows from them. onStart binds the player and registers the receivers, and onStop
 * saves, unbinds and unregisters them again, so both callbacks and the fields audioService and
 * currentPlaylist depend on that order. Context-menu actions set ringtones behind two permission
 * steps, share a track, show a track-info dialog, and send cache downloads.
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
 * The activity is its own click listener for the player buttons and its own listener for the list
 * adapter, which calls onAudioItemClick when a row is tapped and onCreateItemMenu when a row's
 * context menu opens.
 */
public class Radio153431 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextListener {

    /**
     * Receiver whose onReceive ignores every intent it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles the player broadcasts that onStart registers with the LocalBroadcastManager: state
     * changes, position ticks, now-playing text, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing the same list this screen
            // shows, so playback started from another list never changes these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvetor.canadaradioaceh.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.STATE");
                // The extra holds an enum name. Enum.valueOf throws IllegalArgumentException for
                // an unknown name and NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing: {
                        Radio153431.this.updatePlayerUi();
                        Radio153431.this.updatePlayPauseButtons(true);
                        // While paused, blinkTimer flips the time label between visible and
                        // invisible. Stopping it and then forcing VISIBLE keeps the label from
                        // being left hidden if the pause ended halfway through a blink.
                        if (Radio153431.this.blinkTimer != null && Radio153431.this.timeCurrent != null) {
                            Radio153431.this.blinkTimer.stop();
                            Radio153431.this.timeCurrent.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    // Paused shows the play button again and starts the blinking time label.
                    case Paused: {
                        Radio153431.this.updatePlayPauseButtons(false);
                        if (Radio153431.this.blinkTimer != null) {
                            Radio153431.this.blinkTimer.start();
                        }
                    }
                    break;
                    // Stopped looks the seek bar up again if onStop cleared it, resets bar and
                    // time to zero, shows play, and ends any blinking.
                    case Stopped: {
                        if (Radio153431.this.seekBar == null) {
                            Radio153431.this.seekBar = (SeekBar) Radio153431.this.findViewById(R.id.seekbar);
                        }
                        if (Radio153431.this.seekBar != null) {
                            Radio153431.this.seekBar.setProgress(0);
                        }
                        Radio153431.this.setTimeText("0:00");
                        Radio153431.this.updatePlayPauseButtons(false);
                        if (Radio153431.this.blinkTimer != null && Radio153431.this.timeCurrent != null) {
                            Radio153431.this.blinkTimer.stop();
                            Radio153431.this.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title, unless the title already reads the
                        // no_track text. In that case the placeholder is kept.
                        if (Radio153431.this.statusText != null && !Radio153431.this.statusText.equals(Radio153431.this.getString(R.string.no_track))) {
                            Radio153431.this.setTrackTitle("");
                        }
                    }
                    break;
                    case Preparing: {
                        // Preparing shows the service's now-playing text straight away and shows
                        // pause, so the button matches a play request before audio starts.
                        if (Radio153431.this.audioService != null) {
                            Radio153431.this.setTrackTitle(Radio153431.this.audioService.getNowPlayingText());
                        }
                        Radio153431.this.updatePlayPauseButtons(true);
                        if (Radio153431.this.blinkTimer != null && Radio153431.this.timeCurrent != null) {
                            Radio153431.this.blinkTimer.stop();
                            Radio153431.this.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (Radio153431.this.seekBar != null) {
                            Radio153431.this.seekBar.setProgress(0);
                        }
                        Radio153431.this.setTimeText("0:00");
                    }
                    break;
                }
                // Each state change also redraws every row, because the adapter marks the playing
                // or paused row from this state.
                RecyclerView.Adapter adapter = Radio153431.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.canadaradioaceh.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks move the seek bar when the controls layout has one; otherwise
                // only the time label is updated from the same SEEK_POSITION extra, which defaults
                // to 0.
                if (Radio153431.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.fenvetor.canadaradioaceh.extra.SEEK_POSITION", 0);
                    Radio153431.this.seekBar.setProgress(pos);
                    Radio153431.this.setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.fenvetor.canadaradioaceh.extra.SEEK_POSITION", 0);
                    Radio153431.this.setTimeText(TimeFormatter.format(pos));
                }
            } else {
                if ("com.fenvetor.canadaradioaceh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string. For example, a text of
                    // "Song" while the service is Stopped and the title shows anything but
                    // no_track becomes "" instead, so a stopped player keeps a blank title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio153431.this.getString(R.string.no_track);
                    } else if (Radio153431.this.audioService != null && Radio153431.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio153431.this.statusText != null && !Radio153431.this.statusText.equals(Radio153431.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Radio153431.this.setTrackTitle(nowPlayingText);
                } else if (!"com.fenvetor.canadaradioaceh.broadcast.TRACK_CHANGED".equals(action)
                        && "com.fenvetor.canadaradioaceh.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this branch, since TRACK_CHANGED is excluded.
                    // The error message replaces the title, and a null message leaves the title
                    // unchanged.
                    String errMessage = intent.getStringExtra("com.fenvetor.canadaradioaceh.extra.ERROR_MESSAGE");
                    if (errMessage != null) {
                        Radio153431.this.setTrackTitle(errMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the new list, NOT_LOADED
     * starts an expansion, SAVED is ignored and ERROR may end the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSourcePlaylist is worked out while currentPlaylist still holds the old list.
                // It is true when the service has no list or plays the same list, and only then
                // does the service get the new one, so playback of another screen's list is left
                // alone.
                boolean isSourcePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameList(currentPlaylist)) {
                        isSourcePlaylist = true;
                    }
                }
                // Each load resets repeat to OFF but keeps shuffle. getShuffleMode still reads the
                // old currentPlaylist here, so this line has to run before the field is replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio153431.this.getShuffleMode();
                // The manager hands the result over through its static loaded-playlist slot, not
                // through the intent. A null there means the load produced nothing, and the screen
                // is left as it was.
                Playlist loadedPlaylist = Radio153431_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio153431.this.currentPlaylist = loadedPlaylist;
                    Radio153431.this.currentPlaylist.repeatMode = repeatMode;
                    Radio153431.this.currentPlaylist.shuffleMode = shuffleMode;
                    // setServicePlaylist carries the playing index over when the lists match. The
                    // direct setPlaylist below then installs the list for the isSourcePlaylist
                    // case, including when the service had no list at all.
                    Radio153431.this.setServicePlaylist(currentPlaylist);
                    Radio153431.this.refreshList();
                    // The loaded list is written back through savePlaylist, which also puts it
                    // into the manager's static slot again.
                    Radio153431.this.savePlaylist();
                    if (isSourcePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    Radio153431.this.updatePlayerUi();
                    // Binding may have finished before the load did, so the paused blink is
                    // restarted here for the newly installed list.
                    if (Radio153431.this.audioService != null && Radio153431.this.isPlayingPlaylist() && Radio153431.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio153431.this.blinkTimer != null) {
                        Radio153431.this.blinkTimer.start();
                    }
                }
            } else {
                if ("com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // When the manager reports no usable saved list, one is rebuilt from the
                    // resource arrays. The result then comes back as PLAYLIST_EXPANDED.
                    Radio153431.this.expandPlaylist();
                } else {
                    if ("com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Expansion is handled like a load, except that the expand request already
                        // asked the manager to save. endRefresh runs even if no list arrived, so
                        // the refresh indicator cannot stay spinning.
                        boolean isSourcePlaylist = false;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist == null || servicePlaylist.isSameList(currentPlaylist)) {
                                isSourcePlaylist = true;
                            }
                        }
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffleMode = Radio153431.this.getShuffleMode();
                        Playlist expandedPlaylist = Radio153431_PlaylistManager.getLoadedPlaylist();
                        if (expandedPlaylist != null) {
                            Radio153431.this.currentPlaylist = expandedPlaylist;
                            Radio153431.this.currentPlaylist.repeatMode = repeatMode;
                            Radio153431.this.currentPlaylist.shuffleMode = shuffleMode;
                            Radio153431.this.setServicePlaylist(currentPlaylist);
                            Radio153431.this.refreshList();
                            if (isSourcePlaylist) {
                                audioService.setPlaylist(currentPlaylist);
                                audioService.playerType = 3;
                            }
                        }
                        Radio153431.this.endRefresh();
                    } else {
                        // PLAYLIST_SAVED needs no action. Of the error statuses, only
                        // ERROR_EXPANDING ends the refresh indicator, because only an expansion
                        // starts it.
                        if (!"com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                            if ("com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String playlistStatus = intent.getStringExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.STATUS");
                                if (playlistStatus != null) {
                                    // An unknown status name makes valueOf throw
                                    // IllegalArgumentException. A missing status extra skips the
                                    // switch.
                                    switch (PlaylistStatus.valueOf(playlistStatus)) {
                                        case ERROR_LOADING:
                                        case ERROR_SAVING:
                                            break;
                                        case ERROR_EXPANDING:
                                            Radio153431.this.endRefresh();
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records for each playlist item into line
     * with the files on disk and with the player's current track. doInBackground returns whether
     * any record changed, and onPostExecute redraws the list only in that case.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Activity the task reads its playlist and services from. It has to be assigned before
         * execute, because doInBackground dereferences it at once.
         */
        Radio153431 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean in every path, so this cast and unboxing hold. A
            // cancelled task skips the redraw.
            Boolean didChange = (Boolean) result;
            if (!isCancelled() && didChange && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didChange = false;
            // Auto-download starts enabled and is turned off only when CachePolicy reports it
            // disabled. It controls whether QUEUED items are queued again.
            boolean autoDownload = true;

            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean allowCaching = CachePolicy.isCachingAllowed();
                if (!CachePolicy.isAutoDownloadEnabled()) {
                    autoDownload = false;
                }
                if (activity.audioService != null) {
                    int numItems;
                    // The current track only counts when the service plays this same list.
                    // Otherwise an empty item stands in as the comparison value for isSameItem.
                    boolean isSameList = activity.currentPlaylist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    numItems = activity.currentPlaylist.size();
                    // isCancelled is checked on each pass, so the cancel issued in onStop stops
                    // the loop between items.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUrl = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentTrack);
                            if (activity.cacheService.isTracked(fromUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUrl);
                                // A record flagged as downloaded loses the flag when caching is
                                // not allowed or its file name is empty or missing on disk. For
                                // example, a deleted file "a.mp3" clears the flag and sets
                                // didChange.
                                if (cacheItem.downloaded) {
                                    boolean hasFiles = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!hasFiles) {
                                        activity.cacheService.setItemFlag(fromUrl, false);
                                        didChange = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED status without the flag is settled either way:
                                    // the flag is set when the file exists, and the status falls
                                    // back to NONE when it does not. Both count as a change.
                                    boolean hasFiles = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (hasFiles) {
                                        activity.cacheService.setItemFlag(fromUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    didChange = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED records are queued again only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueFileForUrl(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isSameList || !isCurrentItem)) {
                                    // PLAYING or STREAMING marks left on a row that is no longer
                                    // the current track of this list are turned into STOPPED.
                                    activity.cacheService.setItemStatus(fromUrl, CacheItem.CacheStatus.STOPPED);
                                    didChange = true;
                                }
                            }
                            // The current track of this list is marked STREAMING or PLAYING while
                            // it plays, or PAUSED, whether or not the cache tracks it. When the
                            // service is stopped the record is left as it is.
                            if (isSameList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUrl, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUrl, CacheItem.CacheStatus.PLAYING);
                                    }
                                    didChange = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUrl, CacheItem.CacheStatus.PAUSED);
                                    didChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run. No play-state marks are
                    // written.
                    int numItems = activity.currentPlaylist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUrl = item.uri;
                            if (activity.cacheService.isTracked(fromUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUrl);
                                if (cacheItem.downloaded) {
                                    boolean hasFiles = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!hasFiles) {
                                        activity.cacheService.setItemFlag(fromUrl, false);
                                        didChange = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean hasFiles = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (hasFiles) {
                                        activity.cacheService.setItemFlag(fromUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    didChange = true;
                                }
                            }
                        }
                    }
                }
            }
            return didChange;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Toolbar swatch colour applied as the background of the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    private static boolean initialized = true;


    /**
     * Shared helper that isParentReachable uses to test the "material" parent.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();


    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getId, and sharing uses it as the
     * fallback app name.
     */
    int appTitleRes = -1;

    /**
     * Request code of a ringtone, notification or alarm action that is waiting for a permission,
     * or -1 when none is waiting.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist index the waiting action applies to, or -1. It is cleared together with
     * pendingRequestCode.
     */
    private int pendingItemIndex = -1;

    /**
     * Player mode read from PodcastPreferences in each onStart.
     */
    private PodcastPreferencesMode playerType = PodcastPreferencesMode.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Foreground colour for player icons and labels. It is set from the toolbar theme in
     * applyToolbarTheme.
     */
    private int baseColor = 0xDFFFFFFF;

    /**
     * baseColor adjusted for contrast against the toolbar theme.
     */
    private int themeColor = 0xDFFFFFFF;


    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in
     * instance state, and compared against no_track by the receiver.
     */
    private String statusText;


    /**
     * Set when the player service connects and cleared in onDestroy. Every use checks it for null
     * first.
     */
    private AudioService audioService;

    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;

    /**
     * True from the time a bind is issued until onStop. It stops onStart and playTrack from
     * binding twice.
     */
    private boolean serviceBinding = false;

    /**
     * Connection to the player service, used by onStart and playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service. Its get() result is stored, and the
            // null checks below allow for it being empty.
            AudioService service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio153431.this.audioService = service;
            Radio153431.this.serviceBound = true;
            Radio153431.this.updatePlayerUi();
            // A paused player for this list resumes the blinking time label as soon as the
            // connection exists.
            if (Radio153431.this.audioService != null && Radio153431.this.isPlayingPlaylist() && Radio153431.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio153431.this.blinkTimer != null) {
                    Radio153431.this.blinkTimer.start();
                }
            }
            if (Radio153431.this.currentPlaylist != null && Radio153431.this.audioService != null) {
                Playlist servicePlaylist = Radio153431.this.audioService.getPlaylist();
                // A service with no list, or an empty one, gets this screen's list without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio153431.this.audioService.setPlaylist(Radio153431.this.currentPlaylist);
                    Radio153431.this.audioService.playerType = 3;
                    Radio153431.this.audioService.setAutoStart(false);
                } else if (Radio153431.this.currentPlaylist.isSameList(servicePlaylist)) {
                    Radio153431.this.currentPlaylist = servicePlaylist;
                    Radio153431.this.audioService.playerType = 3;
                    Radio153431.this.audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) Radio153431.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track asked for through the AutoPlayTrack extra takes priority over the
                // default start at track 0. Both requests are used at most once and then cleared.
                if (Radio153431.this.autoPlayTrack >= 0) {
                    Radio153431.this.playTrack(Radio153431.this.autoPlayTrack);
                    Radio153431.this.autoPlayTrack = -1;
                    Radio153431.this.startPending = false;
                } else if (Radio153431.this.startPending) {
                    Radio153431.this.playTrack(0);
                    Radio153431.this.startPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            Radio153431.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connection the cache service switches to the shared cache file first and then
            // merges this screen's cache file into it, in that order.
            AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio153431.this.cacheService = cacheService;
            Radio153431.this.cacheBound = true;
            Radio153431.this.cacheService.switchCache("audio_cache.dat");
            Radio153431.this.cacheService.mergeAndLoad("Radio153431_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost cache connection also drops the cache binding object.
            Radio153431.this.cacheBound = false;
            Radio153431.this.cacheBinding = null;
        }
    };

    private boolean cacheBound = false;

    private AudioCacheService cacheService;

    private AudioCacheBinding cacheBinding;

    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop.
     * The null check keeps them from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The ringtone, notification and alarm flags decide which context-menu entries appear and
     * whether choosing them does anything.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    /**
     * Share is offered both in the context menu and in the options menu.
     */
    private boolean shareAllowed = true;

    private boolean shareInMenu = true;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Which visibility the next blink tick applies. It flips on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity. Dialog changes coming from info-task
     * callbacks are posted through it.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Background cache pass. onStop cancels it and sets it to null.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Updates the seek bar and time label once, and posts itself again after 1000 ms while the
     * service is still playing. Once playback stops, it stops rescheduling.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int pos;
            if (Radio153431.this.audioService != null) {
                if (Radio153431.this.seekBar != null) {
                    pos = Radio153431.this.audioService.getCurrentPosition();
                    // A position of -1 means none is known. The label then shows 0:00, and the bar
                    // gets -1, which ProgressBar clamps to its minimum.
                    if (pos != -1) {
                        Radio153431.this.seekBar.setProgress(pos);
                        Radio153431.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio153431.this.seekBar.setProgress(pos);
                        Radio153431.this.setTimeText("0:00");
                    }
                    if (Radio153431.this.audioService.isPlaying()) {
                        // Posting through the seek bar runs the next tick on the UI thread.
                        Radio153431.this.seekBar.postDelayed(Radio153431.this.progressRunnable, 1000);
                        return;
                    }
                    return;
                }
                // Without a seek bar only the time label is updated, and the next tick is posted
                // through the label.
                pos = Radio153431.this.audioService.getCurrentPosition();
                if (pos != -1) {
                    Radio153431.this.setTimeText(TimeFormatter.format(pos));
                } else {
                    Radio153431.this.setTimeText("0:00");
                }
                if (Radio153431.this.audioService.isPlaying()) {
                    Radio153431.this.timeCurrent.postDelayed(Radio153431.this.progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Set when the activity hands over state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retaining;

    /**
     * Track index from the launch intent's AutoPlayTrack extra on a fresh start, or -1 for none.
     * It is used once by refreshList or the player connection.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks for track 0 to play once both the list and the service exist. It is set only on a fresh
     * start that did not come from a notification.
     */
    private boolean startPending;

    protected RecyclerView recycler;

    protected LinearLayoutManager layoutManager;

    /**
     * Each tick flips the time label's visibility while playback is paused. It is started on
     * Paused and stopped on the other states.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio153431.this.timeCurrent != null) {
                if (Radio153431.this.blinkVisible) {
                    Radio153431.this.timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    Radio153431.this.timeCurrent.setVisibility(View.INVISIBLE);
                }
                Radio153431.this.blinkVisible = !Radio153431.this.blinkVisible;
            }
        }
    });

    /**
     * Refresh action from the options menu, or null when the menu is not built yet or has no
     * refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can show the
     * indicator later. It is also saved across recreation.
     */
    private boolean progressPending;

    /**
     * Whether the options menu keeps its refresh entry. It is true for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Whether the playlist is built by the manager's expansion rather than read straight from the
     * resource arrays. onCreate decides this with Playlist.isExpandable.
     */
    private boolean playlistExpandable;

    /**
     * The list shown and given to the service. After connecting it may be replaced by the
     * service's own instance of the same list.
     */
    private Playlist currentPlaylist;

    /**
     * The view fields are looked up lazily from the controls layout. onStop clears trackTitleView
     * and seekBar so they are looked up again after restart.
     */
    private SeekBar seekBar;

    private TextView timeCurrent;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private TextView trackTitleView;

    /**
     * Running track-info fetch, or null. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    AudioInfoTask infoTask;

    /**
     * Stream URL that last failed a metadata fetch. For that URL the live-stream info path skips
     * the network query. It is volatile so a write from another thread is seen here, and it is
     * saved as "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * The track fields fill the info dialog, and each is saved in instance state so the dialog can
     * be rebuilt after recreation.
     */
    String trackTitle;

    String trackDescription;

    String trackShoutcast;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    /**
     * True while the info dialog is open. Its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Scroll position of the info dialog, saved in onSaveInstanceState and restored after the
     * description is set.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched for the progress dialog. It is saved as "GettingTrackInfo",
     * so a recreated activity knows to fetch again.
     */
    AudioItem pendingItem;

    /**
     * A colour of -1 means use the toolbar theme's text colour. If the theme attribute does not
     * resolve, baseColor keeps its previous value, which starts as 0xDFFFFFFF. themeColor is then
     * recalculated for contrast, and only baseColor tints the buttons and labels.
     */
    private void applyToolbarTheme(int color) {
        int themeResId;
        if (color == -1) {
            themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeResId));
                this.baseColor = color;
            }
        } else {
            this.baseColor = color;
        }
        this.themeColor = this.baseColor;
        themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.themeColor = ThemeUtils.getContrastColor(ThemeUtils.getTheme(this, themeResId), this.baseColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.baseColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.baseColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With the refresh item present, its action view is expanded straight away. Otherwise
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void beginRefresh() {
        boolean startProgressWhenAvailable = true;

        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startProgressWhenAvailable = false;
        }
        this.progressPending = startProgressWhenAvailable;
    }

    /**
     * Collapses the refresh action if there is one, and drops any refresh that is still waiting.
     */
    void endRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Builds the share text. Example: title "Song", album "Live", no artist, year "1999" gives
     * "Song (Live, 1999)". A web uri is then appended after a space. With no title the uri alone
     * is used; a non-empty text is wrapped in listening_to, and an empty one is returned as is.
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                listeningTo = item.title;
                String startedWithTitle = listeningTo;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // With only some details present, only those go in the brackets. For example,
                // title "Song" with artist "Band" and no album or year gives "Song (Band)", and
                // with nothing extra the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo = startedWithTitle + " (";
                    if (hasAlbum) {
                        listeningTo = listeningTo + album;
                        if (hasArtist) {
                            listeningTo = listeningTo + ", " + artist;
                        }
                        if (hasYear) {
                            listeningTo = listeningTo + ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningTo = listeningTo + artist;
                        if (hasYear) {
                            listeningTo = listeningTo + ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo = listeningTo + year;
                    }
                    listeningTo = listeningTo + ")";
                }
                if (item.isUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }
                    listeningTo = listeningTo + item.uri;
                }
            } else {
                String fromUrl = item.uri;
                if (fromUrl != null && fromUrl.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : listeningTo;
    }

    /**
     * The pending fields are stored first, because the dialog and permission callbacks read them
     * after this method has returned.
     */
    private void setAudioWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Without storage permission, the request goes either through an explanation dialog or
        // straight to the system. The result comes back in onRequestPermissionsResult under the
        // same requestCode.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any button but the positive one drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio153431.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio153431.this.pendingRequestCode);
                                return;
                            default:
                                Radio153431.this.pendingRequestCode = -1;
                                Radio153431.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio153431.this.pendingRequestCode = -1;
                        Radio153431.this.pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }
            // Asks for the permission directly, with no explanation first.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
        // onRequestPermissionsResult uses the same mapping, and getRingtoneTypeName accepts only
        // these three types.
        switch (requestCode) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The action ran at once, so nothing is left waiting.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the manager to read the saved JSON list. A file older than maxAgeMillis is not used.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.action.LOAD", null, this, Radio153431_PlaylistManager.class);
        intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME", "Radio153431_playlist.json");
        intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // From Android M on, writing system settings needs the user's grant. Older versions always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports
        // none.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50.
     * onActivityResult then resumes the stored action. Cancel or Back clears the waiting action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.canadaradioaceh"));
                        Radio153431.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio153431.this.pendingRequestCode = -1;
                        Radio153431.this.pendingItemIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio153431.this.pendingRequestCode = -1;
                Radio153431.this.pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }



    private boolean isNotLastBad(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }


    /**
     * The list's current index is set first, so even when nothing can play yet the row selection
     * moves. Playback starts only when the adapter has an item at pos and the service is
     * connected.
     */
    private void playTrack(int pos) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(pos);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
        if ((adapter != null ? adapter.getItem(pos) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", pos);
            startService(intent);
            // Dropping the cached title view makes updatePlayerUi set the title from the service's
            // now-playing text, since it does that only while the view field is null.
            this.trackTitleView = null;
            if (this.serviceBound) {
                updatePlayerUi();
                return;
            }
            // When not yet bound, the same play intent is used to bind, and the connection
            // callback refreshes the controls.
            this.serviceBinding = true;
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private SharedPreferences getPrefs() {
        // This preferences file holds the shuffle and repeat modes. Scroll position and player
        // state go to the activity's own preferences instead.
        return getSharedPreferences("com.fenvetor.canadaradioaceh.AudioActivity", MODE_PRIVATE);
    }

    // Hands a new playlist to the service, carrying its current track over when it plays the same list.
    private void setServicePlaylist(Playlist newList) {
        if (this.audioService != null && newList != null) {
            Playlist oldList = this.audioService.getPlaylist();
            if (oldList != null) {
                Playlist.initDefaults();
                // Nothing needs remapping when the service's list matches currentPlaylist. When
                // the service plays a different list, the new list is not handed over and the
                // method returns.
                if (!oldList.isEqualTo(this.currentPlaylist)) {
                    int oldTrack;
                    if (oldList.isSameList(newList)) {
                        oldTrack = oldList.getCurrentIndex();
                        // The playing track is found again in the new list. The old index is used
                        // when it still points at the service's current item; otherwise the list
                        // is searched by item and then by URI. For example, a current item at old
                        // index 4 that is now at 2 gives 2.
                        if (oldTrack == -1 || !AudioItem.areSame(oldList.getItem(oldTrack), this.audioService.getCurrentItem())) {
                            AudioItem oldAudio = this.audioService.getCurrentItem();
                            if (oldAudio != null) {
                                oldTrack = newList.indexOf(oldAudio);
                                if (oldTrack == -1) {
                                    oldTrack = newList.indexOfUri(oldAudio.uri);
                                }
                            } else {
                                oldTrack = -1;
                            }
                        }
                        if (newList.isValidIndex(oldTrack)) {
                            newList.setCurrentIndex(oldTrack);
                        }
                    } else {
                        return;
                    }
                }
                // The new list takes over the service's playback state, so redrawing shows the
                // same playing or paused row.
                newList.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newList);
            this.audioService.playerType = 3;
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when a connected service is playing a list with the same identity as
        // currentPlaylist. Broadcasts and the controls use this check to ignore other screens'
        // playback.
        if (this.audioService == null || this.currentPlaylist == null || !this.currentPlaylist.isSameList(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private void updatePlayPauseButtons(boolean isActive) {
        boolean playingOurList = false;
        // Pause shows and play hides only when isActive is true and our list is the one loaded.
        // For example, playback of another screen's list still shows play here.
        if (isActive && isPlayingPlaylist()) {
            playingOurList = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingOurList) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (playingOurList) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void savePlaylist() {
        // The manager's service saves whatever sits in its static slot, so currentPlaylist is put
        // there before the save intent starts.
        Intent intent = new Intent("com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.action.SAVE", null, this, Radio153431_PlaylistManager.class);
        intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME", "Radio153431_playlist.json");
        Radio153431_PlaylistManager.setLoadedPlaylist(this.currentPlaylist);
        startService(intent);
    }

    void savePlaybackState() {
        if (this.layoutManager != null) {
            // Records the first fully visible row, with 0 when none is, so refreshList can scroll
            // back to it. The player state and current track are stored next to it.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.state.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The mode is set on our list and on the service's list, which may be different lists, and
     * stored in shared preferences. A toast appears only for non-empty text, so the menu's null
     * calls stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Repeat goes through the service's setter, is set on our list, and is stored in preferences.
     * The toast follows the same rule as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setRingtone(int pos, int ringtoneType) {
        // Setting a sound needs mounted external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem trackToSet = null;
            if (this.currentPlaylist != null) {
                if (this.currentPlaylist.isValidIndex(pos)) {
                    trackToSet = this.currentPlaylist.getItem(pos);
                }
                if (trackToSet != null) {
                    Intent intent;
                    // Live streams cannot become a sound. The toast names the sound type that was
                    // asked for.
                    if (trackToSet.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.AUDIO_ITEM", trackToSet);
                        intent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                        intent.putExtra("com.fenvetor.canadaradioaceh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Reached when the index is invalid or has no item.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up again when it is null, for example after onStop. Missing views are
     * skipped.
     */
    private void setTimeText(String timeText) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view check, so the text survives even when no title view
        // exists yet.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart through the which argument. Back
        // or touching outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            // The toast is created once, and later messages replace its text.
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names. Any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio153431_PlaylistManager.class);
        // The expander here gets no resource arrays, so the list it builds is an empty shell with
        // name, source, modes and owner. The manager fills it from the resource IDs in the intent,
        // saves the JSON file, and broadcasts PLAYLIST_EXPANDED. beginRefresh shows the indicator
        // until then.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio153431/radio_playlist_547629_504518_153431";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Radio153431_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILES_RES_ID", R.array.Radio153431_track_files);
        intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio153431_track_titles);
        intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio153431_track_descriptions);
        intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio153431_track_types);
        intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.FILENAME", "Radio153431_playlist.json");
        intent.putExtra("com.fenvetor.canadaradioaceh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefresh();
    }

    private void refreshList() {
        // The adapter is created on the first call and only given the new list after that. The
        // scroll position saved by savePlaybackState is restored next.
        if (this.recycler != null) {
            if (this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new AudioListAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_radio153431));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if (this.currentPlaylist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.currentPlaylist.isSameList(this.audioService.getPlaylist());
                    // A waiting track starts only when the service is stopped, or paused on
                    // another list. That way an active session on this list is not interrupted.
                    // For example, a paused service on our list keeps its place, and autoPlayTrack
                    // is still cleared.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.startPending) {
                    boolean samePlaylist = this.currentPlaylist.isSameList(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was waiting, so startPending stays as it is.
                    return;
                }
                // Reached only when a list and a service both exist. Otherwise the pending start
                // is kept for the connection callback.
                this.startPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Our list's mode wins, then the service's, then SEQUENTIAL.
        if (this.currentPlaylist != null) {
            return this.currentPlaylist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the info-task callbacks. The fields are cleared first so a save during the switch
     * does not start a new fetch. The work is posted to the handler, which closes progress dialog
     * 3 and then opens info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio153431.this.removeDialog(3);
                    // Info counts as missing when it is null or is the same object as
                    // ShoutcastInfo.empty().
                    if (info == null || info == ShoutcastInfo.empty()) {
                        Radio153431.this.trackTitle = item.title;
                        Radio153431.this.trackShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A stream song title is added after a blank line. For example, "Radio X"
                        // with song "Tune" becomes "Radio X", two line separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            Radio153431.this.trackTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            Radio153431.this.trackTitle = item.title;
                        }
                        // Stream details are one line each: online status, current and unique
                        // listeners, peak, maximum and bitrate. online counts as true when it is
                        // non-zero.
                        Radio153431.this.trackShoutcast = Radio153431.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Radio153431.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + Radio153431.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + Radio153431.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline + Radio153431.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Streams have no artist, album or year, so those rows stay hidden. Scroll is
                    // reset to the top.
                    Radio153431.this.trackArtist = "";
                    Radio153431.this.trackAlbum = "";
                    Radio153431.this.trackYear = "";
                    Radio153431.this.trackDescription = item.description;
                    Radio153431.this.trackInfoScrollY = 0;
                    Radio153431.this.showingTrackInfo = true;
                    Radio153431.this.showDialog(2);
                }});
        }
    }

    private void updatePlayerUi() {
        // Does nothing unless our list is the one in the service. A service with no track only
        // resets the time to 0:00.
        if (this.audioService != null && isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                int pos;
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                pos = this.audioService.getCurrentPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                // When playing, the progress loop starts again after 1000 ms.
                if (this.audioService.isPlaying() && this.timeCurrent != null) {
                    this.timeCurrent.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    @Override
    public final void onAudioItemClick(int pos) {
        // Negative positions are ignored. A tap plays the row through playTrack.
        if (pos >= 0) {
            playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        // The group ID carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item ID carries the row position. onContextItemSelected decodes both.
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
            AudioItem item = this.currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and telephony, which matches the check in
            // setRingtone.
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio153431_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. When writing is now allowed and an action is
        // waiting, setAudioWithPermission goes on to the storage check. Otherwise the waiting
        // action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingItemIndex == -1)) {
                    setAudioWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our list to the service and starts at the list's current index, or 0
            // without a list, with player type 3.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays our list, previous and next go to the service. Otherwise
                // only the list's current index moves and the rows redraw, with no playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping the shuffle indicator switches between SHUFFLE and SEQUENTIAL, with a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, from
                // ONE_TRACK a tap selects ALL_TRACKS. A null list counts as OFF.
                switch (this.currentPlaylist != null ? this.currentPlaylist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the row position. -1 means the item is not a row action and goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;

        switch (item.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm need the write-settings grant first and then
                // the storage check, using codes 1, 2 and 3. A disabled flag does nothing but
                // still consumes the event.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (this.shareAllowed) {
                    String fullText;
                    Intent shareIntent = null;
                    if (this.currentPlaylist != null) {
                        AudioItem sharedItem = this.currentPlaylist.getItem(position);
                        if (sharedItem != null) {
                            // An item with no title and no URI gives empty text, so the share
                            // falls back to the app's name.
                            fullText = getListeningText(sharedItem);
                            if (fullText.length() == 0) {
                                fullText = getString(R.string.listening_to, AppInfo.getName(this, this.appTitleRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, fullText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                if (this.currentPlaylist != null) {
                    audioItem = this.currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        // The item is kept for onPrepareDialog, which starts the info fetch when
                        // progress dialog 3 appears.
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads the item and plays it afterwards. The play and reload intents are wrapped
            // as PendingIntents with fresh IDs from NotificationIds, so they do not match earlier
            // ones. Without a bound cache, the download goes to AudioCacheService as an intent.
            case 11:
                if (this.currentPlaylist != null) {
                    audioItem = this.currentPlaylist.getItem(position);
                    if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())) {
                        int pendingIntentId = NotificationIds.nextId();
                        Playlist dlPlaylist = this.currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fenvetor.canadaradioaceh.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);
                        if (dlPlaylist != null) {
                            playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYLIST_ID", dlPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYLIST_MANAGER_PREFIX", Radio153431_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio153431_PlaylistManager.createLoadIntent(this, "Radio153431_playlist.json");
                        playIntent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent contentIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        if (contentIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.cacheFileForUrl(audioItem.uri, false, true, contentIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.fenvetor.canadaradioaceh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvetor.canadaradioaceh.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.fenvetor.canadaradioaceh.extra.AUTOPLAY_INTENT", contentIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Queues the item for download through the bound cache, or sends a DOWNLOAD intent
            // with AUTOPLAY false. Live streams and non-downloadable items fall through to the
            // break.
            case 12:
                if (this.currentPlaylist != null) {
                    audioItem = this.currentPlaylist.getItem(position);
                    if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())) {
                        if (this.cacheService != null) {
                            this.cacheService.queueFileForUrl(audioItem.uri);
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
            // Cancels the item's download. This needs a bound cache.
            case 13:
                if (!(this.currentPlaylist == null || this.cacheService == null)) {
                    audioItem = this.currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelRequest(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                break;
            // Pause applies only when this row is the current track of the list the service is
            // playing. Otherwise the tap is consumed without effect.
            case 16:
                if (!(this.audioService == null || this.currentPlaylist == null)) {
                    boolean playingList = this.currentPlaylist.isSameList(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position);
                    if (playingList) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                }
                return true;
            case 17:
                if (!(this.audioService == null || this.currentPlaylist == null)) {
                    boolean playingList = this.currentPlaylist.isSameList(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position);
                    if (playingList) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                }
                return true;
            case 18:
                if (!(this.audioService == null || this.currentPlaylist == null)) {
                    // Rewinds the row's progress. For the current track, the service also resets
                    // the track. For another row, only the cache progress goes to 0, and the rows
                    // redraw only when a reset happened.
                    boolean reset = this.currentPlaylist.isSameList(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position);
                    if (reset) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetTrack();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.currentPlaylist.getUri(position), 0);
                        }
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.currentPlaylist.getUri(position), 0);
                        reset = true;
                    } else {
                        reset = false;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                        return true;
                    }
                }
                return true;
            // Deletes the cached file through the bound cache, or through a DELETE intent.
            case 19:
                if (this.currentPlaylist != null) {
                    audioItem = this.currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(audioItem.uri);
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
        // Cases that end with break come here and report the event as handled.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo = false;
        // The superclass call comes first because it sets the content view, which the lookups
        // below need.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio153431_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            // inflate returns the inflated view. A null result hides the stub.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // recycler is not checked for null here. The audio_main layout has to contain it.
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.appTitleRes == -1) {
            this.appTitleRes = AppInfo.getId(this);
        }
        // Restores the track-info fields, title, and refresh flags. A saved pendingItem means a
        // fetch was running, which also shortens the playlist's allowed age below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play is read only on a fresh launch, so rotating the screen does not start the
            // track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.startPending = savedInstanceState == null && !fromNotification;
        // While the manager is already loading or expanding, no second request is sent. Only the
        // refresh indicator is shown when an expansion is running.
        if (Radio153431_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio153431_track_types, R.array.Radio153431_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio153431_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio153431_track_types, R.array.Radio153431_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A saved list older than the maximum age is not used. The age is one day, or 0
                // while track info is shown or being fetched.
                loadPlaylist((this.showingTrackInfo || gettingTrackInfo) ? 0 : Radio153431_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            } else {
                // A non-expandable list is built here from the resource arrays at once, with no
                // manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio153431/radio_playlist_547629_504518_153431";
                expander = expander.loadResources(this, R.array.Radio153431_track_files, R.array.Radio153431_track_titles,
                R.array.Radio153431_track_descriptions, R.array.Radio153431_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClass = getClass().getName();
                this.currentPlaylist = expander.build();
                refreshList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes the colours come from the toolbar theme. onToolbarSwatchReady applies them
        // again later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info from the inflated view kept in trackInfoView. Dialog 3 is an
        // indeterminate progress dialog, and cancelling it stops the fetch and removes it so it is
        // rebuilt next time.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio153431.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio153431.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio153431.this.infoTask != null) {
                            Radio153431.this.infoTask.cancel(true);
                            Radio153431.this.infoTask = null;
                            Radio153431.this.pendingItem = null;
                            Radio153431.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareInMenu on, share is shown as an action with its icon. Otherwise it is removed.
        if (this.shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for expandable lists. A refresh requested before the menu
        // existed starts now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                beginRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callback does not reach a destroyed activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the scroll position and then expands the list again.
            case R.id.refresh:
                result = true;
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            // The shuffle items set result to false, so the superclass also sees the item, and its
            // answer decides the return value.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.share:
                String listeningTo = "";
                // With no service track, the share text comes from our list's current item.
                // Otherwise it comes from the service's now-playing text, unless that is empty or
                // no_track, followed by the URI of a URL item. For example, "Song" from a stream
                // at u gives the listening_to text then " u".
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (!(this.currentPlaylist == null || this.currentPlaylist.getCurrentIndex() == -1)) {
                        listeningTo = getListeningText(this.currentPlaylist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + currentItem.uri;
                    }
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getName(this, this.appTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                result = true;
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                result = false;
                break;
        }
        if (result || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Scroll and player state are saved on every pause.
        savePlaybackState();
        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on each showing. For dialog 3 this starts the fetch for
        // pendingItem.
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3 && this.pendingItem != null) {
            final AudioItem item = this.pendingItem;
            // Live streams ask for bitrate metadata unless the same URL failed last time. In that
            // case the fallback runnable is posted.
            if (item.type.isLiveStream()) {
                if (isNotLastBad(item.uri)) {
                    this.pendingItem = item;
                    BitrateInfoTask.ResultCallback callback = new Radio153431_MetadataResultCallback(this, item);
                    BitrateInfoTask metadataTask = new BitrateInfoTask(callback);
                    this.infoTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                    return;
                }
                this.handler.post(new Radio153431_TrackInfoFallbackRunnable(this, item));
                return;
            }
            this.pendingItem = item;
            AudioInfoTask.Callback callback = new Radio153431_TrackInfoLoadedCallback(this, item);
            // Assets are opened relative to the playlist folder. For example, folder "radio" and
            // URI "a.mp3" give "radio/a.mp3". An empty folder uses the URI alone.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(callback);
                this.infoTask = assetTask;
                try {
                    String path = item.uri;
                    String folderName = this.currentPlaylist.folder;
                    if (!(folderName == null || "".equals(folderName))) {
                        path = folderName + "/" + path;
                    }
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.infoTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Radio153431_TrackInfoErrorRunnable(this));
                        return;
                    }
                    return;
                }
            }
            // Items that are neither live streams nor assets are read by StreamInfoTask from their
            // URI.
            StreamInfoTask streamTask = new StreamInfoTask(callback);
            this.infoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
        } else if (id == 3 && this.handler != null) {
            // Dialog 3 without a pending item cannot fetch anything, so it is removed after the
            // current message.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio153431.this.removeDialog(3);
                }
            });
        }
    }

    /**
     * Fills dialog 2's views from the track fields while it is showing.
     */
    void updateTrackInfoViews() {
        if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty title shows track_has_no_title. Each later section hides its heading,
                // line and text when its field is empty.
                titleTextView.setText((this.trackTitle == null || this.trackTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackTitle);
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(this.trackArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(this.trackAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackYear == null || this.trackYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(this.trackYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Scroll is restored after layout, because scrollTo before the text is
                    // measured would have no room to move.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio153431.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 use the same mapping as setAudioWithPermission and apply to
        // pendingItemIndex only when the grant succeeded. Other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The waiting action is cleared after any result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable screen, the ads are refreshed and the saved manager status
        // decides what happens: EXPANDED expands the list again, SAVED reloads it with the default
        // maximum age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio153431_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Radio153431_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change handover. onPause clears it again.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the open dialog's view, so a recreated dialog reopens at
        // the same place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player mode is read again on each start, because preferences may change while the
        // screen is stopped.
        this.playerType = PodcastPreferences.getPlayerMode(this);
        // serviceBinding keeps a second bind from being issued while the first connection is still
        // pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Binds with the START action and player type 3. The connection callback then installs
            // or adopts the playlist.
            Intent intent = new Intent("com.fenvetor.canadaradioaceh.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // The filters cover exactly the actions that each receiver's onReceive compares
            // against.
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.canadaradioaceh.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.canadaradioaceh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.canadaradioaceh.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.canadaradioaceh.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.canadaradioaceh.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.canadaradioaceh.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.canadaradioaceh.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.canadaradioaceh.Radio153431.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls in case the service was already bound.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (this.playlistExpandable && !Radio153431_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds even while the bind is still pending. Both flags are cleared so onStart binds
        // again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped, and any refresh indicator is closed, so
        // a restart looks them up and starts clean.
        this.trackTitleView = null;
        this.seekBar = null;
        endRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarThemeColor) {
        // A swatch of -1 leaves the controls' background unchanged. The toolbar theme colour is
        // applied either way.
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout player = (LinearLayout) findViewById(R.id.music_controls);
            if (player != null) {
                player.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(toolbarThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver registered for the ringtone service's RINGTONE_SET and ERROR broadcasts. Its
     * onReceive ignores every intent it gets.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
