/*
 * Read-only lookups of the download cache by key, giving a stored playback position or a state,
 * plus a callback type for state changes.
 */
package com.zenrivel.songslknew;

/**
 * Read access to the per-URI download cache state, as shown in the playlist rows.
 */
public interface CacheIndex {
	/** The stored playback position of the key in milliseconds, or -1 when none is stored. */
	int getProgress(String key);

	/** The cache state of the key, NONE when it has no entry. */
	CacheItem.State getState(String key);

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.State state);
	}
}
