package com.fenvetor.canadaradioaceh;

final class Radio153433$15 implements BitrateInfoTask.ResultCallback {
    final Radio153433 this$0; final AudioItem val$item;
    Radio153433$15(Radio153433 radio153433, AudioItem audioItem) {
        super(); this$0 = radio153433; val$item = audioItem;
    }
    @Override
    public final void onResult(ShoutcastInfo metadataInfo) {
        // Forwards the metadata for this item to the activity.
        this$0.showTrackInfo(val$item, metadataInfo);}
    @Override
    public final void onError(String html, int code) {
         switch(code)
        {
            case 0:break;
            // Only codes -3 and -1 keep the page in lastBadHtml; 0 and any other code leave it
            // unchanged.
            case -3: case -1: this$0.lastBadHtml = html; break;
        }
    }
}
