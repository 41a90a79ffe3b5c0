/*
 * Fallback for the 6c1cbc8fdf player. After closing dialog 3 it resets and refreshes the track
 * view, then sets itemId and itemPath from the item, blanks the other fields and applies them.
 */
package com.valvoria.neffex;

/**
 * Fills the track fields with empty strings for audioItem and then shows dialog 2, without looking
 * up any track info.
 */
final class Audioplayer_1581750156_6c1cbc8fdf_ShowTrackInfoRunnable implements Runnable {

    final Audioplayer_1581750156_6c1cbc8fdf outer;
    final AudioItem audioItem;

    Audioplayer_1581750156_6c1cbc8fdf_ShowTrackInfoRunnable(Audioplayer_1581750156_6c1cbc8fdf player, AudioItem item) {
        outer = player;
        audioItem = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1581750156_6c1cbc8fdf.resetTrackInfo(outer);
        // Unlike the callback path, the view is refreshed before the new fields are set.
        Audioplayer_1581750156_6c1cbc8fdf.refreshTrackView(outer);
        // Only id and path come from the item; the other four fields are empty strings, so this
        // path never hands setTrackInfo a null for them.
        outer.itemId = audioItem.id;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.itemPath = audioItem.path;
        Audioplayer_1581750156_6c1cbc8fdf.applyTrackInfo(outer);
        // Raised after applyTrackInfo and before dialog 2 opens, as on the callback path.
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
