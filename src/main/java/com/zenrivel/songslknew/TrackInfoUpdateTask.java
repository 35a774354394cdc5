package com.zenrivel.songslknew;

/**
 * Shows the track info dialog using only the item's title and description, with every other field
 * blanked.
 */
final class TrackInfoUpdateTask implements Runnable {
	final Podcast37185 owner;
	final AudioItem item;
	
	TrackInfoUpdateTask(Podcast37185 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// close the pending dialog before calling showDialog() again
		this.owner.removeDialog(3);
		
		// reset previous values
		this.owner.clearTrackInfo();
		
		// access the views
		this.owner.prepareTrackInfo();
		
		// set values
		this.owner.trackInfoTitle = this.item.title;
		
		// These are set to empty strings so no values from an earlier track remain.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		this.owner.refreshTrackInfoViews();
		
		this.owner.showingTrackInfo = true;
		
		// show track information dialog
		this.owner.showDialog(2);
	}
	
}
