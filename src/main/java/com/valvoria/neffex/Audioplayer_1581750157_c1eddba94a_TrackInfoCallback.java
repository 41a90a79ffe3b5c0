/*
 * Handles a lookup result for one item: after removing dialog 3 and calling
 * finishTrackInfoRequest, it fills the six trackInfo fields, passes them on through
 * applyTrackInfo, sets trackInfoReady, then prepares and shows dialog 2.
 */
package com.valvoria.neffex;

final class Audioplayer_1581750157_c1eddba94a_TrackInfoCallback
	implements TrackInfoCallback
{

	final Audioplayer_1581750157_c1eddba94a activity;
	final AudioItem item;

	Audioplayer_1581750157_c1eddba94a_TrackInfoCallback(Audioplayer_1581750157_c1eddba94a activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Title and description always come from the item, and a null trackinfo leaves artist, album
	 * and genre empty. Every field is set before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoGenre = trackinfo.genre;
		} else
		{
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoGenre = "";
		}
		// Comment is emptied on both branches; trackInfo never supplies it here.
		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.trackInfoReady = true;
		// Follows the fields and the flag, the reverse of the fallback runnable's order.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
