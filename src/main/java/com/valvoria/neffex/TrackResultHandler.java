/*
 * Callback for a playlist load that passes each result, together with its item, to the activity's
 * handleTrackResult.
 */
package com.valvoria.neffex;

final class TrackResultHandler
        implements PlaylistLoader.PlaylistLoadCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackResultHandler(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {

        AudioplayerActivity.handleTrackResult(activity, item, result);
    }


    @Override
    public final void onError(String message, int code) {
        // Only codes -1 and -3 store the message in errorMessage; any other code is ignored.
        switch (code) {
            default:
                break;
            case -1:
            case -3:
                activity.errorMessage = message;
        }
    }
}
