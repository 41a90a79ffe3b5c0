/*
 * Fills the activity's track-info fields from the audio item alone, taking the title and
 * description and setting artist, album, genre and comment to empty strings. It removes dialog 3
 * and clears the pending request first, and it fills the fields before updateTrackInfoDialog and
 * showDialog(2) so the dialog shows the new values.
 */
package com.valvoria.neffex;

/* package */  final class Audioplayer_1581750156_2024098c5c_ShowTrackInfoRunnable implements Runnable {
    private final Audioplayer_1581750156_2024098c5c activity;
    private final AudioItem audioItem;
    /* package */ Audioplayer_1581750156_2024098c5c_ShowTrackInfoRunnable(final Audioplayer_1581750156_2024098c5c activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.stopProgressUpdates();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateTrackInfoDialog();
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
