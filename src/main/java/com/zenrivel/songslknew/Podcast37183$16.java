package com.zenrivel.songslknew;

/**
 * Fills the owner's track fields from the result, then shows dialog 2 in place of dialog 3.
 */
final class Podcast37183$16 implements TrackInfoListener {
    Podcast37183$16(Podcast37183 listener, AudioItem trackItem) {
        this.owner = listener;
        this.trackItem = trackItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        // Resetting first means no field from a previous track survives before each field is set
        // again below.
        Podcast37183.resetTrackInfo(owner);
        owner.trackTitle = trackItem.title;
        // A null result still shows the dialog, with artist, album and year blank and title and
        // description from the track item.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = trackItem.description;
        // Populating runs only after every field is set, and the dialog is prepared before it is
        // shown.
        Podcast37183.populateTrackInfo(owner);
        owner.showingTrackInfo = true;
        Podcast37183.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
    final Podcast37183 owner;
    final AudioItem trackItem;
}
