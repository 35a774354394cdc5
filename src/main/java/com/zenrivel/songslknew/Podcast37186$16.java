package com.zenrivel.songslknew;

// inner class of Podcast37186
final class Podcast37186$16 implements TrackInfoListener {
    final Podcast37186 owner;
    final AudioItem item;
    Podcast37186$16(Podcast37186 podcast, AudioItem audioitem)
    {
        owner = podcast;
        item = audioitem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Podcast37186.access$3800(owner);
        owner.trackFile = item.path;
        // Without track info, title, artist and album are blanked so no values from an earlier
        // track remain.
        if(trackinfo != null)
        {
            owner.trackTitle = trackinfo.title;
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
        } else
        {
            owner.trackTitle = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
        }
        owner.trackComment = "";
        owner.trackSource = item.source;
        Podcast37186.access$3600(owner);
        // All track fields are filled and trackInfoReady is set before dialog 2 is shown.
        owner.trackInfoReady = true;
        Podcast37186.access$4000(owner);
        owner.showDialog(2);
    }
}
