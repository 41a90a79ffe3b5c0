package com.valvoria.neffex;

/**
 * Bound to one item. Successful results go to the outer activity together with that item.
 */
final class Audioplayer_1581750156_cb6249e2fa_PlaylistLoadListener implements PlaylistLoader.PlaylistLoadCallback {
	
	Audioplayer_1581750156_cb6249e2fa_PlaylistLoadListener(Audioplayer_1581750156_cb6249e2fa this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		// The result is handed on unchanged, with the item captured at creation.
		Audioplayer_1581750156_cb6249e2fa.access$3300(this$0, item, result);
	}

	// error callback: keeps the message for call ids -3 and -1
	@Override
	public final void onError(String msg, int callId) {
		if (callId == -3 ||
			callId == -1) {

			this$0.lastErrorMessage = msg;
		}
	}

	private final Audioplayer_1581750156_cb6249e2fa this$0;
	private final AudioItem item;
}
