/*
 * On the LoadTask background thread, reads the asset's descriptor range with a
 * MediaMetadataRetriever and builds a TrackInfo from it. onPostExecute then delivers the result to
 * the handler, null if the source could not be read; the retriever and the descriptor are released
 * on every path.
 */
package com.zenrivel.songslknew;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track and hands them, or null, to the handler.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoHandler handler;

	public AssetInfoTask(TrackInfoHandler handler) {
		this.handler = handler;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is used, so the task must be executed with at least one.
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			TrackInfo.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// nothing more to release
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		handler.onTrackInfo(info);
	}
}
