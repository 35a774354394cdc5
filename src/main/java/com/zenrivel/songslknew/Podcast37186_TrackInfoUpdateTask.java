package com.zenrivel.songslknew;

// inner class of Podcast37186
final class Podcast37186_TrackInfoUpdateTask implements Runnable {
    final Podcast37186 owner;
    final AudioItem item;
    Podcast37186_TrackInfoUpdateTask(Podcast37186 podcast, AudioItem audioitem)
    {
        owner = podcast;
        item = audioitem;
    }
    /**
     * Same outcome as a null result in Podcast37186_TrackInfoCallback: the description is kept and every other
     * text field is blank before dialog 2 opens.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.loadTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
