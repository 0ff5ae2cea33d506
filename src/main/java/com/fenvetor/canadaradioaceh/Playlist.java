/*
 * Holds a fixed, ordered list of stations with a current index, and moves through it by the
 * shuffle and repeat rules. The nested expander builds a list in one of two ways: straight from
 * four resource string arrays, or, on a worker thread, by fetching each .pls/.m3u entry and
 * splicing in the stream URLs it names. An expansion can be cancelled from another thread. The
 * nested loader writes a list to a JSON object in a private file and reads it back, in two calls
 * for reading so the caller can check the stored time between them. Items never change after
 * construction, so indexes and the shuffle permutation stay valid for the life of a list.
 */
package com.fenvetor.canadaradioaceh;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station list: its items, the current index and the shuffle and repeat modes. The id is the
 * identity of the list ("Radio1534xx/radio_playlist_..."); ownerClass is the screen that owns it.
 * Lists are built by {@link PlaylistExpander} and written to and read from a JSON file by
 * {@link PlaylistLoader}.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/**
	 * Why the list advances: MANUAL for the user's Next, AUTOMATIC when a track has ended.
	 */
	public enum AdvanceMode {
		MANUAL,
		AUTOMATIC
	}

	/**
	 * Shared by every list and created lazily by initDefaults, which reshuffle calls first.
	 */
	private static Random random;

	public String id;
	public String title;
	public String folder;
	public String ownerClass;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public int filesRes;
	public int titlesRes;
	public int trackTypesRes;
	public int descriptionsRes;
	/**
	 * When the items were expanded from their source (ms since the epoch, 0 if never). It is kept
	 * in the JSON file and through re-saves, so the manager's maximum age counts from it.
	 */
	public long lastModified;

	/**
	 * An unmodifiable copy, so its size is fixed and every index and shuffle order stays valid.
	 */
	private final List<AudioItem> items;
	/**
	 * Volatile so a read on another thread sees the last index set; -1 means none, and every path
	 * keeps it within -1..size-1.
	 */
	private volatile int currentIndex = -1;
	/** Play order in SHUFFLE mode: a permutation of the indexes, made when first needed. */
	private int[] shuffleOrder;

	/**
	 * Copies the given list first, so later changes to the caller's list, such as an expander
	 * refilling its items, do not reach this one.
	 */
	Playlist(List<AudioItem> items) {
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
	}

	/**
	 * Sets up the shared random source used for the shuffle order.
	 */
	public static synchronized void initDefaults() {
		// Synchronized on the class, so two first calls cannot create two sources.
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True if any entry of the files array is a .pls or .m3u playlist, which has to be fetched and
	 * expanded into its streams. The types do not matter: every such entry is fetched over HTTP.
	 */
	public static boolean isExpandable(Context ctx, int trackTypesRes, int filesRes) {
		String[] files = ctx.getResources().getStringArray(filesRes);
		for (String file : files) {
			if (isPlaylistFile(file)) {
				return true;
			}
		}
		return false;
	}

	static boolean isPlaylistFile(String file) {
		if (file == null) {
			return false;
		}
		String path = file.trim();
		int end = path.length();
		int query = path.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = path.indexOf('#');
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		// The root locale keeps lowercasing independent of the device language.
		path = path.substring(0, end).toLowerCase(Locale.ROOT);
		return path.endsWith(".pls") || path.endsWith(".m3u");
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * The item at index, or null if there is none.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * The current index, -1 if there is no current item.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An index outside the list clears the current item.
	 */
	public void setCurrentIndex(int index) {
		// For example, 5 on a three-item list, or -1, leaves no current item.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * Same list identity (id). Null-safe.
	 */
	public boolean isSameList(Playlist other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		// Two distinct lists with null ids never count as the same.
		return id != null && id.equals(other.id);
	}

	/**
	 * Stricter than isSameList: the same id, the same items in the same order and the same current
	 * index.
	 */
	public boolean isEqualTo(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) o;
		// Ids match when both are null or both are equal; items are compared with
		// AudioItem.areSame, position by position, only after the sizes and current indexes agree.
		if (!(id == null ? other.id == null : id.equals(other.id))) {
			return false;
		}
		if (size() != other.size() || currentIndex != other.currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public int indexOf(AudioItem item) {
		if (item != null) {
			for (int i = 0; i < items.size(); i++) {
				// Gives the first index whose item isSameItem reports as a match; -1 for null or
				// no match.
				if (items.get(i).isSameItem(item)) {
					return i;
				}
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				// An exact, case-sensitive match on the uri; the first equal one wins.
				if (uri.equals(items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Moves to the next item in play order. ONE_TRACK keeps the current item when a track has
	 * ended (AUTOMATIC); ALL_TRACKS wraps from the last item to the first; otherwise the end of the
	 * list stops the advance. Returns false if the current index did not move.
	 */
	public boolean next(AdvanceMode mode) {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		// Returns true with the index left as it is; a MANUAL Next under ONE_TRACK goes on to the
		// rules below and moves.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			int[] order = getShuffleOrder();
			// With no current item the position is -1, so this becomes 0 and play starts at the
			// first index of the order. Example: order [2,0,3,1] with current 3 gives position 2,
			// so the next index is order[3] = 1.
			int pos = positionInOrder(order, currentIndex) + 1;
			// Past the last position of this permutation: only ALL_TRACKS goes on, with a fresh
			// permutation for the next round.
			if (pos >= size) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return false;
				}
				order = reshuffle();
				// a new round does not start with the item that has just played
				pos = (order[0] == currentIndex && size > 1) ? 1 : 0;
			}
			currentIndex = order[pos];
			return true;
		}
		// Sequential example with three items: current 2 gives 3, which wraps to 0 under
		// ALL_TRACKS and otherwise returns false; current -1 gives 0.
		int index = currentIndex + 1;
		if (index >= size) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			index = 0;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * Moves to the previous item in play order. ALL_TRACKS wraps from the first item to the last;
	 * otherwise the start of the list stops it. Returns false if the current index did not move.
	 */
	public boolean previous() {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			int[] order = getShuffleOrder();
			// With no current item the position is -1 and this becomes -2, so it is treated as the
			// start of the order.
			int pos = positionInOrder(order, currentIndex) - 1;
			if (pos < 0) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return false;
				}
				// Wraps to the last position of the same permutation; unlike next, going back
				// never reshuffles.
				pos = size - 1;
			}
			currentIndex = order[pos];
			return true;
		}
		// With no current item there is nothing before it, so this takes the same path as being at
		// the first item.
		int index = isValidIndex(currentIndex) ? currentIndex - 1 : -1;
		if (index < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			index = size - 1;
		}
		currentIndex = index;
		return true;
	}

	private synchronized int[] getShuffleOrder() {
		// Made on the first shuffled move and then reused, so next and previous walk the same
		// permutation; a length that differs from the item count forces a new one.
		if (shuffleOrder == null || shuffleOrder.length != items.size()) {
			return reshuffle();
		}
		return shuffleOrder;
	}

	/**
	 * A new random play order.
	 */
	private synchronized int[] reshuffle() {
		// Creates the shared Random if nothing has created it yet.
		initDefaults();
		int size = items.size();
		int[] order = new int[size];
		for (int i = 0; i < size; i++) {
			order[i] = i;
		}
		// Fisher–Yates shuffle: each pass swaps position i with a random position from 0 to i, so
		// every permutation is equally likely. With 3 items it swaps position 2 with one of 0..2,
		// then position 1 with one of 0..1.
		for (int i = size - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		shuffleOrder = order;
		return order;
	}

	/**
	 * A linear search that gives -1 when the index is not in the order, which callers treat as the
	 * start of the order.
	 */
	private static int positionInOrder(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a Playlist, either at once from the four track arrays (loadResources) or, on the
	 * playlist manager's worker thread, by fetching every .pls/.m3u entry over HTTP and putting
	 * one live item per stream it names in its place (expand). build() gives the list; after a
	 * failed or cancelled expansion it gives null.
	 */
	public static class PlaylistExpander {
		/**
		 * Limits for each playlist fetch, in milliseconds; a server that stalls longer makes the
		 * fetch throw and the whole expansion fail.
		 */
		private static final int CONNECT_TIMEOUT_MS = 5000;
		private static final int READ_TIMEOUT_MS = 10000;
		private static final Pattern PLS_FILE = Pattern.compile("^File(\\d+)\\s*=\\s*(.+)$", Pattern.CASE_INSENSITIVE);

		/** Becomes Playlist.id. */
		public String name;
		public String title;
		public String ownerClass;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public int filesRes;
		public int titlesRes;
		public int trackTypesRes;
		public int descriptionsRes;

		/**
		 * Refilled by each load or expand; build copies it into the list.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private long expandedTime;
		/**
		 * Written on the worker thread and read from other threads (cancelled is also written from
		 * them), so each of these is volatile.
		 */
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean failed;
		private volatile boolean cancelled;
		/**
		 * The open fetch, published so cancel on another thread can disconnect it; null between
		 * fetches.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * The owner defaults to the class of the given context (the screen building the list).
		 */
		public PlaylistExpander(Context ctx) {
			// The name stays null until set, so a built list has a null id and matches no other
			// list in isSameList.
			this.ownerClass = ctx.getClass().getName();
		}

		public PlaylistExpander(String id, String title) {
			this.name = id;
			this.title = title;
		}

		/**
		 * Fills the list from the four string arrays as they are, without fetching anything.
		 */
		public PlaylistExpander loadResources(Context ctx, int files, int titles, int descriptions, int types) {
			Resources res = ctx.getResources();
			filesRes = files;
			titlesRes = titles;
			descriptionsRes = descriptions;
			trackTypesRes = types;
			String[] fileArray = res.getStringArray(files);
			String[] titleArray = res.getStringArray(titles);
			String[] descriptionArray = res.getStringArray(descriptions);
			String[] typeArray = res.getStringArray(types);
			// The files array decides the item count; shorter title, description or type arrays
			// give null for the missing entries.
			items.clear();
			for (int i = 0; i < fileArray.length; i++) {
				items.add(new AudioItem(fileArray[i], entry(titleArray, i), entry(descriptionArray, i),
						AudioItem.Type.parse(entry(typeArray, i))));
			}
			// Stamped now, so the built list's lastModified, and therefore its age, counts from
			// this call.
			expandedTime = System.currentTimeMillis();
			done = true;
			return this;
		}

		/**
		 * Fills the list from the four arrays, replacing each .pls/.m3u entry by one LIVE item per
		 * stream URL it names, with the entry's title and description. Blocks on the network, so it
		 * runs on a worker thread. A playlist that cannot be fetched or names no stream fails the
		 * whole expansion; cancel() stops it.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Resets the outcome flags for a new run; cancelled is never cleared, so once
			// cancelled an expander only ever builds null.
			running = true;
			done = false;
			failed = false;
			items.clear();
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					String file = files[i];
					String itemTitle = entry(titles, i);
					String itemDescription = entry(descriptions, i);
					if (isPlaylistFile(file)) {
						List<String> streams = fetchStreams(file.trim());
						// cancel may have disconnected this fetch mid-read, so the partial result
						// is dropped.
						if (cancelled) {
							break;
						}
						if (streams.isEmpty()) {
							throw new IOException("no stream in " + file);
						}
						for (String stream : streams) {
							items.add(new AudioItem(stream, itemTitle, itemDescription, AudioItem.Type.LIVE));
						}
					}
					else {
						items.add(new AudioItem(file, itemTitle, itemDescription, AudioItem.Type.parse(entry(types, i))));
					}
				}
				// A cancel at any point leaves done false and the time unset.
				if (!cancelled) {
					expandedTime = System.currentTimeMillis();
					done = true;
				}
			}
			catch (IOException e) {
				// An exception caused by cancel's disconnect is not counted as a failure; build
				// still gives null because cancelled is set.
				if (!cancelled) {
					e.printStackTrace();
					failed = true;
				}
			}
			finally {
				// Cleared on every way out, so isRunning turns false whether the run ended, failed
				// or was cancelled.
				running = false;
			}
			return this;
		}

		/**
		 * Reads a .pls (its FileN= lines, in N order) or .m3u (its lines that are not comments)
		 * and gives the stream URLs it names, relative ones resolved against the playlist's URL.
		 */
		private List<String> fetchStreams(String playlistUrl) throws IOException {
			URL url = new URL(playlistUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Published before any network wait, so a cancel during connect or read can reach it.
			connection = conn;
			try {
				conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
				conn.setReadTimeout(READ_TIMEOUT_MS);
				conn.setInstanceFollowRedirects(true);
				int code = conn.getResponseCode();
				// Any status outside 200-299 fails this fetch; the finally block still
				// disconnects.
				if (code < 200 || code >= 300) {
					throw new IOException("HTTP " + code + " for " + playlistUrl);
				}
				// Read after the response, so relative entries resolve against the address reached
				// after any redirects.
				URL base = conn.getURL();
				// Chosen from the address: anything not ending in .pls before its query is read as
				// m3u.
				boolean pls = isPls(playlistUrl);
				// Sorted by the numeric N, so File1, File2 and File10 come out in that order
				// whatever their order in the file; a repeated N keeps its last line.
				Map<Integer, String> plsEntries = new TreeMap<Integer, String>();
				List<String> streams = new ArrayList<String>();
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
				try {
					String line;
					// Checks cancelled on every line, so a cancel also ends a read that is still
					// receiving data.
					while (!cancelled && (line = reader.readLine()) != null) {
						line = line.trim();
						// Trimming keeps a leading byte-order mark, so it is removed here to let
						// the first line match.
						if (line.startsWith("\uFEFF")) {
							line = line.substring(1);
						}
						if (line.length() == 0) {
							continue;
						}
						if (pls) {
							Matcher m = PLS_FILE.matcher(line);
							if (m.matches()) {
								// Lines that are not FileN= entries, such as [playlist] or
								// TitleN=, are skipped.
								plsEntries.put(Integer.valueOf(m.group(1)), new URL(base, m.group(2).trim()).toString());
							}
						}
						else if (!line.startsWith("#")) {
							// Every non-empty line not starting with # is a stream, so #EXTINF
							// lines are skipped. A line that is not a valid URL throws
							// MalformedURLException, an IOException, and fails the expansion.
							streams.add(new URL(base, line).toString());
						}
					}
				}
				finally {
					reader.close();
				}
				if (pls) {
					streams.addAll(plsEntries.values());
				}
				return streams;
			}
			finally {
				// Cleared before disconnecting, so a later cancel does not touch a finished
				// connection.
				connection = null;
				conn.disconnect();
			}
		}

		private static boolean isPls(String file) {
			String path = file;
			int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			return path.toLowerCase(Locale.ROOT).endsWith(".pls");
		}

		/**
		 * Null for a missing array, or for one shorter than the files array, instead of an
		 * exception.
		 */
		private static String entry(String[] array, int index) {
			return array != null && index < array.length ? array[index] : null;
		}

		/**
		 * The list, or null after a failed or cancelled expansion. The expander's name becomes the
		 * list's id.
		 */
		public Playlist build() {
			if (failed || cancelled) {
				return null;
			}
			// The constructor copies items, so a later expand on this expander does not change the
			// built list.
			Playlist p = new Playlist(items);
			p.id = name;
			p.title = title;
			p.ownerClass = ownerClass;
			p.source = source;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.filesRes = filesRes;
			p.titlesRes = titlesRes;
			p.trackTypesRes = trackTypesRes;
			p.descriptionsRes = descriptionsRes;
			p.lastModified = expandedTime;
			return p;
		}

		/**
		 * Stops a running expansion; a fetch in progress is disconnected.
		 */
		public void cancel() {
			// Set first, so the worker sees the flag when the disconnect ends its read or connect.
			cancelled = true;
			// Read once into a local, because the worker may set the field to null at any moment.
			HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isDone() {
			return done;
		}
	}

	/**
	 * Reads a list from, and writes it to, a JSON file in the app's private files. Loading is two
	 * steps: start reads the file (the manager then checks lastModified for the maximum age) and
	 * finish builds the list from it.
	 */
	public static class PlaylistLoader {

		public enum State {
			IDLE,
			/** reading, building or saving */
			ACTIVE,
			/** the file is read and waits for finish */
			PAUSED,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so another thread can read it or set it to CANCELLED; once CANCELLED, start
		 * returns early, and fail, start and finish all keep that state.
		 */
		public volatile State state = State.IDLE;
		/**
		 * The time the list was expanded, as stored in the file (0 if it holds none).
		 */
		public long lastModified;

		/**
		 * Null when made with the no-argument constructor, which can only load; save needs a list.
		 */
		private final Playlist playlist;
		/**
		 * The object read by start and kept for finish.
		 */
		private JSONObject json;

		public PlaylistLoader() {
			this.playlist = null;
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. Throws FileNotFoundException when there is none, and IOException when it
		 * cannot be read or holds no valid list.
		 */
		public void start(Context ctx, String fileName) throws IOException {
			if (state == State.CANCELLED) {
				return;
			}
			state = State.ACTIVE;
			try {
				String text;
				InputStream in = ctx.openFileInput(fileName);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, n);
					}
					text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				}
				finally {
					in.close();
				}
				// Any JSON syntax error goes to the JSONException branch and becomes an
				// IOException.
				json = new JSONObject(text);
				// 0 when the key is missing or not a number.
				lastModified = json.optLong("lastModified", 0L);
			}
			catch (IOException e) {
				// A missing file arrives here as FileNotFoundException and is rethrown unchanged,
				// so callers can tell it apart from a bad file.
				fail();
				throw e;
			}
			catch (JSONException e) {
				fail();
				throw new IOException("invalid playlist file " + fileName, e);
			}
			if (state != State.CANCELLED) {
				state = State.PAUSED;
			}
		}

		/**
		 * Builds the list from the file read by start.
		 */
		public Playlist finish(Context ctx) throws IOException {
			// start has not read a file yet.
			if (json == null) {
				fail();
				throw new IOException("no playlist file read");
			}
			if (state != State.CANCELLED) {
				state = State.ACTIVE;
			}
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(optString(o, "uri"), optString(o, "title"),
							optString(o, "description"), AudioItem.Type.parse(optString(o, "type")));
					item.artist = optString(o, "artist");
					item.album = optString(o, "album");
					item.year = optString(o, "year");
					items.add(item);
				}
				Playlist p = new Playlist(items);
				p.id = optString(json, "id");
				p.title = optString(json, "title");
				p.ownerClass = optString(json, "ownerClass");
				p.folder = optString(json, "folder");
				// A name outside the enum throws IllegalArgumentException, which is caught below
				// and reported as an invalid file; a missing key falls back to the default.
				p.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				p.state = AudioService.PlaybackState.valueOf(json.optString("state", AudioService.PlaybackState.Stopped.name()));
				p.filesRes = json.optInt("filesRes");
				p.titlesRes = json.optInt("titlesRes");
				p.trackTypesRes = json.optInt("trackTypesRes");
				p.descriptionsRes = json.optInt("descriptionsRes");
				p.lastModified = lastModified;
				// An index stored for a longer list becomes -1 through setCurrentIndex.
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				if (state != State.CANCELLED) {
					state = State.DONE;
				}
				return p;
			}
			catch (JSONException | IllegalArgumentException e) {
				fail();
				throw new IOException("invalid playlist file", e);
			}
		}

		/**
		 * Writes the list given to the constructor to the file, replacing it.
		 */
		public void save(Context ctx, String fileName) throws IOException {
			if (playlist == null) {
				fail();
				throw new IOException("no playlist to save");
			}
			state = State.ACTIVE;
			try {
				JSONObject o = new JSONObject();
				// A null value makes put remove the key, so null fields are left out of the file
				// and read back as null through optString.
				o.put("id", playlist.id);
				o.put("title", playlist.title);
				o.put("ownerClass", playlist.ownerClass);
				o.put("folder", playlist.folder);
				o.put("source", playlist.source != null ? playlist.source.name() : null);
				o.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
				o.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
				o.put("filesRes", playlist.filesRes);
				o.put("titlesRes", playlist.titlesRes);
				o.put("trackTypesRes", playlist.trackTypesRes);
				o.put("descriptionsRes", playlist.descriptionsRes);
				o.put("currentIndex", playlist.getCurrentIndex());
				o.put("state", playlist.state != null ? playlist.state.name() : null);
				o.put("lastModified", playlist.lastModified);
				JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.getItem(i);
					JSONObject io = new JSONObject();
					io.put("uri", item.uri);
					io.put("title", item.title);
					io.put("description", item.description);
					// Stored in lower case; finish passes it through AudioItem.Type.parse.
					io.put("type", item.type != null ? item.type.name().toLowerCase(Locale.ROOT) : null);
					io.put("artist", item.artist);
					io.put("album", item.album);
					io.put("year", item.year);
					array.put(io);
				}
				o.put("items", array);
				// The whole text is built before the file is opened, so a JSON error leaves the
				// old file as it was.
				byte[] bytes = o.toString().getBytes(StandardCharsets.UTF_8);
				// MODE_PRIVATE replaces the file's contents and keeps the file readable by this
				// app only.
				OutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				}
				finally {
					out.close();
				}
				// Mirrors the saved list's time, so this loader reports the same value a loader
				// reading the file would.
				lastModified = playlist.lastModified;
				state = State.DONE;
			}
			catch (JSONException e) {
				fail();
				throw new IOException("cannot write playlist " + playlist.id, e);
			}
			catch (IOException e) {
				fail();
				throw e;
			}
		}

		/**
		 * Never overwrites CANCELLED, so a cancel made during a step stays visible.
		 */
		private void fail() {
			if (state != State.CANCELLED) {
				state = State.FAILED;
			}
		}

		private static String optString(JSONObject o, String name) {
			// isNull is true for a missing key or a JSON null; it is checked first because
			// optString turns a JSON null into the text "null".
			return o.isNull(name) ? null : o.optString(name, null);
		}

		public boolean isActive() {
			return state == State.ACTIVE;
		}

		public boolean isPaused() {
			return state == State.PAUSED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
