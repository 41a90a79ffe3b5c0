/*
 * Receives the outcome of a track info lookup for one item and turns it into the activity's
 * trackInfo fields before showing dialog 2. Title and description always come from the bound item,
 * while artist, album and year come from trackInfo when it is present.
 */
package com.valvoria.neffex;

/** Track info callback of the audio player activity.
 */
final class Audioplayer_1581750157_02ecb4512e_TrackInfoCallback implements TrackInfoCallback
{
	final Audioplayer_1581750157_02ecb4512e outer;

	/**
	 * Fixed at construction; it supplies the title and description whatever trackInfo holds.
	 */
	final AudioItem item;

	Audioplayer_1581750157_02ecb4512e_TrackInfoCallback (final Audioplayer_1581750157_02ecb4512e activity, final AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is filled. A missing trackInfo leaves artist, album
		// and year as empty strings rather than null. trackInfoReady is set before the dialog is
		// shown.
		outer.removeDialog(3);
		Audioplayer_1581750157_02ecb4512e.clearTrackState(outer);

		// Initialize the track info dialog
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			// No track info available
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Comment is emptied on both branches, so no value from an earlier track stays in it.
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1581750157_02ecb4512e.applyTrackInfo(outer);
		outer.trackInfoReady = true;

		Audioplayer_1581750157_02ecb4512e.resetInfoDialog(outer);

		// Show the track info
		outer.showDialog(2);
	}
}
