package com.valvoria.neffex;

// receives the track info and shows it in a dialog
final class Audioplayer_1581750156_cb6249e2fa_TrackInfoCallback implements TrackInfoCallback {
	
	Audioplayer_1581750156_cb6249e2fa_TrackInfoCallback(Audioplayer_1581750156_cb6249e2fa this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {	
		// Dialog 3 is removed before dialog 2 is shown, so the two never stack.
		this$0.removeDialog(3);
		
		Audioplayer_1581750156_cb6249e2fa.access$5300(this$0);
		
		this$0.infoTitle = item.title;

		// With no track info the dialog still opens, showing only title and description. The
		// comment is always cleared.
		if (ti != null) {
			this$0.infoArtist = ti.artist;
			this$0.infoAlbum = ti.album;
			this$0.infoGenre = ti.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = item.description;

		Audioplayer_1581750156_cb6249e2fa.access$5100(this$0);
		this$0.trackInfoShown = true;

		Audioplayer_1581750156_cb6249e2fa.access$5500(this$0);
		
		this$0.showDialog(2);
	}

	private final Audioplayer_1581750156_cb6249e2fa this$0;
	private final AudioItem item;
}
