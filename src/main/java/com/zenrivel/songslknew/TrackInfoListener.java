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
	public final void onError(String uri, int errorCode) {
		// Only these two codes store the uri in lastFailedUri. Any other error is ignored.
		if (errorCode==Downloader.ERROR_HTTP_STATUS || errorCode==Downloader.ERROR_BAD_PAGE) {
			this.owner.lastFailedUri = uri;
		}
	}
}
