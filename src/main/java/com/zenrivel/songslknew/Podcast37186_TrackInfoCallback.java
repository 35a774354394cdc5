package com.zenrivel.songslknew;

// inner class of Podcast37186
final class Podcast37186_TrackInfoCallback implements TrackInfoHandler {
    final Podcast37186 owner;
    final AudioItem item;
    Podcast37186_TrackInfoCallback(Podcast37186 podcast, AudioItem audioitem)
    {
        owner = podcast;
        item = audioitem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.loadTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoScrollY = 0;
        // Without track info, title, artist, album and year are blanked so no values from an
        // earlier track remain.
        if(trackinfo != null)
        {
            owner.trackInfoTitle = trackinfo.title;
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoTitle = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All track fields are filled and showingTrackInfo is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
