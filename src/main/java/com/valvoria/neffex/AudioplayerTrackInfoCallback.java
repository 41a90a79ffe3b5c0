package com.valvoria.neffex;

final class AudioplayerTrackInfoCallback implements TrackInfoCallback
{
	final AudioplayerActivity outer;
	final AudioItem audioItem;
	
	AudioplayerTrackInfoCallback(AudioplayerActivity this$0, AudioItem audioItem)
	{
		outer = this$0;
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
		AudioplayerActivity.access$5300(outer);
		
		outer.postStreamSource = audioItem.path;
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
		AudioplayerActivity.access$5100(outer);
		        
		// The flag is set before showDialog(2) is called.
		outer.postStreamReady = true;
					
		AudioplayerActivity.access$5500(outer);
		outer.showDialog(2);
	}
}
