/*
 * Fallback runnable for one item. It closes dialog 3, clears and resets the info state, fills the
 * activity's info fields from the item alone, applies them and shows dialog 2, filling the same
 * fields as the matching TrackInfoCallback.
 */
package com.valvoria.neffex;

/**
 * Fallback for when no track info is available. It shows only the item's title and path, with the
 * other fields left empty.
 */
final class Audioplayer_1581750156_461422204f_ShowTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audioplayer_1581750156_461422204f activity;
    
    Audioplayer_1581750156_461422204f_ShowTrackInfoRunnable(final Audioplayer_1581750156_461422204f activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // The info dialog is reset before the fields are filled, unlike the track info path, where
        // it is reset after.
        this.activity.removeDialog(3);
        Audioplayer_1581750156_461422204f.clearTrackState(this.activity);
        Audioplayer_1581750156_461422204f.resetInfoDialog(this.activity);
        // Title and path come from the item; artist, album, genre and comment become empty
        // strings, never null.
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1581750156_461422204f.applyTrackInfo(this.activity);
        // Raised after applyTrackInfo and before showDialog(2).
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
