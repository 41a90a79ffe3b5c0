package com.valvoria.neffex;

final class AudioplayerShowTrackInfoRunnable implements Runnable
{
	final AudioplayerActivity outer;
	final AudioItem audioItem;
	
	AudioplayerShowTrackInfoRunnable(AudioplayerActivity this$0, AudioItem audioItem)
	{
		outer = this$0;
		this.audioItem = audioItem;
	}

	/**
	 * Gives the same fields as a null track info in AudioplayerTrackInfoCallback, except that
	 * access$5500 runs before the fields are set rather than after.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(outer);
		AudioplayerActivity.access$5500(outer);
		
		outer.postStreamSource = audioItem.path;
		outer.postStreamAlbum = "";
		outer.postStreamTitle = "";
		outer.postStreamTrack = "";
		outer.postStreamComment = "";
		outer.postStreamItemTitle = audioItem.title;
		AudioplayerActivity.access$5100(outer);
        
        outer.postStreamReady = true;
		
		outer.showDialog(2);
	}
}
