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
        // Only a page that is no /7.html and a bad URL keep the returned HTML; all other codes
        // are dropped.
        if ((code == BitrateInfoTask.ERROR_NOT_7_HTML) || (code == BitrateInfoTask.ERROR_BAD_URL)) {
            this.activity.lastBadHtml = html;
        }
    }
}
