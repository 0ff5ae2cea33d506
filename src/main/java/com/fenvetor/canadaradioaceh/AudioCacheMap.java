/*
 * Holds cache records in a LinkedHashMap keyed by source URI, so records keep their insertion
 * order through toJson and fromJson. Every access to the records takes the map's own monitor. The
 * setters change a record under that lock, then delete files and call listeners after releasing
 * it, so a slow listener does not block other threads. The setters create records on demand, while
 * the getters return copies or defaults and never create one.
 */
package com.fenvetor.canadaradioaceh;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of one audio cache file, keyed by source URI. All methods may be called from any
 * thread; the listeners are called outside the map's lock, on the calling thread.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		/**
		 * Reports a cached file the map removed by itself: the file of a record that was given a
		 * new file name.
		 *
		 * @param filename the source URI of the record
		 * @param filepath the full path of the file
		 * @param removed true when the file is gone
		 */
		void onDeleted(String filename, String filepath, boolean removed);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Volatile so a listener set on one thread is seen by the thread that fires it. Each firing
	 * reads the field once into a local, so a concurrent change to null cannot strike between the
	 * check and the call.
	 */
	public volatile DeleteListener deleteListener;
	public volatile AudioCacheBinding.StatusListener itemStatusListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener theDeleteListener) {
		deleteListener = theDeleteListener;
	}

	/**
	 * The app's cache directory on external storage, where downloads go.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.fenvetor.canadaradioaceh/cache").getPath();
	}

	/**
	 * Callers must hold the map's lock. The first use of a URI creates its record, so the setters
	 * never find a URI missing.
	 */
	private CacheItem obtain(String theUri) {
		CacheItem item = items.get(theUri);
		if (item == null) {
			item = new CacheItem();
			items.put(theUri, item);
		}
		return item;
	}

	private void fireStatusChange(String theUri, CacheItem.CacheStatus theStatus) {
		AudioCacheBinding.StatusListener listener = itemStatusListener;
		if (listener != null) {
			listener.onStatusChange(theUri, theStatus);
		}
	}

	public boolean isTracked(String theUri) {
		synchronized (this) {
			return theUri != null && items.containsKey(theUri);
		}
	}

	/**
	 * @return true when the URI's record is marked downloaded and names a file
	 */
	public boolean isCached(String theUri) {
		synchronized (this) {
			CacheItem item = theUri != null ? items.get(theUri) : null;
			// Both conditions are needed, because setFileName clears downloaded and a record with
			// an empty name has no file.
			return item != null && item.downloaded && item.fileName.length() > 0;
		}
	}

	/**
	 * @return a copy of the URI's record, or an empty record when the URI is not tracked
	 */
	public CacheItem getItem(String theUri) {
		synchronized (this) {
			CacheItem item = theUri != null ? items.get(theUri) : null;
			// Returning a copy keeps callers from changing a record outside the lock.
			return item != null ? item.copy() : CacheItem.empty();
		}
	}

	/**
	 * @return the full path of the URI's file, or "" when it has none
	 */
	public String getFilePath(String theUri) {
		String fileName;
		synchronized (this) {
			CacheItem item = theUri != null ? items.get(theUri) : null;
			fileName = item != null ? item.fileName : "";
		}
		// For example, fileName "a2.mp3" gives "a2.mp3" inside getDirectory(); a record without a
		// name gives "".
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	/**
	 * A file name that no record uses and no file in the directory has, with the extension of the
	 * URI's last path segment, e.g. "a1.mp3".
	 */
	public String createFileName(String theUri) {
		String extension = "";
		if (theUri != null) {
			String path = theUri;
			int end = path.indexOf('?');
			if (end >= 0) {
				path = path.substring(0, end);
			}
			end = path.indexOf('#');
			if (end >= 0) {
				path = path.substring(0, end);
			}
			String segment = path.substring(path.lastIndexOf('/') + 1);
			int dot = segment.lastIndexOf('.');
			// dot > 0 skips names that only start with a dot, and the length test allows at most
			// five characters after the dot. "track.backup.flac" gives ".flac";
			// "file.longextension" gives no extension.
			if (dot > 0 && segment.length() - dot <= 6) {
				extension = segment.substring(dot);
			}
		}
		File directory = new File(getDirectory());
		synchronized (this) {
			// Tries a1, a2 and so on, and returns the first name that is neither on disk nor in a
			// record. With no such file and no records, the result is "a1" plus the extension.
			for (int n = 1; ; n++) {
				String name = "a" + n + extension;
				boolean used = new File(directory, name).exists();
				// Once the disk check has found the name taken, the record scan is skipped.
				for (CacheItem item : items.values()) {
					if (used) {
						break;
					}
					used = name.equals(item.fileName);
				}
				if (!used) {
					return name;
				}
			}
		}
	}

	/**
	 * Gives the URI's record a file name, creating the record if needed. A record that had
	 * another file loses that file: it is deleted, reported to the delete listener, and the record
	 * is no longer marked downloaded.
	 */
	public void setFileName(String theUri, String theFileName) {
		String name = theFileName != null ? theFileName : "";
		String oldPath = null;
		CacheItem.CacheStatus status;
		synchronized (this) {
			CacheItem item = obtain(theUri);
			// Setting the same name again does nothing: the file is kept, downloaded stays set and
			// no listener fires.
			if (name.equals(item.fileName)) {
				return;
			}
			if (item.fileName.length() > 0) {
				oldPath = new File(getDirectory(), item.fileName).getPath();
			}
			item.fileName = name;
			// The new name has no downloaded file yet, so the record needs setDownloaded(true)
			// again.
			item.downloaded = false;
			status = item.status;
		}
		// Deletion and the listener call run after the lock is released. Only an old file that
		// still exists is deleted and reported.
		if (oldPath != null) {
			File oldFile = new File(oldPath);
			if (oldFile.exists()) {
				boolean removed = oldFile.delete();
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleted(theUri, oldPath, removed);
				}
			}
		}
		// The status is unchanged, but listeners are told because the record's file changed.
		fireStatusChange(theUri, status);
	}

	/**
	 * @return the URI's status, NONE when it is not tracked
	 */
	public CacheItem.CacheStatus getStatus(String theUri) {
		synchronized (this) {
			CacheItem item = theUri != null ? items.get(theUri) : null;
			return item != null ? item.status : CacheItem.CacheStatus.NONE;
		}
	}

	/**
	 * Sets the URI's status, creating the record if needed, and tells the status listener.
	 */
	public void setStatus(String theUri, CacheItem.CacheStatus theStatus) {
		synchronized (this) {
			obtain(theUri).status = theStatus;
		}
		fireStatusChange(theUri, theStatus);
	}

	public void setDownloaded(String theUri, boolean theDownloaded) {
		CacheItem.CacheStatus status;
		synchronized (this) {
			// A newly created record fires even when the requested flag equals the new record's
			// default, so listeners learn of the new URI.
			boolean created = !items.containsKey(theUri);
			CacheItem item = obtain(theUri);
			if (item.downloaded == theDownloaded && !created) {
				return;
			}
			item.downloaded = theDownloaded;
			status = item.status;
		}
		fireStatusChange(theUri, status);
	}

	/**
	 * Stores the URI's playback position.
	 */
	public void setProgress(String theUri, int theProgress) {
		CacheItem.CacheStatus status;
		synchronized (this) {
			boolean created = !items.containsKey(theUri);
			CacheItem item = obtain(theUri);
			// Same rule as setDownloaded: unchanged progress on an existing record fires nothing.
			if (item.progress == theProgress && !created) {
				return;
			}
			item.progress = theProgress;
			status = item.status;
		}
		fireStatusChange(theUri, status);
	}

	/**
	 * Copies the records of theOther into this map; they replace records for the same URI.
	 */
	public void merge(AudioCacheMap theOther) {
		// Merging a map into itself would only copy records onto themselves.
		if (theOther == null || theOther == this) {
			return;
		}
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		// The other map's lock and this one's are taken one after the other, never together, so
		// two threads merging two maps into each other cannot deadlock. Copies are stored, so the
		// two maps share no records, and no listener is called.
		synchronized (theOther) {
			for (Map.Entry<String, CacheItem> entry : theOther.items.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
	}

	/**
	 * The map as {"items":[{"uri","fileName","downloaded","status","progress"},...]}.
	 */
	JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject json = new JSONObject();
				json.put("uri", entry.getKey());
				json.put("fileName", item.fileName);
				json.put("downloaded", item.downloaded);
				// The enum name is written so that fromJson can read it back with valueOf.
				json.put("status", item.status.name());
				json.put("progress", item.progress);
				array.put(json);
			}
		}
		JSONObject result = new JSONObject();
		result.put("items", array);
		return result;
	}

	/**
	 * Reads what toJson wrote into a new map without listeners.
	 *
	 * @throws IllegalArgumentException for an unknown status name
	 */
	static AudioCacheMap fromJson(JSONObject theJson) throws JSONException {
		AudioCacheMap result = new AudioCacheMap(null);
		JSONArray array = theJson.getJSONArray("items");
		// A missing key or wrong type throws JSONException and the partly built map is dropped. A
		// repeated uri keeps its last record.
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.fileName = json.getString("fileName");
			item.downloaded = json.getBoolean("downloaded");
			item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
			item.progress = json.getInt("progress");
			result.items.put(json.getString("uri"), item);
		}
		return result;
	}
}
