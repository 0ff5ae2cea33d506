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
      // Codes -3 and -1 keep the returned html on the owner. Every other code is ignored.
      switch(code) {
      case -3:
      case -1:
    	  owner.lastBadHtml = html;
      default:
      }
  }

    private final Radio153434 owner;
    private final AudioItem item;
}
