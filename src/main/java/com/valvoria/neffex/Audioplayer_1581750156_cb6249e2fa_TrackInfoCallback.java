/*
 * Success callback for the cb6249e2fa player, holding the activity and the item for one lookup. On
 * a result it clears track state, fills the info fields, applies them, marks them shown, resets
 * the info dialog and opens dialog 2.
 */
package com.valvoria.neffex;

// receives the track info and shows it in a dialog
final class Audioplayer_1581750156_cb6249e2fa_TrackInfoCallback implements TrackInfoCallback {
	
	Audioplayer_1581750156_cb6249e2fa_TrackInfoCallback(Audioplayer_1581750156_cb6249e2fa activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {	
		// Dialog 3 is removed before dialog 2 is shown, so the two never stack.
		activity.removeDialog(3);
		
		// Clearing comes before the assignments, so applyTrackInfo sees the values set below.
		Audioplayer_1581750156_cb6249e2fa.clearTrackState(activity);
		
		activity.infoTitle = item.title;

		// With no track info the dialog still opens, showing only title and description. The
		// comment is always cleared.
		if (ti != null) {
			activity.infoArtist = ti.artist;
			activity.infoAlbum = ti.album;
			activity.infoGenre = ti.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;

		// All six fields are assigned by this point, whether or not ti was null.
		Audioplayer_1581750156_cb6249e2fa.applyTrackInfo(activity);
		activity.trackInfoShown = true;

		// Placed after the flag, so the reset always runs with trackInfoShown already true.
		Audioplayer_1581750156_cb6249e2fa.resetInfoDialog(activity);
		
		activity.showDialog(2);
	}

	private final Audioplayer_1581750156_cb6249e2fa activity;
	private final AudioItem item;
}
