package com.zenrivel.songslknew;

import android.widget.Toast;

/**
 * Failure path: dialog 3 is removed and a long toast says track info could not be fetched.
 */
final class Podcast37183$18 implements Runnable {
    Podcast37183$18(Podcast37183 listener) {
        this.owner = listener;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    final Podcast37183 owner;
}
