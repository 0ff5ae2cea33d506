/*
 * Handles a failed track info lookup: removes the progress dialog, then shows a long toast saying
 * the track info could not be read.
 */
package com.fenvetor.canadaradioaceh;

import android.widget.Toast;

final class Radio153433_TrackInfoErrorRunnable implements Runnable {
    final Radio153433 radio;
    Radio153433_TrackInfoErrorRunnable(Radio153433 radio) {
        this.radio = radio;}
    @Override
    public final void run() {
        radio.removeDialog(Radio153433.PROGRESS_DIALOG);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
