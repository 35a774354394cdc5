package com.zenrivel.songslknew;

// inner class of Podcast37186
final class Podcast37186$17 implements Runnable {
    final Podcast37186 owner;
    final AudioItem item;
    Podcast37186$17(Podcast37186 podcast, AudioItem audioitem)
    {
        owner = podcast;
        item = audioitem;
    }
    /**
     * Same outcome as a null result in Podcast37186$16: path and source are kept and every text
     * field is blank before dialog 2 opens.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Podcast37186.access$3800(owner);
        Podcast37186.access$4000(owner);
        owner.trackFile = item.path;
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackComment = "";
        owner.trackSource = item.source;
        Podcast37186.access$3600(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
