package com.zenrivel.songslknew;

import android.widget.Toast;

// inner class of Podcast37186
final class Podcast37186_TrackInfoErrorTask implements Runnable {
    final Podcast37186 owner;
    Podcast37186_TrackInfoErrorTask(Podcast37186 podcast)
    {
        owner = podcast;
    }
    @Override
    public final void run()
    {
        // Dismisses dialog 3 without opening dialog 2.
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
