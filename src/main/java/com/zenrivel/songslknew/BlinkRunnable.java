/*
 * Repeats a caller's runnable on the main looper: start() posts this object at once, each run()
 * calls the runnable and posts itself again BLINK_DELAY ms later, and stop() removes the pending
 * post.
 */
package com.zenrivel.songslknew;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every BLINK_DELAY ms from start() until stop().
 */
public class BlinkRunnable implements Runnable {
	static final long BLINK_DELAY = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private boolean running;

	public BlinkRunnable(Runnable blink) {
		this.blink = blink;
	}

	/** Starts blinking; does nothing while already blinking. */
	public void start() {
		// The flag keeps a second start() from posting a second chain, which would call the
		// runnable twice per period.
		if (!running) {
			running = true;
			handler.post(this);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		blink.run();
		handler.postDelayed(this, BLINK_DELAY);
	}
}
