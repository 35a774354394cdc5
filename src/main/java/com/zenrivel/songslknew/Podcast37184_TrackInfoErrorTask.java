/*
 * The failure path for a Podcast37184 lookup, run as a Runnable; it changes none of the podcast's
 * track info fields.
 */
package com.zenrivel.songslknew;

import android.widget.Toast;

final class Podcast37184_TrackInfoErrorTask implements Runnable 
{
	final Podcast37184 podcast;

	Podcast37184_TrackInfoErrorTask(Podcast37184 podcast) 
	{
		this.podcast = podcast;
	}

	/**
	 * Closes the progress dialog and shows only a toast, not the track info dialog.
	 */
	@Override
	public final void run() 
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
