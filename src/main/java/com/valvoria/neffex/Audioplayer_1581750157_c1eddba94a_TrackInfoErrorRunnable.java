/*
 * Failure handler passed to TrackInfo.load; it holds only the activity and leaves every trackInfo
 * field and trackInfoReady unchanged.
 */
package com.valvoria.neffex;

import android.widget.Toast;

final class Audioplayer_1581750157_c1eddba94a_TrackInfoErrorRunnable
	implements Runnable
{

	final Audioplayer_1581750157_c1eddba94a activity;

	Audioplayer_1581750157_c1eddba94a_TrackInfoErrorRunnable(Audioplayer_1581750157_c1eddba94a activity)
	{
		this.activity = activity;
	}

	/**
	 * Dialog 3 is removed before the message appears.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
