package com.zenrivel.songslknew;

/**
 * Results go to owner.loadTrackInfo() together with the item bound at construction.
 */
final class TrackInfoListener implements Downloader.DownloadListener {
	final Podcast37185 owner;
	final AudioItem item;
	
	TrackInfoListener(final Podcast37185 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult info) {
		this.owner.loadTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only these two codes store errorMessage in lastFailedHtml. Any other error is ignored.
		if (errorCode==-3 || errorCode==-1) {
			this.owner.lastFailedHtml = errorMessage;
		}
	}
}
