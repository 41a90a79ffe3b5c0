/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched. Unlike the
 * other track-info handlers, it neither clears the pending request nor opens dialog 2.
 */
package com.valvoria.neffex;

import android.widget.Toast;

/* package */  final class Audioplayer_1581750156_2024098c5c_TrackInfoErrorRunnable implements Runnable {
    private final Audioplayer_1581750156_2024098c5c activity;
    /* package */ Audioplayer_1581750156_2024098c5c_TrackInfoErrorRunnable(final Audioplayer_1581750156_2024098c5c activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
