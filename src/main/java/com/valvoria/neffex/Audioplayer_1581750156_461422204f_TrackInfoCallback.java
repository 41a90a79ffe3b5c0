/*
 * Success path of TrackInfo.load for this player, bound at construction to one activity and one
 * item.
 */
package com.valvoria.neffex;

final class Audioplayer_1581750156_461422204f_TrackInfoCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audioplayer_1581750156_461422204f activity;
    
    Audioplayer_1581750156_461422204f_TrackInfoCallback(final Audioplayer_1581750156_461422204f activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Closes dialog 3 and shows dialog 2 with the track details. Track state is cleared before the
     * fields are filled, and applyTrackInfo runs only after they are set.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1581750156_461422204f.clearTrackState(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result is allowed. With trackInfo null, artist, album and genre become "", while
        // title and path still come from the item; an item titled "A" gives title "A" and three
        // blank fields.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment is always blanked, whatever the result holds.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1581750156_461422204f.applyTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        // Runs last before dialog 2, so the reset happens after applyTrackInfo has used the new
        // fields.
        Audioplayer_1581750156_461422204f.resetInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
    
}
