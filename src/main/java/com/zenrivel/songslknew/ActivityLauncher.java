/*
 * Wraps a single startActivity call in a Runnable, so that code taking a deferred action, such as
 * AdHelper.showInterstitial, can open a screen later.
 */
package com.zenrivel.songslknew;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, for example once an interstitial ad has closed.
 */
public class ActivityLauncher implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public ActivityLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
