/*
 * Names the states of a playlist manager's last step: in progress, finished, failed or cancelled.
 */
package com.zenrivel.songslknew;

/**
 * Status of a playlist manager's last step. Persisted by name(), so names must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDED,
	SAVED,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
