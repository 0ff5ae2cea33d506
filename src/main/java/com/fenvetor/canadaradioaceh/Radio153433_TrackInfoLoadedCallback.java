package com.fenvetor.canadaradioaceh;

final class Radio153433$16 implements AudioInfoTask.Callback {
    final Radio153433 this$0; final AudioItem val$item;
    Radio153433$16( Radio153433  radio153433, AudioItem aaudioitem) {
        super();
        this$0 = radio153433;
        val$item = aaudioitem;}
    @Override
    @SuppressWarnings("deprecation")
    public final void handleResult(AudioItem it, String title, String album, String artist, String year) {
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.removeDialog(3);
        this$0.hideRefreshSpinner();
        this$0.trackInfoTitle = val$item.title;
        if (artist != null || album != null || year != null) {
            this$0.trackInfoArtist = artist;
            this$0.trackInfoAlbum = album;
            this$0.trackInfoYear = year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.scrollY = 0;
        // All track fields are set before showDialog(2), so the dialog is built from this item.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.savePreferences();
        this$0.showDialog(2);
    }
}
