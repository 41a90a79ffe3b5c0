package com.valvoria.neffex;

/**
 * Fallback that opens dialog 2 with only the item's title and description. Unlike the TrackInfoCallback, access$5500
 * runs before the fields are filled.
 */
final class Audioplayer_1581750156_cb6249e2fa_ShowTrackInfoRunnable implements Runnable {

	@Override
	public final void run() {
		this$0.removeDialog(3);

		Audioplayer_1581750156_cb6249e2fa.access$5300(this$0);

		Audioplayer_1581750156_cb6249e2fa.access$5500(this$0);

		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;										

		Audioplayer_1581750156_cb6249e2fa.access$5100(this$0);

		this$0.trackInfoShown = true;

		this$0.showDialog(2);
	}
	
	private final Audioplayer_1581750156_cb6249e2fa this$0;
	private final AudioItem item;
	
	Audioplayer_1581750156_cb6249e2fa_ShowTrackInfoRunnable(Audioplayer_1581750156_cb6249e2fa this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
}
