/*
 * Listener bound to one player and one item. Results go to handlePlaylistResult with that item,
 * and errors can only update lastErrorMessage.
 */
package com.valvoria.neffex;

/**
 * Forwards a loaded playlist to the player. Only some failure codes are recorded.
 */
final class Audioplayer_1581750156_6c1cbc8fdf_PlaylistLoadListener implements PlaylistLoader.PlaylistLoadCallback {

    final Audioplayer_1581750156_6c1cbc8fdf outer;
    final AudioItem audioItem;

    Audioplayer_1581750156_6c1cbc8fdf_PlaylistLoadListener(Audioplayer_1581750156_6c1cbc8fdf player, AudioItem item) {
        outer = player;
        audioItem = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        // No check is made on the result before it is handed on.
        Audioplayer_1581750156_6c1cbc8fdf.handlePlaylistResult(outer, audioItem, result);
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 store the message. Other failures leave lastErrorMessage
        // unchanged.
        if (status == -3 || status == -1) {
            // For example, onError("bad", -1) stores "bad" and onError("bad", -2) stores nothing;
            // the stored text is used when the next result is played.
            outer.lastErrorMessage = message;
        }

    }
}
