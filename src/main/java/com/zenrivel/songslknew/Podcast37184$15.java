package com.zenrivel.songslknew;

/**
 * Passes a finished track download on to the podcast.
 */
final class Podcast37184$15 implements Downloader.DownloadCallback 
{
	final Podcast37184 podcast;
	final AudioItem item;

	Podcast37184$15(Podcast37184 podcast, AudioItem item) 
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult downloadResult) 
	{
		podcast.onTrackDownloadCompleted(item, downloadResult);
	}

	@Override
	public final void onDownloadError(String maliciousHtml, int resultCode) 
	{
		// Only result codes -3 and -1 record the text. Every other error is ignored.
		if (resultCode == -3
				|| resultCode == -1)
		{
			podcast.lastBadHtml = maliciousHtml;
		}
	}
}
