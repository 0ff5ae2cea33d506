package com.fenvetor.canadaradioaceh;

/**
 * Forwards metadata fetch results to the activity for one audio item.
 */
final class MetadataResultListener implements BitrateInfoTask.ResultCallback {
    final Radio153432 activity;
    final AudioItem item;

    MetadataResultListener(Radio153432 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.activity.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the returned HTML; all other codes are dropped.
        if ((code == -3) || (code == -1)) {
            this.activity.lastBadHtml = html;
        }
    }
}
