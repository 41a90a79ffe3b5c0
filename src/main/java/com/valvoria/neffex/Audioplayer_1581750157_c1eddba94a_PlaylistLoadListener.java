/*
 * Bridges one PlaylistLoader.load call back to the owning activity; a qualifying error stores its
 * message in playlistErrorMessage, which handlePlaylistResult passes to playEntries when a result
 * arrives.
 */
package com.valvoria.neffex;

/**
 * Forwards a loaded result to the activity, together with the item it was requested for.
 */
final class Audioplayer_1581750157_c1eddba94a_PlaylistLoadListener implements PlaylistLoader.PlaylistLoadCallback
{

	final Audioplayer_1581750157_c1eddba94a activity;
	final AudioItem item;

	@Override
	public final void onResult(PlaylistResult playlistresult)
	{
		// The static helper receives the activity explicitly, since a static method has no this.
		Audioplayer_1581750157_c1eddba94a.handlePlaylistResult(activity, item, playlistresult);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only the message of these two error codes is kept
		if (code == -3 || code == -1)
		{
			activity.playlistErrorMessage = message;
		}
	}

	Audioplayer_1581750157_c1eddba94a_PlaylistLoadListener(Audioplayer_1581750157_c1eddba94a activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
