package com.zenrivel.songslknew;

import android.os.Environment;

/**
 * State checks that need no Context.
 */
public final class NetworkUtils {
	private NetworkUtils() {
	}

	/**
	 * True while the external storage, where downloads are kept, is mounted and writable. The
	 * cache service asks it before it downloads into or deletes from its folder there.
	 */
	public static boolean isConnected() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
