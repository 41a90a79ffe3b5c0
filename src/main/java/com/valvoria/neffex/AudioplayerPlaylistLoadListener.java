package com.valvoria.neffex;

final class AudioplayerPlaylistLoadListener implements PlaylistLoader.PlaylistLoadCallback
{
	final AudioplayerActivity outer;
	final AudioItem audioItem;
	
	AudioplayerPlaylistLoadListener(AudioplayerActivity this$0, AudioItem audioItem)
	{
		outer = this$0;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(PlaylistResult r) { AudioplayerActivity.handlePlaylistLoad(outer, audioItem, r); }
	/**
	 * Messages with any other code are dropped, and a later -3 or -1 message replaces an earlier
	 * one.
	 */
	@Override
	public final void onError(String r, int w) { if ((w == -3) || (w == -1)) outer.lastErrorMessage = r; }			// keep the message for codes -3 and -1
}
