/*
 * Failure handler for a track info lookup; it leaves every trackInfo field and trackInfoReady as
 * they were, and shows no dialog 2.
 */
package com.valvoria.neffex;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audioplayer_1581750157_02ecb4512e_TrackInfoErrorRunnable implements java.lang.Runnable
{
	final Audioplayer_1581750157_02ecb4512e outer;

	Audioplayer_1581750157_02ecb4512e_TrackInfoErrorRunnable (final Audioplayer_1581750157_02ecb4512e activity)
	{
		this.outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		// Show a toast message
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
