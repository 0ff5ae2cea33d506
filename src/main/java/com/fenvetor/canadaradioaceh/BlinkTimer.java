/*
 * Repeats a runnable on the main looper every 500 ms, starting one interval after start() and
 * ending at stop(); the runnable is never run on the calling thread.
 */
package com.fenvetor.canadaradioaceh;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every 500 ms from start() until stop().
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	/**
	 * Volatile so that a tick already taken off the queue sees stop() and does not repost.
	 */
	private volatile boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				runnable.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkTimer(Runnable runnable) {
		this.runnable = runnable;
	}

	/**
	 * Does nothing while the timer is already running.
	 */
	public synchronized void start() {
		if (!running) {
			running = true;
			// The first run comes one interval after start, not at once.
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public synchronized void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
