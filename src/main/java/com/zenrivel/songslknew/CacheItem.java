/*
 * Holds one immutable cache entry and the State values a row can show, each State carrying the
 * string resource of its status text.
 */
package com.zenrivel.songslknew;

import android.content.Context;

/**
 * An unchangeable snapshot of one cache entry: its state, whether a complete downloaded file is
 * kept for it (pinned), the path of that file and the stored playback position in milliseconds.
 */
public class CacheItem {
	public enum State {
		NONE(0),
		READY(0),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(0);

		/**
		 * A label id of 0 marks a state with no status text; getLabel then returns an empty string
		 * without reading resources.
		 */
		private final int labelId;

		State(int labelId) {
			this.labelId = labelId;
		}

		/** The text of the status line; empty for the states that show none. */
		public String getLabel(Context context) {
			return labelId != 0 ? context.getString(labelId) : "";
		}
	}

	/**
	 * Shared by every empty() call: state NONE, not pinned, empty path and progress -1, the value
	 * used for no stored position.
	 */
	private static final CacheItem EMPTY = new CacheItem(State.NONE, false, "", -1);

	public final State state;
	public final boolean pinned;
	public final String filePath;
	public final int progress;

	CacheItem(State state, boolean pinned, String filePath, int progress) {
		this.state = state;
		this.pinned = pinned;
		this.filePath = filePath;
		this.progress = progress;
	}

	/** The item of a key that has no entry. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
