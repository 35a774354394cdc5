/*
 * Both directions go through the string array R.array.activity_000_classes. A screen's theme id is
 * the position of its full class name in that array, and getThemeName turns a position back into a
 * class and reads that activity's label from the package manager.
 */
package com.zenrivel.songslknew;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Maps a podcast screen to its theme id, the index of its class in R.array.activity_000_classes
 * (-1 when it is not there), and a theme id to the title of that screen.
 */
public final class ResourceHelper {
	private ResourceHelper() {
	}

	/** The theme id of the calling screen itself. */
	public static int getThemeId(Context context) {
		return getThemeId(context, context.getClass().getName());
	}

	/** The theme id of the screen with the given full class name. */
	public static int getThemeId(Context context, String className) {
		// indexOf compares whole names exactly, so a class that is not listed, a subclass of a
		// listed screen included, gets -1.
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
	}

	/** The title of the screen with the theme id, or the app's name for an unknown id. */
	public static String getThemeName(Context context, int themeId) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager pm = context.getPackageManager();
		// An id out of range, such as -1, and a listed class the manifest does not declare both
		// end with the app's label.
		if (themeId >= 0 && themeId < classes.length) {
			try {
				return pm.getActivityInfo(new ComponentName(context, classes[themeId]), 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// not declared: the app's name below
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
