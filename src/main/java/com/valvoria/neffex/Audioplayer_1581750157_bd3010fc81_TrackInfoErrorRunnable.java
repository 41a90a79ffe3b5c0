/*
 * Failure handler passed to TrackInfo.load; it holds only the activity and changes none of its
 * trackInfo fields or showingTrackInfo, so dialog 2 is not shown from here.
 */
package com.valvoria.neffex;

import android.widget.Toast;

final class Audioplayer_1581750157_bd3010fc81_TrackInfoErrorRunnable implements
		Runnable {
	private final Audioplayer_1581750157_bd3010fc81 audioPlayer;
	
	Audioplayer_1581750157_bd3010fc81_TrackInfoErrorRunnable(
			Audioplayer_1581750157_bd3010fc81 soundplayer) {
		this.audioPlayer=soundplayer;
	}
	
	/**
	 * Removes dialog 3 and shows a long toast when track info can't be fetched.
	 */
	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
