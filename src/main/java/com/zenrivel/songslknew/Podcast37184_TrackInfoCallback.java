/*
 * Handles a finished track info lookup for Podcast37184. The title and description come from the
 * track item; artist, album and year come from the result, or are blank when there is none;
 * shoutcast is always blank. The scroll is reset to 0 and showingTrackInfo is set before dialog 2
 * opens.
 */
package com.zenrivel.songslknew;

final class Podcast37184_TrackInfoCallback implements TrackInfoHandler 
{
	final Podcast37184 podcast;
	final AudioItem item;

	Podcast37184_TrackInfoCallback(Podcast37184 podcast, AudioItem item) 
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		// The progress dialog is removed before the track info dialog is shown.
		podcast.removeDialog(3);
		podcast.trackInfoTitle = item.title;
		// With no track info the dialog still shows, with empty artist, album and year.
		if (trackInfo != null) 
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else 
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
