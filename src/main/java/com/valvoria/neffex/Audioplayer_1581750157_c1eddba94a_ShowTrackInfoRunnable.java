/*
 * Alternative success handler given to TrackInfo.load that fills the trackInfo fields from the
 * bound item and shows dialog 2.
 */
package com.valvoria.neffex;

final class Audioplayer_1581750157_c1eddba94a_ShowTrackInfoRunnable
	implements Runnable
{

	final Audioplayer_1581750157_c1eddba94a activity;
	final AudioItem item;

	/**
	 * Used when no track info is available. Only title and description come from the item, and the
	 * rest are emptied before dialog 2 is shown.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);	
		activity.finishTrackInfoRequest();
		// prepareTrackInfoDialog runs before the fields here, but after them in the track info
		// callback.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// The chained assignment gives all four fields the same empty string.
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoGenre = activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}

	Audioplayer_1581750157_c1eddba94a_ShowTrackInfoRunnable(Audioplayer_1581750157_c1eddba94a activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
