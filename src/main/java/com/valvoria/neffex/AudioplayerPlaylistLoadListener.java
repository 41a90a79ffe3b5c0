/*
 * Adapts PlaylistLoader's callback to the activity. A result goes to handlePlaylistLoad with the
 * track, while an error only stores its message, which is shown when a result has no entries.
 */
package com.valvoria.neffex;

final class AudioplayerPlaylistLoadListener implements PlaylistLoader.PlaylistLoadCallback
{
	final AudioplayerActivity outer;
	final AudioItem audioItem;
	
	AudioplayerPlaylistLoadListener(AudioplayerActivity activity, AudioItem audioItem)
	{
		outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(PlaylistResult result) { AudioplayerActivity.handlePlaylistLoad(outer, audioItem, result); }
	/**
	 * Messages with any other code are dropped, and a later -3 or -1 message replaces an earlier
	 * one.
	 */
	@Override
	public final void onError(String message, int code) { if ((code == -3) || (code == -1)) outer.lastErrorMessage = message; }			// keep the message for codes -3 and -1
}
