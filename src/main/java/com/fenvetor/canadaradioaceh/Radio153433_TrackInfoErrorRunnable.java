package com.fenvetor.canadaradioaceh;

import android.widget.Toast;

final class Radio153433$18 implements Runnable {
    final Radio153433 this$0;
    Radio153433$18( Radio153433 radio153433) {
        super();
        this$0 = radio153433;}
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
