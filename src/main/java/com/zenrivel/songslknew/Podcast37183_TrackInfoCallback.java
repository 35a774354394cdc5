/*
 * Ends a track info lookup for Podcast37183. It clears the pending task and item the owner keeps
 * while a lookup runs, takes the title and description from the track item and the rest from the
 * result, and resets the scroll and showingTrackInfo before showDialog.
 */
package com.zenrivel.songslknew;

/**
 * Fills the owner's track fields from the result, then shows dialog 2 in place of dialog 3.
 */
final class Podcast37183_TrackInfoCallback implements TrackInfoHandler {
    Podcast37183_TrackInfoCallback(Podcast37183 owner, AudioItem trackItem) {
        this.owner = owner;
        this.trackItem = trackItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Podcast37183.DIALOG_GET_TRACK_INFO);
        // The fetch is over, so it is no longer saved as pending.
        owner.pendingTask = null;
        owner.pendingItem = null;
        // The title always comes from the track item, never from the result.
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
        // The shoutcast field is blanked on every path, so no earlier value carries over.
        owner.trackShoutcast = "";
        owner.trackDescription = trackItem.description;
        // A new dialog opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Podcast37183.DIALOG_TRACK_INFO);
    }
    final Podcast37183 owner;
    final AudioItem trackItem;
}
