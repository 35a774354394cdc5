/*
 * Runnable for a Podcast37184 lookup with no result. It removes dialog 3, fills the title and
 * description from the track item, blanks the other text fields and opens dialog 2 scrolled to the
 * top.
 */
package com.zenrivel.songslknew;

final class Podcast37184_TrackInfoUpdateTask implements Runnable 
{
	final Podcast37184 podcast;
	final AudioItem item;

	Podcast37184_TrackInfoUpdateTask(Podcast37184 podcast, AudioItem item) 
	{
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Same as Podcast37184_TrackInfoCallback with null info.
	 */
	@Override
	public final void run() 
	{
		podcast.removeDialog(3);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
