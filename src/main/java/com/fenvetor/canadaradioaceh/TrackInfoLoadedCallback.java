package com.fenvetor.canadaradioaceh;

/**
 * Fills the owner's track info from the result, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoLoadedCallback implements InfoCallback {

	final private Radio153434 owner;
  TrackInfoLoadedCallback(Radio153434 radio, AudioItem audioItem) {
      this.owner = radio;
      this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
	  owner.removeDialog(3);
	  owner.resetTrackInfo();
	  owner.trackInfoTitle = item.title;
      if(info != null) {
    	  owner.trackInfoArtist = info.artist;
    	  owner.trackInfoAlbum = info.album;
    	  owner.trackInfoYear = info.year;
      } else {
    	  owner.trackInfoArtist = "";
    	  owner.trackInfoAlbum = "";
    	  owner.trackInfoYear = "";
      }

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshTrackInfo();
      owner.showingTrackInfo = true;
      owner.updateTrackInfoViews();
      owner.showDialog(2);
  }

    private final AudioItem item;
}
