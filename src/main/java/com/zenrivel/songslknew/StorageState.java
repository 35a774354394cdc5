/*
 * Two checks on Environment.getExternalStorageState. A read-only mount counts as readable but not
 * as available, so code that writes must use isExternalStorageAvailable.
 */
package com.zenrivel.songslknew;

import android.os.Environment;

/**
 * The state of the external storage that holds downloaded episodes.
 */
public final class StorageState {
	private StorageState() {
	}

	/** True when files on external storage can be read (mounted, perhaps read-only). */
	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** True when external storage is mounted for writing, so a download can be stored. */
	public static boolean isExternalStorageAvailable() {
		// Every other state, such as unmounted or removed, returns false from both methods.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
