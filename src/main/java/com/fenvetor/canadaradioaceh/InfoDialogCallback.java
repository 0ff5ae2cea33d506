/*
 * Turns the result of an AudioInfoTask for one AudioItem into the track-info dialog on the
 * Radio153432 activity. It closes the progress dialog, stops the spinner, fills the activity's
 * trackInfo fields from the item and the returned tags, saves playback state and then shows the
 * dialog.
 */
package com.fenvetor.canadaradioaceh;

final class InfoDialogCallback implements AudioInfoTask.Callback {
    final AudioItem item;
    final Radio153432 activity;

    InfoDialogCallback(Radio153432 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void handleResult(AudioItem it, String title, String album, String artist, String year) {
        this.activity.removeDialog(Radio153432.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopRefreshSpinner();
        // The title comes from the item held since construction, not from the title argument the
        // task passes in.
        this.activity.trackInfoTitle = this.item.title;
        // A failed lookup (no tags at all) leaves the fields as empty strings, never null.
        if (artist != null || album != null || year != null) {
            this.activity.trackInfoArtist = artist;
            this.activity.trackInfoAlbum = album;
            this.activity.trackInfoYear = year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // No Shoutcast data comes through this path, so the field is blanked instead of keeping a
        // value from an earlier lookup.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoShowing = true;
        this.activity.savePlaybackState();
        this.activity.showDialog(Radio153432.DIALOG_TRACK_INFO);
    }
}
