/*
 * Binds a bitrate-info lookup to a Radio153433 activity and the item it was started for. A result
 * is shown for that captured item, and the page from either of two error codes is kept in the
 * activity's lastBadHtml.
 */
package com.fenvetor.canadaradioaceh;

final class Radio153433_MetadataResultCallback implements BitrateInfoTask.ResultCallback {
    final Radio153433 radio; final AudioItem item;
    Radio153433_MetadataResultCallback(Radio153433 radio, AudioItem item) {
        this.radio = radio; this.item = item;
    }
    @Override
    public final void onResult(ShoutcastInfo metadataInfo) {
        // Forwards the metadata for this item to the activity.
        radio.showTrackInfo(item, metadataInfo);}
    @Override
    public final void onError(String html, int code) {
         switch(code)
        {
            // Only a page that is no /7.html and a bad URL keep the page in lastBadHtml; any other
            // code leaves it unchanged.
            case BitrateInfoTask.ERROR_NOT_7_HTML: case BitrateInfoTask.ERROR_BAD_URL: radio.lastBadHtml = html; break;
        }
    }
}
