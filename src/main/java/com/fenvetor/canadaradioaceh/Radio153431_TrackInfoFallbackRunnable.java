/*
 * Shows track info built from the item alone. It removes dialog 3, ends the refresh and saves
 * playback state before the fields change, sets the title and description from the item, blanks
 * the looked-up fields, and opens dialog 2.
 */
package com.fenvetor.canadaradioaceh;

final class Radio153431_TrackInfoFallbackRunnable implements Runnable {
	final 
	Radio153431 radio;
	final 
	AudioItem item;
	Radio153431_TrackInfoFallbackRunnable( Radio153431 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
    public final void run() 
    {
		// Fallback that shows only the item's own title and description and clears every fetched
		// field.
		radio.removeDialog(
			3);
		radio.endRefresh();
		radio.savePlaybackState();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription =
			item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// Uses the same dialog as a successful track-info lookup.
		radio.showDialog(
			2);
    }
}
