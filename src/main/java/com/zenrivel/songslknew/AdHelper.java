/*
 * Every ad hook is either a no-op or an immediate call. loadAd only hides the given container,
 * showInterstitial runs its action synchronously on the caller's thread, and reset and
 * onActivityStop do nothing.
 */
package com.zenrivel.songslknew;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not available here: no banner or interstitial is ever
 * shown. The banner container stays hidden and an action that waits for an interstitial runs at once.
 */
public final class AdHelper {
	private AdHelper() {
	}

	/** Loads a banner into the container; with no ad service the container stays hidden. */
	public static void loadAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	/** Resets the ad state after the screen comes back. */
	public static void reset() {
	}

	/** Shows an interstitial, then runs the action. */
	public static void showInterstitial(Activity activity, Runnable action) {
		// A null action is skipped, so callers may pass null when nothing should follow.
		if (action != null) {
			action.run();
		}
	}

	public static void onActivityStop(Activity activity) {
	}
}
