/*
 * Run by Podcast37186 when a load fails. Unlike Podcast37186_TrackInfoUpdateTask, it leaves
 * loadTask, trackInfoItem and the track fields untouched and only closes the busy dialog and shows
 * the toast.
 */
package com.zenrivel.songslknew;

import android.widget.Toast;

// ends a track info load of Podcast37186 that has no item
final class Podcast37186_TrackInfoErrorTask implements Runnable {
    final Podcast37186 owner;
    Podcast37186_TrackInfoErrorTask(Podcast37186 owner)
    {
        this.owner = owner;
    }
    @Override
    public final void run()
    {
        // Dismisses the busy dialog without opening the track info dialog.
        owner.removeDialog(Podcast37186.TRACK_BUSY_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
