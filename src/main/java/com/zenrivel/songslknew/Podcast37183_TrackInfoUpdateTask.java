/*
 * A Runnable that opens the track info dialog with artist, album, year and shoutcast blank, after
 * closing dialog 3, and with the scroll reset to the top.
 */
package com.zenrivel.songslknew;

/**
 * Shows track info with no lookup result: only title and description come from the track item.
 */
final class Podcast37183_TrackInfoUpdateTask implements Runnable {
    Podcast37183_TrackInfoUpdateTask(Podcast37183 owner, AudioItem trackItem) {
        this.owner = owner;
        this.trackItem = trackItem;
    }
    @Override
    public final void run() {
        // Unlike Podcast37183_TrackInfoCallback, it leaves pendingTask and pendingItem as they
        // are.
        owner.removeDialog(Podcast37183.DIALOG_GET_TRACK_INFO);
        owner.trackTitle = trackItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = trackItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Podcast37183.DIALOG_TRACK_INFO);
    }
    final Podcast37183 owner;
    final AudioItem trackItem;
}
