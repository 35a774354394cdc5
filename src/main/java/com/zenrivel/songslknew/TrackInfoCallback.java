package com.zenrivel.songslknew;

/**
 * Fills the owner's track info fields from the item and the optional TrackInfo, then shows dialog
 * 2.
 */
final class TrackInfoCallback implements TrackInfoHandler {
	final Podcast37185 owner;
	final AudioItem item;
	
	TrackInfoCallback(final Podcast37185 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// close the pending dialog before calling showDialog() again
		this.owner.removeDialog(3);
		
		// reset previous values
		this.owner.clearTrackInfo();
		
		// set track info properties
		this.owner.trackInfoTitle = this.item.title;
		
		// A null TrackInfo gives empty strings rather than nulls.
		if (null != trackInfo) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
			
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
			
		}
		
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		// The values must be assigned before the views are refreshed, or the old text would be
		// shown.
		this.owner.refreshTrackInfoViews();
		
		this.owner.showingTrackInfo = true;
		
		// access the views
		this.owner.prepareTrackInfo();
		
		// show the dialog
		this.owner.showDialog(2);
	}
	
}
