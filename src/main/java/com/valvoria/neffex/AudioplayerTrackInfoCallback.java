/*
 * Callback that takes the result of a track info lookup for one bound item. It copies the item's
 * path and title, plus album, title and track from the result, into the activity's post-stream
 * fields, applies them and opens dialog 2. Dialog 3 is closed first in every case.
 */
package com.valvoria.neffex;

final class AudioplayerTrackInfoCallback implements TrackInfoCallback
{
	final AudioplayerActivity outer;
	final AudioItem audioItem;
	
	AudioplayerTrackInfoCallback(AudioplayerActivity activity, AudioItem audioItem)
	{
		outer = activity;
		this.audioItem = audioItem;
	}

	/**
	 * Source and item title always come from audioItem. Album, title and track come from info, or
	 * become empty strings when info is null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		AudioplayerActivity.clearTrackState(outer);
		
		outer.postStreamSource = audioItem.path;
		// Example: a result with album "B" gives postStreamAlbum "B", while a null result leaves
		// album, title and track as "" rather than null.
		if (info != null)
		{
			outer.postStreamAlbum = info.album;
			outer.postStreamTitle = info.title;
			outer.postStreamTrack = info.track;
		}
		else
		{
			outer.postStreamAlbum = "";
			outer.postStreamTitle = "";
			outer.postStreamTrack = "";
		}
		outer.postStreamComment = "";
		outer.postStreamItemTitle = audioItem.title;
		AudioplayerActivity.applyTrackInfo(outer);
		        
		// The flag is set before showDialog(2) is called.
		outer.postStreamReady = true;
					
		// On this path resetInfoDialog runs after applyTrackInfo and the ready flag have been set.
		AudioplayerActivity.resetInfoDialog(outer);
		outer.showDialog(2);
	}
}
