package com.zenrivel.songslknew;

// inner class of Podcast37186
final class Podcast37186$15 implements Downloader.DownloadListener {
    final Podcast37186 owner;
    final AudioItem item;
    Podcast37186$15(Podcast37186 podcast, AudioItem audioitem)
    {
        owner = podcast;
        item = audioitem;
    }
    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        Podcast37186.access$2300(owner, item, downloadresult);
    }
    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only codes -3 and -1 record the message; other codes leave downloadError as it was.
        if(i == -3 || i == -1)
            owner.downloadError = s;
    }
}
