/*
 * Receives the outcome of one PlaylistLoader.load call for the owning activity; an error with code
 * -3 or -1 parks its message in lastErrorMessage, which the static handlePlaylistResult later
 * passes to playEntries along with a result.
 */
package com.valvoria.neffex;

/**
 * Bound to one owner and item; a result is handed to the owner together with that item.
 */
final class Audioplayer_1581750157_1a1492fbc5_PlaylistLoadListener implements PlaylistLoader.PlaylistLoadCallback {
	final Audioplayer_1581750157_1a1492fbc5  owner;
	final AudioItem  item;
	Audioplayer_1581750157_1a1492fbc5_PlaylistLoadListener ( final Audioplayer_1581750157_1a1492fbc5  owner, final AudioItem  item) {
		this.owner = owner;  this.item = item;
	}
	@Override
	public final void onResult(PlaylistResult result) {
		Audioplayer_1581750157_1a1492fbc5.handlePlaylistResult(owner, item, result);	
	} // onResult
	@Override
	public final void onError(String message, int code) {
		// Only these two codes keep the message; any other error code is ignored.
		if (code == -3 || code == -1) {
			owner.lastErrorMessage = message; 
		}
	} // onError
}
