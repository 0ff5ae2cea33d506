package com.fenvetor.canadaradioaceh;

final class Radio153433$17 implements Runnable {
    final Radio153433 this$0; final AudioItem val$item;
    Radio153433$17( Radio153433 radio153433, AudioItem aaudioitem) {
        super();
        this$0 = radio153433;
        val$item = aaudioitem;}
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.hideRefreshSpinner();
        this$0.savePreferences();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
