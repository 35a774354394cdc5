package com.zenrivel.songslknew;

/**
 * Passes a finished track download on to the podcast.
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
	public final void onError(String maliciousHtml, int resultCode) 
	{
		// Only result codes -3 and -1 record the text. Every other error is ignored.
		if (resultCode == -3
				|| resultCode == -1)
		{
			podcast.lastBadHtml = maliciousHtml;
		}
	}
}
