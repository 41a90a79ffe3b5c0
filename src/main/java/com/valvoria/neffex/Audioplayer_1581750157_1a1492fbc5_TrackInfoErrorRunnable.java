/*
 * Handed to TrackInfo.load as the failure handler by the owner's loadTrackInfo; it is bound only
 * to the owner, since no item data is needed to report the failure.
 */
package com.valvoria.neffex;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast; no info fields or trackInfoLoaded are
 * touched.
 */
final class Audioplayer_1581750157_1a1492fbc5_TrackInfoErrorRunnable implements Runnable  {
	final Audioplayer_1581750157_1a1492fbc5  owner;
	Audioplayer_1581750157_1a1492fbc5_TrackInfoErrorRunnable  ( final Audioplayer_1581750157_1a1492fbc5  owner) {
		this.owner = owner; 
	} // constructor
	@Override
	public final void run() { 
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run
}
