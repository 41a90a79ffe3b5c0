/*
 * Alternative success handler given to TrackInfo.load that builds dialog 2 from the bound item
 * without any lookup data.
 */
package com.valvoria.neffex;

final class Audioplayer_1581750157_bd3010fc81_ShowTrackInfoRunnable implements
		Runnable {
	private final Audioplayer_1581750157_bd3010fc81 audioPlayer;
	private final AudioItem item;
	
	Audioplayer_1581750157_bd3010fc81_ShowTrackInfoRunnable(
			Audioplayer_1581750157_bd3010fc81 soundplayer,
			AudioItem item) {
		this.audioPlayer=soundplayer;
		this.item=item;
	}
	
	/**
	 * Same fields as the track info callback, but only title and url are filled, from the item.
	 * The rest are blank.
	 */
	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		audioPlayer.cancelGetTrackInfo();
		// cancelOnScreenOrientationChange runs before the fields are set here, whereas the track
		// info callback calls it after them.
		audioPlayer.cancelOnScreenOrientationChange();
		audioPlayer.trackInfoTitle=item.title;
		audioPlayer.trackInfoArtist="";
		audioPlayer.trackInfoAlbum="";
		// Description stays blank on this path, while the callback takes it from trackInfo.
		audioPlayer.trackInfoDescription="";
		audioPlayer.trackInfoComment="";
		audioPlayer.trackInfoUrl=item.path;
		audioPlayer.populateTrackInfoIntent();
		audioPlayer.showingTrackInfo=true;
		audioPlayer.showDialog(2);
	}
}
