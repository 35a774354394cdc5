package com.zenrivel.songslknew;

/**
 * Shows track info with no lookup result: only title and description come from the track item.
 * Here prepareTrackInfoDialog() runs before the fields are filled.
 */
final class Podcast37183$17 implements Runnable {
    Podcast37183$17(Podcast37183 listener, AudioItem trackItem) {
        this.owner = listener;
        this.trackItem = trackItem;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast37183.resetTrackInfo(owner);
        Podcast37183.prepareTrackInfoDialog(owner);
        owner.trackTitle = trackItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = trackItem.description;
        Podcast37183.populateTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    final Podcast37183 owner;
    final AudioItem trackItem;
}
