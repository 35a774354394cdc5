/*
 * Chooses whether an uncached episode plays by streaming right away or only after downloading.
 */
package com.zenrivel.songslknew;

/**
 * How an episode that is not in the download cache is played: streamed at once, or downloaded
 * first. The names are the values of the DEFAULT_PLAY_MODE list preference.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
