/*
 * Listener created for each playlist load with the activity and the item. onError can only record
 * a message, and onResult hands the result to the activity's static handler.
 */
package com.valvoria.neffex;

/** Playlist load callback of the audio player activity.
 */
final class Audioplayer_1581750157_02ecb4512e_PlaylistLoadListener implements PlaylistLoader.PlaylistLoadCallback
{
	final Audioplayer_1581750157_02ecb4512e outer;

	final AudioItem item;

	Audioplayer_1581750157_02ecb4512e_PlaylistLoadListener (final Audioplayer_1581750157_02ecb4512e activity, final AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onError(String message, int error)
	{
		// Only error codes -3 and -1 keep the message. All other codes are ignored by this
		// callback.
		if (error == -3 ||
				error == -1)
		{
			// Remember the error message
			outer.playlistErrorMessage = message;
		}
	}

	@Override
	public final void onResult(PlaylistResult result)
	{
		// The result is passed on unchanged; any message stored by an earlier error goes with it
		// into playEntries.
		Audioplayer_1581750157_02ecb4512e.handlePlaylistResult(outer,
				item, result);
	}
}
