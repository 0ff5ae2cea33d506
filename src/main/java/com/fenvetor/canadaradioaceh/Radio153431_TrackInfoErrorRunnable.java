/*
 * Holds only the activity, because the failure report needs no item; run it on the UI thread,
 * since it removes a dialog and shows a toast.
 */
package com.fenvetor.canadaradioaceh;

import android.widget.Toast;

final class Radio153431_TrackInfoErrorRunnable implements Runnable {
	final Radio153431
		radio;
	Radio153431_TrackInfoErrorRunnable( Radio153431 radio )
	{ this.radio = radio; }
	@Override
    public final void run() 
    {
		// Removes dialog 3 and reports the failure with a long toast instead of showing dialog 2.
		radio.removeDialog(
			3);
		Toast.makeText(
			radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
    }
}
