/*
 * Callback that copies a loaded TrackInfo's title, artist and album into the activity, takes the
 * path and name from the item, then marks the info ready and shows dialog 2.
 */
package com.valvoria.neffex;

final class TrackInfoLoadedHandler
        implements TrackInfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoLoadedHandler(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the track state cleared before the fields are filled and dialog 2 is
        // shown.
        activity.removeDialog(3);

        AudioplayerActivity.clearTrackState(activity);
        activity.infoPath = item.path;
        // A null trackInfo gives empty title, artist and album, so dialog 2 still opens.
        if (trackInfo != null) {
            activity.infoTitle = trackInfo.title;
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
        } else {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoComment = "";
        activity.infoName = item.title;
        AudioplayerActivity.updateTrackInfo(activity);
        activity.infoReady = true;
        // Here the info dialog is reset after the fields are filled and infoReady is set, not
        // before as in EmptyTrackInfoTask.
        AudioplayerActivity.resetInfoDialog(activity);
        activity.showDialog(2);
    }
}
