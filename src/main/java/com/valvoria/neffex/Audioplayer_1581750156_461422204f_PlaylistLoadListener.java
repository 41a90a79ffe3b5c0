/*
 * Listener for a playlist load. A result goes through the activity's static handlePlaylistResult,
 * and an error can at most leave its message in statusMessage for a later result to use.
 */
package com.valvoria.neffex;

/**
 * Callback for a playlist load started for one item. It passes the result to the activity's static
 * handler along with that item.
 */
final class Audioplayer_1581750156_461422204f_PlaylistLoadListener implements PlaylistLoader.PlaylistLoadCallback
{
    final AudioItem item;
    final Audioplayer_1581750156_461422204f activity;
    
    Audioplayer_1581750156_461422204f_PlaylistLoadListener(final Audioplayer_1581750156_461422204f activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final PlaylistResult playlistResult) {
        // The result is handed on unchanged, together with the item captured at creation.
        Audioplayer_1581750156_461422204f.handlePlaylistResult(this.activity, this.item, playlistResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        // only codes -3 and -1 keep their message
        if (code == -3 || code == -1) {
            // For example, onError("x", -2) leaves statusMessage unchanged; an error never plays
            // or shows anything itself.
            this.activity.statusMessage = message;
        }
    }
}
