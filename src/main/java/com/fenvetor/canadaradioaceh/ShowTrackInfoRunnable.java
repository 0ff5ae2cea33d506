/*
 * Shows the track-info dialog for one AudioItem using only the item's title and description, with
 * the artist, album, year and Shoutcast fields blanked. It closes the progress dialog and stops
 * the spinner first, and it saves playback state before the fields are filled.
 */
package com.fenvetor.canadaradioaceh;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio153432 activity;

    ShowTrackInfoRunnable(Radio153432 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Radio153432.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopRefreshSpinner();
        this.activity.savePlaybackState();
        this.activity.trackInfoTitle = this.item.title;
        // Fields are blanked because no tag data comes through this path, so values from an
        // earlier lookup are not shown.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(Radio153432.DIALOG_TRACK_INFO);
    }
}
