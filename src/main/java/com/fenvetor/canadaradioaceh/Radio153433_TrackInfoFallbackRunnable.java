/*
 * Opens the track info dialog without fetched tags. It clears progress state and saves
 * preferences, then takes only the title and description from the item and blanks the other
 * fields.
 */
package com.fenvetor.canadaradioaceh;

final class Radio153433_TrackInfoFallbackRunnable implements Runnable {
    final Radio153433 radio; final AudioItem item;
    Radio153433_TrackInfoFallbackRunnable(Radio153433 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;}
    @Override
    public final void run() {
        radio.removeDialog(Radio153433.PROGRESS_DIALOG);
        radio.hideRefreshSpinner();
        radio.savePreferences();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Views are refreshed from the fields just set, before the dialog opens.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(Radio153433.TRACK_INFO_DIALOG);
    }
}
