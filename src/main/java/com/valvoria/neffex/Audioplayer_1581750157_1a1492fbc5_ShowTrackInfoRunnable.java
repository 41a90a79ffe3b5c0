/*
 * Alternative success handler given to TrackInfo.load that builds dialog 2 from the bound item
 * alone, without any lookup data.
 */
package com.valvoria.neffex;

/**
 * Fallback with no track info; same end state as the null path in the TrackInfoCallback, but
 * resetInfoDialog runs before the fields are filled.
 */
final class Audioplayer_1581750157_1a1492fbc5_ShowTrackInfoRunnable implements Runnable  {
	final Audioplayer_1581750157_1a1492fbc5  owner;
	final AudioItem  item;
	Audioplayer_1581750157_1a1492fbc5_ShowTrackInfoRunnable ( final Audioplayer_1581750157_1a1492fbc5  owner, final AudioItem  item) {
		this.owner = owner; this.item = item;
	} // constructor
	@Override
	public final void run() { 
		// remove get track info dialog if it's there
		owner.removeDialog(3);
		Audioplayer_1581750157_1a1492fbc5.clearTrackState(owner); 
		Audioplayer_1581750157_1a1492fbc5.resetInfoDialog(owner);
		// no track info available, fill in from the item only
		owner.infoTitle = item.title;
		// Length, start offset, duration and album are blanked so values from an earlier lookup do
		// not carry into this dialog.
		owner.infoLength = ""; 
		owner.infoStartOffset = "";
		owner.infoDuration = "";
		owner.infoAlbum = "";
		owner.infoDescription = item.description;
		// applyTrackInfo reads the six fields just assigned, so it must follow them.
		Audioplayer_1581750157_1a1492fbc5.applyTrackInfo(owner);
		// Marked loaded although only title and description are known.
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
	} // run
}
