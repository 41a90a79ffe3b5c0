/*
 * Returns one playlist load's outcome to the owning activity through instance calls: a result goes
 * to populatePlaylistTableUsingPlaylistResult with the bound item, and the first argument of a
 * qualifying error, named url here, becomes pendingPlaylistUrl for the next result to pass to
 * playEntries.
 */
package com.valvoria.neffex;

final class Audioplayer_1581750157_bd3010fc81_PlaylistLoadListener implements
		PlaylistLoader.PlaylistLoadCallback {
	private final Audioplayer_1581750157_bd3010fc81 audioPlayer;
	private final AudioItem item;
	
	Audioplayer_1581750157_bd3010fc81_PlaylistLoadListener(
			Audioplayer_1581750157_bd3010fc81 soundplayer,
			AudioItem item) {
		this.audioPlayer=soundplayer;
		this.item=item;
	}
	
	@Override
	public final void onResult(PlaylistResult playlistResult) {
		audioPlayer.populatePlaylistTableUsingPlaylistResult(this.item, playlistResult);
	}
	/**
	 * Only error ids -3 and -1 keep the url as pending. Every other error is dropped without a
	 * trace.
	 */
	@Override
	public final void onError(String url, int errorId) {
		if(errorId==-3 || errorId==-1) {
			audioPlayer.pendingPlaylistUrl=url;
		}
	}
}
