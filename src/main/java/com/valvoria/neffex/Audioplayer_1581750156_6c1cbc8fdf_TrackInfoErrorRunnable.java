/*
 * Failure action for this player's track info lookup. It needs only the activity, which both
 * removes dialog 3 and serves as the toast's Context.
 */
package com.valvoria.neffex;

import android.widget.Toast;

/**
 * Only closes dialog 3 and shows a toast. The track fields and trackInfoLoaded are left as they
 * are.
 */
final class Audioplayer_1581750156_6c1cbc8fdf_TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1581750156_6c1cbc8fdf outer;

    Audioplayer_1581750156_6c1cbc8fdf_TrackInfoErrorRunnable(Audioplayer_1581750156_6c1cbc8fdf player) {
        outer = player;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The toast text is the shared unable_to_get_track_info string.
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
