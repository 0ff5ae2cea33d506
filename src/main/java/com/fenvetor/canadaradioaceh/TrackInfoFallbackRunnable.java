/*
 * Fills the owner's track info from the AudioItem alone, with no fetched metadata, then shows
 * dialog 2 after closing dialog 3 and stopping the refresh progress.
 */
package com.fenvetor.canadaradioaceh;

final class TrackInfoFallbackRunnable implements Runnable {
	
	final private Radio153434 owner;
	
  TrackInfoFallbackRunnable(Radio153434 radio, AudioItem audioItem) {
      this.owner = radio;
      this.item = audioItem;
  }

  @Override
  public final void run() {
	  owner.removeDialog(3);
	  owner.stopRefreshProgress();
	  owner.savePlaybackState();
	  owner.trackInfoTitle = item.title;
	  // Artist, album, year and Shoutcast text are blanked so values from an earlier track do not
	  // show.
	  owner.trackInfoArtist = "";
	  owner.trackInfoAlbum = "";
	  owner.trackInfoYear = "";
	  owner.trackInfoShoutcast = "";
	  owner.trackInfoDescription = item.description;
	  owner.updateTrackInfoViews();
	  owner.showingTrackInfo = true;
      owner.showDialog(2);
  }

    private final AudioItem item;
}
