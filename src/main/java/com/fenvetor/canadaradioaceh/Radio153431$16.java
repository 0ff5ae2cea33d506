package com.fenvetor.canadaradioaceh;

final class Radio153431$16 
	implements InfoCallback
{
	final Radio153431
		radio;
	final 
	AudioItem item;
	Radio153431$16( 
		Radio153431 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(
		TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(
			3);
		Radio153431.resetTrackInfo( radio);
		radio.trackInfoTitle = item.title;
		// A null info clears artist, album and year, so no values from an earlier item show.
		if( null != info )
		{
			radio.trackInfoArtist =
				info.title;
			radio.trackInfoAlbum =
				info.album;
			radio.trackInfoYear =
				info.artist;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription =
			item.description;
		Radio153431.refreshTrackInfoViews( radio);
		radio.showingTrackInfo = true;
		Radio153431.dismissProgressDialog( radio);
		radio.showDialog(
			2);
	}
}
