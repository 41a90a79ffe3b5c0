/*
 * Receives the lookup result for one item; title and description always come from the bound item,
 * and length, start offset and duration come from trackInfo when it is non-null.
 */
package com.valvoria.neffex;

/**
 * Fills the owner's info fields from trackInfo, then marks the info loaded and shows dialog 2.
 */
final class Audioplayer_1581750157_1a1492fbc5_TrackInfoCallback  implements TrackInfoCallback {
	final Audioplayer_1581750157_1a1492fbc5  owner;
	final AudioItem  item;

	Audioplayer_1581750157_1a1492fbc5_TrackInfoCallback ( final Audioplayer_1581750157_1a1492fbc5  owner, final AudioItem  item) {
		this.owner = owner;  this.item = item;
	} // constructor

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1581750157_1a1492fbc5.clearTrackState(owner); 
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoLength = trackInfo.length;
			owner.infoStartOffset = trackInfo.startOffset; 
			owner.infoDuration = trackInfo.duration; 
		} else {
			// A null trackInfo blanks these three, the same values the fallback runnable uses.
			owner.infoLength = "";
			owner.infoStartOffset = ""; 
			owner.infoDuration = "";
		}
		// Album is cleared on both branches; trackInfo supplies no album on this path.
		owner.infoAlbum = "";
		owner.infoDescription = item.description;
		Audioplayer_1581750157_1a1492fbc5.applyTrackInfo(owner);
		// Set only after every info field has been filled.
		owner.trackInfoLoaded = true;
		// resetInfoDialog follows the fields and the flag here, the reverse of the fallback
		// runnable's order.
		Audioplayer_1581750157_1a1492fbc5.resetInfoDialog(owner);
		owner.showDialog(2);
	} // onTrackInfo

}
