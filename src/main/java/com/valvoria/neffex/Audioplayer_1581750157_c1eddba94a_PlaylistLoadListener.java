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
		Audioplayer_1581750157_c1eddba94a.handlePlaylistResult(activity, item, playlistresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only the message of these two error codes is kept
		if (i == -3 || i == -1)
		{
			activity.playlistErrorMessage = s;
		}
	}

	Audioplayer_1581750157_c1eddba94a_PlaylistLoadListener(Audioplayer_1581750157_c1eddba94a audioplayer_1581750157_c1eddba94a, AudioItem audioitem)
	{
		activity = audioplayer_1581750157_c1eddba94a;
		item = audioitem;
	}
}
