/*
 * Runnable that fills the activity's info fields for a track with no tag data, taking only its
 * path and name from the item, then shows dialog 2.
 */
package com.valvoria.neffex;

final class EmptyTrackInfoTask
        implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    EmptyTrackInfoTask(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        AudioplayerActivity.clearTrackState(activity);
        AudioplayerActivity.resetInfoDialog(activity);
        // Title, artist, album and comment are set to empty strings.
        activity.infoPath = item.path;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoName = item.title;

        AudioplayerActivity.updateTrackInfo(activity);
        // infoReady is set only after updateTrackInfo has run.
        activity.infoReady = true;
        activity.showDialog(2);
    }
}
