package com.dordenor.umbulngentiaw;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats a runnable on the main thread every interval while running. The owner starts it by
 * posting task with a delay of interval and setting running, and stops it by removing task from
 * handler and clearing running.
 */
public class BlinkTimer {
	/** Handler of the main thread, where task is posted. */
	public final Handler handler = new Handler(Looper.getMainLooper());

	/** Milliseconds between two runs. */
	public long interval = 500;

	/** True while task is posted; task posts itself again only while it is set. */
	public volatile boolean running;

	/** Runs the runnable, then posts itself again after interval while running. */
	public final Runnable task;

	public BlinkTimer(final Runnable runnable) {
		task = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
