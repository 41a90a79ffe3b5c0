/*
 * Success callback for the 6c1cbc8fdf player, created for each lookup with the activity and the
 * item. It closes dialog 3, resets track info, fills the fields from the item and the result,
 * applies them, marks the info loaded, refreshes the view and shows dialog 2.
 */
package com.valvoria.neffex;

final class Audioplayer_1581750156_6c1cbc8fdf_TrackInfoCallback implements TrackInfoCallback {

    final Audioplayer_1581750156_6c1cbc8fdf outer;
    final AudioItem audioItem;

    Audioplayer_1581750156_6c1cbc8fdf_TrackInfoCallback(Audioplayer_1581750156_6c1cbc8fdf player, AudioItem item) {
        outer = player;
        audioItem = item;
    }

    /**
     * A null trackInfo gives empty artist, album and genre. The comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        // The reset comes before the fields are filled, so it cannot wipe the values set below.
        Audioplayer_1581750156_6c1cbc8fdf.resetTrackInfo(outer);
        outer.itemId = audioItem.id;

        // Example: a result with artist "X" gives trackArtist "X", while a null result gives ""
        // for artist, album and genre; itemId and itemPath come from the item either way.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }

        outer.trackComment = "";
        outer.itemPath = audioItem.path;
        Audioplayer_1581750156_6c1cbc8fdf.applyTrackInfo(outer);
        // Set before dialog 2 is shown, so the dialog sees the info as loaded.
        outer.trackInfoLoaded = true;
        // The refresh runs after applyTrackInfo, so the view is reset once the new values are
        // already applied.
        Audioplayer_1581750156_6c1cbc8fdf.refreshTrackView(outer);
        outer.showDialog(2);
    }
}
