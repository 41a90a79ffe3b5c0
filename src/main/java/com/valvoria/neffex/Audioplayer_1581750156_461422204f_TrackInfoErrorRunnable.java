/*
 * Error runnable passed to TrackInfo.load as its third action. It holds only the activity because
 * it needs no item data.
 */
package com.valvoria.neffex;

import android.widget.Toast;

/**
 * Failure path. It closes dialog 3 and reports the error in a long toast.
 */
final class Audioplayer_1581750156_461422204f_TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1581750156_461422204f activity;
    
    Audioplayer_1581750156_461422204f_TrackInfoErrorRunnable(final Audioplayer_1581750156_461422204f activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The message comes from a shared string resource, so every player shows the same text.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
