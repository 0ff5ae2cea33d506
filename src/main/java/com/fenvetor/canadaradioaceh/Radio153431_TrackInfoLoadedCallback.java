/*
 * Receives the result of an audio-info lookup for the captured item and fills the activity's track
 * fields from it before opening dialog 2. Unlike the fallback, it saves playback state after the
 * fields are set, and the title shown is always the captured item's own.
 */
package com.fenvetor.canadaradioaceh;

final class Radio153431_TrackInfoLoadedCallback 
	implements AudioInfoTask.Callback
{
	final Radio153431
		radio;
	final 
	AudioItem item;
	Radio153431_TrackInfoLoadedCallback( 
		Radio153431 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void handleResult(
		AudioItem it, String title, String album, String artist, String year)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(
			3);
		radio.endRefresh();
		radio.trackTitle = item.title;
		// A failed lookup (no tags at all) clears artist, album and year, so no values from an
		// earlier item show.
		if( null != artist || null != album || null != year )
		{
			// Reached when any one tag is present; all three are then copied as given, so a
			// missing one stays null rather than empty.
			radio.trackArtist =
				artist;
			radio.trackAlbum =
				album;
			radio.trackYear =
				year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription =
			item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.savePlaybackState();
		radio.showDialog(
			2);
	}
}
