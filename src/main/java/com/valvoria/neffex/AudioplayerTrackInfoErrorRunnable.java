/*
 * Runnable for the failed lookup. It closes dialog 3 and shows a long toast, using the activity as
 * the Context.
 */
package com.valvoria.neffex;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorRunnable implements Runnable
{
	final AudioplayerActivity outer;
	
	AudioplayerTrackInfoErrorRunnable(AudioplayerActivity activity)
	{
		outer = activity;
	}

	/**
	 * Only removes dialog 3 and shows a toast. The post-stream fields are left unchanged.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The text comes from a shared string resource.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
