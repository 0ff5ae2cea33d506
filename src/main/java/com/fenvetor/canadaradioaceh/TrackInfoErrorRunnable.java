/*
 * Closes dialog 3 on the owning Radio153434 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.fenvetor.canadaradioaceh;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  TrackInfoErrorRunnable(Radio153434 radio) {
      this.owner = radio;
  }

  @Override
  public final void run() {
	  owner.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

	private final Radio153434 owner;

}
