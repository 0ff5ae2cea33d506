package com.fenvetor.canadaradioaceh;

final class Radio153433$16 implements TrackInfoCallback {
    final Radio153433 this$0; final AudioItem val$item;
    Radio153433$16( Radio153433  radio153433, AudioItem aaudioitem) {
        super();
        this$0 = radio153433;
        val$item = aaudioitem;}
    @Override
    @SuppressWarnings("deprecation")
    public final void onTrackInfo(TrackInfo ti) {
        this$0.removeDialog(3);
        Radio153433.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (ti != null) {
            this$0.trackInfoArtist = ti.artist;
            this$0.trackInfoAlbum = ti.album;
            this$0.trackInfoYear = ti.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // All track fields are set before showDialog(2), so the dialog is built from this item.
        Radio153433.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio153433.access$5400(this$0);
        this$0.showDialog(2);
    }
}
