package com.zenrivel.songslknew;

import android.widget.Toast;

/**
 * Replaces pending dialog 3 with a long error toast.
 */
final class TrackInfoErrorTask implements Runnable {
		final Podcast37185 owner;
		
		TrackInfoErrorTask(Podcast37185 owner) {
			this.owner = owner;
		}
		
		@Override
		public final void run() {
			// close the pending dialog before showing the error
			owner.removeDialog(3);
			
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

		}
	}
