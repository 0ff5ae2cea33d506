/*
 * Receives fetched tag data for an AudioItem, copies it into the owner's track info fields, saves
 * playback state and switches from dialog 3 to dialog 2.
 */
package com.fenvetor.canadaradioaceh;

final class TrackInfoLoadedCallback implements AudioInfoTask.Callback {

	final private Radio153434 owner;
  TrackInfoLoadedCallback(Radio153434 radio, AudioItem audioItem) {
      this.owner = radio;
      this.item = audioItem;
  }

  @Override
  public final void handleResult(AudioItem it, String title, String album, String artist, String year) {
	  owner.removeDialog(3);
	  owner.stopRefreshProgress();
	  // The title and description come from the item given at construction, not from the title
	  // argument or it.
	  owner.trackInfoTitle = item.title;
      // If any one of the three is non-null, all three are copied as given, so the others can stay
      // null; only when all are null are they set to empty strings.
      if(artist != null || album != null || year != null) {
    	  owner.trackInfoArtist = artist;
    	  owner.trackInfoAlbum = album;
    	  owner.trackInfoYear = year;
      } else {
    	  owner.trackInfoArtist = "";
    	  owner.trackInfoAlbum = "";
    	  owner.trackInfoYear = "";
      }

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.savePlaybackState();
      owner.showDialog(2);
  }

    private final AudioItem item;
}
