package com.privator.ali_bnmhmd;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action again and again on the main thread while started, e.g. to blink a view.
 */
public class BlinkTimer {
	/** Time between two runs of the action, in milliseconds. */
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkTimer(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/**
	 * Starts the runs. A timer already started keeps its one schedule.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
