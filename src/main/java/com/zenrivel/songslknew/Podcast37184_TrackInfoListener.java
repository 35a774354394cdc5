/*
 * Holds the podcast and the track a download was started for. onResult hands both to
 * podcast.showTrackInfo, and onError changes only lastBadHtml, never a dialog or a track field.
 */
package com.zenrivel.songslknew;

/**
 * Passes a live stream's status, read by Downloader, on to the podcast.
 */
final class Podcast37184_TrackInfoListener implements Downloader.DownloadListener 
{
	final Podcast37184 podcast;
	final AudioItem item;

	Podcast37184_TrackInfoListener(Podcast37184 podcast, AudioItem item) 
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) 
	{
		podcast.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String uri, int errorCode) 
	{
		// Only these two errors record the uri. Every other error is ignored.
		if (errorCode == Downloader.ERROR_HTTP_STATUS
				|| errorCode == Downloader.ERROR_BAD_PAGE)
		{
			podcast.lastBadHtml = uri;
		}
	}
}
