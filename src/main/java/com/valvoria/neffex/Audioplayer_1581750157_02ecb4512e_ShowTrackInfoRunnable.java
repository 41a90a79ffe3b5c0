/*
 * Fallback runnable for the 02ecb4512e player, bound to the activity and the item. It closes
 * dialog 3, clears state and resets the info dialog, then fills and applies the track fields
 * before raising trackInfoReady and opening dialog 2.
 */
package com.valvoria.neffex;

/**
 * Fills the track info with only the item's title and description, leaving the other fields empty,
 * then shows dialog 2.
 */
final class Audioplayer_1581750157_02ecb4512e_ShowTrackInfoRunnable implements java.lang.Runnable
{
	final Audioplayer_1581750157_02ecb4512e outer;

	final AudioItem item;

	Audioplayer_1581750157_02ecb4512e_ShowTrackInfoRunnable (final Audioplayer_1581750157_02ecb4512e activity, final AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1581750157_02ecb4512e.clearTrackState(outer);

		// The reset happens before any field is assigned, so it works on the state that
		// clearTrackState left.
		Audioplayer_1581750157_02ecb4512e.resetInfoDialog(outer);

		// Initialize the track info dialog
		outer.trackInfoTitle = this.item.title;
		// Artist, album, year and comment are blanked rather than kept, so a previous item's
		// values never reach setTrackInfo.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = this.item.description;
		Audioplayer_1581750157_02ecb4512e.applyTrackInfo(outer);
		// Raised only after applyTrackInfo has taken the new values.
		outer.trackInfoReady = true;

		// Show the track info
		outer.showDialog(2);
	}
}
