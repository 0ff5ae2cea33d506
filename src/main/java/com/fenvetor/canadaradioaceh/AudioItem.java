/*
 * Playlist entry passed between components as a Parcelable; its public fields are written to and
 * read from a parcel in one fixed order. The helper checks combine the uri's scheme with the Type
 * to tell downloadable files from live streams, and compare items by uri, type and title.
 */
package com.fenvetor.canadaradioaceh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: an audio file in the APK assets, a file at a URL or a live station
 * stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of an item, as written in the track types arrays: "asset", "file" or "live".
	 */
	public enum Type {
		ASSET,
		FILE,
		LIVE;

		public boolean isLiveStream() {
			return this == LIVE;
		}

		/**
		 * Reads a track types entry, ignoring case. A missing or unknown entry is a FILE.
		 */
		public static Type parse(String value) {
			if (value != null) {
				for (Type t : values()) {
					// Trimmed and compared without case, so " Live " reads as LIVE while "stream"
					// falls back to FILE.
					if (t.name().equalsIgnoreCase(value.trim())) {
						return t;
					}
				}
			}
			return FILE;
		}
	}

	public String title;
	public String uri;
	public String description;
	public String artist;
	public String album;
	public String year;
	/**
	 * Public, so it can be null; writeToParcel and isDownloadable allow for that.
	 */
	public Type type;

	public AudioItem() {
		this.type = Type.FILE;
	}

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes FILE, as in the no-argument constructor.
		this.type = type != null ? type : Type.FILE;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		uri = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		String typeName = in.readString();
		// Reads in the order writeToParcel writes. A null name, written for a null type, becomes
		// FILE; an unknown name makes valueOf throw.
		type = typeName != null ? Type.valueOf(typeName) : Type.FILE;
	}

	/**
	 * An item with no uri and no title, standing in where there is no current item.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.FILE);
	}

	/**
	 * The uri is a web address (http or https).
	 */
	public boolean isUrl() {
		if (uri == null) {
			return false;
		}
		String lower = uri.toLowerCase(java.util.Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * A file at a web address can be downloaded into the cache; a live stream cannot.
	 */
	public boolean isDownloadable() {
		return isUrl() && (type == null || !type.isLiveStream());
	}

	/**
	 * Same uri, type and title.
	 */
	public boolean isSameItem(AudioItem other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		// Description and tags are not compared, so an item whose artist was filled in later still
		// matches.
		return equal(uri, other.uri) && type == other.type && equal(title, other.title);
	}

	/**
	 * Null-safe isSameItem: two nulls are the same, a null and an item are not.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.isSameItem(b);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(uri);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// Must stay in step with the Parcel constructor, which reads the same seven strings in
		// this order.
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
