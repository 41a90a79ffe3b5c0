/*
 * Forwards a PlaylistLoader result for one audio item to the activity's handlePlaylistResult, so
 * each result stays paired with the item it was requested for. On error it only stores the message
 * in the activity, and only for codes -1 and -3.
 */
package com.valvoria.neffex;

/* package */  final class Audioplayer_1581750156_2024098c5c_PlaylistLoadListener implements
        PlaylistLoader.PlaylistLoadCallback {
    private final Audioplayer_1581750156_2024098c5c activity;
    private final AudioItem audioItem;
    /* package */ Audioplayer_1581750156_2024098c5c_PlaylistLoadListener(final Audioplayer_1581750156_2024098c5c activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    @Override
    public final void onResult(final PlaylistResult playlist) {
        activity.handlePlaylistResult(audioItem, playlist);
    }
    @Override
    public final void onError(final String message, final int errorCode) {
        // Any other code is ignored, leaving the activity's errorMessage as it was.
        switch (errorCode) {
            case -1:
            case -3:
                activity.errorMessage = message;
                break;
            default:
                break;
        }
    }
}
