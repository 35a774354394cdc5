/*
 * Immutable listener counts, on-air flag, bitrate and song title from one stream status page, with
 * one shared instance standing for no status.
 */
package com.zenrivel.songslknew;

/**
 * A live stream's status as its SHOUTCAST status page reports it.
 */
public class DownloadResult {
	/**
	 * All numbers are zero, so online reads as off the air, and the title is empty, so
	 * getSongTitle stays non-null for it too.
	 */
	private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero when the stream is on the air. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	DownloadResult(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one result that stands for no status; compare with ==. */
	public static DownloadResult empty() {
		return EMPTY;
	}

	/** The song playing now, never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
