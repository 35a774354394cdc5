/*
 * A Runnable Podcast37186 runs when a load yields no tags. It ends the load as
 * Podcast37186_TrackInfoCallback does, closing the busy dialog and clearing loadTask and
 * trackInfoItem, then opens the info dialog.
 */
package com.zenrivel.songslknew;

// track info of an item in Podcast37186 whose tags could not be read
final class Podcast37186_TrackInfoUpdateTask implements Runnable {
    final Podcast37186 owner;
    final AudioItem item;
    Podcast37186_TrackInfoUpdateTask(Podcast37186 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    /**
     * Same outcome as a null result in Podcast37186_TrackInfoCallback: the description is kept and every other
     * text field is blank before the track info dialog opens.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(Podcast37186.TRACK_BUSY_DIALOG);
        owner.loadTask = null;
        owner.trackInfoItem = null;
        // The scroll resets so the new dialog starts at the top.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Podcast37186.TRACK_INFO_DIALOG);
    }
}
