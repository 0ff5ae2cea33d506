package com.fenvetor.canadaradioaceh;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  TrackInfoErrorRunnable(Radio153434 radio) {
      this.owner = radio;
  }

  @Override
  public final void run() {
	  owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }

	private final Radio153434 owner;

}
