/*
 * Links a Downloader request to Podcast37186. onResult passes the result to showTrackInfo together
 * with the item stored at construction. onError writes only lastBadHtml, never a dialog or a track
 * field.
 */
package com.zenrivel.songslknew;

// track info of a live item in Podcast37186, read from its stream's status page
final class Podcast37186_TrackInfoListener implements Downloader.DownloadListener {
    final Podcast37186 owner;
    final AudioItem item;
    Podcast37186_TrackInfoListener(Podcast37186 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(DownloadResult result)
    {
        owner.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String uri, int code)
    {
        // Only an error status or a bad status page records the stream's uri; other codes leave
        // lastBadHtml as it was.
        if(code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE)
            owner.lastBadHtml = uri;
    }
}
