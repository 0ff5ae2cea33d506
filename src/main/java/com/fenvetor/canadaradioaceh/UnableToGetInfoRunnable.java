package com.fenvetor.canadaradioaceh;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Radio153432 activity;

    UnableToGetInfoRunnable(Radio153432 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
