package com.fenvetor.canadaradioaceh;

/**
 * Passes metadata results for one audio item to the owning activity.
 */
final class MetadataResultCallback implements BitrateInfoTask.ResultCallback {
  MetadataResultCallback(Radio153434 radio, AudioItem audioItem) {
      this.owner = radio;
      this.item = audioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
	  owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String html, int code) {
      // A page that is no /7.html and a bad URL keep the returned html on the owner. Every other
      // code is ignored.
      switch(code) {
      case BitrateInfoTask.ERROR_NOT_7_HTML:
      case BitrateInfoTask.ERROR_BAD_URL:
    	  owner.lastBadHtml = html;
      default:
      }
  }

    private final Radio153434 owner;
    private final AudioItem item;
}
