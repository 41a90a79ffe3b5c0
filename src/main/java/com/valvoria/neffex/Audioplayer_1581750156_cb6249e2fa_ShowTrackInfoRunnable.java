/*
 * Runnable that shows the item without looked-up info. Its fields are declared at the end of the
 * class and set once in the constructor.
 */
package com.valvoria.neffex;

/**
 * Fallback that opens dialog 2 with only the item's title and description. Unlike the
 * TrackInfoCallback, resetInfoDialog runs before the fields are filled.
 */
final class Audioplayer_1581750156_cb6249e2fa_ShowTrackInfoRunnable implements Runnable {

	@Override
	public final void run() {
		activity.removeDialog(3);

		Audioplayer_1581750156_cb6249e2fa.clearTrackState(activity);

		Audioplayer_1581750156_cb6249e2fa.resetInfoDialog(activity);

		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		// The description comes from the item; artist, album, genre and comment are overwritten
		// with "", so no values from an earlier lookup remain.
		activity.infoDescription = item.description;										

		Audioplayer_1581750156_cb6249e2fa.applyTrackInfo(activity);

		activity.trackInfoShown = true;

		// Dialog 2 opens only after the flag is raised.
		activity.showDialog(2);
	}
	
	private final Audioplayer_1581750156_cb6249e2fa activity;
	private final AudioItem item;
	
	Audioplayer_1581750156_cb6249e2fa_ShowTrackInfoRunnable(Audioplayer_1581750156_cb6249e2fa activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
