/*
 * Runnable that fills the activity's post-stream fields for one audio item without any looked-up
 * track info, applies them and opens dialog 2. It holds one activity and one item from
 * construction, so every run writes the same values.
 */
package com.valvoria.neffex;

final class AudioplayerShowTrackInfoRunnable implements Runnable
{
	final AudioplayerActivity outer;
	final AudioItem audioItem;
	
	AudioplayerShowTrackInfoRunnable(AudioplayerActivity activity, AudioItem audioItem)
	{
		outer = activity;
		this.audioItem = audioItem;
	}

	/**
	 * Gives the same fields as a null track info in AudioplayerTrackInfoCallback, except that
	 * resetInfoDialog runs before the fields are set rather than after.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		AudioplayerActivity.clearTrackState(outer);
		AudioplayerActivity.resetInfoDialog(outer);
		
		outer.postStreamSource = audioItem.path;
		outer.postStreamAlbum = "";
		outer.postStreamTitle = "";
		outer.postStreamTrack = "";
		outer.postStreamComment = "";
		outer.postStreamItemTitle = audioItem.title;
		AudioplayerActivity.applyTrackInfo(outer);
        
        // The flag goes up after applyTrackInfo has taken the new fields and before dialog 2
        // opens.
        outer.postStreamReady = true;
		
		outer.showDialog(2);
	}
}
