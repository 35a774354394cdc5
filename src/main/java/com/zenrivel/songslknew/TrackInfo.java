/*
 * Holds the four text tags read from a track through a MediaMetadataRetriever. Each tag absent
 * from the source becomes an empty string, so callers never check for null. The retriever must
 * already have its data source set when the constructor runs. release ends the retriever's use and
 * swallows the IOException it may throw.
 */
package com.zenrivel.songslknew;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track; a missing tag is "".
 */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/** Reads the tags from a retriever that has its data source set. */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing more to release
		}
	}

	/**
	 * extractMetadata gives null for a key the source does not carry; that case becomes "".
	 */
	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
