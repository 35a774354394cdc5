/*
 * Connects Downloader to Podcast37183. A result goes to owner.showTrackInfo, paired with the track
 * given at construction. An error only updates lastBadHtml and never touches the dialogs.
 */
package com.zenrivel.songslknew;

/**
 * Download callback for one track. The result is handed back to the owner together with the track
 * it was made for.
 */
final class Podcast37183_TrackInfoListener implements Downloader.DownloadListener {
    Podcast37183_TrackInfoListener(Podcast37183 owner, AudioItem trackItem) {
        this.owner = owner;
        this.trackItem = trackItem;
    }
    @Override
    public final void onResult(DownloadResult result) {
    	owner.showTrackInfo(trackItem, result);
    }
    @Override
    public final void onError(String url, int errorCode) {
    	// Only these two codes record the url in lastBadHtml. Other errors are ignored.
    	if (errorCode == Downloader.ERROR_HTTP_STATUS || errorCode == Downloader.ERROR_BAD_PAGE) {
    		// A later error of either kind overwrites the url recorded before it.
    		this.owner.lastBadHtml = url;
    	}
    }
    final Podcast37183 owner;
	private final AudioItem trackItem;
}
