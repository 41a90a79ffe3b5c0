/*
 * Error action handed to TrackInfo.load for this player. It holds only the activity and does not
 * touch the info fields or trackInfoShown.
 */
package com.valvoria.neffex;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of dialog 2. The outer class
 * serves as the Context.
 */
final class Audioplayer_1581750156_cb6249e2fa_TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run() {
		activity.removeDialog(3);
		// The text is the shared unable_to_get_track_info resource.
		Toast.makeText(activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
	
	private final Audioplayer_1581750156_cb6249e2fa activity;
	
	Audioplayer_1581750156_cb6249e2fa_TrackInfoErrorRunnable(Audioplayer_1581750156_cb6249e2fa activity) {
		this.activity = activity;
	}

}
