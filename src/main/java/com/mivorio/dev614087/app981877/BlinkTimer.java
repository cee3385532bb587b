/*
 * Runs a task on the main looper every PERIOD_MS until stopped. start posts tick once, and tick
 * runs the task and then reposts itself, so the chain lasts until stop removes the pending tick.
 * The running flag keeps a second start from posting a second chain, which would run the task
 * twice per period.
 */
package com.mivorio.dev614087.app981877;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed period until stopped; the screens flip the elapsed
 * time view with it to show that playback is paused.
 */
public class BlinkTimer {
	/** Half a blink: the view is shown for one period and hidden for the next. */
	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, PERIOD_MS);
		}
	};
	private boolean running;

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/**
	 * Starts the ticks; a timer already running goes on as it is.
	 */
	public void start() {
		if (running)
			return;
		running = true;
		// The first run comes one period after start, not at once.
		handler.postDelayed(tick, PERIOD_MS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
