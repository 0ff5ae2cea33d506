/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenvetor.canadaradioaceh;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Radio153432 activity;

    UnableToGetInfoRunnable(Radio153432 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Radio153432.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
