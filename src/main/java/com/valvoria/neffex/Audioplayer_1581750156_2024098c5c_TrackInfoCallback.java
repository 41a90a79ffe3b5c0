/*
 * Fills the activity's track-info fields from a TrackInfo result and then shows dialog 2 in place
 * of dialog 3. Title and description always come from the audio item and comment is always empty;
 * artist, album and genre come from the result.
 */
package com.valvoria.neffex;

/* package */ final class Audioplayer_1581750156_2024098c5c_TrackInfoCallback implements TrackInfoCallback {
    private final Audioplayer_1581750156_2024098c5c activity;
    private final AudioItem audioItem;

    /* package */ Audioplayer_1581750156_2024098c5c_TrackInfoCallback(final Audioplayer_1581750156_2024098c5c activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.trackInfoTitle = audioItem.title;
        // A null result is handled like a result with no data: the three fields become empty
        // strings rather than null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoGenre = trackInfo.genre;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateTrackInfoDialog();
        activity.trackInfoShown = true;
        // Progress updates stop only after the fields are filled, just before the dialog is shown.
        activity.stopProgressUpdates();
        activity.showDialog(2);
    }
}
