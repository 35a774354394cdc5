package com.zenrivel.songslknew;

// inner class of Podcast37186
final class Podcast37186_TrackInfoListener implements Downloader.DownloadListener {
    final Podcast37186 owner;
    final AudioItem item;
    Podcast37186_TrackInfoListener(Podcast37186 podcast, AudioItem audioitem)
    {
        owner = podcast;
        item = audioitem;
    }
    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        owner.showTrackInfo(item, downloadresult);
    }
    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the stream's uri; other codes leave lastBadHtml as it was.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
