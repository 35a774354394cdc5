/*
 * Static helpers on a context's theme: attribute lookup through resolveAttribute, wrapping a
 * context in another theme, and reading textColorPrimary, which can be read from a context that
 * wrapTheme returns.
 */
package com.zenrivel.songslknew;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Resolves theme attributes, such as the toolbar theme and the text colour it gives.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id a theme attribute points to, or 0 when the theme does not set it. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows attribute references to the final value; an attribute that
		// holds a literal value, such as a raw colour, resolves with resourceId 0.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/** The context with the theme (for example a toolbar theme overlay) laid over its own. */
	public static Context wrapTheme(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The primary text colour of the context's theme; white when it sets none. */
	public static int getTextColor(Context themed) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.WHITE);
		// The colour is read before recycle, because the array goes back to a shared pool and must
		// not be used afterwards.
		a.recycle();
		return color;
	}
}
