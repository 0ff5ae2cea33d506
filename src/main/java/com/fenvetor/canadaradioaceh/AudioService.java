/*
 * Runs a single MediaPlayer at a time over the current item of a Playlist. A list arrives through
 * setPlaylist or through the static hooks, which post to the main-thread handler. PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS intents enter through onStartCommand. startItem builds a fresh player
 * for each track and prepares it asynchronously, and onPrepared, onCompletion and onError ignore
 * any player that is no longer the current one. Every state change goes through setState. setState
 * mirrors the state into the playlist, broadcasts it, refreshes the foreground notification and
 * starts or stops the once-a-second position broadcasts.
 */
package com.fenvetor.canadaradioaceh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the items of one playlist with a MediaPlayer. It is driven by the PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS intents, reports through local broadcasts and stays in the foreground, with a
 * notification that leads back to the list's screen, while a track is playing or paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Stopped means no player and no current item; Preparing means a player exists but onPrepared
	 * has not yet run.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	public static final String ACTION_START = "com.fenvetor.canadaradioaceh.audio.action.START";
	public static final String ACTION_PLAY = "com.fenvetor.canadaradioaceh.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.fenvetor.canadaradioaceh.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.fenvetor.canadaradioaceh.audio.action.STOP";
	public static final String ACTION_NEXT = "com.fenvetor.canadaradioaceh.audio.action.NEXT";
	public static final String ACTION_PREVIOUS = "com.fenvetor.canadaradioaceh.audio.action.PREVIOUS";

	public static final String EXTRA_TRACK_INDEX = "com.fenvetor.canadaradioaceh.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.fenvetor.canadaradioaceh.extra.PLAYER_TYPE";
	public static final String EXTRA_STATE = "com.fenvetor.canadaradioaceh.extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.fenvetor.canadaradioaceh.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = "com.fenvetor.canadaradioaceh.extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = "com.fenvetor.canadaradioaceh.extra.ERROR_MESSAGE";

	public static final String BROADCAST_STATE_CHANGED = "com.fenvetor.canadaradioaceh.broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fenvetor.canadaradioaceh.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.fenvetor.canadaradioaceh.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.fenvetor.canadaradioaceh.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.fenvetor.canadaradioaceh.broadcast.ERROR";

	private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
	/**
	 * Period of the POSITION_CHANGED broadcasts while Playing.
	 */
	private static final long POSITION_INTERVAL_MILLIS = 1000;

	/**
	 * The running instance, set in onCreate and cleared in onDestroy. The static playlist hooks hand
	 * their lists to it.
	 */
	private static volatile AudioService instance;

	/**
	 * Opaque value taken from PLAY and bind intents and echoed in every STATE_CHANGED broadcast.
	 */
	public int playerType;

	/**
	 * Bound to the main looper, so posted playlist hand-overs and position ticks run on the same
	 * thread as the service callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager localBroadcastManager;
	private MediaPlayer player;
	/**
	 * True from onPrepared until releasePlayer; start, seekTo and getCurrentPosition are only used
	 * while it is set.
	 */
	private boolean prepared;
	private Playlist playlist;
	/**
	 * The item loaded in the player; cleared by stopPlayback, so hasTrack and getNowPlayingText go
	 * blank once stopped.
	 */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * When set, each list handed over starts playing its current item.
	 */
	private boolean autoStart;
	/**
	 * Tracks whether startForeground was called, so that stopForeground runs only once on
	 * stopping.
	 */
	private boolean foreground;

	/**
	 * Reposts itself only while Playing; setState removes any pending run, so leaving Playing ends
	 * the loop.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				sendPosition();
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	/**
	 * Called by a playlist manager on its worker thread once it has loaded a list.
	 */
	public static void onPlaylistLoaded(Playlist list) {
		offerPlaylist(list);
	}

	/**
	 * Called by a playlist manager on its worker thread once it has expanded a list.
	 */
	public static void onPlaylistExpanded(Playlist list) {
		offerPlaylist(list);
	}

	/**
	 * The running service takes the list, on the main thread, only when it has no list or holds
	 * the same list.
	 */
	private static void offerPlaylist(final Playlist list) {
		// Reads the volatile instance once, so the null check and the post use the same service.
		final AudioService service = instance;
		if (service == null || list == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// Checks the instance again when the post runs, because the service may have been
				// destroyed in between.
				if (instance == service && (service.playlist == null || service.playlist.isSameList(list))) {
					service.adoptPlaylist(list);
				}
			}
		});
	}

	/**
	 * Keeps the track being played current in a new copy of the same list, then hands it over.
	 */
	private void adoptPlaylist(Playlist list) {
		// Looks for the playing item in the incoming list, first with indexOf and then by uri;
		// when neither finds it (-1), the incoming list's own cursor is left unchanged.
		if (list != playlist && currentItem != null) {
			int index = list.indexOf(currentItem);
			if (index == -1) {
				index = list.indexOfUri(currentItem.uri);
			}
			if (list.isValidIndex(index)) {
				list.setCurrentIndex(index);
			}
		}
		setPlaylist(list);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Notification channels exist only from Android 8.0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Set last, so the static hooks see the service only after the channel and the broadcast
		// manager exist.
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (intent != null) {
			// A bind intent without the extra keeps the current player type.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// A missing index arrives as -1, which play treats as the list's current item.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stopPlayback();
			// STOP both ends playback and ends the service.
			stopSelf();
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				// The boolean from next tells changeTrack whether the cursor moved; an unmoved
				// cursor changes nothing.
				changeTrack(playlist.next(Playlist.AdvanceMode.MANUAL));
			}
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				changeTrack(playlist.previous());
			}
		}
		// A killed service is not recreated; playback starts again only on a new intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Tears down the player and the foreground notification, and broadcasts Stopped, before
		// the instance is cleared.
		if (state != PlaybackState.Stopped) {
			stopPlayback();
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays the item at trackIndex of the list (-1: the current item, or the first one when there
	 * is none). The item already playing keeps playing, and a paused one resumes.
	 */
	private void play(int trackIndex) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// Example: PLAY without an index on a fresh list whose current index is -1 falls through
		// to index 0, the first item.
		int index = trackIndex != -1 ? trackIndex : playlist.getCurrentIndex();
		if (index == -1) {
			index = 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// The list's cursor moves even when the same item is already playing.
		playlist.setCurrentIndex(index);

		// For the item already loaded: paused resumes and playing or preparing continues; stopped
		// goes on to startItem.
		if (currentItem != null && AudioItem.areSame(currentItem, item)) {
			if (state == PlaybackState.Paused) {
				resume();
				return;
			}
			if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
				return;
			}
		}
		startItem(item);
	}

	/**
	 * After NEXT or PREVIOUS moved the list's cursor: a stopped service only reports the change,
	 * also as STATE_CHANGED, on which the screens show the new current row; otherwise the new
	 * current item starts.
	 */
	private void changeTrack(boolean moved) {
		if (!moved) {
			return;
		}
		if (state == PlaybackState.Stopped) {
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			// Re-sends the unchanged Stopped state so that receivers refresh the highlighted row.
			setState(state);
			return;
		}
		AudioItem item = playlist.getCurrentItem();
		if (item != null) {
			startItem(item);
		}
		else {
			// The cursor moved to a position without an item, so playback ends.
			stopPlayback();
		}
	}

	private void startItem(AudioItem item) {
		// Dropping the old player first means its late callbacks fail the mp != player checks and
		// its position ticks stop.
		releasePlayer();
		currentItem = item;
		// Receivers get TRACK_CHANGED, then the new title, then the Preparing state, in that
		// order.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		sendNowPlayingText();
		setState(PlaybackState.Preparing);

		player = new MediaPlayer();
		// Holds a partial wake lock while the player plays, so the CPU keeps running with the
		// screen off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist != null ? playlist.folder : null;
				// Example: list folder "music" and item uri "a.mp3" open the asset "music/a.mp3";
				// a null or empty folder opens the uri as it stands.
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
				finally {
					// Closed on both the success and the exception path.
					descriptor.close();
				}
			}
			else {
				player.setDataSource(item.uri);
			}
			// Returns at once; either onPrepared or onError follows on the service's looper.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			// A bad source or an unopenable asset reports the error and ends the service.
			fail(e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// Set before the state check, so a paused track can later start at once in resume.
		prepared = true;
		// A pause that came while preparing keeps the track paused.
		if (state == PlaybackState.Preparing) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// next(AUTOMATIC) keeps the current item when one track repeats
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC) && playlist.getCurrentItem() != null) {
			startItem(playlist.getCurrentItem());
		}
		else {
			stopPlayback();
			// No next track, because the end of the list was reached or there is no list: the
			// service stops itself.
			stopSelf();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			// Errors from a released, earlier player are ignored.
			fail("MediaPlayer error " + what + " (" + extra + ")");
		}
		// Returning true marks the error as handled, so no completion callback follows it.
		return true;
	}

	/**
	 * Reports the failure to play the current item and stops.
	 */
	private void fail(String detail) {
		// The title is read before stopPlayback clears currentItem.
		String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error, title));
		// Receivers see STATE_CHANGED with Stopped before the ERROR broadcast.
		stopPlayback();
		broadcast(intent);
		if (detail != null) {
			Log.w("AudioService", "Unable to play " + title + ": " + detail);
		}
		stopSelf();
	}

	private void pause() {
		// Playing and Preparing can be paused; in any other state a PAUSE does nothing.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (state == PlaybackState.Preparing) {
			// The player keeps preparing; onPrepared then sees Paused and does not start it.
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		// Three cases: prepared starts at once; still preparing goes back to Preparing; no player
		// reloads the remembered item.
		if (prepared) {
			player.start();
			setState(PlaybackState.Playing);
		}
		else if (player != null) {
			// still preparing: onPrepared starts it
			setState(PlaybackState.Preparing);
		}
		else if (currentItem != null) {
			startItem(currentItem);
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			// Reset before release.
			player.reset();
			player.release();
			player = null;
		}
		prepared = false;
	}

	/**
	 * Releases the player, leaves the foreground and reports Stopped.
	 */
	private void stopPlayback() {
		releasePlayer();
		// Clearing the item means a later PLAY of the same index goes through startItem instead of
		// resume.
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The list's state field mirrors the service's state.
		if (playlist != null) {
			playlist.state = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);

		updateNotification();
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			// Running it directly sends the first position at once, then every
			// POSITION_INTERVAL_MILLIS.
			positionUpdater.run();
		}
	}

	/**
	 * Foreground with a notification while a track is preparing, playing or paused; none when
	 * stopped.
	 */
	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			if (foreground) {
				// true also removes the notification.
				stopForeground(true);
				foreground = false;
			}
			return;
		}
		String title = getNowPlayingText();
		if (title.length() == 0) {
			// With no title, the application's label is shown.
			title = getApplicationInfo().loadLabel(getPackageManager()).toString();
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused
						? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(title)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		if (playlist != null && playlist.title != null) {
			builder.setContentText(playlist.title);
		}
		if (playlist != null && playlist.ownerClass != null) {
			Intent intent = new Intent();
			intent.setClassName(this, playlist.ownerClass);
			intent.putExtra("fromNotification", true);
			// SINGLE_TOP with CLEAR_TOP brings back an existing instance of the list's activity
			// instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, NotificationIds.nextId(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// Called on every non-stopped state change; reusing the same id replaces the shown
		// notification, for example to switch the play and pause icons.
		startForeground(R.id.audio_playback_notification, builder.build());
		foreground = true;
	}

	private void sendNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(intent);
	}

	private void sendPosition() {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Receivers must list CATEGORY_DEFAULT in their filters, since every category of a
		// broadcast has to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Hands the list over unconditionally; the list takes the service's playback state.
	 */
	public void setPlaylist(Playlist list) {
		// A replaced list is marked Stopped, because only the list the service holds mirrors its
		// state.
		if (playlist != null && playlist != list) {
			playlist.state = PlaybackState.Stopped;
		}
		playlist = list;
		if (list != null) {
			list.state = state;
			if (autoStart) {
				// With autoStart, play(-1) plays the new list's current item, or its first.
				play(-1);
			}
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public PlaybackState getState() {
		return state;
	}

	/**
	 * The item being played, or else the list's current item.
	 */
	public AudioItem getCurrentItem() {
		if (currentItem != null) {
			return currentItem;
		}
		// When stopped, this falls back to the list's cursor, so screens can show what PLAY would
		// start.
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/**
	 * The title of the item being played; "" when there is none.
	 */
	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	/**
	 * The playback position in ms, or -1 when it is not known.
	 */
	public int getCurrentPosition() {
		// Returns -1 while preparing or stopped, and before onPrepared.
		if (player != null && prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True while a live stream plays.
	 */
	public boolean isStreaming() {
		return state == PlaybackState.Playing && currentItem != null
				&& currentItem.type != null && currentItem.type.isLiveStream();
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a list this reports SEQUENTIAL; setRepeatMode likewise does nothing without a
		// list.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/**
	 * Moves the current track back to its start.
	 */
	public void resetTrack() {
		if (player != null && prepared) {
			player.seekTo(0);
			// Reports the new position at once instead of waiting for the next tick.
			sendPosition();
		}
	}

	/**
	 * Whether handing over a list starts playing its current item.
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
