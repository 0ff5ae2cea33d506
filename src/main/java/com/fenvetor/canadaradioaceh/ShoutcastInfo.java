/*
 * Holds one SHOUTcast station's status, listener counts, bitrate and song title, built from the
 * text of its /7.html page. parse takes the body out of any HTML wrapper, splits it into at most
 * seven comma fields and reads the first six as integers. Any other form gives null, and empty()
 * stands for no data.
 */
package com.fenvetor.canadaradioaceh;

import java.util.Locale;

/**
 * A station's figures as a SHOUTcast v1 server reports them in its /7.html page.
 */
public class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	/** Non-zero when the station's source is on the air. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	/**
	 * The arguments follow the /7.html field order, not the order in which the fields are
	 * declared.
	 */
	public ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is stored as "", so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The one "no figures" instance; the screens compare with it by reference.
	 */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Parses a /7.html page, whose body is "current,status,peak,max,unique,bitrate,song title"
	 * (the song title may itself hold commas). Returns null when the page is not of that form.
	 */
	public static ShoutcastInfo parse(String html) {
		if (html == null) {
			return null;
		}
		String text = html;
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body");
		if (start >= 0) {
			// The text begins after the '>' that closes the tag, so attributes such as <body
			// bgcolor=x> are skipped. A '<body' with no '>' after it is rejected.
			start = lower.indexOf('>', start);
			if (start < 0) {
				return null;
			}
			int end = lower.indexOf("</body", start);
			// Without a closing body tag, everything up to the end of the page is taken.
			text = html.substring(start + 1, end >= 0 ? end : html.length());
		}
		// The limit of 7 keeps commas of the title in the last field: "5,1,9,100,4,128,A, B" gives
		// the title "A, B".
		String[] fields = text.trim().split(",", 7);
		// Six fields are enough; the title is then empty.
		if (fields.length < 6) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		}
		catch (NumberFormatException e) {
			// A blank, non-numeric or out-of-int-range figure rejects the whole page.
			return null;
		}
		return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
			fields.length > 6 ? fields[6].trim() : "");
	}
}
