/*
 * Receives the tags an AudioInfoTask found for a track and opens the track info dialog with them.
 * It first clears the radio's pending task and item and hides the progress indicators. The title
 * and description always come from the item given at construction; only artist, album and year
 * come from the tags.
 */
package com.fenvetor.canadaradioaceh;

final class Radio153433_TrackInfoLoadedCallback implements AudioInfoTask.Callback {
    final Radio153433 radio; final AudioItem item;
    Radio153433_TrackInfoLoadedCallback(Radio153433 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;}
    @Override
    @SuppressWarnings("deprecation")
    public final void handleResult(AudioItem it, String title, String album, String artist, String year) {
        radio.metadataTask = null;
        radio.pendingItem = null;
        radio.removeDialog(Radio153433.PROGRESS_DIALOG);
        radio.hideRefreshSpinner();
        radio.trackInfoTitle = item.title;
        // The three tags go together: if any one is present, all three are copied, nulls included;
        // if none is present, all three become empty strings.
        if (artist != null || album != null || year != null) {
            radio.trackInfoArtist = artist;
            radio.trackInfoAlbum = album;
            radio.trackInfoYear = year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.scrollY = 0;
        // All track fields are set before the track info dialog is shown, so it is built from this
        // item.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.savePreferences();
        radio.showDialog(Radio153433.TRACK_INFO_DIALOG);
    }
}
