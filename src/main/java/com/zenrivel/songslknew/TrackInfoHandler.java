/*
 * Callback through which a background tag read hands back its result.
 */
package com.zenrivel.songslknew;

/**
 * Receives the tags read from a track on the main thread; null when none could be read.
 */
public interface TrackInfoHandler {
	void onTrackInfo(TrackInfo info);
}
