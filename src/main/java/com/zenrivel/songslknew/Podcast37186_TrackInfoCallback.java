/*
 * Finishes a track info load in Podcast37186. It closes the busy dialog, drops the owner's
 * loadTask and trackInfoItem, resets the scroll, fills the track fields and opens the info dialog.
 * Unlike the other podcasts' callbacks, the title here comes from the result, not from the track
 * item. The description always comes from the item.
 */
package com.zenrivel.songslknew;

// track info of a non-live item in Podcast37186, from the tags read from its file
final class Podcast37186_TrackInfoCallback implements TrackInfoHandler {
    final Podcast37186 owner;
    final AudioItem item;
    Podcast37186_TrackInfoCallback(Podcast37186 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(Podcast37186.TRACK_BUSY_DIALOG);
        owner.loadTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoScrollY = 0;
        // Without track info, title, artist, album and year are blanked so no values from an
        // earlier track remain.
        if(trackInfo != null)
        {
            owner.trackInfoTitle = trackInfo.title;
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoTitle = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blank on both paths.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All track fields are filled and showingTrackInfo is set before the dialog is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(Podcast37186.TRACK_INFO_DIALOG);
    }
}
