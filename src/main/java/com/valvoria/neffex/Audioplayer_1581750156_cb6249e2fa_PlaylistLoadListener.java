/*
 * Playlist load listener whose fields are declared at the end of the class; both are final and set
 * once in the constructor.
 */
package com.valvoria.neffex;

/**
 * Bound to one item. Successful results go to the outer activity together with that item.
 */
final class Audioplayer_1581750156_cb6249e2fa_PlaylistLoadListener implements PlaylistLoader.PlaylistLoadCallback {
	
	Audioplayer_1581750156_cb6249e2fa_PlaylistLoadListener(Audioplayer_1581750156_cb6249e2fa activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		// The result is handed on unchanged, with the item captured at creation.
		Audioplayer_1581750156_cb6249e2fa.handlePlaylistResult(activity, item, result);
	}

	// error callback: keeps the message for call ids -3 and -1
	@Override
	public final void onError(String msg, int callId) {
		if (callId == -3 ||
			callId == -1) {

			// Example: onError("msg", -3) stores "msg" and onError("msg", 0) changes nothing;
			// neither error plays or shows anything.
			activity.lastErrorMessage = msg;
		}
	}

	private final Audioplayer_1581750156_cb6249e2fa activity;
	private final AudioItem item;
}
