/*
 * Handles the lookup result for one item: it removes dialog 3, calls cancelGetTrackInfo, fills the
 * six trackInfo fields, passes them on through populateTrackInfoIntent, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.valvoria.neffex;

final class Audioplayer_1581750157_bd3010fc81_TrackInfoCallback implements
		TrackInfoCallback {
	private final Audioplayer_1581750157_bd3010fc81 audioPlayer;
	private final AudioItem item;
	
	Audioplayer_1581750157_bd3010fc81_TrackInfoCallback(
			Audioplayer_1581750157_bd3010fc81 soundplayer,
			AudioItem item) {
		this.audioPlayer=soundplayer;
		this.item=item;
	}
	
	/**
	 * Title and url always come from the item. Artist, album and description come from trackInfo,
	 * or are empty when it is null. Comment is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the lookup cancelled before the fields change and dialog 2 is
		// shown.
		audioPlayer.removeDialog(3);
		audioPlayer.cancelGetTrackInfo();
		
		audioPlayer.trackInfoTitle=item.title;
		if(trackInfo!=null) {
			audioPlayer.trackInfoArtist=trackInfo.artist;
			audioPlayer.trackInfoAlbum=trackInfo.album;
			audioPlayer.trackInfoDescription=trackInfo.description;
		}
		else {
			audioPlayer.trackInfoArtist="";
			audioPlayer.trackInfoAlbum="";
			audioPlayer.trackInfoDescription="";
		}
		audioPlayer.trackInfoComment="";
		// Url is the item's path on both branches, the path loadTrackInfo passed to the lookup.
		audioPlayer.trackInfoUrl=item.path;
		// Reads all six fields, so every assignment above must come first.
		audioPlayer.populateTrackInfoIntent();
		audioPlayer.showingTrackInfo=true;
		// Runs after the fields and the flag here, the reverse of the fallback runnable's order.
		audioPlayer.cancelOnScreenOrientationChange();
		audioPlayer.showDialog(2);
	}	
}
