/*
 * A Runnable the owner runs when a lookup fails; it ends with only the toast and leaves dialog 2
 * and the owner's track fields as they were.
 */
package com.zenrivel.songslknew;

import android.widget.Toast;

/**
 * Failure path: dialog 3 is removed and a long toast says track info could not be fetched.
 */
final class Podcast37183_TrackInfoErrorTask implements Runnable {
    Podcast37183_TrackInfoErrorTask(Podcast37183 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(Podcast37183.DIALOG_GET_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    final Podcast37183 owner;
}
