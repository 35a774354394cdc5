/*
 * Reads a remote track's tags off the main thread, then passes the TrackInfo, or null on failure,
 * to the handler on the main thread.
 */
package com.zenrivel.songslknew;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track and hands them, or null, to the handler.
 */
public class UrlInfoTask extends LoadTask<String, TrackInfo> {
	private final TrackInfoHandler handler;

	public UrlInfoTask(TrackInfoHandler handler) {
		this.handler = handler;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URI is read; the empty map sends no extra request headers. A
			// RuntimeException from an unreadable source turns into a null result.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on success and failure alike; the TrackInfo has already stored its tag strings
			// by then.
			TrackInfo.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		handler.onTrackInfo(info);
	}
}
